/*
 * Robolectric tests of MainActivity, each run after Robo.reset and Robo.grantAll and opening a
 * fresh activity. Switches are flipped with setChecked. Their effects are then read from Prefs,
 * the notification manager's shadow, Robo's queues of started and stopped services, and toasts.
 * The grant test first denies the overlay and write-settings permissions, so the activity asks for
 * them, and the floating switch then waits for the overlay result. The countdown test advances the
 * main looper's clock.
 */
package com.syverio.smartscreenonoff;

import static com.syverio.smartscreenonoff.Robo.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Switch;

import com.syverio.smartscreenonoff.activity.LockNowActivity;
import com.syverio.smartscreenonoff.activity.MainActivity;
import com.syverio.smartscreenonoff.services.FloatingLockService;
import com.syverio.smartscreenonoff.settings.NotificationHelper;
import com.syverio.smartscreenonoff.settings.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The older settings screen: its switches, the open-to-lock countdown and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Robo.reset();
        Robo.grantAll();
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void theNotificationSwitchPostsALockNotificationAndCancelsIt() {
        MainActivity activity = open();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        activity.<Switch>findViewById(R.id.swNotificationView).setChecked(true);
        assertTrue(Prefs.isNotificationTurnOff(app()));
        // The lock notification is posted under NotificationHelper.pendingRequestCode as its id.
        Notification notification = shadowOf(notifications).getNotification(NotificationHelper.pendingRequestCode);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification opens LockNowActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LockNowActivity.class.getName(), tap.getComponent().getClassName());

        activity.<Switch>findViewById(R.id.swNotificationView).setChecked(false);
        assertFalse(Prefs.isNotificationTurnOff(app()));
        // Switching off cancels that notification.
        assertNull(shadowOf(notifications).getNotification(NotificationHelper.pendingRequestCode));
    }

    @Test
    public void theSwitchesSaveAndStartOrStopTheirServices() {
        Prefs.saveLockAfterSettings(app(), new Prefs.LockAfterSettings(true, 4));
        MainActivity activity = open();
        // The switch reflects the lock-after setting saved before the activity opened.
        assertTrue(activity.<Switch>findViewById(R.id.swLac).isChecked());

        activity.<Switch>findViewById(R.id.swFloating).setChecked(true);
        assertTrue(Prefs.loadFloatingSettings(app()).isFloating());
        assertNotNull(Robo.nextStarted(FloatingLockService.class));
        activity.<Switch>findViewById(R.id.swFloating).setChecked(false);
        assertFalse(Prefs.loadFloatingSettings(app()).isFloating());
        // Switching floating off saves it and stops the floating service.
        assertNotNull(Robo.nextStopped(FloatingLockService.class));

        activity.<Switch>findViewById(R.id.openapp).setChecked(true);
        assertTrue(Prefs.isOpenToLock(app()));
        assertEquals(app().getString(R.string.on_opentounlock), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFloatingSwitchWaitsForTheOverlayGrantAndTheGrantsComeBackHere() {
        ShadowSettings.setCanDrawOverlays(false);
        Robo.denyWriteSettings();
        MainActivity activity = open();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        Intent write = null;
        // Drains every start-for-result and keeps the write-settings one.
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) {
            if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(r.intent.getAction())) {
                write = r.intent;
            }
        }
        // The write-settings page must not open in a new task.
        assertEquals(0, write.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.<Switch>findViewById(R.id.swFloating).setChecked(true);
        assertFalse(Prefs.loadFloatingSettings(app()).isFloating());
        // While the overlay permission is still denied, the switch saves nothing and starts
        // nothing.
        assertNull(Robo.nextStarted(FloatingLockService.class));
        ShadowSettings.setCanDrawOverlays(true);
        // The switch has asked for the overlay permission; returning RESULT_OK with the permission
        // now granted turns floating on and starts its service without closing the screen.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(Prefs.loadFloatingSettings(app()).isFloating());
        assertNotNull(Robo.nextStarted(FloatingLockService.class));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openToLockCountsDownThenLocks() {
        Prefs.setOpenToLock(app(), true);
        MainActivity activity = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second the countdown toast is shown and the activity is still open.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app().getString(R.string.screenoffafter)));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three more seconds end the countdown: LockNowActivity is started and this activity
        // finishes.
        assertEquals(LockNowActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theButtonsPinTheShortcutUninstallRateAndShare() {
        MainActivity activity = open();
        activity.findViewById(R.id.btcreateshortcut).performClick();
        assertEquals(1, activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());

        activity.findViewById(R.id.btuninstall).performClick();
        // The uninstall request is started from the application context, so it is read from the
        // application's shadow.
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, shadowOf(app()).getNextStartedActivity().getAction());

        activity.findViewById(R.id.ratess).performClick();
        assertEquals("market://details?id=" + app().getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.sharess).performClick();
        // The share text ends with the package name.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(app().getPackageName()));
    }
}
