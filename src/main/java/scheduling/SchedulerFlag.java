package scheduling;

/**
 * A condition an upload of a priority waits for.
 */
public enum SchedulerFlag {
    NETWORK_UNMETERED,
    DEVICE_IDLE
}
