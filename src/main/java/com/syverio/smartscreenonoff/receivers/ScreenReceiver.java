package com.syverio.smartscreenonoff.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syverio.smartscreenonoff.services.DoubleTapService;
import com.syverio.smartscreenonoff.settings.Prefs;
import com.syverio.smartscreenonoff.state.ScreenState;

/**
 * Registered by StarterService for the screen going on and off. When it goes off, the double-tap
 * overlay starts unless double tap is paused.
 */
public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            setScreenState(context, true);
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            setScreenState(context, false);
            if (!Prefs.isPauseDoubleScreen(context)) {
                context.startService(new Intent(context, DoubleTapService.class));
            }
        }
    }

    public static void setScreenState(Context context, boolean on) {
        ScreenState.setState(context, on);
    }
}
