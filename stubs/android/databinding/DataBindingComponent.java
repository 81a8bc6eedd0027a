/*
 * Stand-in for the data-binding compiler's output, which this build does not run (it is
 * normally generated and is in no jar): the app has no binding adapters, so it is empty.
 * See README.md, "stubs/".
 */
package android.databinding;

public interface DataBindingComponent {
}
