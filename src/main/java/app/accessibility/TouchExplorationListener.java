/*
 * Responds to touch-exploration changes by setting whether an icon view is important for
 * accessibility. It acts only when the host's edit text exists and has no input type. Equality and
 * hashing delegate to the wrapped holder, so two listeners built on equal holders count as the
 * same listener.
 */
package app.accessibility;

import android.text.InputType;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import app.events.PaddingInsetsListener;
import app.textfield.TextFieldIcon;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final PaddingInsetsListener holder;

    public TouchExplorationListener(PaddingInsetsListener holder) {
        this.holder = holder;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TouchExplorationListener)) {
            return false;
        }
        TouchExplorationListener other = (TouchExplorationListener) obj;
        return this.holder.equals(other.holder);
    }

    @Override
    public final int hashCode() {
        return this.holder.hashCode();
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean enabled) {
        // holder.host must be a TextFieldIcon, or the cast throws ClassCastException.
        TextFieldIcon icon = (TextFieldIcon) this.holder.host;
        TextView editText = icon.editText;
        if (editText != null) {
            if (editText.getInputType() != InputType.TYPE_NULL) {
                return;
            }
            View iconView = icon.iconView;
            // While exploration is on, the icon is left out of accessibility; otherwise it is in.
            iconView.setImportantForAccessibility(enabled
                    ? View.IMPORTANT_FOR_ACCESSIBILITY_NO : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }
}
