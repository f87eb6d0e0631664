package androidx.lifecycle;

/** The base of the view models a ViewModelFactory creates. */
public abstract class ViewModel {
}
