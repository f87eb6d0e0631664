package view.menu;

import android.widget.ListView;

/** A popup menu shown as a list: b() tells whether it is showing. */
public interface c0_2 {
    boolean b();

    void show();

    void dismiss();

    /** The list of the menu's items while it is showing. */
    ListView getListView();
}
