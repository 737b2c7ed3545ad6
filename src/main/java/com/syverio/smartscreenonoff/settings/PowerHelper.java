/*
 * Wraps the system power service to wake the screen and to report whether it is on. getInstance
 * must run once before the instance methods, because it stores the service in a static field that
 * they read.
 */
package com.syverio.smartscreenonoff.settings;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class PowerHelper {

    /**
     * Both are created lazily once; later calls ignore the context they are given.
     */
    private static PowerManager powerManager = null;
    private static PowerHelper instance = null;

    public static PowerHelper getInstance(Context context) {

        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }

        if (instance == null) {
            instance = new PowerHelper();
        }

        return instance;

    }
    public void wakeScreen() {

        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, so releasing it
        // right away still leaves the device awake.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, WakeConstants.WAKE_LOCK_TAG);
        wakeLock.acquire();
        wakeLock.release();

    }

    public boolean isScreenOn() {

        final boolean isScreenOn;

        // isInteractive exists from API 20; older levels fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = powerManager.isInteractive();

        }
        else {

            isScreenOn = powerManager.isScreenOn();
        }

        return isScreenOn;

    }
}
