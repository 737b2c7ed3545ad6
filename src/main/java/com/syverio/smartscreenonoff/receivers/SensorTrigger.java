/*
 * Turns two quick home key presses into one callback. start registers a receiver for the
 * close-system-dialogs broadcast on the given context, and stop unregisters it. The receiver keeps
 * the time of the last press, so setCallback must come before a second quick press arrives.
 */
package com.syverio.smartscreenonoff.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Calls back when the home key is pressed twice in quick succession. Each press reaches the app
 * as the close-system-dialogs broadcast with the reason "homekey".
 */
public class SensorTrigger {
    private static final String EXTRA_REASON = "reason";
    private static final String REASON_HOME_KEY = "homekey";
    /** Longest time between the two presses. */
    private static final long DOUBLE_PRESS_MS = 500;

    public interface TriggerCallback {
        void onTriggered();
    }

    private final Context context;
    private TriggerCallback callback;
    private long lastPressTime;
    private boolean started;

    private final BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!REASON_HOME_KEY.equals(intent.getStringExtra(EXTRA_REASON))) {
                return;
            }
            long now = System.currentTimeMillis();
            // Presses at 1000 and 1400 ms are 400 ms apart, within 500, so the callback runs. The
            // first press of a pair sees lastPressTime 0 and is only recorded.
            if (now - lastPressTime <= DOUBLE_PRESS_MS) {
                // Clearing the time keeps a third quick press from counting as a second pair.
                lastPressTime = 0;
                callback.onTriggered();
            } else {
                lastPressTime = now;
            }
        }
    };

    public SensorTrigger(Context context) {
        this.context = context;
    }

    public void setCallback(TriggerCallback callback) {
        this.callback = callback;
    }

    public void start() {
        // The flag makes repeated start or stop calls do nothing; unregistering a receiver that is
        // not registered would throw.
        if (!started) {
            context.registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            started = true;
        }
    }

    public void stop() {
        if (started) {
            context.unregisterReceiver(homeKeyReceiver);
            started = false;
        }
    }
}
