package app.core;

/** An engine that EngineFactory hands out. */
public abstract class EngineBase {
}
