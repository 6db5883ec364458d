package androidx.databinding;

/**
 * Marks the build as using data binding, as the Android Gradle plugin does: the data binding
 * processor runs only when the sources hold one of its annotations, and then writes the binding
 * classes and BR for every data-bound layout.
 */
@BindingBuildInfo
public class DataBindingInfo {
}
