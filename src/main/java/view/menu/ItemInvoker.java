package view.menu;

import android.view.MenuItem;

/** Invokes a menu item: invokeItem returns whether the item was performed. */
public interface ItemInvoker {
    boolean invokeItem(MenuItem item);
}
