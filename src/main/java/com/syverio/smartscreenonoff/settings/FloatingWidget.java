/*
 * Shows a draggable overlay icon that locks the screen on a short tap and fades after a
 * configurable idle time. show loads the timeout and fade level from Prefs, adds the shared static
 * WidgetView to the window manager, starts a background fade thread and installs a touch listener.
 * The listener and the fade thread share lastTouchTime: zero means no countdown is running, and
 * any other value is the moment the countdown began. The fade thread posts the alpha change to the
 * main looper, because views may only be changed on the UI thread. hide removes the view and
 * interrupts the thread.
 */
package com.syverio.smartscreenonoff.settings;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.activity.HomeActivity;
import com.syverio.smartscreenonoff.state.ScreenState;
import com.syverio.smartscreenonoff.receivers.LockNowReceiver;
import com.syverio.smartscreenonoff.services.ServiceControler;

public class FloatingWidget {
    /**
     * Static, so every FloatingWidget instance shares one view, and show can run again without
     * creating a second overlay.
     */
    public static WidgetView widget;
    /** The fade thread of the shown widget; hide stops it. */
    private static Thread fadeThread;
    Context context;
    public FloatingWidget(Context context) {
        this.context = context;
    }

    /**
     * Time of the last ACTION_DOWN; ACTION_UP compares against it to tell a tap from a press or
     * drag.
     */
    private static long lastTapTime = -1;
    private final static int TAP_TIME_LIMIT_MS = 200;

    /**
     * Both are filled by loadSettings and read by the fade thread; a timeout of zero disables
     * fading.
     */
    private static int timeoutSeconds;
    private static int alphaLevel;

    /**
     * Written by the touch listener and read by the fade thread, so resetting it to zero stops a
     * pending fade.
     */
    private long lastTouchTime = 0;
    private long lastInteraction = 0;

    public void show() {
        loadSettings();
        if (widget == null) {
            widget = new WidgetView(context);
        }
        // Skipping everything when the view is already shown prevents adding it twice and starting
        // a second fade thread.
        if(!widget.isShown()) {
            final WindowManager.LayoutParams params;
            // API 26 and later accept only TYPE_APPLICATION_OVERLAY for app overlays, and older
            // levels use TYPE_PHONE; FLAG_NOT_FOCUSABLE lets key input reach the app underneath.
            if (Build.VERSION.SDK_INT >= 26) {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            } else {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            }
            params.setTitle("");

            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            // Restores full opacity in case a previous showing had left the icon faded.
            widget.icon.getBackground().setAlpha(255);

            windowManager.addView(widget, params);

            // Each show that adds the widget starts the fade thread; hide stops it.
            startFadeThread();
            // Starts the idle countdown from the moment the widget appears.
            lastTouchTime = System.currentTimeMillis();

            widget.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float touchStartX;
                private float touchStartY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The window position and raw finger position at touch-down are the
                            // base for drag offsets.
                            initialX = params.x;
                            initialY = params.y;
                            touchStartX = event.getRawX();
                            touchStartY = event.getRawY();
                            lastTapTime = System.currentTimeMillis();
                            widget.icon.getBackground().setAlpha(255);
                            // Zero pauses the fade countdown while the finger is down.
                            lastTouchTime = 0;
                            break;
                        case MotionEvent.ACTION_UP:

                            // a short tap locks the screen when device admin is active
                            if (System.currentTimeMillis() - lastTapTime < TAP_TIME_LIMIT_MS) {
                                // Locking happens only with admin active; without it a tap does
                                // nothing apart from restarting the countdown below.
                                ComponentName componentName = new ComponentName(context, LockNowReceiver.class);
                                DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                               if (AdminHelper.isAdminActive(mDevicePolicyManager,componentName)) {
                                  ServiceControler.appLocked=true;
                                   ScreenState.setState(context,false);
                                  Prefs.setPauseDoubleScreen(context,false);
                                   HomeActivity.requestServiceUpdate(context);
                                  mDevicePolicyManager.lockNow();}
                            }

                            // Settings are reread on each release, so changed timeout or fade
                            // values apply without showing the widget again.
                            loadSettings();
                            lastTouchTime = System.currentTimeMillis();

                            break;
                        case MotionEvent.ACTION_MOVE:
                            // New position is the start position plus finger travel; for example
                            // start x 100, finger from 300 to 350 gives x 150.
                            params.x = initialX + (int) (event.getRawX() - touchStartX);
                            params.y = initialY + (int) (event.getRawY() - touchStartY);
                            windowManager.updateViewLayout(widget, params);
                            break;
                    }
                    // Consuming the down event lets the up and move events of the gesture follow.
                    return true;
                }
            });
        }
    }

    /**
     * Reads the floating settings and converts them into the static timeout and fade level.
     */
    private void loadSettings() {
        Prefs.FloatingSettings floatingSettings = Prefs.loadFloatingSettings(context);

        String stringTimeout = floatingSettings.getTimeFloating();
        // The stored time is a string whose first space-separated token is the number of seconds,
        // e.g. "10 seconds" gives 10, so the icon fades after more than 10000 ms.
        String[] arrStringTimeout = stringTimeout.split(" ");
        try {
            timeoutSeconds=Integer.parseInt(arrStringTimeout[0].trim());
        } catch (Exception e) {
            // An empty or non-numeric value, including the default empty string, falls back to 0,
            // which turns fading off.
            timeoutSeconds=0;}

        alphaLevel=floatingSettings.getBrightness();
    }



    /**
     * Polls every 100 ms; a fade fires once per countdown because lastTouchTime is reset to zero
     * afterward.
     */
    private void startFadeThread() {
        // thread with the purpose of fading the icon
        fadeThread = new Thread() {
            @Override
            public void run() {
                super.run();

                while (true) {
                    // we are tagging not performed taps with last tap time zero so they are ignored here
                    if (lastTouchTime != 0) {
                        // check timeout
                        if (timeoutSeconds != 0 && System.currentTimeMillis() - lastTouchTime > timeoutSeconds * 1000) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // The stored level is scaled by 25 into the 0 to 255 alpha
                                    // range; the default level 6 gives 150.
                                    widget.icon.getBackground().setAlpha(alphaLevel*25);   // do on UI thread
                                }
                            };
                            mainHandler.post(myRunnable);
                            // Clearing the time here stops the fade from being posted again until
                            // the next touch restarts the countdown.
                            lastTouchTime = 0;
                        }

                    }
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        // Interruption from hide ends the loop; if the interrupt lands outside
                        // sleep, the set flag makes the next sleep throw at once.
                        return;
                    }
                }
            }
        };
        fadeThread.start();
    }

    /**
     * Acts only while the view is attached, so calling hide twice or before show does nothing.
     */
    public void hide() {
        if (widget != null
                && null != widget.getContext()
                && widget.isShown()) {
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Removing the view immediately lets a following show see isShown false and attach it
            // again.
            windowManager.removeViewImmediate(widget);
            fadeThread.interrupt();
        }
    }

    /**
     * Inflates the widget layout into itself and keeps the icon view whose background alpha is
     * faded.
     */
    static class WidgetView extends LinearLayout {
        public ImageView icon;
        View contentView;

        public WidgetView(Context context) {
            super(context);
            LayoutInflater li = LayoutInflater.from(context);
            contentView = li.inflate(R.layout.view_widget, this);
            icon = contentView.findViewById(R.id.viewWidget);
        }
    }
}
