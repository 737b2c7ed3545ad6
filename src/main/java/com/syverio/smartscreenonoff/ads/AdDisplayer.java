package com.syverio.smartscreenonoff.ads;

/**
 * Stand-in for the interstitial ad: no ad network is part of this project, so it shows no ad and
 * calls onDone at once.
 */
public class AdDisplayer {
    public static void show(AdCallback callback) {
        callback.onDone(null, 0);
    }
}
