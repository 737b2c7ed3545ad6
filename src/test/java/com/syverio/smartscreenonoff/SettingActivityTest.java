/*
 * Drives the settings screen under Robolectric by clicking its rows and dialog buttons, then
 * checks what was saved in Prefs, which toasts and notifications appeared, and whether a
 * ServiceControler start carrying the update action was queued. Each test starts from Robo.reset
 * and Robo.grantAll, so static state left by earlier tests and missing grants cannot change what
 * the screen does. The click and press helpers idle the main looper after acting, so posted work
 * and dialogs are in place before the assertions read them. updateRequested consumes the
 * started-service intents, so each check sees only the starts queued since the previous one.
 */
package com.syverio.smartscreenonoff;

import static com.syverio.smartscreenonoff.Robo.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.syverio.smartscreenonoff.activity.SettingActivity;
import com.syverio.smartscreenonoff.services.ServiceControler;
import com.syverio.smartscreenonoff.settings.NotificationHelper;
import com.syverio.smartscreenonoff.settings.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** The settings screen: each switch and dialog saves and asks ServiceControler to update. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Set by open; click finds its rows in the screen opened last, so reopening changes which
     * screen the helpers act on.
     */
    private SettingActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs first because Robolectric keeps static fields across tests; grantAll then makes the
        // device admin, overlay and phone-state grants present.
        Robo.reset();
        Robo.grantAll();
    }

    private SettingActivity open() {
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        return activity;
    }

    /**
     * Returns the newest dialog of the run, not necessarily one this click opened, so for rows
     * that only toggle a switch the result may be an older dialog or null, and callers then ignore
     * it.
     */
    private AlertDialog click(int row) {
        activity.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Skips intents for other services and takes the next ServiceControler start. It is false when
     * none is queued or the action differs, and because the intent is consumed, a second call
     * after one update gives false.
     */
    private static boolean updateRequested() {
        Intent update = Robo.nextStarted(ServiceControler.class);
        return update != null && ServiceControler.updateServiceAction.equals(update.getAction());
    }

    @Test
    public void theRowsToggleTheirSwitchesWhichSaveAndUpdate() {
        open();
        click(R.id.layoutDoubleHome);
        assertTrue(Prefs.isDoubleHome(app()));
        assertEquals(app().getString(R.string.on_double_home), ShadowToast.getTextOfLatestToast());
        assertTrue(updateRequested());

        // The first click posts a notification under NotificationHelper.pendingRequestCode and the
        // second click cancels it, so the row works as an on and off toggle.
        click(R.id.layoutTouchNotifi);
        assertTrue(Prefs.isNotificationTurnOff(app()));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(NotificationHelper.pendingRequestCode));
        click(R.id.layoutTouchNotifi);
        assertNull(shadowOf(notifications).getNotification(NotificationHelper.pendingRequestCode));

        click(R.id.layoutOpenAppToLock);
        assertTrue(Prefs.isOpenToLock(app()));

        // Reopening reads the saved prefs back into the switches. Clearing toasts first, together
        // with the false updateRequested below, shows that building the screen neither toasts nor
        // asks for an update.
        ShadowToast.reset();
        open();
        assertTrue(activity.<Switch>findViewById(R.id.swDoubleHome).isChecked());
        assertTrue(activity.<Switch>findViewById(R.id.swOpenAppToLock).isChecked());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(updateRequested());
    }

    @Test
    public void theVolumeKeyShowsTheNoteFirstThenWarnsWhenAnotherWakeIsOn() {
        open();
        // Clicking the switch itself opens a dialog whose negative button turns volume wake on.
        // The prefs are then cleared so the row's own path can be checked starting from off.
        press(click(R.id.swVolumeKey), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Prefs.isVolume(app()));
        Prefs.setVolume(app(), false);
        Prefs.setShowNotifiOpenScreen(app(), false);

        open();
        // With the note flag off, the row first shows the note_first_value message; its negative
        // button sets the flag and turns volume wake on.
        AlertDialog note = click(R.id.layoutVolumeKey);
        assertEquals(app().getString(R.string.note_first_value), ((TextView) note.findViewById(android.R.id.message)).getText().toString());
        press(note, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Prefs.isShowNotifiOpenScreen(app()));
        assertTrue(Prefs.isVolume(app()));
        assertTrue(activity.<Switch>findViewById(R.id.swVolumeKey).isChecked());
        // A click while it is on turns it off with no dialog.
        click(R.id.layoutVolumeKey);
        assertFalse(Prefs.isVolume(app()));

        // With lock-after enabled, turning volume wake on shows the open_many_funtion warning
        // instead. Positive leaves it off, while negative turns it on anyway.
        Prefs.saveLockAfterSettings(app(), new Prefs.LockAfterSettings(true, 4));
        AlertDialog warning = click(R.id.layoutVolumeKey);
        assertEquals(app().getString(R.string.open_many_funtion), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        press(warning, AlertDialog.BUTTON_POSITIVE);
        assertFalse(Prefs.isVolume(app()));
        assertFalse(activity.<Switch>findViewById(R.id.swVolumeKey).isChecked());
        press(click(R.id.layoutVolumeKey), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Prefs.isVolume(app()));
        assertTrue(activity.<Switch>findViewById(R.id.swVolumeKey).isChecked());
    }

    @Test
    public void theWidgetDialogSavesItsOptionsOnOk() {
        open();
        AlertDialog dialog = click(R.id.layoutShowWidget);
        dialog.<Switch>findViewById(R.id.swEnabelWidget).setChecked(true);
        assertTrue(Prefs.loadFloatingSettings(app()).isFloating());
        // Spinner index 1 is saved as the time_5 string.
        dialog.<Spinner>findViewById(R.id.spnThoiGianSangWidget).setSelection(1);
        SeekBar opacity = dialog.findViewById(R.id.seekBDoSangWidget);
        // Progress 0 is raised to 1, shown as 10%, so the bar never stays below 1.
        opacity.setProgress(0);
        assertEquals(1, opacity.getProgress());
        assertEquals("10%", dialog.<TextView>findViewById(R.id.tvPhanTramDoSangWidget).getText().toString());
        opacity.setProgress(3);
        // OK saves all three options, requests an update and closes the dialog.
        dialog.findViewById(R.id.btnOkSTWidget).performClick();

        Prefs.FloatingSettings saved = Prefs.loadFloatingSettings(app());
        assertTrue(saved.isFloating());
        assertEquals(app().getString(R.string.time_5), saved.getTimeFloating());
        assertEquals(3, saved.getBrightness());
        assertTrue(updateRequested());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void doubleTapExplainsThenSavesItsSwitchAndTime() {
        Prefs.setShowNotifiOpenScreen(app(), true);
        open();
        // The explanation's checkbox saves isNotifiDoubleTouchOpen as soon as it is checked,
        // before any button is pressed.
        AlertDialog explanation = click(R.id.layoutDoubleTabOn);
        explanation.<CheckBox>findViewById(R.id.checkbox).setChecked(true);
        assertTrue(Prefs.isNotifiDoubleTouchOpen(app()));
        press(explanation, AlertDialog.BUTTON_POSITIVE);

        // The positive button opened the settings dialog, which is now the newest one.
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        settings.<Switch>findViewById(R.id.swDoubleTouch).setChecked(true);
        settings.<Spinner>findViewById(R.id.spnDoubleTap).setSelection(1);
        // Here the negative button saves: switch on and spinner index 1 become enabled with
        // time_5, followed by the on_doubletap toast and an update request.
        press(settings, AlertDialog.BUTTON_NEGATIVE);
        Prefs.DoubleUnlockSettings saved = Prefs.loadDoubleUnlockSettings(app());
        assertTrue(saved.isDoubleUnlockEnabled());
        assertEquals(app().getString(R.string.time_5), saved.getDoubleUnlockTime());
        assertEquals(app().getString(R.string.on_doubletap), ShadowToast.getTextOfLatestToast());
        assertTrue(updateRequested());
    }

    @Test
    public void theSoundDialogPreviewsItsChoicesAndSavesThemOnOk() {
        open();
        AlertDialog dialog = click(R.id.settingSoundOff);
        assertEquals(app().getString(R.string.rung_tat), dialog.<TextView>findViewById(R.id.tvBatRung).getText().toString());
        dialog.<Switch>findViewById(R.id.swSettingShake).setChecked(true);
        // Checking vibrate previews it by vibrating at once.
        assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        Spinner sound = dialog.findViewById(R.id.spnChooseSound);
        // Each selection is followed by idling so that the choice is handled before the played
        // tones are read. Index 0 plays nothing, while index 1 plays TONE_PROP_BEEP.
        sound.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        sound.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        dialog.findViewById(R.id.btnOkSTSound).performClick();

        // OK saved vibrate and "Beep" to the set loaded with false; the set loaded with true keeps
        // an empty sound.
        Prefs.SoundSettings saved = Prefs.loadSoundSettings(app(), false);
        assertTrue(saved.getVibrate());
        assertEquals("Beep", saved.getSound());
        assertEquals("", Prefs.loadSoundSettings(app(), true).getSound());
    }
}
