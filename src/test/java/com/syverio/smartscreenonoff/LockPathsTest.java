/*
 * Robolectric tests of three lock paths, each run after Robo.reset, with admin state, lock state
 * and queued service starts handled through Robo helpers. Lock-now is tested with the admin
 * already active and with the admin request answered afterwards. The home path starts the
 * controller service with its update action and sends the close-system-dialogs broadcast that a
 * home press produces. The volume path flips the switch in MainActivity, starts the services it
 * queues and sends volume-change broadcasts with the screen on and off.
 */
package com.syverio.smartscreenonoff;

import static com.syverio.smartscreenonoff.Robo.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Switch;

import com.syverio.smartscreenonoff.activity.LockNowActivity;
import com.syverio.smartscreenonoff.activity.MainActivity;
import com.syverio.smartscreenonoff.receivers.MediaButtonIntentReciever;
import com.syverio.smartscreenonoff.services.ServiceControler;
import com.syverio.smartscreenonoff.services.VolumeUnlockService;
import com.syverio.smartscreenonoff.settings.AdminHelper;
import com.syverio.smartscreenonoff.settings.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;

/** Lock now through device admin, the double press of home, and the volume key wake. */
@RunWith(RobolectricTestRunner.class)
public class LockPathsTest {

    @Before
    public void setUp() throws Exception {
        Robo.reset();
        // Every media source reports a 100 ms duration and no preparation delay, so players
        // created in these tests can prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @Test
    public void lockNowLocksAtOnceWithTheAdminActive() {
        // With the admin already active, lock-now locks, sets appLocked and finishes in one step.
        Robo.setAdminActive();
        Activity activity = Robolectric.buildActivity(LockNowActivity.class).setup().get();
        assertTrue(Robo.isLocked());
        assertTrue(ServiceControler.appLocked);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockNowAsksForTheAdminAndLocksOnceGranted() {
        ActivityController<LockNowActivity> controller = Robolectric.buildActivity(LockNowActivity.class).setup();
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        // Without the admin, lock-now asks for it with AdminHelper's request code and does not
        // lock yet.
        assertEquals(AdminHelper.ADMIN_REQUEST_CODE, request.requestCode);
        assertFalse(Robo.isLocked());

        // The admin is made active before the result is delivered, so the activity finds it active
        // when it handles the result.
        Robo.setAdminActive();
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(Robo.isLocked());
    }

    private static void pressHome() {
        // The "homekey" reason is the extra the system puts on this broadcast for a home press.
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoHomePressesLockOneDoesNotAndSwitchingOffStopsIt() {
        Robo.setAdminActive();
        Prefs.setDoubleHome(app(), true);
        ServiceController<ServiceControler> controler = Robolectric.buildService(ServiceControler.class).create();
        // The update action makes the controller read the double-home setting; startIds 2, 3 and 4
        // mark each separate command.
        controler.withIntent(new Intent(ServiceControler.updateServiceAction)).startCommand(0, 2);
        pressHome();
        // A single press does not lock; the second one does.
        assertFalse(Robo.isLocked());
        pressHome();
        assertTrue(Robo.isLocked());

        Prefs.setDoubleHome(app(), false);
        controler.withIntent(new Intent(ServiceControler.updateServiceAction)).startCommand(0, 3);
        // After double home is switched off and an update is sent, no receiver is left for the
        // broadcast.
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));

        Prefs.setDoubleHome(app(), true);
        controler.withIntent(new Intent(ServiceControler.updateServiceAction)).startCommand(0, 4);
        // Destroying the controller also removes the receiver, even with the setting on.
        controler.destroy();
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));
    }

    @Test
    public void theVolumeSwitchMakesAVolumeKeyWakeTheScreenWhileItIsOffAndOnlyWhileSwitchedOn() throws Exception {
        Switch volumeSwitch = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.swUnlockValoum);
        volumeSwitch.setChecked(true);
        assertTrue(Prefs.isVolume(app()));
        ServiceController<VolumeUnlockService> volumeService = Robo.startNext(VolumeUnlockService.class);
        ServiceController<ServiceControler> controler = Robo.startNext(ServiceControler.class);
        // The controller's player is a private field, so it is read by reflection.
        Field player = ServiceControler.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        // A call that the player's state refuses puts it in its error state, as on a device.
        shadowOf((MediaPlayer) player.get(controler.get())).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        Intent volume = new Intent(MediaButtonIntentReciever.VOLUME_CHANGED_ACTION);
        app().sendBroadcast(volume);
        shadowOf(Looper.getMainLooper()).idle();
        // With the screen still interactive, a volume change takes no wake lock.
        assertNull(ShadowPowerManager.getLatestWakeLock());

        shadowOf(power).setIsInteractive(false);
        app().sendBroadcast(volume);
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(wake);
        // With the screen off, a volume change creates a wake lock and it is no longer held
        // afterwards.
        assertFalse(wake.isHeld());

        volumeSwitch.setChecked(false);
        volumeService.destroy();
        // The controller is given the update command that the switch queued.
        controler.withIntent(Robo.nextStarted(ServiceControler.class)).startCommand(0, 2);
        app().sendBroadcast(volume);
        shadowOf(Looper.getMainLooper()).idle();
        // Once switched off, a volume change creates no new wake lock, so the latest one is still
        // the earlier lock.
        assertSame(wake, ShadowPowerManager.getLatestWakeLock());

        volumeSwitch.setChecked(true);
        Robo.startNext(VolumeUnlockService.class);
        controler.withIntent(Robo.nextStarted(ServiceControler.class)).startCommand(0, 3);
        // Switching on again and updating the controller leaves its player playing.
        assertTrue(((MediaPlayer) player.get(controler.get())).isPlaying());
    }
}
