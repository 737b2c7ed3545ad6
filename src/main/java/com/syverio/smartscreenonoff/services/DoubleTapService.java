/*
 * Puts a transparent full-screen overlay over the display, turns a double tap on it into the
 * configured action, and can follow the proximity sensor to blank and lock the screen. After a
 * configured delay it pauses the feature, wakes the screen, applies the brightness levels, removes
 * its overlays and locks the device through device admin. onCreate builds the overlay view, wake
 * locks, receiver, sensors and an optional auto-stop timer. onStartCommand attaches the overlay
 * once and starts or extends the countdown. onDestroy undoes that setup. Other classes share state
 * with it through the public static flags, AppState and ServiceControler.appLocked, and onCreate
 * must run before onStartCommand because the latter adds the view that onCreate creates.
 */
package com.syverio.smartscreenonoff.services;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.settings.AdminHelper;
import com.syverio.smartscreenonoff.settings.PowerHelper;
import com.syverio.smartscreenonoff.settings.Prefs;
import com.syverio.smartscreenonoff.activity.HomeActivity;
import com.syverio.smartscreenonoff.core.AppInitializer;
import com.syverio.smartscreenonoff.core.AppState;
import com.syverio.smartscreenonoff.core.BrightnessController;
import com.syverio.smartscreenonoff.core.DeviceCompat;
import com.syverio.smartscreenonoff.core.ScreenEventListener;
import com.syverio.smartscreenonoff.core.UnlockActions;
import com.syverio.smartscreenonoff.receivers.LockNowReceiver;
import com.syverio.smartscreenonoff.receivers.ScreenReceiver;
import com.syverio.smartscreenonoff.receivers.UnlockReceiver;

import java.util.concurrent.TimeUnit;

public class DoubleTapService extends Service implements SensorEventListener, ScreenEventListener {

