/*
 * Builds a settings screen whose switches each show a saved preference and, when toggled, save it
 * and start or stop the matching service or notification, with a toast for each change. On
 * creation it also runs the same permission dialog and request flow as the home screen. If
 * open-to-lock is on, it counts down about three seconds, then opens LockNowActivity and finishes.
 * onActivityResult finishes the screen with a toast when a requested admin, overlay or
 * write-settings grant is still missing.
 */
package com.syverio.smartscreenonoff.activity;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.settings.NotificationHelper;
import com.syverio.smartscreenonoff.settings.ShortcutHelper;
import com.syverio.smartscreenonoff.settings.AdminHelper;
import com.syverio.smartscreenonoff.settings.Prefs;
import com.syverio.smartscreenonoff.settings.UninstallHelper;
import com.syverio.smartscreenonoff.ads.MyBaseMainActivity;
import com.syverio.smartscreenonoff.core.AppInitializer;
import com.syverio.smartscreenonoff.core.DeviceCompat;
import com.syverio.smartscreenonoff.receivers.LockNowReceiver;
import com.syverio.smartscreenonoff.services.FloatingLockService;
import com.syverio.smartscreenonoff.services.VolumeUnlockService;
import com.kobakei.ratethisapp.RateThisApp;

/**
 * Screen with switches for the persistent notification, floating button,
 * volume-triggered unlock, lock & close and open-to-lock settings.
 * Also asks for the needed permissions.
 */
@SuppressWarnings("ALL")
public class MainActivity extends MyBaseMainActivity {

