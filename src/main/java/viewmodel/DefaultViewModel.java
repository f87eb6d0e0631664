package viewmodel;

import androidx.lifecycle.k0_2;

/**
 * The view model ProfileInstallerCallback creates for any class.
 */
public final class DefaultViewModel extends k0_2 {
}
