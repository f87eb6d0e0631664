/*
 * Presents an action menu: overflowPopup is the overflow menu's popup and actionButtonPopup the
 * popup of an action item's submenu. showOverflowMenu() posts the opening of the overflow popup to
 * the menu's view, and postedOpenRunnable holds that posted open until it runs; hideOverflowMenu()
 * cancels a pending open or closes the popup.
 */
package view.menu;

import android.view.View;

public final class ActionMenuPresenter {
    public MenuPopupHelper overflowPopup;
    public MenuPopupHelper actionButtonPopup;
    public Runnable postedOpenRunnable;
    public View menuView;

    /** Shows the overflow menu; false if it is showing, opening, or can't be shown. */
    public boolean showOverflowMenu() {
        final ShowableListMenu popup = overflowPopup == null ? null : overflowPopup.getPopup();
        if (popup == null || popup.isShowing() || postedOpenRunnable != null || menuView == null) {
            return false;
        }
        Runnable open = () -> {
            postedOpenRunnable = null;
            popup.show();
        };
        postedOpenRunnable = open;
        menuView.post(open);
        return true;
    }

    /** Hides the overflow menu; false if it was neither opening nor showing. */
    public boolean hideOverflowMenu() {
        if (postedOpenRunnable != null && menuView != null) {
            menuView.removeCallbacks(postedOpenRunnable);
            postedOpenRunnable = null;
            return true;
        }
        ShowableListMenu popup = overflowPopup == null ? null : overflowPopup.getPopup();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            return true;
        }
        return false;
    }
}
