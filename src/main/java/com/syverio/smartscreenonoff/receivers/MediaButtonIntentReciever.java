package com.syverio.smartscreenonoff.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syverio.smartscreenonoff.settings.PowerHelper;
import com.syverio.smartscreenonoff.settings.Prefs;

/**
 * Wakes the screen on a volume key press while it is off and the volume-key setting is on. The
 * press reaches the app as the volume-changed broadcast, which the silent loop on the music
 * stream keeps coming.
 */
public class MediaButtonIntentReciever extends BroadcastReceiver {
    public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerHelper powerHelper = PowerHelper.getInstance(context);
        if (Prefs.isVolume(context) && !powerHelper.isScreenOn()) {
            powerHelper.wakeScreen();
        }
    }
}
