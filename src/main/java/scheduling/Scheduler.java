package scheduling;

/**
 * Books uploads of a transport context's events; StateHolder does it through schedule.
 */
public interface Scheduler {
}
