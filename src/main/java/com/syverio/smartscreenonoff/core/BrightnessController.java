package com.syverio.smartscreenonoff.core;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * Reads the system brightness settings when created and writes them in apply. The low level is
 * the screen brightness (0 to 255), the high level the brightness mode (1 automatic, 0 manual):
 * 0/0 makes the screen look off, and the levels read at creation bring it back.
 */
public class BrightnessController {
    private final ContentResolver resolver;
    private final int lowLevel;
    private final int highLevel;

    public BrightnessController(Context context) {
        resolver = context.getContentResolver();
        lowLevel = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 255);
        highLevel = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    public int getLowLevel() {
        return lowLevel;
    }

    public int getHighLevel() {
        return highLevel;
    }

    public void apply(int low, int high) {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, high);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, low);
    }
}
