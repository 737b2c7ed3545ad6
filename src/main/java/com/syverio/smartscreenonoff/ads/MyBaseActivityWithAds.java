package com.syverio.smartscreenonoff.ads;

import android.support.v7.app.AppCompatActivity;

/**
 * Stand-in for the ad base activity of the inner screens: no ad network is part of this project,
 * so it shows no ad and is a plain AppCompat activity with the support fragment manager.
 */
public class MyBaseActivityWithAds extends AppCompatActivity {
}
