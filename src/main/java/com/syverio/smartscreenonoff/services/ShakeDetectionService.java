/*
 * Registers a ShakeConfig with the sensor manager, using a sensitivity taken from preferences, and
 * reacts to its onShakeDetected callback. On a shake, if double unlock is enabled and not paused,
 * it stops DoubleTapService. Otherwise, if lock-after is enabled and ServiceControler.appLocked is
 * set, it wakes the screen and disables the keyguard on a background thread. In every case it
 * posts a sticky ShakeEvent. ServiceControler starts and stops this service according to the
 * lock-after setting.
 */
package com.syverio.smartscreenonoff.services;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.syverio.smartscreenonoff.settings.Prefs;
import com.syverio.smartscreenonoff.shake.PrefStore;
import com.syverio.smartscreenonoff.shake.ShakeConfig;
import com.syverio.smartscreenonoff.state.ScreenState;
import com.syverio.smartscreenonoff.events.ShakeEvent;

import org.greenrobot.eventbus.EventBus;

public class ShakeDetectionService extends Service implements ShakeConfig.Listener {
    private SensorManager manager;
    private ShakeConfig config;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Shake detection
        manager = (SensorManager)getSystemService(SENSOR_SERVICE);
        config = new ShakeConfig(this);
        // Uses the stored "SENSITIVITY" string or, by default, LEVEL_DELAYS at lockLevel − 1, so
        // level 1 maps to index 0. A level outside 1 to the array length throws
        // ArrayIndexOutOfBoundsException.
        ShakeConfig.setSensitivity(PrefStore.getInstance().getString(getApplicationContext(), "SENSITIVITY",  Prefs.LEVEL_DELAYS[Prefs.loadLockAfterSettings(getApplicationContext()).getLockLevel() - 1]));
        config.register(manager);

    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate.
        manager.unregisterListener(config);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onShakeDetected() {
        // This is the same condition ServiceControler uses to keep StarterService running.
        if (Prefs.loadDoubleUnlockSettings(getApplicationContext()).isDoubleUnlockEnabled() && !Prefs.isPauseDoubleScreen(getApplicationContext())) {
            Intent intent = new Intent(getApplicationContext(), DoubleTapService.class);


            stopService(intent);
        } else {
            if (Prefs.loadLockAfterSettings(getApplicationContext()).isLockAfterEnabled() && ServiceControler.appLocked) {
                unlockScreen(getApplicationContext());
            }
        }
        // A sticky post keeps this as the latest ShakeEvent for subscribers that register later.
        EventBus.getDefault().postSticky(new ShakeEvent(true));

    }

    public void unlockScreen(Context context) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    // Waits 500 ms before acting; an interruption is only printed, and the work
                    // goes on.
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                long currentTime = System.currentTimeMillis();
                // Acts at most once every 2 s, measured by the lastAlertTime shared through
                // ServiceControler.
                if (currentTime - ServiceControler.lastAlertTime > 2000) {
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("keyguard");

                    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    PowerManager.WakeLock screenOn = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");

                    // Disables the keyguard through the legacy KeyguardLock API.
                    keyguardLock.disableKeyguard();

                    // Sets a pending unlock only when DoubleTapService has not set lockedNow.
                    if (!DoubleTapService.lockedNow) {
                        ScreenState.setPendingUnlock(getApplicationContext(), true);
                    }
                    ServiceControler.lastAlertTime = currentTime;
                    // Acquire followed by release wakes the screen without keeping it on.
                    screenOn.acquire();
                    screenOn.release();
                }
            }
        }.start();
    }

    public void onSensorEvent(SensorEvent event) {

    }

    public void onSensorAccuracy(Sensor sensor, int accuracy) {

    }
}
