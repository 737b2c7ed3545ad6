package com.syverio.smartscreenonoff.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.syverio.smartscreenonoff.activity.HomeActivity;

/**
 * Started and stopped by MainActivity's volume switch after it saved the setting. The volume-key
 * wake itself is ServiceControler's: both ends hand on to it, so it follows the saved switch.
 */
public class VolumeUnlockService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HomeActivity.requestServiceUpdate(this);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        HomeActivity.requestServiceUpdate(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
