package com.syverio.smartscreenonoff.ads;

/**
 * Stand-in for the ad callback: told when the ad is over, so the screen behind it may open.
 */
public interface AdCallback {
    void onDone(Object data, int position);
}
