/*
 * Stand-in for the RateThisApp rating-prompt library, which no registry serves here. Written from
 * this app's calls alone: it counts launches and the day of the first one, asks once enough have
 * passed, opens the store page on yes and remembers the answer.
 */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {
    private static final String PREFS_NAME = "rate_this_app";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_ANSWERED = "answered";
    /** The prompt comes after this many launches, or this many days after the first one. */
    private static final int LAUNCHES_BEFORE_PROMPT = 10;
    private static final int DAYS_BEFORE_PROMPT = 7;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Counts this launch; the first one also records the day.
     */
    public static void onCreate(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_FIRST_LAUNCH)) {
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1).apply();
    }

    /**
     * Asks for a rating once enough launches or days have passed, unless already answered.
     */
    public static void showRateDialogIfNeeded(final Context context) {
        SharedPreferences prefs = prefs(context);
        long days = (System.currentTimeMillis() - prefs.getLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())) / DAY_MS;
        if (prefs.getBoolean(KEY_ANSWERED, false)
                || (prefs.getInt(KEY_LAUNCHES, 0) < LAUNCHES_BEFORE_PROMPT && days < DAYS_BEFORE_PROMPT)) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you rate it in the store?")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    remember(context);
                    openStore(context);
                })
                .setNegativeButton("No, thanks", (dialog, which) -> remember(context))
                .show();
    }

    private static void remember(Context context) {
        prefs(context).edit().putBoolean(KEY_ANSWERED, true).apply();
    }

    private static void openStore(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
