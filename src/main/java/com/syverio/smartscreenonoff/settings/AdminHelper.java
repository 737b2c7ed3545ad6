/*
 * Locks the screen through the device policy service, or first asks the user to enable this app's
 * device admin. Both lock paths build the admin component from LockNowReceiver and get the policy
 * service from the given activity. Before locking, lockOrRequestAdmin records the screen as off,
 * clears the pause flag, sets ServiceControler.appLocked and asks HomeActivity to update the
 * service. It then locks and finishes the activity. lockOrRequestHuawei instead opens a vendor
 * lock activity on matching devices, and elsewhere only requests admin when it is missing. The
 * admin request result comes back to the calling activity under ADMIN_REQUEST_CODE.
 */
package com.syverio.smartscreenonoff.settings;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.activity.HomeActivity;
import com.syverio.smartscreenonoff.state.ScreenState;
import com.syverio.smartscreenonoff.receivers.LockNowReceiver;
import com.syverio.smartscreenonoff.services.ServiceControler;

public class AdminHelper {
    /**
     * Request code handed to startActivityForResult, so the caller's onActivityResult can
     * recognise the admin prompt's reply.
     */
    public static final int ADMIN_REQUEST_CODE = 1980;
    public static final String SYSTEM_UI_PACKAGE = "com.android.systemui";
    /**
     * Package and class together name the system UI activity that openHuaweiLockScreen starts
     * explicitly.
     */
    public static final String ONE_KEY_LOCK_ACTIVITY = "com.huawei.keyguard.onekeylock.OneKeyLockActivity";

    /**
     * True only when the maker string matches ignoring case and the API level is 24 or later, so
     * older devices from the same maker take the admin path.
     */
    public static boolean isHuawei() {
        return Build.MANUFACTURER.equalsIgnoreCase("huawei") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAdminActive(DevicePolicyManager deviceManager, ComponentName componentName) {
        return deviceManager.isAdminActive(componentName);
    }

    public static void lockScreen(DevicePolicyManager deviceManager) {
        deviceManager.lockNow();
    }

    public static void requestAdmin(
            Activity context,
            DevicePolicyManager deviceManager,
            ComponentName componentName
    ) {
        // The system admin prompt shows the component to enable plus the explanation text from
        // resources.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.string_set_permission_lock));
        context.startActivityForResult(intent, ADMIN_REQUEST_CODE);
    }

    public static void openHuaweiLockScreen(Activity activity) {
        Intent intent = new Intent();
        ComponentName cn = new ComponentName(
                SYSTEM_UI_PACKAGE,
                ONE_KEY_LOCK_ACTIVITY
        );
        intent.setComponent(cn);
        activity.startActivity(intent);
    }


    /**
     * The component and policy service are built here from the activity, not taken from the
     * arguments.
     */
    public static void lockOrRequestAdmin(Activity context, ComponentName cn, DevicePolicyManager dpm) {
        ComponentName componentName = new ComponentName(context, LockNowReceiver.class);
        DevicePolicyManager deviceManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
       if (isAdminActive(deviceManager, componentName)) {
           // State is written before lockNow so the service update already sees the screen as off
           // and the pause flag cleared.
           ScreenState.setState(context,false);
           Prefs.setPauseDoubleScreen(context,false);
           ServiceControler.appLocked=true;
           HomeActivity.requestServiceUpdate(context);
           lockScreen(deviceManager);
           // The activity is finished right after locking, so it does not stay open behind the
           // lock.
           context.finish();
       } else {
           requestAdmin(context, deviceManager, componentName);
       }
    }
    public static void lockOrRequestHuawei(Activity context,ComponentName cn, DevicePolicyManager dpm) {
        ComponentName componentName = new ComponentName(context, LockNowReceiver.class);
        DevicePolicyManager deviceManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // On matching devices the vendor activity opens even when admin is active, and no lockNow
        // call is made on this path.
        if (isHuawei()) {
            openHuaweiLockScreen(context);
        } else  {
            // Elsewhere this only requests admin; when admin is already active, the method does
            // nothing.
            if (!isAdminActive(deviceManager, componentName)) {
                requestAdmin(context, deviceManager, componentName);
            }
        }
    }

}
