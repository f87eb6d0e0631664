package view.menu;

/** Leads from an action menu item's view to the popup of its submenu. */
public abstract class PopupCallback {
}
