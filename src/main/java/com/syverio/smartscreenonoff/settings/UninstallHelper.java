/*
 * Removes this app's device admin and then opens the system uninstall screen for the app's own
 * package, since Android will not uninstall a package while it is an active device admin. Any
 * failure during admin removal is ignored and the uninstall screen still opens.
 */
package com.syverio.smartscreenonoff.settings;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syverio.smartscreenonoff.receivers.LockNowReceiver;

public class UninstallHelper {
    public static void uninstallApp(Context context){
        try {
            ComponentName componentName = new ComponentName(context, LockNowReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.removeActiveAdmin(componentName);
        }catch (Exception e){
        }
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets a non-activity context start the uninstall screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
