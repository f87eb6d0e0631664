package app.core;

/** The engine EngineFactory creates. */
public final class EngineImpl extends EngineBase {
}
