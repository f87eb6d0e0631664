package view.menu;

/** The popup callback of an action menu's items: presenter is the menu's presenter. */
public final class ActionMenuPopupCallback extends PopupCallback {
    public ActionMenuPresenter presenter;
}
