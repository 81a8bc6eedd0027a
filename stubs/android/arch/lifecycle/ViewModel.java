/*
 * Stand-in for android.arch.lifecycle 1.1.1 (livedata/viewmodel), which android.support 28
 * needs and no registry serves here: only the members that support 28 calls, written from
 * those calls. See README.md, "stubs/".
 */
package android.arch.lifecycle;

public abstract class ViewModel {

    protected void onCleared() {
    }
}
