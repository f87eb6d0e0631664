package androidx.lifecycle;

/** Creates a view model of the requested class. */
public interface ViewModelFactory {
    ViewModel create(Class modelClass);
}
