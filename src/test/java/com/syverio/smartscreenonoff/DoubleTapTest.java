/*
 * Robolectric tests of the double-tap overlay, from the screen going off to its end. Each test
 * goes the same way: ServiceControler starts StarterService, and a screen-off broadcast reaches
 * ScreenReceiver, which asks for DoubleTapService. The tests then check the full-screen window,
 * the brightness settings, locking, the proximity blackout and the sound and vibration on screen
 * changes. Some tests run real threads. They sleep and collect uncaught exceptions through the
 * default handler, so a failure off the test thread still fails the test.
 */
package com.syverio.smartscreenonoff;

import static com.syverio.smartscreenonoff.Robo.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.syverio.smartscreenonoff.activity.LockNowActivity;
import com.syverio.smartscreenonoff.core.AppState;
import com.syverio.smartscreenonoff.services.DoubleTapService;
import com.syverio.smartscreenonoff.services.ServiceControler;
import com.syverio.smartscreenonoff.services.StarterService;
import com.syverio.smartscreenonoff.settings.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


/** Double tap to wake: the overlay that ServiceControler, StarterService and ScreenReceiver start. */
@RunWith(RobolectricTestRunner.class)
public class DoubleTapTest {

    @Before
    public void setUp() throws Exception {
        Robo.reset();
        Robo.grantAll();
        // BrightnessController reads these two values when it is created, so the tests can tell a
        // restore (120 and 1) from the blackout (0 and 0).
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
    }

    /**
     * The settings are saved first, because the service chain reads them as it starts. Idling the
     * main looper delivers the screen-off broadcast, and then the DoubleTapService start it caused
     * is run.
     */
    private ServiceController<DoubleTapService> overlayAfterScreenOff(String time) {
        Prefs.saveDoubleUnlockSettings(app(), new Prefs.DoubleUnlockSettings(true, time));
        Robolectric.buildService(ServiceControler.class).create();
        Robo.startNext(StarterService.class);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        return Robo.startNext(DoubleTapService.class);
    }

    private static int setting(String name) {
        return Settings.System.getInt(app().getContentResolver(), name, -1);
    }

