package app.accessibility;

/** A command run when an accessibility service performs an action. */
public interface ActionCommand {
}
