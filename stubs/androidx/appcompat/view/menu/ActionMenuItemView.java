/*
 * Stand-in for the appcompat library's ActionMenuItemView, which can't be used here: the text view
 * of one action menu item, with its popup callback, item invoker and item, and the touch
 * listener that carries a drag from it into its submenu's popup.
 */
package androidx.appcompat.view.menu;

import android.content.Context;
import android.view.MenuItem;
import android.widget.TextView;

import view.menu.ItemInvoker;
import view.menu.MenuItemForwardingListener;
import view.menu.PopupCallback;

public class ActionMenuItemView extends TextView {
    public PopupCallback popupCallback;
    public ItemInvoker itemInvoker;
    public MenuItem itemData;

    public ActionMenuItemView(Context context) {
        super(context);
        setOnTouchListener(new MenuItemForwardingListener(this));
    }
}
