package view.menu;

/** Holds the popup that shows a menu; getPopup() returns it. */
public class MenuPopupHelper {
    public ShowableListMenu popup;

    public ShowableListMenu getPopup() {
        return popup;
    }
}