	static {
		// Runs once at class load, before any layout inflation, so AppCompat can inflate vector
		// drawables from resources on older API levels.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

    private ComponentName adminComponent = null;
    private Integer timerSeconds = 3;
	private DevicePolicyManager devicePolicyManager = null;
	private AppInitializer appInitializer;

	private Switch onOffSwitch;
    private Button shortcutButton;
    private Button uninstallButton;
	private Switch notificationSwitch;
	private Switch floatingSwitch;
	private Switch volumeUnlockSwitch;
	private Switch lockAndCloseSwitch;
	private Switch openAppSwitch;
	private CountDownTimer openToLockTimer;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appInitializer = new AppInitializer(getApplicationContext());
		appInitializer.initialize();
		setContentView(R.layout.activity_main);
		// Must run before the init calls, which dereference the switch fields it fills.
		bindViews();

		// Each init sets the checked state before attaching its listener, so restoring the saved
		// state does not fire the handler, save again or show a toast.
		initNotificationSwitch();
		initFloatingSwitch();
		initVolumeSwitch();
		initLockAndCloseSwitch();
		initRateShareButtons();

		// If open-to-lock is on, this starts the countdown, while the permission dialog below may
		// appear over it.
		initOpenAppSwitch();

        adminComponent = new ComponentName(this, LockNowReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Any missing grant among admin, overlay and READ_PHONE_STATE shows the dialog; below
            // API 23 the overlay test is skipped.
            if (!AdminHelper.isAdminActive(devicePolicyManager, adminComponent) || !Settings.canDrawOverlays(this) || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.setper));
                // The negative slot carries agree and starts the requests; the positive slot
                // carries no and closes the screen.
                builder.setNegativeButton(getString(R.string.agree), (dialog, which) -> onAgreeDialogMarshmallow(dialog, which));
                builder.setPositiveButton(getString(R.string.no), (dialog, which) -> onDeclineDialogMarshmallow(dialog, which));
                builder.setCancelable(false);
                builder.show();
            }
        } else {
        	if (!AdminHelper.isAdminActive(devicePolicyManager, adminComponent) || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setMessage(getString(R.string.setper));
	            builder.setNegativeButton(getString(R.string.agree), (dialog, which) -> onAgreeDialogLegacy(dialog, which));
	            builder.setPositiveButton(getString(R.string.no), (dialog, which) -> onDeclineDialogLegacy(dialog, which));
	            builder.setCancelable(false);
	            builder.show();
            }


        }
		RateThisApp.onCreate(this);
		try {
			RateThisApp.showRateDialogIfNeeded(this);
		}catch (Exception ignored){

		}
	}

	private void onAgreeDialogMarshmallow(DialogInterface dialog, int which) {
    	requestRequiredPermissions();
	}

	private void onDeclineDialogMarshmallow(DialogInterface dialog, int which) {
    	finish();
	}

	private void onAgreeDialogLegacy(DialogInterface dialog, int which) {
    	requestRequiredPermissions();
	}

	private void onDeclineDialogLegacy(DialogInterface dialog, int which) {
    	finish();
	}

	private void initNotificationSwitch() {
		notificationSwitch.setChecked(Prefs.isNotificationTurnOff(this));
		notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onNotificationToggled(buttonView, isChecked));
	}

	private void onNotificationToggled(CompoundButton buttonView, boolean isChecked) {
		// Saves the preference first, then builds or cancels the notification to match it.
		if (isChecked) {
			Prefs.setNotificationTurnOff(this, true);
			NotificationHelper.buildNotification(this);
			Toast.makeText(getApplicationContext(), getString(R.string.on_notification), Toast.LENGTH_SHORT).show();
		} else {
			Prefs.setNotificationTurnOff(this, false);
			NotificationHelper.cancelNotification(this);
			Toast.makeText(getApplicationContext(), getString(R.string.off_notification), Toast.LENGTH_SHORT).show();
		}
	}

	private void initFloatingSwitch() {
		// When the saved floating setting is on, the overlay service is started each time this
		// screen is created, before the switch is set.
		if (Prefs.loadFloatingSettings(this).isFloating()) {
			startService(new Intent(this, FloatingLockService.class));
		}
		floatingSwitch.setChecked(Prefs.loadFloatingSettings(this).isFloating());
		floatingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFloatingToggled(buttonView, isChecked));
	}

	private void onFloatingToggled(CompoundButton buttonView, boolean isChecked) {
		// Turning on saves the setting and starts the service only if the overlay permission is
		// already granted; otherwise checkOverlayPermission opens the settings page, and
		// onActivityResult does both once it is granted. The toast happens in both cases.
		// FloatingSettings is always saved with an empty string and 60 for its other two fields.
		if (isChecked) {
			if (checkOverlayPermission()) {
				Prefs.saveFloatingSettings(this, new Prefs.FloatingSettings(true, "", 60));
				startService(new Intent(this, FloatingLockService.class));
			}
			Toast.makeText(this, getString(R.string.on_floating), Toast.LENGTH_SHORT).show();
		} else {
			Prefs.saveFloatingSettings(this, new Prefs.FloatingSettings(false, "", 60));
			stopService(new Intent(this, FloatingLockService.class));
			Toast.makeText(this, getString(R.string.off_floating), Toast.LENGTH_SHORT).show();
		}
	}

	private void initVolumeSwitch() {
		volumeUnlockSwitch.setChecked(Prefs.isVolume(this));
		volumeUnlockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onVolumeUnlockToggled(buttonView, isChecked));
	}

	private void onVolumeUnlockToggled(CompoundButton buttonView, boolean isChecked) {
		// Saves the preference, then starts or stops VolumeUnlockService to match it.
		if (isChecked) {
			Prefs.setVolume(this, true);
			startService(new Intent(this, VolumeUnlockService.class));
			Toast.makeText(getApplicationContext(), getString(R.string.on_lockvolumn), Toast.LENGTH_SHORT).show();
		} else {
			Prefs.setVolume(this, false);
			stopService(new Intent(this, VolumeUnlockService.class));
			Toast.makeText(getApplicationContext(), getString(R.string.off_lockvolumn), Toast.LENGTH_SHORT).show();
		}
	}

	private void initLockAndCloseSwitch() {
		// The switch shows the saved lock-after setting, but its listener does nothing, so
		// toggling changes only the view and no preference.
		lockAndCloseSwitch.setChecked(Prefs.loadLockAfterSettings(this).isLockAfterEnabled());
		lockAndCloseSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> ignoreToggle(buttonView, isChecked));
	}

	private void initOpenAppSwitch() {
		openAppSwitch.setChecked(Prefs.isOpenToLock(this));
		openAppSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onOpenToLockToggled(buttonView, isChecked));

        // CountDownTimer(3000, 1000) ticks about once per second, and idx counts 3, 2, 1 in the
        // toasts. Every tick and the finish re-read the preference, so turning the switch off
        // mid-countdown stops both the remaining toasts and the lock.
        if (Prefs.isOpenToLock(this)) {
            // Wait 3 second to lock the screen
            openToLockTimer = new CountDownTimer(3000, 1000) {
                public int idx = 3;
                public void onTick(long millisUntilFinished) {
                    if (Prefs.isOpenToLock(getApplicationContext())) {
                        Toast.makeText(MainActivity.this, getString(R.string.screenoffafter) + " " + idx + "s " , Toast.LENGTH_LONG).show();
                        idx--;
                    }
                }
                public void onFinish() {
                    if (Prefs.isOpenToLock(getApplicationContext())) {
                        // Starts the lock screen and finishes so this screen is not left behind
                        // it.
                        startActivity(new Intent(MainActivity.this, LockNowActivity.class));
                        finish();
                        idx = 3;
                    }
                }
            }.start();
        }
	}

	@Override
	protected void onDestroy() {
		// A countdown left running would still lock from the destroyed screen.
		if (openToLockTimer != null) openToLockTimer.cancel();
		super.onDestroy();
	}

	private void onOpenToLockToggled(CompoundButton buttonView, boolean isChecked) {
		// Only saves the preference; the countdown reads it again on the next creation of this
		// screen.
		if (isChecked) {
			Prefs.setOpenToLock(this, true);
			Toast.makeText(getApplicationContext(), getString(R.string.on_opentounlock), Toast.LENGTH_SHORT).show();
		} else {
			Prefs.setOpenToLock(this, false);

			Toast.makeText(getApplicationContext(), getString(R.string.off_opentounlock), Toast.LENGTH_SHORT).show();
		}
	}

	private static void ignoreToggle(CompoundButton buttonView, boolean isChecked) {
		// Changes to the lock & close switch are not handled here.
	}


	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        // Each request code is tested on its own without returning early. A missing grant for the
        // code shows a toast and finishes.
        if (requestCode == AdminHelper.ADMIN_REQUEST_CODE) {
            if (!AdminHelper.isAdminActive(devicePolicyManager, adminComponent)) {
                Toast.makeText(this, getString(R.string.perlock), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
		if (requestCode == 7) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
				Toast.makeText(this, getString(R.string.perfloading), Toast.LENGTH_SHORT).show();
				finish();
			} else if (floatingSwitch.isChecked()) {
				Prefs.saveFloatingSettings(this, new Prefs.FloatingSettings(true, "", 60));
				startService(new Intent(this, FloatingLockService.class));
			}
		}
		if (requestCode == 71) {
			if (DeviceCompat.isMarshmallowOrLater() && !Settings.System.canWrite(getApplicationContext())) {
				Toast.makeText(this, getString(R.string.persyste), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
    }

	private void bindViews() {
		onOffSwitch = findViewById(R.id.swonoff);
		shortcutButton = findViewById(R.id.btcreateshortcut);
		shortcutButton.setOnClickListener(v -> onShortcutClicked(v));
		uninstallButton = findViewById(R.id.btuninstall);
		uninstallButton.setOnClickListener(v -> onUninstallClicked(v));
		notificationSwitch = findViewById(R.id.swNotificationView);
		floatingSwitch = findViewById(R.id.swFloating);
		volumeUnlockSwitch = findViewById(R.id.swUnlockValoum);
		lockAndCloseSwitch = findViewById(R.id.swLac);
		openAppSwitch = findViewById(R.id.openapp);
	}

	private void onShortcutClicked(View v) {
		ShortcutHelper.createShortcut(this);
	}

	private void onUninstallClicked(View v) {
		UninstallHelper.uninstallApp(getApplicationContext());
	}


	private void requestRequiredPermissions() {
        // Fires every missing request back to back: phone-state (runtime dialog, code 123), device
        // admin, overlay (code 7), then write settings (code 71). onActivityResult then checks
        // codes 7 and 71 and finishes on a denial.
        if (DeviceCompat.isMarshmallowOrLater() && DeviceCompat.shouldRequestPhoneState(this) && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, 123);
        }
        AdminHelper.requestAdmin(this, devicePolicyManager, adminComponent);
		checkOverlayPermission();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getApplicationContext())) {
			Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
			startActivityForResult(i, 71);
		}
	}

	/**
	 * Returns true when overlays are allowed or the OS is below API 23; otherwise it opens the
	 * overlay settings page with code 7 and returns false, with the outcome handled in
	 * onActivityResult.
	 */
	public boolean checkOverlayPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + this.getPackageName()));
			startActivityForResult(intent, 7);
			return false;
		}
		return true;
	}

	private void initRateShareButtons() {
		ImageView rateButton = findViewById(R.id.rates);
		ImageView shareButton = findViewById(R.id.shares);
		Button rate = findViewById(R.id.ratess);
		Button share = findViewById(R.id.sharess);
		rateButton.setOnClickListener(v -> openMarket(v));
		shareButton.setOnClickListener(v -> shareApp(v));
		// The text buttons forward to the icon buttons with performClick, so each pair shares one
		// handler.
		rate.setOnClickListener(v -> triggerRateClick(rateButton, v));
		share.setOnClickListener(v -> triggerShareClick(shareButton, v));

	}

	private void openMarket(View v) {
		try {
			// Tries the store app URI first and falls back to the web store page for this package
			// if no app handles it.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
		}
	}

	private void shareApp(View v) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// Shares the web store page for this package as plain text, and the system lets the user
		// pick the receiving app.
		sendIntent.putExtra(Intent.EXTRA_TEXT,
				"https://play.google.com/store/apps/details?id=" + getPackageName());
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	private static void triggerRateClick(ImageView rateButton, View v) {
		rateButton.performClick();
	}

	private static void triggerShareClick(ImageView shareButton, View v) {
		shareButton.performClick();
	}

}
