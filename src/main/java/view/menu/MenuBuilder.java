package view.menu;

/**
 * A menu whose presenter callbacks hear it close and open submenus.
 */
public class MenuBuilder {
}
