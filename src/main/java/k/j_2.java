package k;

import android.content.Context;
import android.widget.ImageView;

import view.menu.MenuItemForwardingListener;

/** The overflow button of an action menu; a drag from it goes on into the overflow menu. */
public final class j_2 extends ImageView {
    public final k_2 i;

    public j_2(Context context, k_2 presenter) {
        super(context);
        i = presenter;
        setClickable(true);
        setOnTouchListener(new MenuItemForwardingListener(this, this));
    }
}
