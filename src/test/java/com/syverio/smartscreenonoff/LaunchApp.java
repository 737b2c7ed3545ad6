/*
 * A single Robolectric run that asks the package manager for the launch intent and builds that
 * activity with it. It then walks the window's view tree and prints the visible text it finds,
 * followed by the latest dialog's text if a dialog is showing. It asserts nothing: its output goes
 * to standard output.
 */
package com.syverio.smartscreenonoff;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does a launcher's part in Robolectric, the app's host here. It resolves the
 * MAIN/LAUNCHER activity from the manifest, starts it as a launcher would and prints what its
 * screen shows. Run with {@code mvn -B -q test -Dtest=LaunchApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws if the resolved class is not an Activity, and a package with no
        // launcher entry makes launch null, which fails one line earlier.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling first lets work posted during startup, such as a dialog, run before the screen is
        // read.
        ShadowLooper.idleMainLooper();

        StringBuilder screen = new StringBuilder("== " + activity.getTitle() + " (" + launcher.getSimpleName() + ") ==\n");
        texts(activity.getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("-- dialog --\n");
            texts(dialog.getWindow().getDecorView(), screen);
        }
        System.out.print(screen);
    }

    /**
     * A depth-first walk that skips the whole subtree of any view that is not VISIBLE, so children
     * of a hidden parent are left out even when they are visible themselves. Buttons are
     * TextViews, so their labels are printed too.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
