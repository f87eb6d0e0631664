package scheduling;

/**
 * Books uploads of a transport context's events; v_2 does it through B.
 */
public interface Scheduler {
}
