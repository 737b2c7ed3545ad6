package com.syverio.smartscreenonoff.core;

import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Broadcasts on which the double-tap overlay gives way: a call (phone state changed) or the user
 * unlocking the device by other means.
 */
public class UnlockActions {
    public static final String[] ACTIONS = {
            TelephonyManager.ACTION_PHONE_STATE_CHANGED,
            Intent.ACTION_USER_PRESENT
    };
}
