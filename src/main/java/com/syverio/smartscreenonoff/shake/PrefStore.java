package com.syverio.smartscreenonoff.shake;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Numbers of the shake detection kept apart from the app's settings, such as "SENSITIVITY".
 */
public class PrefStore {
    private static final String PREFS_NAME = "shake";
    private static PrefStore instance;

    public static PrefStore getInstance() {
        if (instance == null) {
            instance = new PrefStore();
        }
        return instance;
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).commit();
    }

    /**
     * The number stored under key, or defaultValue when none is.
     */
    public int getString(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }
}
