/*
 * Stores the app's user settings in one private SharedPreferences file named "data". Each flag has
 * a static setter and getter that open the file by name. The grouped settings (sound, floating
 * widget, lock-after and double unlock) travel as small holder objects that save methods split
 * into keys and load methods rebuild with defaults. Every write uses commit, which runs
 * synchronously on the calling thread.
 */
package com.syverio.smartscreenonoff.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    /**
     * Every accessor opens this same file, so all keys share one namespace.
     */
    public static final String PREFS_NAME = "data";

    /**
     * The stored key strings are persisted on the device, so renaming one makes previously saved
     * values unreachable.
     */
    private static final String KEY_NOTIFICATION_TURN_OFF = "notification_turn_off";
    /**
     * Six values in descending order, read by index, so the only valid indexes are 0 to 5.
     */
    public static int[] LEVEL_DELAYS = {800, 500, 230, 190, 150, 110};


    // QUẢN LÝ
    private static final String KEY_FLOATING = "floating";
    private static final String KEY_TIME_FLOATING = "time_floating";
    private static final String KEY_BRIGHTNESS_FLOATING = "do_sang_floating";
    private static final String KEY_VOLUME = "volume";
    private static final String KEY_NOTIFI_DOUBLE_TOUCH = "notifi_double_touch_open";
    private static final String KEY_LOCK_AFTER_ENABLE = "lac_enable";
    private static final String KEY_LOCK_LEVEL = "lac_level";
    private static final String KEY_DOUBLE_UNLOCK_ENABLE = "doubleunlock_enable";
    private static final String KEY_DOUBLE_UNLOCK_TIME = "doubleunlock_time";
    private static final String KEY_OPEN_TO_LOCK = "opentolock";
    private static final String KEY_DOUBLE_HOME = "double_home";


    private static final String KEY_SOUND_ON = "sound_on";
    private static final String KEY_SOUND_OFF = "sound_off";
    private static final String KEY_VIBRATE_ON = "vibrate_on";
    private static final String KEY_VIBRATE_OFF = "vibrate_off";


    private static final String KEY_OPEN_FIRST ="open_first";
    private static final String KEY_SHOW_NOTIFI_OPEN_SCREEN="show_notifi_open_screen";
    private static final String KEY_PAUSE_DOUBLE_SCREEN="pause_double_screen";

    /**
     * Defaults to false until a value has been written.
     */
    public static boolean isPauseDoubleScreen(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_PAUSE_DOUBLE_SCREEN, false);
    }
    public static void setPauseDoubleScreen(Context context, boolean b) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The boolean result of commit is not checked, so a failed write goes unnoticed.
        preferences.edit().putBoolean(KEY_PAUSE_DOUBLE_SCREEN, b).commit();
    }

    public static boolean isOpenFirst(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_OPEN_FIRST,false);
    }
    public static void setOpenFirst(Context context, boolean b) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(KEY_OPEN_FIRST, b).commit();
    }
    public static boolean isShowNotifiOpenScreen(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_SHOW_NOTIFI_OPEN_SCREEN,false);
    }
    public static void setShowNotifiOpenScreen(Context context, boolean b) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(KEY_SHOW_NOTIFI_OPEN_SCREEN, b).commit();
    }


    /**
     * Holder for one sound setup: a vibrate flag and a sound string.
     */
    public static class SoundSettings {
        boolean vibrate;
        String sound;
        public SoundSettings(boolean vibrate, String sound) {
            this.vibrate = vibrate;
            this.sound = sound;
        }
        public SoundSettings() {

        }

        public boolean getVibrate() {
            return vibrate;
        }

        public void setVibrate(boolean vibrate) {
            this.vibrate = vibrate;
        }

        public String getSound() {
            return sound;
        }

        public void setSound(String sound) {
            this.sound = sound;
        }

    }

    /**
     * The isOn flag chooses which key set is written, not the stored vibrate value. Each key is
     * committed separately, so a failure can leave the pair half written.
     */
    public static void saveSoundSettings(Context context, SoundSettings soundSettings, boolean isOn) {
        // The pair is written to the ON keys, while the else branch writes the OFF keys.
        if (isOn) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_VIBRATE_ON,soundSettings.getVibrate()).commit();
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_SOUND_ON,soundSettings.getSound()).commit();
        } else  {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_VIBRATE_OFF,soundSettings.getVibrate()).commit();
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_SOUND_OFF,soundSettings.getSound()).commit();
        }
    }
    /**
     * With nothing saved, the result has vibrate false and an empty sound string.
     */
    public static SoundSettings loadSoundSettings(Context context, boolean isOn) {
        if (isOn) {
            boolean savedVibrate = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_VIBRATE_ON,false);
            String sound =  context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_SOUND_ON,"");

            return new SoundSettings(savedVibrate,sound);
        } else {
            boolean savedVibrate = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_VIBRATE_OFF,false);
            String sound =  context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_SOUND_OFF,"");
            return new SoundSettings(savedVibrate,sound);
        }

    }
    public static void setDoubleHome(Context context, boolean b) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(KEY_DOUBLE_HOME, b).commit();
    }

    /**
     * Returns a boxed Boolean; unboxing is safe because getBoolean always yields a value.
     */
    public static Boolean isDoubleHome(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_DOUBLE_HOME, false);
    }



    public static void setNotifiDoubleTouchOpen(Context context, boolean b) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(KEY_NOTIFI_DOUBLE_TOUCH, b).commit();
    }

    public static Boolean isNotifiDoubleTouchOpen(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_NOTIFI_DOUBLE_TOUCH, false);
    }
    public static void setNotificationTurnOff(Context context, boolean b) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(KEY_NOTIFICATION_TURN_OFF, b).commit();
    }

    public static Boolean isNotificationTurnOff(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_NOTIFICATION_TURN_OFF, false);
    }



    /**
     * Holder for the overlay widget: enabled flag, timeout string and fade level.
     */
    public static class FloatingSettings {
        boolean floating;
        String timeFloating;
        int brightnessFloating;
        public FloatingSettings(boolean floating, String timeFloating, int brightness) {
            this.floating = floating;
            this.timeFloating = timeFloating;
            this.brightnessFloating = brightness;
        }
        public FloatingSettings() {

        }


        public boolean isFloating() {
            return floating;
        }


        public void setFloating(boolean floating) {
            this.floating = floating;
        }


        public String getTimeFloating() {
            return timeFloating;
        }


        public void setTimeFloating(String timeFloating) {
            this.timeFloating = timeFloating;
        }


        public int getBrightness() {
            return brightnessFloating;
        }


        public void setBrightness(int brightness) {
            this.brightnessFloating = brightness;
        }


    }
    /**
     * Three separate commits, so a failure part way through can leave the group half updated.
     */
    public static void saveFloatingSettings(Context context, FloatingSettings floatingSettings) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_FLOATING,floatingSettings.isFloating()).commit();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_TIME_FLOATING,floatingSettings.getTimeFloating()).commit();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_BRIGHTNESS_FLOATING,floatingSettings.getBrightness()).commit();
    }
    /**
     * Defaults are disabled, an empty time string and level 6; FloatingWidget treats the empty
     * time as no fade.
     */
    public static FloatingSettings loadFloatingSettings(Context context) {
        boolean floating = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_FLOATING,false);
        String timeFloating = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_TIME_FLOATING,"");
        int brightness =  context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_BRIGHTNESS_FLOATING,6);
        return new FloatingSettings(floating,timeFloating,brightness);
    }

    public static void setVolume(Context context, boolean b) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(KEY_VOLUME, b).commit();
    }
    public static Boolean isVolume(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_VOLUME, false);
    }
   /**
    * Holder for the lock-after feature: enabled flag and a level number.
    */
   public static class LockAfterSettings {
        boolean lockAfterEnabled;
        int lockLevel;
        public LockAfterSettings(boolean isOpen, int level) {
            this.lockAfterEnabled = isOpen;
            this.lockLevel = level;
        }

        public LockAfterSettings() {

        }

        public boolean isLockAfterEnabled() {
            return lockAfterEnabled;
        }

        public void setLockAfterEnabled(boolean lockAfterEnabled) {
            this.lockAfterEnabled = lockAfterEnabled;
        }


       public int getLockLevel() {
           return lockLevel;
       }


       public void setLockLevel(int lockLevel) {
           this.lockLevel = lockLevel;
       }

    }
    public static void saveLockAfterSettings(Context context, LockAfterSettings lockAfterSettings) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_LOCK_AFTER_ENABLE,lockAfterSettings.isLockAfterEnabled()).commit();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_LOCK_LEVEL,lockAfterSettings.getLockLevel()).commit();
    }
    /**
     * With nothing saved, the feature is off and the level is 4.
     */
    public static LockAfterSettings loadLockAfterSettings(Context context) {
        boolean isOpen = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LOCK_AFTER_ENABLE,false);
        int level =  context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_LOCK_LEVEL,4);
        return new LockAfterSettings(isOpen,level);
    }

    /**
     * Holder for the double unlock feature: enabled flag and a time string.
     */
    public static class DoubleUnlockSettings {
        boolean doubleUnlockEnabled;
        String doubleUnlockTime;
        public DoubleUnlockSettings(Boolean isOpen, String time) {
            // The Boolean argument is unboxed here, so passing null throws NullPointerException.
            this.doubleUnlockEnabled = isOpen;
            this.doubleUnlockTime = time;
        }

        public DoubleUnlockSettings() {

        }

        /**
         * Returns a boxed Boolean built from the primitive field, so it is never null.
         */
        public Boolean isDoubleUnlockEnabled() {
            return doubleUnlockEnabled;
        }

        public void setDoubleUnlockEnabled(Boolean doubleUnlockEnabled) {
            this.doubleUnlockEnabled = doubleUnlockEnabled;
        }

        public String getDoubleUnlockTime() {
            return doubleUnlockTime;
        }

        public void setDoubleUnlockTime(String doubleUnlockTime) {
            this.doubleUnlockTime = doubleUnlockTime;
        }


    }
    /**
     * The boxed getter result is unboxed for putBoolean, then the time string is committed
     * separately.
     */
    public static void saveDoubleUnlockSettings(Context context, DoubleUnlockSettings doubleUnlockSettings) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_DOUBLE_UNLOCK_ENABLE,doubleUnlockSettings.isDoubleUnlockEnabled()).commit();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_DOUBLE_UNLOCK_TIME,doubleUnlockSettings.getDoubleUnlockTime()).commit();
    }
    /**
     * With nothing saved, the feature is off and the time is an empty string.
     */
    public static DoubleUnlockSettings loadDoubleUnlockSettings(Context context) {
        boolean isOpen = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_DOUBLE_UNLOCK_ENABLE,false);
        String time =  context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_DOUBLE_UNLOCK_TIME,"");
        return new DoubleUnlockSettings(isOpen,time);
    }

    public static void setOpenToLock(Context context, boolean b) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(KEY_OPEN_TO_LOCK, b).commit();
    }
    /**
     * Defaults to false until setOpenToLock has been called.
     */
    public static Boolean isOpenToLock(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_OPEN_TO_LOCK, false);
    }

}