    /**
     * Set to true just before shutdown() in stopAfterDelay and handleTapAction, and reset to false
     * in each onCreate.
     */
    public static boolean stopRequested;
    /**
     * Read but never written here: while true, applyBrightness does not take the screen wake lock,
     * and a near proximity reading blanks and locks the screen.
     */
    public static boolean lockedNow;
    /**
     * True from the end of onCreate until the start of onDestroy; shutdown() calls stopSelf only
     * while it is set.
     */
    public static boolean serviceRunning;
    /**
     * Static copies of the controller's levels, captured in onCreate, so that the countdown thread
     * can apply them without the instance controller.
     */
    static int brightnessLow;
    static int brightnessHigh;
    /**
     * Screen brightness read from system settings in onCreate; stays 0 when that setting is not
     * found.
     */
    int originalBrightness = 0;
    /**
     * Time of the latest start command, in epoch milliseconds. The countdown measures its delay
     * from this value, not from when the countdown itself began.
     */
    long lastStartTime = 0;
    private BrightnessController brightnessController;
    private AppInitializer settings;
    private WindowManager windowManager;
    private FrameLayout touchOverlay;
    private FrameLayout blackOverlay;
    @SuppressWarnings("FieldCanBeLocal")
    private LinearLayout contentLayout;
    private UnlockReceiver unlockReceiver;
    private WindowManager.LayoutParams touchLayoutParams;
    private WindowManager.LayoutParams blackLayoutParams;
    /**
     * Full wake lock that also wakes the screen; it is not reference counted, so one release frees
     * it however many times it was acquired.
     */
    private PowerManager.WakeLock screenWakeLock;
    /**
     * Proximity screen-off wake lock; it is created only on Nougat or later when the phone overlay
     * type is not used, and is null otherwise.
     */
    private PowerManager.WakeLock holderWakeLock;
    private Handler handler;
    private SensorManager sensorManager;
    /**
     * At most one live countdown; a new one starts only when this is null or has finished.
     */
    private Thread countdownThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Loaded on every start, so the delay string reflects the current preference.
        Prefs.DoubleUnlockSettings doubleUnlockSettings = Prefs.loadDoubleUnlockSettings(this.getApplicationContext());
        // Pre-O fallback type; used below only when neither the demo extra nor the phone overlay
        // type applies.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // Non-null params mean the overlay was already added. They are also set back to null when
        // the overlay permission is missing, so a later start tries again.
        if (touchLayoutParams == null) {

            // Full-screen params. On O and later the window is not focusable and may extend past
            // the screen, so touches reach the app below while the overlay still sees them. The
            // type given here is replaced just below.
            touchLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                            : (WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PixelFormat.TRANSLUCENT : PixelFormat.TRANSPARENT);

            if (intent != null) {
                // Type chosen: the demo extra selects TYPE_SYSTEM_OVERLAY, otherwise TYPE_TOAST
                // when DeviceCompat asks for the phone type, else the value from above. For
                // example, on O without the demo extra and without the phone type, this yields
                // TYPE_APPLICATION_OVERLAY.
                touchLayoutParams.type = intent.getBooleanExtra("demo", false) ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : (DeviceCompat.usePhoneOverlayType(getApplicationContext()) ? WindowManager.LayoutParams.TYPE_TOAST : type);
            } else {
                // A null intent, as a sticky restart delivers, gets the same choice minus the demo
                // case.
                touchLayoutParams.type = DeviceCompat.usePhoneOverlayType(getApplicationContext()) ? WindowManager.LayoutParams.TYPE_TOAST : type;

            }
            // ask for the overlay permission if it is missing
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                Intent drawOverlaysIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                // NEW_TASK is required to start an activity from a Service context.
                drawOverlaysIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (DeviceCompat.canHandleIntent(this, drawOverlaysIntent)) {
                    startActivity(drawOverlaysIntent);

                }
                // Returns before addView, because adding an overlay window without the permission
                // would throw. Dropping the params lets a later start add the overlay.
                touchLayoutParams = null;
                return super.onStartCommand(intent, flags, startId);

            }
            // Attaches the touch overlay view that onCreate created.
            windowManager.addView(touchOverlay, touchLayoutParams);

        }
        // Every start command pushes this forward. The one countdown thread keeps waiting until a
        // full delay has passed since the most recent start.
        lastStartTime = System.currentTimeMillis();

        // The value is either the "always" string, which keeps the overlay with no countdown, or
        // text whose first space-separated token is a number of seconds. For example, "30 s" trims
        // to a string with a space at index 2, splits to "30", and gives a 30-second delay.
        String strTime = doubleUnlockSettings.getDoubleUnlockTime();
        if (strTime.equals(getString(R.string.time_alway))) {
            return super.onStartCommand(intent, flags, startId);
        } else if (strTime.trim().indexOf(' ') > 0 && (countdownThread == null || !countdownThread.isAlive())) {
            // parseInt throws NumberFormatException if the first token is not an integer.
            int delaySeconds = Integer.parseInt(strTime.trim().split(" ")[0]) ;
            countdownThread = new Thread(){
                @Override
                public void run() {
                    super.run();
                    // Polls once a second, so it ends up to about a second after the deadline.
                    // With a 30-second delay, a start at t=0 and another at t=20 s end the wait
                    // near t=50 s.
                    while (System.currentTimeMillis() - lastStartTime < delaySeconds * 1000) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // onDestroy interrupts it, so a destroyed service's countdown ends
                            // here: no pause, wake, brightness change, removal or lock.
                            return;
                        }
                    }

                    // ServiceControler.startServices checks this pause flag before restarting
                    // StarterService, so it is set before the service update that is requested
                    // below.
                    Prefs.setPauseDoubleScreen(getApplicationContext(), true);
                    PowerHelper.getInstance(getApplicationContext()).wakeScreen();
                    // A fresh controller on the application context applies the static levels
                    // captured in onCreate.
                    new BrightnessController(getApplicationContext()).apply(brightnessLow, brightnessHigh);
                    // The layout params are non-null only if that overlay was set up earlier.
                    // setBlackOverlay removes the black layer only while it is attached.
                    if (touchLayoutParams != null) {
                        // Runs on the countdown thread, not on the main thread.
                        windowManager.removeView(touchOverlay);
                    }
                    if (blackLayoutParams != null) {
                        setBlackOverlay(false);
                    }
                    // Locks only when LockNowReceiver is an active device admin. Otherwise no
                    // update is requested and appLocked is left unchanged.
                    ComponentName compName = new ComponentName(getApplicationContext(), LockNowReceiver.class);
                    DevicePolicyManager mDPM = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                    if (AdminHelper.isAdminActive(mDPM, compName)) {
                        HomeActivity.requestServiceUpdate(getApplicationContext());
                        mDPM.lockNow();
                        // ShakeDetectionService reads this flag to decide whether a shake should
                        // unlock the screen.
                        ServiceControler.appLocked = true;
                    }
                }
            };
            countdownThread.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver bd) {
        // Swallows the IllegalArgumentException thrown for a receiver that is not registered. This
        // lets onCreate unregister before it registers, and lets onDestroy unregister
        // unconditionally.
        try {
            super.unregisterReceiver(bd);
        } catch (IllegalArgumentException ignored) {
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Cleared again in onDestroy.
        AppState.running = true;
        DeviceCompat.log(toString(), "Main service has started");

        // load values from settings
        settings = new AppInitializer(getApplicationContext());
        // The settings fields used below (doubleTapAction, proximityEnabled, lightEnabled,
        // stopMinutes) are read only after initialize().
        settings.initialize();

        // get wakelock
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Acquired in applyBrightness; ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is
        // taken.
        screenWakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, toString());
        screenWakeLock.setReferenceCounted(false);

        // setup brightness controller
        brightnessController = new BrightnessController(this);
        // Saved statically for the countdown thread started in onStartCommand.
        DoubleTapService.brightnessLow = brightnessController.getLowLevel();
        DoubleTapService.brightnessHigh = brightnessController.getHighLevel();

        DoubleTapService.stopRequested = false;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Set before any view is created, so those views use AppTheme.
        setTheme(R.style.AppTheme);

        touchOverlay = new FrameLayout(this);

        // Double taps are detected only when the configured action is non-zero.
        if (settings.doubleTapAction != 0)
            touchOverlay.setOnTouchListener(new GestureTouchListener(this));

        touchOverlay.setBackgroundColor(Color.TRANSPARENT);

        touchOverlay.setForegroundGravity(Gravity.CENTER);


        contentLayout = new LinearLayout(this);
        // Full-width layout params, centred vertically and sized to the content.
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.gravity = Gravity.CENTER;

        contentLayout.setLayoutParams(contentLayoutParams);


        // register the unlock receiver for all unlock actions
        unlockReceiver = new UnlockReceiver();
        IntentFilter filter = new IntentFilter();
        for (String actionName : UnlockActions.ACTIONS)
            filter.addAction(actionName);
        // Unregistering first relies on the overriding unregisterReceiver, which ignores a
        // receiver that is not registered.
        unregisterReceiver(unlockReceiver);
        registerReceiver(unlockReceiver, filter);

        // The sensor manager is fetched only when a sensor setting is on; onDestroy null-checks
        // it.
        if (settings.proximityEnabled || settings.lightEnabled)
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (settings.proximityEnabled) {
            // On Nougat and later without the phone overlay type, the platform proximity wake lock
            // blanks the screen instead. In that case no proximity listener is registered, so
            // onSensorChanged gets no proximity events.
            if (DeviceCompat.isNougatOrLater() && !DeviceCompat.usePhoneOverlayType(getApplicationContext())) {
                PowerManager pwm = (PowerManager) getSystemService(POWER_SERVICE);

                holderWakeLock = pwm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                        getPackageName() + " wakelock_holder");
                // Acquired without a timeout and held until onDestroy releases it.
                holderWakeLock.acquire();
            } else {
                Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (proximitySensor != null) {
                    DeviceCompat.log(this.toString(), "STARTING PROXIMITY SENSOR");
                    // Reports at UI rate, with a maximum batching latency of 1,000,000 µs (1 s).
                    sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI, 1000000);
                }
            }
        }


        if (settings.lightEnabled) {
            Sensor sensor;
            // On Nougat and later the non-wake-up light sensor is requested explicitly.
            if (DeviceCompat.isNougatOrLater())
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT, false);
            else
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

            if (sensor != null) {
                DeviceCompat.log(this.toString(), "STARTING LIGHT SENSOR");
                // Sampling period of 15 s, which is 15,000,000 µs, with up to 0.5 s of batching.
                sensorManager.registerListener(this, sensor, (int) TimeUnit.SECONDS.toMicros(15), 500000);
            }
        }

        // Created on the main thread, so delayed callbacks run on the main looper.
        handler = new Handler();


        int minutes = settings.stopMinutes;
        if (minutes > 0) {
            // Minutes to milliseconds; 5 minutes gives 5 × 1000 × 60 = 300,000 ms. Zero or less
            // schedules no auto-stop.
            int delay = minutes * 1000 * 60;

            DeviceCompat.log(this.toString(), "Setting delay to stop in minutes " + minutes);

            handler.postDelayed(this::stopAfterDelay, delay);

        }

        serviceRunning = true;

        try {
            originalBrightness = Settings.System.getInt(
                    getApplicationContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // Both flags are true, so this takes the screen wake lock unless lockedNow is set. If
        // system settings may be written, it then applies levels 0 and 0 through the controller,
        // because reset is false.
        applyBrightness(true, true, 0, 0, false);
    }

    /**
     * Posted from onDestroy; it is static so that it does not depend on the destroyed instance.
     */
    private static void clearStoppingFlag() {
        AppState.stopping = false;
    }

    /**
     * When screenOff and screenOn are both true, this takes the wake lock, and that step runs even
     * without permission to write settings. After that, it applies the given levels unless reset
     * is true, and only when settings may be written on Marshmallow and later.
     */
    private void applyBrightness(
            boolean screenOff,
            boolean screenOn,
            Integer brightnessLow,
            Integer brightnessHigh,
            boolean reset) {

        if (screenOn && screenOff) {
            DeviceCompat.log(this.toString(), "Display turned on");
            if (!lockedNow && !screenWakeLock.isHeld()) {
                screenWakeLock.acquire();
            }
        }

        if (DeviceCompat.isMarshmallowOrLater() && !Settings.System.canWrite(this)) {
            DeviceCompat.log(this.toString(), "Can't modify system settings");
            return;
        }

        if (!reset)
            this.brightnessController.apply(brightnessLow, brightnessHigh);

        // The two Integers are added before the string is joined, so levels 20 and 200 are logged
        // as "220".
        DeviceCompat.log("Brightness screen", brightnessLow + brightnessHigh + "");
    }


    /**
     * Reached from the handler posted in onCreate. stopSelf inside shutdown only requests the
     * stop, so the wake lock and other fields are still usable in the following lines. Locking
     * runs on its own thread.
     */
    private void stopAfterDelay() {
        stopRequested = true;
        shutdown();

        lockScreenInBackground();
        screenWakeLock.release();

        // clearStoppingFlag resets this 15 s after onDestroy.
        AppState.stopping = true;

        DeviceCompat.log(this.toString(), "Stopping service after delay");
    }


    private void lockScreenInBackground() {
        new Thread(this::lockDevice).start();
    }

    private void lockDevice() {
        // now lock the device
        try {

            // Calls lockNow only when DeviceCompat.canLockScreen allows it. A SecurityException
            // leads to one more identical attempt, and an exception from that attempt leaves the
            // thread uncaught.
            if (DeviceCompat.canLockScreen(this)) {

                DevicePolicyManager dpm =
                        (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                dpm.lockNow();

            }
        } catch (SecurityException e) {
            if (DeviceCompat.canLockScreen(this)) {

                DevicePolicyManager dpm =
                        (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                dpm.lockNow();

            }
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a shutdown() call from here on only logs.
        serviceRunning = false;
        // The auto-stop of stopMinutes must not run once the service is gone.
        handler.removeCallbacksAndMessages(null);
        // The countdown belongs to this service and ends with it.
        if (countdownThread != null)
            countdownThread.interrupt();

        screenWakeLock.release();
        if (holderWakeLock != null && holderWakeLock.isHeld()) {
            holderWakeLock.release();
        }

        // Removes the black overlay only if it is attached.
        setBlackOverlay(false);

        if (sensorManager != null)
            sensorManager.unregisterListener(this);

        unregisterReceiver(unlockReceiver);

        // stop listening to touch events
        touchOverlay.setOnTouchListener(null);
        // remove touch overlay
        if (touchOverlay.getWindowToken() != null) {
            // Applies the controller's current low and high levels before the overlay goes away.
            applyBrightness(false, false, brightnessController.getLowLevel(), brightnessController.getHighLevel(), false);
            windowManager.removeView(touchOverlay);
        }


        AppState.unlockPending = false;
        AppState.running = false;

        // Clears AppState.stopping 15 s after the stop.
        new Handler().postDelayed(DoubleTapService::clearStoppingFlag, 15000);

        DeviceCompat.log(this.toString(), "Main service has stopped");

        // Clears the process-wide default uncaught exception handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            DeviceCompat.log("proximity", String.valueOf(sensorEvent.values[0]));
            // A distance under 1 counts as near; for example, a reading of 0 is near and 5 is far.
            if (sensorEvent.values[0] < 1) {  // near
                // Releasing the wake lock lets the screen turn off.
                screenWakeLock.release();

                AppState.unlockPending = false;
                AppState.proximityArmed = false;

                // Only while lockedNow is set does a near reading cover the screen with black and
                // lock the device.
                if (lockedNow) {
                    setBlackOverlay(true);
                    lockScreenInBackground();
                }
            } else {  // far
                setBlackOverlay(false);

                // The first far reading after proximityArmed was cleared sets the flag and
                // re-dispatches the same event. The second pass finds the flag set and goes on to
                // the steps below, so the recursion is one level deep.
                if (!AppState.proximityArmed) {
                    AppState.proximityArmed = true;
                    onSensorChanged(sensorEvent);
                    return;
                }
                if (!lockedNow)
                    ScreenReceiver.setScreenState(this, false);

                // A far reading marks an unlock as pending; a near reading clears it.
                AppState.unlockPending = true;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Builds the params and the view lazily, once. True adds the black view and false removes it
     * only when it is attached. An IllegalStateException, which WindowManager throws when the view
     * is already added, is swallowed, so a second call with true has no effect.
     */
    private void setBlackOverlay(boolean value) {

        int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        if (blackLayoutParams == null) {
            blackLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    PixelFormat.TRANSPARENT);
            // The type is chosen as for the touch overlay, without the demo case.
            blackLayoutParams.type = DeviceCompat.usePhoneOverlayType(getApplicationContext()) ? WindowManager.LayoutParams.TYPE_TOAST : type;
        }

        if (blackOverlay == null)
            blackOverlay = new FrameLayout(this);

        blackOverlay.setBackgroundColor(Color.BLACK);
        blackOverlay.setForegroundGravity(Gravity.CENTER);
        try {
            if (value) {
                // appLocked is set only when the overlay is not yet attached, before addView is
                // called.
                if (!blackOverlay.isAttachedToWindow()) {
                    ServiceControler.appLocked = true;
                }
                windowManager.addView(blackOverlay, blackLayoutParams);
            } else {
                if (blackOverlay.isAttachedToWindow()) {
                    windowManager.removeView(blackOverlay);
                }
            }
        } catch (
                IllegalStateException e) {
            return;
        }


    }

    /**
     * Action 1 stops the service. Every action returns true, which consumes the double tap.
     */
    public boolean handleTapAction(int doubleTapAction) {
        switch (doubleTapAction) {
            case 1:
                DoubleTapService.stopRequested = true;
                shutdown();
                return true;


            default:
                return true;
        }
        // stop event propagation

    }

    /**
     * Guarded by serviceRunning, so a call before onCreate finishes or after onDestroy starts only
     * logs.
     */
    public void shutdown() {
        DeviceCompat.log("Stopping service", "now");

        if (DoubleTapService.serviceRunning) {
            stopSelf();
        } else {
            DeviceCompat.log(DoubleTapService.class.getSimpleName(), "Shouldn't kill the service: service wasn't initialized correctly");
        }
    }

    /**
     * Sends every touch on the overlay to a GestureDetector and returns its result.
     */
    private class GestureTouchListener implements View.OnTouchListener {
        private final GestureDetector gestureDetector;

        GestureTouchListener(Context context) {
            gestureDetector = new GestureDetector(context,
                    new DoubleTapListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {


            return gestureDetector.onTouchEvent(event);
        }

        private final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Reads doubleTapAction from the settings on each tap.
                return DoubleTapService.this.handleTapAction(DoubleTapService.this.settings.doubleTapAction);
            }
        }
    }

}
