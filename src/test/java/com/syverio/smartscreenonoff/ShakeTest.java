/*
 * Tests shake to unlock by feeding accelerometer readings to ShakeDetectionService, started the
 * way ServiceControler starts it, and watching for the sticky ShakeEvent it posts on the default
 * EventBus. The lock-after level saved before ServiceControler is created decides
 * ShakeConfig.sensitivity, unless a value is stored in PrefStore under SENSITIVITY. Further tests
 * cover what a shake does while the double-tap overlay is on or after the app locked the screen,
 * and the settings dialog's switch, sensitivity bar and vibration preview.
 */
package com.syverio.smartscreenonoff;

import static com.syverio.smartscreenonoff.Robo.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.Switch;

import com.syverio.smartscreenonoff.activity.SettingActivity;
import com.syverio.smartscreenonoff.core.AppState;
import com.syverio.smartscreenonoff.events.ShakeEvent;
import com.syverio.smartscreenonoff.services.DoubleTapService;
import com.syverio.smartscreenonoff.services.ServiceControler;
import com.syverio.smartscreenonoff.services.ShakeDetectionService;
import com.syverio.smartscreenonoff.settings.Prefs;
import com.syverio.smartscreenonoff.shake.PrefStore;
import com.syverio.smartscreenonoff.shake.ShakeConfig;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Shake to unlock: ShakeDetectionService as ServiceControler starts it, and the shake dialog. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    /**
     * Timestamp of the last reading in nanoseconds; each reading adds 100 ms, so the service sees
     * evenly spaced readings.
     */
    private long time;

    @Before
    public void setUp() throws Exception {
        Robo.reset();
        sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added before any service starts, so the service finds an accelerometer when it
        // registers.
        sensors.addSensor(accelerometer);
    }

    /**
     * Saves lock-after as on at this level, then creates ServiceControler, which queues the
     * ShakeDetectionService start that startNext runs as the system would.
     */
    private ServiceController<ShakeDetectionService> startShakeDetection(int level) {
        Prefs.saveLockAfterSettings(app(), new Prefs.LockAfterSettings(true, level));
        Robolectric.buildService(ServiceControler.class).create();
        return Robo.startNext(ShakeDetectionService.class);
    }

    /** Feeds one reading 100 ms after the last, and tells whether it was taken for a shake. */
    private boolean reading(float x, float y, float z) {
        // Clearing sticky events first means the check below sees only what this reading posted.
        EventBus.getDefault().removeAllStickyEvents();
        time += 100_000_000L;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{x, y, z}).setTimestamp(time).build());
        return EventBus.getDefault().getStickyEvent(ShakeEvent.class) != null;
    }

    @Test
    public void aHardShakeTriggersAStillPhoneDoesNotAndTheLevelSetsTheThreshold() {
        ServiceController<ShakeDetectionService> hard = startShakeDetection(1);
        assertEquals(800, ShakeConfig.sensitivity);
        // The first reading only sets a baseline. At level 1 (sensitivity 800) a 0.4 change in y
        // is ignored, while a jump of 9 in x counts as a shake.
        reading(0, 0, 9.8f);
        assertTrue(!reading(0, 0, 9.8f));
        assertTrue(!reading(0, 0.4f, 9.8f));
        assertTrue(reading(9, 0.4f, 9.8f));

        // A second service at level 6 lowers the shared sensitivity to 110, and the same small 0.4
        // change now counts.
        ServiceController<ShakeDetectionService> light = startShakeDetection(6);
        assertEquals(110, ShakeConfig.sensitivity);
        assertTrue(reading(0, 0.4f, 9.8f));

        // Once both are destroyed nothing is listening, so even the large jump posts no event.
        hard.destroy();
        light.destroy();
        assertFalse(reading(9, 0, 9.8f));
    }

    @Test
    public void aStoredSensitivityTakesPriorityOverTheLevel() {
        // The stored 13 wins over the 800 that level 1 would give.
        PrefStore.getInstance().putInt(app(), "SENSITIVITY", 13);
        startShakeDetection(1);
        assertEquals(13, ShakeConfig.sensitivity);
    }

    @Test
    public void aShakeEndsTheDoubleTapOverlayWhileThatIsOn() {
        // With double unlock on, a shake stops DoubleTapService, which shows up as a queued stop
        // intent.
        Prefs.saveDoubleUnlockSettings(app(), new Prefs.DoubleUnlockSettings(true, "30 s"));
        startShakeDetection(6);
        reading(0, 0, 9.8f);
        assertTrue(reading(9, 0, 9.8f));
        assertNotNull(Robo.nextStopped(DoubleTapService.class));
    }

    @Test
    public void aShakeAfterTheAppLockedTheScreenUnlocksIt() throws Exception {
        // With appLocked set, a shake takes the unlock path, which runs on the app's own thread.
        // waitUntil idles the looper until lastAlertTime is set, and the short sleep gives that
        // thread time to set unlockPending and drop its wake lock.
        ServiceControler.appLocked = true;
        startShakeDetection(6);
        reading(0, 0, 9.8f);
        assertTrue(reading(9, 0, 9.8f));
        Robo.waitUntil(() -> ServiceControler.lastAlertTime != 0, 3000);
        Thread.sleep(100);
        assertTrue(AppState.unlockPending);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void theShakeDialogSavesAndPreviewsAShakeByVibrating() {
        Prefs.setShowNotifiOpenScreen(app(), true);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.layoutShakeOn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        ((Switch) dialog.findViewById(R.id.swLacMoMay)).setChecked(true);
        // Checking the switch saves lock-after as on at once and starts ServiceControler; moving
        // the bar to 2 sets sensitivity 500.
        assertTrue(Prefs.loadLockAfterSettings(app()).isLockAfterEnabled());
        assertNotNull(Robo.nextStarted(ServiceControler.class));
        ((SeekBar) dialog.findViewById(R.id.seekBDoNhay)).setProgress(2);
        assertEquals(500, ShakeConfig.sensitivity);

        // While the dialog is open, a sticky ShakeEvent is previewed by a 100 ms vibration and
        // then removed from the bus.
        EventBus.getDefault().postSticky(new ShakeEvent(true));
        shadowOf(Looper.getMainLooper()).idle();
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertNull(EventBus.getDefault().getStickyEvent(ShakeEvent.class));

        // The negative button saves: SENSITIVITY then reads 13, and the lock level is 2.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, PrefStore.getInstance().getString(app(), "SENSITIVITY", 0));
        assertEquals(2, Prefs.loadLockAfterSettings(app()).getLockLevel());
    }
}
