/*
 * Holds shared wake lock constants; PowerHelper tags its wake locks with WAKE_LOCK_TAG.
 */
package com.syverio.smartscreenonoff.settings;

public class WakeConstants {

    public static final int WAKE_LOCK_MODE = 7;
    public static final String WAKE_LOCK_TAG = "wake";
}
