/*
 * Implements four interfaces at once. It is a no-op menu presenter callback and a factory that
 * returns DefaultViewModel. It also logs profile-installer results, and it provides a
 * SchedulerConfig built on a WallClock. get() gives each Priority a ConfigValue made of two
 * millisecond durations and a flag set. It refuses to return unless every Priority constant has an
 * entry.
 */
package app.profileinstaller;

import android.util.Log;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelFactory;

import profile.ProfileCallback;

import view.menu.MenuBuilder;
import view.menu.MenuPresenterCallback;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import provider.InstanceProvider;

import app.clock.WallClock;

import scheduling.ConfigValue;
import scheduling.SchedulerConfig;
import scheduling.SchedulerFlag;

import transport.Priority;

import viewmodel.DefaultViewModel;

public final class ProfileInstallerCallback implements ViewModelFactory, ProfileCallback, MenuPresenterCallback, InstanceProvider {
    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
    }

    /**
     * Returns a new DefaultViewModel whatever class is requested.
     */
    @Override
    public ViewModel create(Class modelClass) {
        return new DefaultViewModel();
    }

    @Override
    public Object get() {
        WallClock wallClock = new WallClock();
        HashMap configs = new HashMap();
        Set noFlags = Collections.EMPTY_SET;
        if (noFlags == null) {
            throw new NullPointerException("Null flags");
        }
        // 30000 ms is 30 seconds and 86400000 ms is one day. HIGHEST below uses 1 second with the
        // same one-day value.
        ConfigValue defaultConfig = new ConfigValue(30000L, 86400000L, noFlags);
        configs.put(Priority.DEFAULT, defaultConfig);
        if (noFlags == null) {
            throw new NullPointerException("Null flags");
        }
        ConfigValue highestConfig = new ConfigValue(1000L, 86400000L, noFlags);
        configs.put(Priority.HIGHEST, highestConfig);
        if (noFlags == null) {
            throw new NullPointerException("Null flags");
        }
        // Only VERY_LOW carries flags: unmetered network and device idle, wrapped in an
        // unmodifiable set. Both of its durations are one day.
        SchedulerFlag[] flags = {SchedulerFlag.NETWORK_UNMETERED, SchedulerFlag.DEVICE_IDLE};
        Set veryLowFlags = Collections.unmodifiableSet(new HashSet(Arrays.asList(flags)));
        if (veryLowFlags == null) {
            throw new NullPointerException("Null flags");
        }
        ConfigValue veryLowConfig = new ConfigValue(86400000L, 86400000L, veryLowFlags);
        configs.put(Priority.VERY_LOW, veryLowConfig);
        // Keys are Priority constants, so duplicates cannot inflate the count. With three entries
        // this passes only if Priority has at most three constants.
        if (configs.keySet().size() < Priority.values().length) {
            throw new IllegalStateException("Not all priorities have been configured");
        }
        return new SchedulerConfig(wallClock, configs);
    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder subMenu) {
        return false;
    }

    @Override
    public void onDiagnosticProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Maps a result code to its name and logs it. Codes 6, 7 and 8 are logged as errors with data
     * cast to a Throwable. All other codes are logged at debug level, and codes such as 9 that
     * have no name log an empty message.
     */
    @Override
    public void onResultReceived(int code, Object data) {
        String name;
        switch (code) {
            case 1:
                name = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                name = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                name = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                name = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                name = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                name = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                name = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                name = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                name = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                name = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                name = "";
                break;
        }
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", name, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", name);
        }
    }
}
