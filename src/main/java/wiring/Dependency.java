package wiring;

import inject.Provider;

/**
 * A Provider under the name the component's clock slot uses.
 */
public interface Dependency extends Provider {
}
