package view.menu;

/** Holds the popup that shows a menu; a() returns it. */
public class w_2 {
    public c0_2 popup;

    public c0_2 a() {
        return popup;
    }
}
