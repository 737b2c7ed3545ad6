/*
 * Shows or hides a floating widget according to the start intent. A start carrying
 * removeViewAction hides the current widget. Any other start, when the floating setting is on,
 * creates a FloatingWidget and shows it if overlays may be drawn. onDestroy hides whatever widget
 * the field holds. ServiceControler.startServices sends both kinds of start.
 */
package com.syverio.smartscreenonoff.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.syverio.smartscreenonoff.settings.FloatingWidget;
import com.syverio.smartscreenonoff.settings.Prefs;

public class FloatingLockService extends Service {

    /**
     * Matched in onStartCommand; ServiceControler sets it on the intent when floating is disabled.
     */
    public static String removeViewAction = "remo_view";
    public FloatingWidget overlayController;

    public FloatingLockService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null && intent.getAction().equals(removeViewAction)) {
            Log.d("FloatingLockService", "onStartCommand: ");
            if (overlayController != null) {
                overlayController.hide();
            }
        } else if (Prefs.loadFloatingSettings(getApplicationContext()).isFloating()) {
            // Each such start creates a new widget, and the field holds the latest one.
            overlayController = new FloatingWidget(this);
            // On API 23 and later the widget is shown only with the overlay permission; without it
            // nothing is shown.
            if (Build.VERSION.SDK_INT >= 23) {
                if (Settings.canDrawOverlays(this)) {
                    overlayController.show();
                }
            } else {
                overlayController.show();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws; the service is only started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        if (overlayController != null) {
            overlayController.hide();
        }
        super.onDestroy();
    }
}
