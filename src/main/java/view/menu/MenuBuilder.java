package view.menu;

/** A menu being built; presenters are told when it opens and closes. */
public class MenuBuilder {
}
