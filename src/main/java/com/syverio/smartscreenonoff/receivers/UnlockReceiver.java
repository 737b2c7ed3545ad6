package com.syverio.smartscreenonoff.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syverio.smartscreenonoff.services.DoubleTapService;

/**
 * Ends the double-tap overlay on the broadcasts of UnlockActions (a call, the user unlocking).
 */
public class UnlockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DoubleTapService.stopRequested = true;
        context.stopService(new Intent(context, DoubleTapService.class));
    }
}
