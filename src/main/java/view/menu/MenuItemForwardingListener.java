/*
 * Supplies the ForwardingListener hooks getPopup, onForwardingStarted and onForwardingStopped for
 * one of two views chosen by the constructor: mode 0 wraps an ActionMenuItemView and mode 1 wraps
 * an OverflowMenuButton, and each hook switches on that mode. getPopup follows the view's fields to
 * a popup helper and returns its getPopup(), or null when a link is missing. onForwardingStarted
 * reports whether it acted, and onForwardingStopped handles mode 1 itself and defers to
 * ForwardingListener otherwise.
 */
package view.menu;

import android.view.View;

import androidx.appcompat.view.menu.ActionMenuItemView;

public final class MenuItemForwardingListener extends ForwardingListener {
    public final int mode;
    public final View view;

    public MenuItemForwardingListener(ActionMenuItemView view) {
        super(view);
        this.mode = 0;
        this.view = view;
    }

    /**
     * The first argument is the view the hooks read, while the second goes to ForwardingListener,
     * so the two may differ.
     */
    public MenuItemForwardingListener(OverflowMenuButton view, OverflowMenuButton src) {
        super(src);
        this.mode = 1;
        this.view = view;
    }

    @Override
    public final ShowableListMenu getPopup() {
        switch (this.mode) {
            case 0:
                // A null popupCallback, or a null actionButtonPopup behind it, ends the lookup with
                // null instead of throwing.
                PopupCallback callback = ((ActionMenuItemView) this.view).popupCallback;
                if (callback == null) {
                    return null;
                }
                MenuPopupHelper popupHolder = ((ActionMenuPopupCallback) callback).presenter.actionButtonPopup;
                if (popupHolder == null) {
                    return null;
                }
                return popupHolder.getPopup();
            default:
                MenuPopupHelper overflowHolder = ((OverflowMenuButton) this.view).presenter.overflowPopup;
                return overflowHolder == null ? null : overflowHolder.getPopup();
        }
    }

    @Override
    public final boolean onForwardingStarted() {
        switch (this.mode) {
            case 0:
                ActionMenuItemView actionMenuItemView = (ActionMenuItemView) this.view;
                ItemInvoker invoker = actionMenuItemView.itemInvoker;
                if (invoker == null) {
                    return false;
                }
                // The popup is fetched only after invoker.invokeItem accepts the view's itemData; a
                // failed check, a null popup or a false popup.isShowing() all give false.
                if (!invoker.invokeItem(actionMenuItemView.itemData)) {
                    return false;
                }
                ShowableListMenu popup = getPopup();
                if (popup != null && popup.isShowing()) {
                    return true;
                }
                return false;
            default:
                ((OverflowMenuButton) this.view).presenter.showOverflowMenu();
                return true;
        }
    }

    @Override
    public boolean onForwardingStopped() {
        switch (this.mode) {
            case 1:
                ActionMenuPresenter presenter = ((OverflowMenuButton) this.view).presenter;
                // A non-null postedOpenRunnable returns false without calling hideOverflowMenu();
                // only when it is null does it call hideOverflowMenu() and return true.
                if (presenter.postedOpenRunnable != null) {
                    return false;
                }
                presenter.hideOverflowMenu();
                return true;
            default:
                return super.onForwardingStopped();
        }
    }
}
