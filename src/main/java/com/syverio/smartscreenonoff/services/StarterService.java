/*
 * Waits for the moment to start DoubleTapService. When raise-to-wake is on, it listens to the
 * accelerometer and, while the screen is off, starts DoubleTapService on a sharp change along the
 * y axis. Otherwise it registers ScreenReceiver for screen on and screen off broadcasts. All setup
 * happens in onCreate, which is why ServiceControler stops and restarts this service to apply new
 * settings. onDestroy unregisters both the receiver and the listener.
 */
package com.syverio.smartscreenonoff.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.view.Display;

import com.syverio.smartscreenonoff.settings.Prefs;
import com.syverio.smartscreenonoff.core.AppInitializer;
import com.syverio.smartscreenonoff.core.DeviceCompat;
import com.syverio.smartscreenonoff.receivers.ScreenReceiver;

public class StarterService extends Service implements SensorEventListener {


    private BroadcastReceiver screenReceiver;
    /**
     * Tracks registration so that unregistering runs only after a registration.
     */
    private boolean receiverRegistered = false;
    private SensorManager sensorManager;
    /**
     * Integer.MIN_VALUE stored as a float marks that no y reading has been taken yet.
     */
    private float lastY = Integer.MIN_VALUE;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DeviceCompat.log(StarterService.class.getSimpleName(), "Starter Service started");

        AppInitializer settings = new AppInitializer(getApplicationContext());
        settings.initialize();


        // only run if any double unlock mode is running
        if (Prefs.loadDoubleUnlockSettings(this).isDoubleUnlockEnabled()) {
            if (settings.raiseToWakeEnabled) {
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                // Sensor events arrive at normal rate and are handled in onSensorChanged.
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                registerScreenReceiver();
            }
        } else {
            // In onCreate of a fresh instance receiverRegistered is still false, so this returns
            // at once.
            unregisterScreenReceiver();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DeviceCompat.log(StarterService.class.getSimpleName(), "Starter Service destroyed");

        unregisterScreenReceiver();
        if (sensorManager != null)
            sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));

    }


    private void registerScreenReceiver() {
        // Unregistering first means a repeated registration does not leave two receivers.
        unregisterScreenReceiver();

        IntentFilter checkScreenOnOff = new IntentFilter(Intent.ACTION_SCREEN_ON);
        checkScreenOnOff.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        this.registerReceiver(screenReceiver, checkScreenOnOff);
        receiverRegistered = true;
    }

    private void unregisterScreenReceiver() {
        if (!receiverRegistered) {
            return;
        }
        try {
            unregisterReceiver(screenReceiver);
            if (screenReceiver.isOrderedBroadcast()) {
                screenReceiver.abortBroadcast();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            receiverRegistered = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Readings taken while the screen is on are dropped without updating lastY. The first
            // reading with the screen off is therefore compared with the last reading taken before
            // the screen came on.
            if (isScreenOn())
                return;

            if (lastY == Integer.MIN_VALUE)
                lastY = sensorEvent.values[1];

            // The previous value minus the current one. Going from 9.5 to 13 gives −3.5, which
            // triggers; going from 9.5 to 12 gives −2.5, which does not.
            float acceleration = lastY - sensorEvent.values[1];
            lastY = sensorEvent.values[1];

            // a sudden drop on the y axis starts the overlay service
            if (acceleration < -3) {

                // Also requires that double unlock is not paused and that Prefs.isDoubleHome is
                // true.
                if (!Prefs.isPauseDoubleScreen(getApplicationContext()) && Prefs.isDoubleHome(getApplication())) {


                    Intent serviceIntent = new Intent(this, DoubleTapService.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.putExtra("raise_to_wake", true);

                    startService(serviceIntent);


                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    boolean isScreenOn() {
        // On Nougat and later the screen counts as on if any display is in a state other than
        // STATE_OFF, so a dozing display counts as on.
        if (DeviceCompat.isNougatOrLater()) {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            boolean screenOn = false;
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
            return screenOn;
        } else {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            //noinspection deprecation
            return pm.isScreenOn();
        }
    }


}
