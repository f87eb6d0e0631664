package scheduling;

import java.util.Map;

import app.clock.Clock;
import transport.Priority;

/**
 * Upload timing per Priority on a clock. dueTime gives when an attempt may run: the priority's base
 * delay, doubled for each earlier attempt and capped at its longest delay, but not before notBefore.
 */
public final class SchedulerConfig {
    public final Clock clock;
    public final Map values;

    public SchedulerConfig(Clock clock, Map values) {
        this.clock = clock;
        this.values = values;
    }

    public long dueTime(Priority priority, long notBefore, int attempt) {
        ConfigValue value = (ConfigValue) values.get(priority);
        long delay = Math.min(value.delta << Math.min(Math.max(attempt - 1, 0), 30), value.maxAllowedDelay);
        return Math.max(clock.getTime() + delay, notBefore);
    }
}
