package com.syverio.smartscreenonoff.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detects a shake from successive accelerometer readings: when the change between two readings,
 * per unit time, passes sensitivity. Prefs.LEVEL_DELAYS gives it 800 (a hard shake) to 110 (a
 * light one).
 */
public class ShakeConfig implements SensorEventListener {
    /** Readings closer together than this are not compared. */
    private static final long MIN_INTERVAL_NS = 100_000_000L;
    /** Scales the change per millisecond to the unit of sensitivity. */
    private static final float SPEED_SCALE = 10_000f;

    public static int sensitivity = 190;

    public interface Listener {
        void onShakeDetected();
    }

    private final Listener listener;
    private long lastTimestamp = -1;
    private float lastX, lastY, lastZ;

    public ShakeConfig(Listener listener) {
        this.listener = listener;
    }

    public static void setSensitivity(int value) {
        sensitivity = value;
    }

    public void register(SensorManager sensorManager) {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        if (lastTimestamp < 0) {
            remember(event.timestamp, x, y, z);
            return;
        }
        long elapsedNs = event.timestamp - lastTimestamp;
        if (elapsedNs < MIN_INTERVAL_NS) {
            return;
        }
        float change = (float) Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY) + (z - lastZ) * (z - lastZ));
        float speed = change / (elapsedNs / 1_000_000f) * SPEED_SCALE;
        remember(event.timestamp, x, y, z);
        if (speed > sensitivity) {
            listener.onShakeDetected();
        }
    }

    private void remember(long timestamp, float x, float y, float z) {
        lastTimestamp = timestamp;
        lastX = x;
        lastY = y;
        lastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
