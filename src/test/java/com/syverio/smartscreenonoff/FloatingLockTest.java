/*
 * Robolectric tests of the floating lock button. Creating ServiceControler with the floating
 * setting on starts FloatingLockService, which shows one overlay window. The tests check that the
 * window goes when the setting is switched off and that its fade thread ends. They also check that
 * the button fades to the chosen opacity after the chosen time and that a short tap locks the
 * screen. fadeThreads counts live threads declared inside FloatingWidget, so the fade can be
 * observed from outside.
 */
package com.syverio.smartscreenonoff;

import static com.syverio.smartscreenonoff.Robo.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.syverio.smartscreenonoff.services.FloatingLockService;
import com.syverio.smartscreenonoff.services.ServiceControler;
import com.syverio.smartscreenonoff.settings.FloatingWidget;
import com.syverio.smartscreenonoff.settings.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;


/** The floating lock button that ServiceControler has FloatingLockService show. */
@RunWith(RobolectricTestRunner.class)
public class FloatingLockTest {
    private ServiceController<ServiceControler> controler;
    private ServiceController<FloatingLockService> floating;

    @Before
    public void setUp() throws Exception {
        Robo.reset();
        Robo.grantAll();
    }

    /**
     * The third setting is the opacity level; the fade test reads it back as an alpha of 4 * 25.
     */
    private View show(String time) {
        Prefs.saveFloatingSettings(app(), new Prefs.FloatingSettings(true, time, 4));
        controler = Robolectric.buildService(ServiceControler.class).create();
        floating = Robo.startNext(FloatingLockService.class);
        assertEquals(1, Robo.overlays().size());
        return Robo.overlays().get(0);
    }

    private static int alpha(View widget) {
        return widget.<ImageView>findViewById(R.id.viewWidget).getBackground().getAlpha();
    }

    /**
     * This counts live threads whose class is nested in FloatingWidget. Comparing against the
     * count taken before show ignores any threads left by other tests.
     */
    private static long fadeThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getEnclosingClass() == FloatingWidget.class).count();
    }

    @Test
    public void switchedOnItShowsSwitchedOffItGoes() throws Exception {
        long fading = fadeThreads();
        show(app().getString(R.string.time_alway));
        assertEquals(fading + 1, fadeThreads());
        Prefs.saveFloatingSettings(app(), new Prefs.FloatingSettings(false, "", 4));
        // An update with the setting off makes ServiceControler send FloatingLockService the
        // remove action. That intent is fed back by hand, since the test runs each service start
        // itself.
        controler.withIntent(new Intent(ServiceControler.updateServiceAction)).startCommand(0, 2);
        Intent remove = Robo.nextStarted(FloatingLockService.class);
        assertEquals(FloatingLockService.removeViewAction, remove.getAction());
        floating.withIntent(remove).startCommand(0, 2);
        assertTrue(Robo.overlays().isEmpty());
        // The fade thread may end a little after the window is removed, so the test waits up to 1
        // s.
        Robo.waitUntil(() -> fadeThreads() == fading, 1000);
        assertEquals(fading, fadeThreads());
    }

    @Test
    public void itFadesToTheChosenOpacityAfterTheChosenTime() throws Exception {
        View widget = show(app().getString(R.string.time_5));
        // The button starts fully opaque (alpha 255) and is still opaque 4.5 s in, before the
        // chosen time has passed.
        assertEquals(255, alpha(widget));
        Thread.sleep(4500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(255, alpha(widget));
        Robo.waitUntil(() -> alpha(widget) != 255, 5000);
        // Level 4 gives alpha 100, out of 255.
        assertEquals(4 * 25, alpha(widget));
    }

    @Test
    public void aShortTapLocksTheScreen() {
        View widget = show(app().getString(R.string.time_alway));
        long t = SystemClock.uptimeMillis();
        // The widget consumes the down, and an up 50 ms later counts as a tap.
        assertTrue(widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(Robo.isLocked());
        assertTrue(ServiceControler.appLocked);
        // Unlike the countdown lock of the double-tap overlay, a lock from this button leaves
        // double tap unpaused.
        assertFalse(Prefs.isPauseDoubleScreen(app()));
    }
}
