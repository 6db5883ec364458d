package androidx.databinding;

/** The app's data binding component; empty, as the app has no instance binding adapters. */
public interface DataBindingComponent {
}
