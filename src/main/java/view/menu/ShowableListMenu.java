package view.menu;

import android.widget.ListView;

/** A popup menu shown as a list: isShowing() tells whether it is showing. */
public interface ShowableListMenu {
    boolean isShowing();

    void show();

    void dismiss();

    /** The list of the menu's items while it is showing. */
    ListView getListView();
}
