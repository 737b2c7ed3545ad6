/*
 * Locks the device through AdminHelper as soon as it is created. The exception is a start with the
 * notification click action while the notification preference is off, in which case it just
 * finishes. When the admin request (code 1980) returns OK, it retries the lock, and it finishes
 * after any result.
 */
package com.syverio.smartscreenonoff.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.syverio.smartscreenonoff.settings.AdminHelper;
import com.syverio.smartscreenonoff.settings.Prefs;

/**
 * Activity that locks the screen. When started with the notification click action,
 * it only locks if the notification preference is set and finishes otherwise.
 */
@SuppressWarnings("ALL")
public class LockNowActivity extends Activity {

    /**
     * Compared with equals against the launching intent's action; a null action takes the plain
     * lock path.
     */
    public static String clickAction = "clicl_notifi";

    @SuppressWarnings("FieldCanBeLocal")
    ComponentName adminComponent = null;
    DevicePolicyManager devicePolicyManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getAction() != null && getIntent().getAction().equals(clickAction)) {
            if (Prefs.isNotificationTurnOff(this)) {
                lockScreen();
            } else {
                finish();
            }
        } else {
            lockScreen();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        if (requestCode == AdminHelper.ADMIN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                AdminHelper.lockOrRequestAdmin(this, adminComponent, devicePolicyManager);
            }
        }
        finish();
    }

    private void lockScreen() {
        AdminHelper.lockOrRequestAdmin(this, adminComponent, devicePolicyManager);

    }
}
