package com.syverio.smartscreenonoff.core;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.syverio.smartscreenonoff.receivers.LockNowReceiver;
import com.syverio.smartscreenonoff.settings.AdminHelper;

/**
 * Version, device and grant checks shared by the services and screens, and their log call.
 */
public class DeviceCompat {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Locking needs the app's device admin to be active.
     */
    public static boolean canLockScreen(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return AdminHelper.isAdminActive(dpm, new ComponentName(context, LockNowReceiver.class));
    }

    /**
     * A TYPE_TOAST window stands in for the overlay only where it needs no grant (API 23 to 24)
     * and the overlay grant is missing.
     */
    public static boolean usePhoneOverlayType(Context context) {
        return isMarshmallowOrLater() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1
                && !Settings.canDrawOverlays(context);
    }

    /**
     * The grant dialog demands the phone-state grant on every device, so it is asked on every
     * device; the callers check whether it is still missing.
     */
    public static boolean shouldRequestPhoneState(Context context) {
        return true;
    }
}
