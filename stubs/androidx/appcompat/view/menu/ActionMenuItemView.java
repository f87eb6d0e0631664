/*
 * Stand-in for the appcompat library's ActionMenuItemView, which can't be used here: the text view
 * of one action menu item, with its popup callback r, item invoker p and item m, and the touch
 * listener that carries a drag from it into its submenu's popup.
 */
package androidx.appcompat.view.menu;

import android.content.Context;
import android.view.MenuItem;
import android.widget.TextView;

import view.menu.MenuItemForwardingListener;
import view.menu.c_2;
import view.menu.l_2;

public class ActionMenuItemView extends TextView {
    public c_2 r;
    public l_2 p;
    public MenuItem m;

    public ActionMenuItemView(Context context) {
        super(context);
        setOnTouchListener(new MenuItemForwardingListener(this));
    }
}
