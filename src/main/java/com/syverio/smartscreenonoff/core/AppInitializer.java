package com.syverio.smartscreenonoff.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.syverio.smartscreenonoff.settings.Prefs;

/**
 * Loads the double-tap overlay's options from the settings. No screen writes them, so their
 * defaults decide: a double tap ends the overlay, the sensors and the timed stop are off.
 */
public class AppInitializer {
    private static final String KEY_RAISE_TO_WAKE = "raise_to_wake";
    private static final String KEY_PROXIMITY = "proximity";
    private static final String KEY_LIGHT = "light";
    private static final String KEY_DOUBLE_TAP_ACTION = "double_tap_action";
    private static final String KEY_STOP_MINUTES = "stop_minutes";

    private final Context context;
    public boolean raiseToWakeEnabled;
    public boolean proximityEnabled;
    public boolean lightEnabled;
    public int doubleTapAction;
    public int stopMinutes;

    public AppInitializer(Context context) {
        this.context = context;
    }

    public void initialize() {
        SharedPreferences preferences = context.getSharedPreferences(Prefs.PREFS_NAME, Context.MODE_PRIVATE);
        raiseToWakeEnabled = preferences.getBoolean(KEY_RAISE_TO_WAKE, false);
        proximityEnabled = preferences.getBoolean(KEY_PROXIMITY, false);
        lightEnabled = preferences.getBoolean(KEY_LIGHT, false);
        doubleTapAction = preferences.getInt(KEY_DOUBLE_TAP_ACTION, 1);
        stopMinutes = preferences.getInt(KEY_STOP_MINUTES, 0);
    }
}
