/*
 * Adds a home-screen shortcut that opens LockNowActivity, choosing the mechanism by API level.
 * Below 26 it sends the launcher's install broadcast and shows a confirmation toast, and from 26
 * it asks the system to pin a shortcut when the launcher supports pinning.
 */
package com.syverio.smartscreenonoff.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.activity.LockNowActivity;

public class ShortcutHelper {
    /**
     * The tag is used only for the debug log line below.
     */
    private static final String LOG_TAG = "TAG";

    public static void createShortcut(Activity activity) {
        Log.d(LOG_TAG,"Tạo Lối Tắt");
        // The install broadcast is the pre-26 route, and the pinned shortcut API takes over from
        // 26.
        if (Build.VERSION.SDK_INT < 26) {
            Intent shortcutIntent = new Intent();
            Intent notificationIntent = new Intent(activity, LockNowActivity.class);

            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, notificationIntent);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.lock));
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(activity, R.drawable.bt_lock);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            // Delivery depends on the launcher handling this action; the broadcast reports no
            // result.
            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            activity.sendBroadcast(shortcutIntent);

            // The toast is shown as soon as the broadcast is sent, whether or not a launcher
            // handled it.
            Toast.makeText(activity, activity.getString(R.string.dataoloitat), Toast.LENGTH_SHORT).show();
        } else {
            // When pinning is unsupported, nothing is created and the user gets no message.
            if (ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
                ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);

                // Every request uses the fixed id "shortcut_PIN"; setting an action is needed
                // because the builder rejects intents without one.
                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(activity, "shortcut_PIN")
                                .setIcon(Icon.createWithResource(activity, R.drawable.bt_lock))
                                .setShortLabel(activity.getResources().getString(R.string.lock))
                                .setIntent(new Intent(activity, LockNowActivity.class).setAction(Intent.ACTION_MAIN))
                                .build();

                // The null callback means the app is not told whether the user accepted.
                shortcutManager.requestPinShortcut(pinShortcutInfo,null);
            }
        }
    }
}
