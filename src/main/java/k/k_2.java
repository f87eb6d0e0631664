/*
 * Presents an action menu: x is the overflow menu's popup and y the popup of an action item's
 * submenu. l() posts the opening of the overflow popup to the menu's view, and z holds that posted
 * open until it runs; c() cancels a pending open or closes the popup.
 */
package k;

import android.view.View;

import view.menu.c0_2;
import view.menu.w_2;

public final class k_2 {
    public w_2 x;
    public w_2 y;
    public Object z;
    public View menuView;

    /** Shows the overflow menu; false if it is showing, opening, or can't be shown. */
    public boolean l() {
        final c0_2 popup = x == null ? null : x.a();
        if (popup == null || popup.b() || z != null || menuView == null) {
            return false;
        }
        Runnable open = () -> {
            z = null;
            popup.show();
        };
        z = open;
        menuView.post(open);
        return true;
    }

    /** Hides the overflow menu; false if it was neither opening nor showing. */
    public boolean c() {
        if (z != null && menuView != null) {
            menuView.removeCallbacks((Runnable) z);
            z = null;
            return true;
        }
        c0_2 popup = x == null ? null : x.a();
        if (popup != null && popup.b()) {
            popup.dismiss();
            return true;
        }
        return false;
    }
}
