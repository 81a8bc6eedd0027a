/*
 * Stand-in for android.arch.lifecycle 1.1.1 (livedata/viewmodel), which android.support 28
 * needs and no registry serves here: only the members that support 28 calls, written from
 * those calls. See README.md, "stubs/".
 */
package android.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

/** The view models of one owner, kept across configuration changes, cleared when it ends. */
public class ViewModelStore {

    final Map<String, ViewModel> models = new HashMap<String, ViewModel>();

    public final void clear() {
        for (ViewModel model : models.values()) {
            model.onCleared();
        }
        models.clear();
    }
}
