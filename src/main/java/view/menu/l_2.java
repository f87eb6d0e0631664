package view.menu;

import android.view.MenuItem;

/** Invokes a menu item: c returns whether the item was performed. */
public interface l_2 {
    boolean c(MenuItem item);
}
