/*
 * Robolectric tests of the home activity, each starting from Robo.reset and launching fresh
 * instances through launch(). Launches within one test share the saved preferences, so a later
 * launch sees what earlier ones stored, such as the first-run flag. Grants are set through Robo
 * helpers before launching. launchGranted also marks the first run as done, so neither the guide
 * nor the grant dialog appears. Started activities and services are read from Robolectric's shadow
 * queues and dialogs from ShadowDialog or ShadowAlertDialog. The main looper is idled after clicks
 * whose effects run as posted work.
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

import android.Manifest;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.syverio.smartscreenonoff.activity.HomeActivity;
import com.syverio.smartscreenonoff.activity.LockNowActivity;
import com.syverio.smartscreenonoff.activity.MainActivity;
import com.syverio.smartscreenonoff.activity.SettingActivity;
import com.syverio.smartscreenonoff.activity.guide.GuideActivity;
import com.syverio.smartscreenonoff.core.DeviceCompat;
import com.syverio.smartscreenonoff.services.FloatingLockService;
import com.syverio.smartscreenonoff.services.ServiceControler;
import com.syverio.smartscreenonoff.settings.Prefs;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen: first run, the missing-grant dialog, its buttons and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        Robo.reset();
    }

    private static HomeActivity launch() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** A later launch with every grant in place: no guide and no grant dialog. */
    private static HomeActivity launchGranted() {
        Robo.grantAll();
        // Marking the first run as done stops the launch from opening the guide, which would
        // otherwise be the next started activity.
        Prefs.setOpenFirst(app(), true);
        return launch();
    }

    private static String startedActivity(HomeActivity activity) {
        // Pops the next started activity, so consecutive calls see consecutive starts; it throws
        // if nothing was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theFirstRunWritesDefaultsOpensTheGuideAndStartsTheController() {
        Robo.grantAll();
        HomeActivity activity = launch();
        assertTrue(Prefs.isOpenFirst(app()));
        assertTrue(Prefs.isNotificationTurnOff(app()));
        Prefs.FloatingSettings floating = Prefs.loadFloatingSettings(app());
        assertTrue(floating.isFloating());
        assertEquals(app().getString(R.string.time_alway), floating.getTimeFloating());
        // The first run stores a floating brightness of 6.
        assertEquals(6, floating.getBrightness());
        assertEquals(app().getString(R.string.time_30), Prefs.loadDoubleUnlockSettings(app()).getDoubleUnlockTime());
        assertEquals(app().getString(R.string.am_im_lang), Prefs.loadSoundSettings(app(), true).getSound());
        // The first run opens the guide, starts the floating service and sends the controller its
        // create action.
        assertEquals(GuideActivity.class.getName(), startedActivity(activity));
        assertNotNull(Robo.nextStarted(FloatingLockService.class));
        assertEquals(ServiceControler.createServiceAction, Robo.nextStarted(ServiceControler.class).getAction());
        // With every grant in place no grant dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        // The second launch finds the first-run flag set and starts nothing.
        assertNull(shadowOf(launch()).getNextStartedActivity());
    }

    @Test
    public void theMissingGrantDialogAsksOnAgreeClosesOnNoAndStaysAwayOnceGranted() {
        Robo.denyWriteSettings();
        HomeActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // In this dialog the negative button is the one that goes on to ask for the grants.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The runtime permission request is for READ_PHONE_STATE.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ShadowActivity shadow = shadowOf(activity);
        Map<String, Intent> asked = new HashMap<>();
        // Drains every start-for-result into a map keyed by action; a repeated action keeps its
        // last intent.
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) {
            asked.put(r.intent.getAction(), r.intent);
        }
        assertTrue(asked.keySet().containsAll(Arrays.asList(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION)));
        // In a new task the write-settings page would answer "cancelled" at once.
        assertEquals(0, asked.get(Settings.ACTION_MANAGE_WRITE_SETTINGS).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Result code 0 (RESULT_CANCELED) for the admin request makes the activity show the
        // perlock toast and finish.
        shadow.receiveResult(asked.get(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN), 0, null);
        assertEquals(app().getString(R.string.perlock), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // The grant is still missing, so a new launch shows the dialog again.
        HomeActivity declined = launch();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button declines, and the activity finishes.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(declined.isFinishing());

        // Once all grants are in place, the launch opens no dialog, so the latest dialog is still
        // the one from the declined launch.
        Robo.grantAll();
        launch();
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theButtonsLockOpenTheScreensAndPinTheShortcut() throws Exception {
        HomeActivity activity = launchGranted();

        activity.findViewById(R.id.btnSettingHome).performClick();
        assertEquals(SettingActivity.class.getName(), startedActivity(activity));
        activity.findViewById(R.id.btnGuideHome).performClick();
        assertEquals(GuideActivity.class.getName(), startedActivity(activity));

        activity.findViewById(R.id.btnCreateShortcutHome).performClick();
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        // The pinned shortcut opens LockNowActivity.
        assertEquals(LockNowActivity.class.getName(),
                shortcuts.getPinnedShortcuts().get(0).getIntent().getComponent().getClassName());

        activity.findViewById(R.id.btnUnintallHome).performClick();
        // The uninstall request is started from the application context, so it is read from the
        // application's shadow. The manifest must also request REQUEST_DELETE_PACKAGES.
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, shadowOf(app()).getNextStartedActivity().getAction());
        assertTrue(Arrays.asList(app().getPackageManager().getPackageInfo(app().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.REQUEST_DELETE_PACKAGES));
        // These grants leave the app unable to lock directly, so the lock button has to go through
        // LockNowActivity.
        assertFalse(Robo.isLocked());
        assertFalse(DeviceCompat.canLockScreen(app()));

        activity.findViewById(R.id.btnLockScreenNowHome).performClick();
        assertEquals(LockNowActivity.class.getName(), startedActivity(activity));
        // The button sets the controller's appLocked flag and closes the home screen.
        assertTrue(ServiceControler.appLocked);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openToLockFromTheLauncherCountsDownInMainActivityAndLocks() {
        // With open-to-lock off, a later launch starts nothing.
        assertNull(shadowOf(launchGranted()).getNextStartedActivity());
        Prefs.setOpenToLock(app(), true);
        // With open-to-lock on, the launch hands over to MainActivity.
        Intent main = shadowOf(launch()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity countdown = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // After one second MainActivity has shown its countdown toast. Three more seconds let it
        // start LockNowActivity, which is built from that intent to do the lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app().getString(R.string.screenoffafter)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Robolectric.buildActivity(LockNowActivity.class, shadowOf(countdown).getNextStartedActivity()).setup();
        assertTrue(Robo.isLocked());
    }

    @Test
    public void rateShareAndTheAboutDialogOpenTheirLinks() {
        HomeActivity activity = launchGranted();
        // The share text is the store_link string formatted with the package name.
        String store = app().getString(R.string.store_link, app().getPackageName());

        activity.findViewById(R.id.btnRateHome).performClick();
        assertEquals("market://details?id=" + app().getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.btnShareHome).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.btnInfoHome).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        about.findViewById(R.id.tvAuthorInfo).performClick();
        assertEquals(app().getString(R.string.website), shadowOf(activity).getNextStartedActivity().getDataString());
        about.findViewById(R.id.tvLinkApp).performClick();
        assertEquals(app().getString(R.string.chs_bao_mat_value), shadowOf(activity).getNextStartedActivity().getDataString());
        about.findViewById(R.id.tvEmailInfo).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, so the
        // mailto address is read from the inner intent.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + app().getString(R.string.email_value), email.getDataString());
        about.findViewById(R.id.btnOkDialogAbout).performClick();
        // The OK button dismisses the about dialog.
        assertFalse(about.isShowing());
    }

    @Test
    public void theRatePromptComesOnlyAfterEnoughLaunchesAndOnce() {
        // Nine launches, i from 1 to 9, show no rate prompt.
        for (int i = 1; i < 10; i++) {
            launchGranted();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The tenth launch shows the prompt; it uses plain launch() because the grants and the
        // first-run flag set by the loop are still in place.
        HomeActivity tenth = launch();
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the prompt opens the market page for this package.
        assertEquals("market://details?id=" + app().getPackageName(), shadowOf(tenth).getNextStartedActivity().getDataString());

        // Clearing the dialog record means any prompt from the next launch would be found; none
        // is, so the prompt is shown only once.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
