package view.menu;

/** Told by a menu presenter when its menu closes or a submenu is about to open. */
public interface MenuPresenterCallback {
    void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

    /** True if the callback handles the submenu itself. */
    boolean onOpenSubMenu(MenuBuilder subMenu);
}
