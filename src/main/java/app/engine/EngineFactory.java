/*
 * Creates a new EngineImpl each time an engine is requested.
 */
package app.engine;

import app.core.EngineBase;
import app.core.EngineImpl;

public class EngineFactory {
    public EngineBase createEngine() {
        return new EngineImpl();
    }
}
