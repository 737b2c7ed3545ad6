package com.syverio.smartscreenonoff.state;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.core.AppState;
import com.syverio.smartscreenonoff.settings.Prefs;

import java.util.Arrays;

/**
 * Records whether the screen is on and, when that changes, gives the feedback saved for the change
 * in the sound dialogs: a vibration if set, and the chosen sound unless it is the silent entry.
 */
public class ScreenState {
    private static final int FEEDBACK_MS = 150;
    /** One tone for each entry of R.array.choose_sound_setting; the silent entry has none. */
    private static final int[] TONES = {-1, ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_ACK,
            ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD};

    private static ToneGenerator toneGenerator;

    public static boolean screenOn = true;

    public static void setState(Context context, boolean on) {
        if (screenOn == on) return;
        screenOn = on;
        Prefs.SoundSettings soundSettings = Prefs.loadSoundSettings(context, on);
        if (soundSettings.getVibrate()) {
            vibrate(context, on);
        }
        playSound(context, on, soundSettings.getSound());
    }

    public static void vibrate(Context context, boolean isOn) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(FEEDBACK_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(FEEDBACK_MS);
        }
    }

    /**
     * Plays the sound named by an entry of R.array.choose_sound_setting; the silent entry and a
     * name that is no entry play nothing.
     */
    public static void playSound(Context context, boolean isOn, String name) {
        String[] names = context.getResources().getStringArray(R.array.choose_sound_setting);
        int index = Arrays.asList(names).indexOf(name);
        if (index < 0 || name.equals(context.getString(R.string.am_im_lang))) {
            return;
        }
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(TONES[index], FEEDBACK_MS);
    }

    public static void setPendingUnlock(Context context, boolean pending) {
        AppState.unlockPending = pending;
    }
}
