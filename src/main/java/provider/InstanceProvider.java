package provider;

import inject.Provider;

/**
 * A Provider under the name its implementers use.
 */
public interface InstanceProvider extends Provider {
}
