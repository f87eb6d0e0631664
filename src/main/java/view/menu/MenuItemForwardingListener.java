/*
 * Supplies the s1_2 hooks b, c and d for one of two views chosen by the constructor: mode 0 wraps
 * an ActionMenuItemView and mode 1 wraps a k.j_2, and each hook switches on that mode. b follows
 * the view's fields to a holder and returns its a(), or null when a link is missing. c reports
 * whether it acted, and d handles mode 1 itself and defers to s1_2 otherwise.
 */
package view.menu;

import android.view.View;

import androidx.appcompat.view.menu.ActionMenuItemView;

import view.menu.c0_2;
import view.menu.c_2;
import view.menu.l_2;
import view.menu.w_2;
import k.s1_2;

public final class MenuItemForwardingListener extends s1_2 {
    public final int mode;
    public final View view;

    public MenuItemForwardingListener(ActionMenuItemView view) {
        super(view);
        this.mode = 0;
        this.view = view;
    }

    /**
     * The first argument is the view the hooks read, while the second goes to s1_2, so the two may
     * differ.
     */
    public MenuItemForwardingListener(k.j_2 view, k.j_2 view2) {
        super(view2);
        this.mode = 1;
        this.view = view;
    }

    @Override // k.s1_2
    public final c0_2 b() {
        switch (this.mode) {
            case 0:
                // A null r, or a null y behind it, ends the lookup with null instead of throwing.
                c_2 callback = ((ActionMenuItemView) this.view).r;
                if (callback == null) {
                    return null;
                }
                w_2 popupHolder = ((k.h) callback).a.y;
                if (popupHolder == null) {
                    return null;
                }
                return popupHolder.a();
            default:
                w_2 overflowHolder = ((k.j_2) this.view).i.x;
                return overflowHolder == null ? null : overflowHolder.a();
        }
    }

    @Override // k.s1_2
    public final boolean c() {
        switch (this.mode) {
            case 0:
                ActionMenuItemView actionMenuItemView = (ActionMenuItemView) this.view;
                l_2 invoker = actionMenuItemView.p;
                if (invoker == null) {
                    return false;
                }
                // The popup is fetched only after invoker.c accepts the view's m; a failed check,
                // a null popup or a false popup.b() all give false.
                if (!invoker.c(actionMenuItemView.m)) {
                    return false;
                }
                c0_2 popup = b();
                if (popup != null && popup.b()) {
                    return true;
                }
                return false;
            default:
                ((k.j_2) this.view).i.l();
                return true;
        }
    }

    @Override // k.s1_2
    public boolean d() {
        switch (this.mode) {
            case 1:
                k.k_2 menuOwner = ((k.j_2) this.view).i;
                // A non-null z returns false without calling c(); only when z is null does it call
                // c() and return true.
                if (menuOwner.z != null) {
                    return false;
                }
                menuOwner.c();
                return true;
            default:
                return super.d();
        }
    }
}
