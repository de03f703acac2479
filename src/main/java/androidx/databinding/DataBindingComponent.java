package androidx.databinding;

/**
 * The component that the binding classes and DataBindingUtil pass around. It is empty: no layout
 * here uses an instance binding adapter, only static ones.
 */
public interface DataBindingComponent {
}
