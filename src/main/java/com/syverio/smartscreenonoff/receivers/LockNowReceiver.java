package com.syverio.smartscreenonoff.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device-admin component (policy force-lock, res/xml/device_admin.xml): while it is
 * active, DevicePolicyManager.lockNow locks the screen.
 */
public class LockNowReceiver extends DeviceAdminReceiver {
}