    /**
     * Every touch lands at (50, 50) with no meta state; down is the time of the gesture's own down
     * event.
     */
    private static void touch(View view, long down, long time, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, 50, 50, 0));
    }

    /**
     * Two down/up pairs: each up comes 50 ms after its down, and the second down comes 150 ms
     * after the first.
     */
    private static void doubleTap(View layer) {
        long t = SystemClock.uptimeMillis();
        touch(layer, t, t, MotionEvent.ACTION_DOWN);
        touch(layer, t, t + 50, MotionEvent.ACTION_UP);
        touch(layer, t + 150, t + 150, MotionEvent.ACTION_DOWN);
        touch(layer, t + 150, t + 200, MotionEvent.ACTION_UP);
    }

    @Test
    public void doubleTapEndsTheOverlayAndBringsBrightnessBack() {
        ServiceController<DoubleTapService> overlay = overlayAfterScreenOff("30 s");
        assertEquals(1, Robo.overlays().size());
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) Robo.overlays().get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window.height);
        // 0/0 is manual mode at zero brightness, which makes the screen look off while the overlay
        // is up.
        assertEquals(0, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));

        doubleTap(Robo.overlays().get(0));
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());

        // Only destroying the service brings back the values read at start and removes the window;
        // the double tap alone just stops the service.
        overlay.destroy();
        assertEquals(120, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(1, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertTrue(Robo.overlays().isEmpty());
    }

    @Test
    public void withoutDoubleTapTheScreenLocksAfterTheChosenSeconds() throws Exception {
        overlayAfterScreenOff(app().getString(R.string.time_5));
        // The countdown sets appLocked last, just after lockNow.
        Robo.waitUntil(() -> ServiceControler.appLocked, 10_000);
        assertTrue(Robo.isLocked());
        assertTrue(ServiceControler.appLocked);
        // A lock by the countdown also pauses double tap, and the brightness is back to 120 by the
        // time the screen is locked.
        assertTrue(Prefs.isPauseDoubleScreen(app()));
        assertEquals(120, setting(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void aCountdownOutlivingItsServiceNeitherPausesNorThrowsAndTheNextScreenOffOverlays() throws Exception {
        ServiceController<DoubleTapService> overlay = overlayAfterScreenOff(app().getString(R.string.time_5));
        doubleTap(Robo.overlays().get(0));
        overlay.destroy();
        // Set after onDestroy, which clears the default handler.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // The sleep outlasts the countdown. The countdown must then neither pause double tap nor
        // lock, because its service is gone.
        Thread.sleep(6500);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(Collections.emptyList(), crashes);
        assertFalse(Prefs.isPauseDoubleScreen(app()));
        assertFalse(Robo.isLocked());

        // Double tap is still unpaused, so ScreenReceiver starts the overlay again on the next
        // screen-off.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Robo.startNext(DoubleTapService.class);
        assertEquals(1, Robo.overlays().size());
    }

    private static SensorEvent proximity(float distance) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY))
                .setValues(new float[]{distance}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
    }

    @Test
    public void nearBlacksOutFarPutsTheUnlockBackPendingAndOneCountdownStillLocks() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ServiceController<DoubleTapService> overlay = overlayAfterScreenOff(app().getString(R.string.time_5));
        Thread.sleep(500);
        overlay.startCommand(0, 2);

        // With lockedNow set, a near reading (0) locks and adds a second window over the first. A
        // far reading (5) with the keyguard unlocked removes it again and marks the unlock as
        // pending.
        DoubleTapService.lockedNow = true;
        overlay.get().onSensorChanged(proximity(0));
        Robo.waitUntil(Robo::isLocked, 2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Robo.overlays().size());
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        overlay.get().onSensorChanged(proximity(5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Robo.overlays().size());
        assertTrue(AppState.unlockPending);

        // The countdown still locks after the proximity round trip. The extra 1.5 s gives any
        // other thread time to throw into the collecting handler before it is removed.
        Robo.waitUntil(Robo::isLocked, 10_000);
        Thread.sleep(1500);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertTrue(Robo.isLocked());
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void theOverlayComesOnTheStartAfterTheGrantAndNoAutoStopOnceItIsGone() {
        // This is the key AppInitializer reads for the timed stop. Idling two minutes after
        // destroy passes that one minute and shows that no stop runs for a service that is gone.
        app().getSharedPreferences(Prefs.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("stop_minutes", 1).commit();
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<DoubleTapService> overlay = overlayAfterScreenOff("30 s");
        assertTrue(Robo.overlays().isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        // A second start command, after the overlay grant is given, adds the window that the first
        // start could not add.
        overlay.startCommand(0, 2);
        assertEquals(1, Robo.overlays().size());

        overlay.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(AppState.stopping);
    }

    @Test
    public void alwaysKeepsTheOverlayWithoutCountdown() throws Exception {
        overlayAfterScreenOff(app().getString(R.string.time_alway));
        Thread.sleep(1500);
        assertFalse(Robo.isLocked());
        assertEquals(1, Robo.overlays().size());
    }

    @Test
    public void anUnlockActionEndsTheOverlay() {
        overlayAfterScreenOff("30 s");
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DoubleTapService.stopRequested);
        // USER_PRESENT is one of UnlockActions, so UnlockReceiver flags the stop and asks for it.
        assertNotNull(Robo.nextStopped(DoubleTapService.class));
    }

    @Test
    public void pausedDoubleTapStartsNoOverlay() {
        Prefs.setPauseDoubleScreen(app(), true);
        Prefs.saveDoubleUnlockSettings(app(), new Prefs.DoubleUnlockSettings(true, "30 s"));
        Robolectric.buildService(StarterService.class).create();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Robo.nextStarted(DoubleTapService.class));
    }

    /**
     * Idling runs the receivers that StarterService registered, so each assertion after this sees
     * the feedback already given.
     */
    private static void broadcast(String action) {
        app().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenChangesGiveTheSavedFeedbackOnceAndSilentGivesNone() {
        // Off-changes get a vibration and "Chime"; on-changes get no vibration and "Beep". Pausing
        // double tap keeps the screen-off broadcasts from starting an overlay here.
        Prefs.saveSoundSettings(app(), new Prefs.SoundSettings(true, "Chime"), false);
        Prefs.saveSoundSettings(app(), new Prefs.SoundSettings(false, "Beep"), true);
        Prefs.saveDoubleUnlockSettings(app(), new Prefs.DoubleUnlockSettings(true, "30 s"));
        Prefs.setPauseDoubleScreen(app(), true);
        Robolectric.buildService(StarterService.class).create();

        // Nothing plays, because ScreenState returns early when the state it records does not
        // change.
        broadcast(Intent.ACTION_SCREEN_ON);
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

        Robolectric.buildActivity(LockNowActivity.class).setup();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // TONE_PROP_ACK is TONES[2], so "Chime" is entry 2 of choose_sound_setting; "Beep" is
        // entry 1, giving TONE_PROP_BEEP.
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().get(0).type());

        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(1).type());

        Prefs.saveSoundSettings(app(), new Prefs.SoundSettings(false, app().getString(R.string.am_im_lang)), true);
        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(Intent.ACTION_SCREEN_ON);
        // After the on-sound is set to the silent entry, the off-change plays Chime (tone 3) and
        // the on-change plays nothing, so the count stays 3.
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
    }
}
