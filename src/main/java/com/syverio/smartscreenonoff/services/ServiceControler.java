/*
 * Drives the app's other services from the current preferences. On creation, and on each start
 * whose action is updateServiceAction, it updates the notification and then starts or stops
 * FloatingLockService, StarterService and ShakeDetectionService. It also controls a muted looping
 * player with a volume-change receiver, and a SensorTrigger whose callback locks the device.
 * Because startServices can run many times, each part either reuses an existing object or restarts
 * its service. The static appLocked and lastAlertTime fields are shared with DoubleTapService and
 * ShakeDetectionService.
 */
package com.syverio.smartscreenonoff.services;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.settings.AdminHelper;
import com.syverio.smartscreenonoff.settings.NotificationHelper;
import com.syverio.smartscreenonoff.settings.Prefs;
import com.syverio.smartscreenonoff.activity.HomeActivity;
import com.syverio.smartscreenonoff.state.ScreenState;
import com.syverio.smartscreenonoff.receivers.LockNowReceiver;
import com.syverio.smartscreenonoff.receivers.MediaButtonIntentReciever;
import com.syverio.smartscreenonoff.receivers.SensorTrigger;

public class ServiceControler extends Service {
    public static final String updateServiceAction = "update_service";
    public static final String createServiceAction = "create_service";
    public static int startCount = 1;
    /**
     * Written and read by ShakeDetectionService.unlockScreen to keep unlocks at least 2 s apart.
     */
    public static long lastAlertTime;
    /**
     * Set to true here and in DoubleTapService after locking or blanking; ShakeDetectionService
     * reads it.
     */
    public static boolean appLocked;
    Context context;
    MediaPlayer mediaPlayer = null;
    SensorTrigger sensorTrigger = null;
    MediaButtonIntentReciever volumeReceiver = null;
    /**
     * Time of the last accepted sensor trigger, used for a 2 s debounce.
     */
    long lastTriggerTime = 0;
    /**
     * Null until a start carries an action, so the first startServices pass, from onCreate, sends
     * FloatingLockService no remove request.
     */
    String lastAction = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            lastAction = intent.getAction();
            if (lastAction != null) {
                if (lastAction.equals(updateServiceAction)) {
                    // Leaves foreground state but keeps the notification, since removal is false.
                    stopForeground(false);
                    updateServices();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        updateServices();
    }

    private void updateServices() {
        // Builds the notification when Prefs.isNotificationTurnOff returns true, and cancels it
        // otherwise.
        if (Prefs.isNotificationTurnOff(this)){
            NotificationHelper.buildNotification(this);
        }else {
            NotificationHelper.cancelNotification(this);
        }
        startServices();
    }

    private void startServices() {
        if (Prefs.loadFloatingSettings(ServiceControler.this).isFloating()) {
            Intent serviceIntent = new Intent(context, FloatingLockService.class);
            startService(serviceIntent);
        } else {
            if (lastAction != null) {
                Intent serviceIntent = new Intent(ServiceControler.this, FloatingLockService.class);
                serviceIntent.setAction(FloatingLockService.removeViewAction);
                startService(serviceIntent);
            }
        }

        if (Prefs.loadDoubleUnlockSettings(context).isDoubleUnlockEnabled() && !Prefs.isPauseDoubleScreen(context)) {
            // Stopping and then starting recreates StarterService. It reads its settings only in
            // onCreate, so this applies the current settings.
            Intent serviceIntent = new Intent(getApplicationContext(), StarterService.class);
            stopService(serviceIntent);
            startService(serviceIntent);
        } else {
            // Stopped when double unlock is off or paused; DoubleTapService sets the pause when
            // its countdown ends.
            stopService(new Intent(getApplicationContext(), StarterService.class));
        }

        if (Prefs.loadLockAfterSettings(context).isLockAfterEnabled()) {
            startService(new Intent(context, ShakeDetectionService.class));
        } else {
            stopService(new Intent(context, ShakeDetectionService.class));
        }

        if (Prefs.isVolume(context)) {
            // Muted looping playback on the music stream; it runs only while the volume setting is
            // on.
            playSilentSound();
            // The receiver is registered once and checks the setting itself.
            if (Build.VERSION.SDK_INT >= 26 && volumeReceiver == null) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(MediaButtonIntentReciever.VOLUME_CHANGED_ACTION);
                volumeReceiver = new MediaButtonIntentReciever();
                context.registerReceiver(volumeReceiver, intentFilter);
            }
        } else {
            stopSilentSound();
        }

        if (Prefs.isDoubleHome(context)) {
            // One SensorTrigger is kept per instance; its callback is replaced on each pass.
            if (sensorTrigger == null) sensorTrigger = new SensorTrigger(this);
            sensorTrigger.setCallback(new SensorTrigger.TriggerCallback() {
                @Override
                public void onTriggered() {
                    long currentTime = System.currentTimeMillis();
                    // Debounce of 2 s. Triggers at t=0 and t=1.5 s lock once; another at t=2.1 s
                    // locks again. The time is recorded even when the admin is inactive.
                    if (currentTime - lastTriggerTime > 2000) {
                        ComponentName compName = new ComponentName(context, LockNowReceiver.class);
                        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        if (AdminHelper.isAdminActive(mDPM, compName)) {
                            // Before locking, it clears the pending unlock and the pause, then
                            // requests a service update.
                            ScreenState.setPendingUnlock(context, false);
                            Prefs.setPauseDoubleScreen(context, false);
                            HomeActivity.requestServiceUpdate(context);
                            mDPM.lockNow();
                            appLocked = true;
                        }
                        lastTriggerTime = currentTime;
                    }
                }
            });
            sensorTrigger.start();
        } else {
            if (sensorTrigger != null) {
                sensorTrigger.stop();
            }
        }
    }
    /**
     * Creates the player lazily, once, and starts it again if it is not playing.
     */
    private void playSilentSound() {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.sound);
            mediaPlayer.setVolume(0, 0);
            mediaPlayer.setLooping(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        if (!mediaPlayer.isPlaying()) mediaPlayer.start();
    }

    @Override
    public void onDestroy() {
        stopSilentSound();
        if (sensorTrigger != null) sensorTrigger.stop();
        // Unregistered only if this instance registered it.
        if (volumeReceiver != null) context.unregisterReceiver(volumeReceiver);
        lastAction = null;
        super.onDestroy();
    }

    /**
     * Releasing and nulling the player makes the next playSilentSound create a new one.
     */
    private void stopSilentSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
