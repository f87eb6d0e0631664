/*
 * Checks that ProfileInstallerCallback.get builds a SchedulerConfig on a WallClock with exactly
 * three ConfigValues, one each for DEFAULT, HIGHEST and VERY_LOW. Each value is checked for its
 * delay, its maximum allowed delay and its flag set.
 */
package app.profileinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Set;

import app.clock.WallClock;
import scheduling.ConfigValue;
import scheduling.SchedulerConfig;
import scheduling.SchedulerFlag;
import transport.Priority;

public class ProfileInstallerCallbackTest {

    private static void assertValue(long delta, long max, Set<?> flags, Object value) {
        // The map value is untyped, so a value of the wrong type fails with ClassCastException,
        // not an assertion message.
        ConfigValue config = (ConfigValue) value;
        assertEquals(delta, config.delta);
        assertEquals(max, config.maxAllowedDelay);
        assertEquals(flags, config.flags);
    }

    @Test
    public void schedulerConfigCoversEachPriorityOnTheWallClock() {
        SchedulerConfig config = (SchedulerConfig) new ProfileInstallerCallback().get();
        assertTrue(config.clock instanceof WallClock);
        assertEquals(3, config.values.size());
        assertValue(30000, 86400000, Set.of(), config.values.get(Priority.DEFAULT));
        assertValue(1000, 86400000, Set.of(), config.values.get(Priority.HIGHEST));
        // All three share the same maximum. VERY_LOW alone has a delay equal to that maximum and
        // requires both the unmetered network and device idle flags.
        assertValue(86400000, 86400000, Set.of(SchedulerFlag.NETWORK_UNMETERED, SchedulerFlag.DEVICE_IDLE),
                config.values.get(Priority.VERY_LOW));
    }
}
