package android.databinding;

/**
 * What the data binding generator writes when no binding adapters need instances.
 */
public interface DataBindingComponent {
}
