package viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * The view model ProfileInstallerCallback creates for any class.
 */
public final class DefaultViewModel extends ViewModel {
}
