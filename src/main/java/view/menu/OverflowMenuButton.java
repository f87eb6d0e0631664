package view.menu;

import android.content.Context;
import android.widget.ImageView;

/** The overflow button of an action menu; a drag from it goes on into the overflow menu. */
public final class OverflowMenuButton extends ImageView {
    public final ActionMenuPresenter presenter;

    public OverflowMenuButton(Context context, ActionMenuPresenter presenter) {
        super(context);
        this.presenter = presenter;
        setClickable(true);
        setOnTouchListener(new MenuItemForwardingListener(this, this));
    }
}
