package k;

import view.menu.c_2;

/** The popup callback of an action menu's items: a is the menu's presenter. */
public final class h extends c_2 {
    public k_2 a;
}
