/*
 * Returns the platform's scroll-in-direction action object from one static method, so that field
 * is read only when the method runs.
 */
package app.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/** Platform actions added in API 34. */
public final class Api34Actions {
    public static AccessibilityNodeInfo.AccessibilityAction scrollInDirection() {
        return AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_IN_DIRECTION;
    }
}
