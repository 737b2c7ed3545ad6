package com.syverio.smartscreenonoff.events;

/**
 * Posted sticky on the EventBus at every shake; the shake dialog vibrates on it as a preview.
 */
public class ShakeEvent {
    private final boolean vibrate;

    public ShakeEvent(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean shouldVibrate() {
        return vibrate;
    }
}
