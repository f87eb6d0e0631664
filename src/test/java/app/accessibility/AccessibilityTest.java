/*
 * Checks two accessibility pieces under Robolectric. The first is how AccessibilityActionCompat
 * compares, hashes and prints an action from its id or label. The second is how a
 * TouchExplorationListener around a PaddingInsetsListener sets a text field icon's importance for
 * accessibility as touch exploration is switched on the shadow AccessibilityManager. After each
 * switch the main looper is idled, so work posted to it has run before the icon is checked.
 */
package app.accessibility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.events.PaddingInsetsListener;
import app.textfield.TextFieldIcon;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {

    @Test
    public void clickActionHasIdSixteenEqualsItsIdAndPrintsItsName() {
        AccessibilityActionCompat click = AccessibilityActionCompat.ACTION_CLICK;
        assertEquals(16, click.getId());
        // An action made from id 16 alone equals the ACTION_CLICK constant and has the same hash.
        assertEquals(click, new AccessibilityActionCompat(16));
        assertEquals(click.hashCode(), new AccessibilityActionCompat(16).hashCode());
        assertEquals("AccessibilityActionCompat: ACTION_CLICK", click.toString());
        assertEquals("AccessibilityActionCompat: ACTION_SCROLL_DOWN",
                AccessibilityActionCompat.ACTION_SCROLL_DOWN.toString());
    }

    @Test
    public void unknownActionPrintsItsLabelOrUnknown() {
        // An id the class has no name for prints its label instead; with no label either, it
        // prints ACTION_UNKNOWN.
        assertEquals("AccessibilityActionCompat: Archive",
                new AccessibilityActionCompat(null, 0x7f0b0001, "Archive", null, null).toString());
        assertEquals("AccessibilityActionCompat: ACTION_UNKNOWN",
                new AccessibilityActionCompat(0x7f0b0002).toString());
    }

    @Test
    public void touchExplorationSetsIconImportanceOnlyForInputTypeZero() {
        Context context = RuntimeEnvironment.getApplication();
        TextFieldIcon icon = new TextFieldIcon();
        icon.editText = new EditText(context);
        // Of the two input types tried here, only input type 0 lets touch exploration change the
        // icon's importance.
        icon.editText.setInputType(0);
        icon.iconView = new View(context);
        AccessibilityManager manager = context.getSystemService(AccessibilityManager.class);
        manager.addTouchExplorationStateChangeListener(
                new TouchExplorationListener(new PaddingInsetsListener(0, icon)));

        shadowOf(manager).setTouchExplorationEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, icon.iconView.getImportantForAccessibility());
        shadowOf(manager).setTouchExplorationEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, icon.iconView.getImportantForAccessibility());

        // With a text input type, enabling touch exploration leaves the icon important.
        icon.editText.setInputType(InputType.TYPE_CLASS_TEXT);
        shadowOf(manager).setTouchExplorationEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, icon.iconView.getImportantForAccessibility());
    }
}
