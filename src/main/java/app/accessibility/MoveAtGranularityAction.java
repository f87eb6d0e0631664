package app.accessibility;

/** Arguments type of an action that takes arguments; named by its class alone. */
public final class MoveAtGranularityAction {
}
