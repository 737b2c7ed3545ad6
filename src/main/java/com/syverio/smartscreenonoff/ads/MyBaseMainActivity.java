package com.syverio.smartscreenonoff.ads;

import android.support.v7.app.AppCompatActivity;

/**
 * Stand-in for the ad base activity of the main screens: no ad network is part of this project,
 * so it shows no ad and is a plain AppCompat activity.
 */
public class MyBaseMainActivity extends AppCompatActivity {
}
