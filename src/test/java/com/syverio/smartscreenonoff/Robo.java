package com.syverio.smartscreenonoff;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.syverio.smartscreenonoff.core.AppState;
import com.syverio.smartscreenonoff.receivers.LockNowReceiver;
import com.syverio.smartscreenonoff.services.DoubleTapService;
import com.syverio.smartscreenonoff.services.ServiceControler;
import com.syverio.smartscreenonoff.settings.FloatingWidget;
import com.syverio.smartscreenonoff.settings.PowerHelper;
import com.syverio.smartscreenonoff.state.ScreenState;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: grants, the app's static state, and following started services. */
public final class Robo {
    private Robo() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears what the app keeps in static fields, which Robolectric does not reset between tests. */
    public static void reset() throws Exception {
        // An earlier test's fade thread would post a fade for the widget cleared here: end it first.
        Field fade = FloatingWidget.class.getDeclaredField("fadeThread");
        fade.setAccessible(true);
        Thread fadeThread = (Thread) fade.get(null);
        if (fadeThread != null) {
            fadeThread.interrupt();
            fadeThread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
        FloatingWidget.widget = null;
        clear(PowerHelper.class, "powerManager");
        clear(PowerHelper.class, "instance");
        // Screens of earlier tests stay subscribed to the default bus: start a new one.
        clear(EventBus.class, "defaultInstance");
        ServiceControler.appLocked = false;
        ScreenState.screenOn = true;
        ServiceControler.lastAlertTime = 0;
        DoubleTapService.serviceRunning = false;
        DoubleTapService.lockedNow = false;
        DoubleTapService.stopRequested = false;
        AppState.running = AppState.stopping = AppState.unlockPending = AppState.proximityArmed = false;
    }

    private static void clear(Class<?> owner, String staticField) throws Exception {
        Field field = owner.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static void setAdminActive() {
        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app(), LockNowReceiver.class));
    }

    /** Device admin, overlay and phone state: the grants whose lack the home screen asks for. */
    public static void grantAll() {
        setAdminActive();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** Takes away the grant to write system settings, which the app asks for on its own page. */
    public static void denyWriteSettings() {
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    /** Skips started services up to the next one of the class and starts it as the system would. */
    public static <T extends Service> ServiceController<T> startNext(Class<T> serviceClass) {
        Intent intent = nextStarted(serviceClass);
        assertNotNull(serviceClass.getSimpleName() + " was not started", intent);
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    public static Intent nextStarted(Class<?> serviceClass) {
        return next(serviceClass, false);
    }

    public static Intent nextStopped(Class<?> serviceClass) {
        return next(serviceClass, true);
    }

    private static Intent next(Class<?> serviceClass, boolean stopped) {
        Intent intent;
        while ((intent = stopped ? shadowOf(app()).getNextStoppedService() : shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The windows the app has added, such as the overlays of its services. */
    public static List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Waits for what the app's own threads do, running the main looper between looks. */
    public static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static boolean isLocked() {
        return ((android.app.KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }
}
