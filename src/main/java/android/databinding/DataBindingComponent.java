package android.databinding;

/**
 * Generated into each app by data binding; this app has no binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}
