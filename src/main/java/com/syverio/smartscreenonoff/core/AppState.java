package com.syverio.smartscreenonoff.core;

/**
 * Flags shared by the double-tap overlay service, its receivers and the shake service.
 */
public class AppState {
    /** The double-tap overlay service is up. */
    public static boolean running;
    /** The overlay stopped after its delay; cleared again 15 s after it is gone. */
    public static boolean stopping;
    /** The screen was woken by the app and waits to be unlocked. */
    public static boolean unlockPending;
    /** The proximity sensor may put the screen back into the pending state. */
    public static boolean proximityArmed;
}
