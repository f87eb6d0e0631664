package view.menu;

/**
 * Hears a menu close and a submenu open; onOpenSubMenu returns whether it handled the submenu.
 */
public interface MenuPresenterCallback {
    void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

    boolean onOpenSubMenu(MenuBuilder subMenu);
}
