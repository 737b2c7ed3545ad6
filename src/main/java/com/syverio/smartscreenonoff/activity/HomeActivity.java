/*
 * Acts as the app's home screen. On creation it initializes app state, shows the guide on first
 * launch, starts the background controller service and wires the buttons. If device-admin rights,
 * overlay drawing (API 23+) or phone-state access are missing, it shows a dialog that cannot be
 * cancelled: agreeing fires the permission requests, and declining closes the screen. The settings
 * screens are started for result, and onActivityResult closes the activity with a toast when the
 * grant for that request code is still missing. Buttons either lock at once, open other screens
 * after an ad, or hand off to store, share, shortcut, uninstall and about-dialog actions.
 */
package com.syverio.smartscreenonoff.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.settings.AdminHelper;
import com.syverio.smartscreenonoff.settings.Prefs;
import com.syverio.smartscreenonoff.settings.ShortcutHelper;
import com.syverio.smartscreenonoff.settings.UninstallHelper;
import com.syverio.smartscreenonoff.activity.guide.GuideActivity;
import com.syverio.smartscreenonoff.ads.MyBaseMainActivity;
import com.syverio.smartscreenonoff.ads.AdCallback;
import com.syverio.smartscreenonoff.ads.AdDisplayer;
import com.syverio.smartscreenonoff.core.AppInitializer;
import com.syverio.smartscreenonoff.core.DeviceCompat;
import com.syverio.smartscreenonoff.receivers.LockNowReceiver;
import com.syverio.smartscreenonoff.services.ServiceControler;
import com.kobakei.ratethisapp.RateThisApp;

/**
 * The activity is its own click listener, so a single onClick switch on view id serves all eight
 * home buttons.
 */
@SuppressWarnings("ALL")
public class HomeActivity extends MyBaseMainActivity implements View.OnClickListener {

    static {
        // Lets AppCompat inflate vector drawables referenced from resources on older API levels.
        // Being in a static block, it runs once when the class loads, before any instance inflates
        // its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Names LockNowReceiver as the device-admin component. It is set in onCreate and passed to
     * every admin check and request in this class.
     */
    private ComponentName adminComponent = null;

    private DevicePolicyManager devicePolicyManager = null;
    ImageView lockScreenButton;
    TextView settingButton;
    TextView shortcutButton;
    TextView guideButton;
    TextView uninstallButton;
    LinearLayout rateButton, shareButton, infoButton;
    ImageView frameView;
    private AppInitializer appInitializer;

    /**
     * Value that currentDelay is reset to when the frame is touched while clicks are blocked.
     */
    private static int defaultDelay = 10;
    final int initialDelay = 10;
    int currentDelay = 10;
    /**
     * While true, onClick ignores every button press, and a touch-down on the frame resets
     * currentDelay to defaultDelay (10).
     */
    boolean clickBlocked = false;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built on the application context, which outlives this activity.
        appInitializer = new AppInitializer(getApplicationContext());
        appInitializer.initialize();
        setContentView(R.layout.activity_home);
        // On first run this starts GuideActivity above this screen, and the rest of onCreate still
        // runs underneath it.
        showGuideOnFirstRun();
        // Sends the create_service action every time the home screen is created.
        startBackgroundService();
        // Must come after setContentView, because findViewById returns null until the layout has
        // been inflated.
        initViews();

        // Both fields must be set before the permission check below, which reads them.
        adminComponent = new ComponentName(this, LockNowReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        // From API 23, drawing over other apps is a runtime grant, so it joins the check; older
        // versions only check admin and phone-state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Any one missing grant brings up the dialog. For example, admin active and overlay
            // allowed but READ_PHONE_STATE denied still prompts.
            if (!AdminHelper.isAdminActive(devicePolicyManager, adminComponent) || !Settings.canDrawOverlays(this) || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.setper));
                // The negative slot carries the agree label and starts the requests, while the
                // positive slot carries the no label and closes the screen.
                builder.setNegativeButton(getString(R.string.agree), (dialog, which) -> onAgreeDialogMarshmallow(dialog, which));
                builder.setPositiveButton(getString(R.string.no), (dialog, which) -> onDeclineDialogMarshmallow(dialog, which));
                // Not cancelable, so back cannot dismiss the dialog without a choice.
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

        // Updates the library's launch tracking before asking whether to show the rate dialog. The
        // show call is wrapped so any exception from it cannot abort onCreate.
        RateThisApp.onCreate(this);
        try {
            RateThisApp.showRateDialogIfNeeded(this);
        }catch (Exception ignored){

        }
    }

    /**
     * Agree and decline behave the same in both API branches. The dialog arguments exist only to
     * match the listener signature.
     */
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


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        if (requestCode == AdminHelper.ADMIN_REQUEST_CODE && !AdminHelper.isAdminActive(devicePolicyManager, adminComponent)) {
            Toast.makeText(this, getString(R.string.perlock), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (requestCode == 7 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, getString(R.string.perfloading), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (requestCode == 71 && DeviceCompat.isMarshmallowOrLater() && !Settings.System.canWrite(getApplicationContext())) {
            Toast.makeText(this, getString(R.string.persyste), Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    private void initViews() {
        lockScreenButton = findViewById(R.id.btnLockScreenNowHome);
        settingButton = findViewById(R.id.btnSettingHome);
        shortcutButton = findViewById(R.id.btnCreateShortcutHome);
        guideButton = findViewById(R.id.btnGuideHome);
        uninstallButton = findViewById(R.id.btnUnintallHome);
        rateButton = findViewById(R.id.btnRateHome);
        shareButton = findViewById(R.id.btnShareHome);
        infoButton = findViewById(R.id.btnInfoHome);


        lockScreenButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        shortcutButton.setOnClickListener(this);
        guideButton.setOnClickListener(this);
        uninstallButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        frameView = findViewById(R.id.frame_home);
        // Returns false, so the touch is not consumed and the frame's normal handling continues.
        // It only resets currentDelay on a press made while clicks are blocked.
        frameView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && clickBlocked) {
                    currentDelay = defaultDelay;
                }
                return false;
            }
        });
        restoreScreenOffState();
    }

    @Override
    public void onClick(View view) {
        if(clickBlocked) return;
        // Dispatches on view id; any id not listed does nothing.
        switch (view.getId()) {
            case R.id.btnLockScreenNowHome:
                Intent lockNowIntent = new Intent(this, LockNowActivity.class);
                startActivity(lockNowIntent);
                // Sets the static ServiceControler.appLocked flag, then finishes, so this screen
                // does not stay in the back stack behind the lock screen.
                ServiceControler.appLocked = true;
                finish();
                break;
            case R.id.btnSettingHome:
                // SettingActivity opens only when AdDisplayer calls onDone; the intent targets the
                // application context.
                AdDisplayer.show(new AdCallback() {
                    @Override
                    public void onDone(Object data, int position) {
                        Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                        startActivity(intent);
                    }
                });

                break;
            case R.id.btnCreateShortcutHome:
                ShortcutHelper.createShortcut(this);

                break;
            case R.id.btnGuideHome:
                AdDisplayer.show(new AdCallback() {
                    @Override
                    public void onDone(Object data, int position) {
                        Intent intent = new Intent(getApplicationContext(), GuideActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            case R.id.btnUnintallHome:
                UninstallHelper.uninstallApp(getApplicationContext());
                break;
            case R.id.btnRateHome:
                try {
                    // Tries the store app URI first. If no app handles it,
                    // ActivityNotFoundException falls back to R.string.store_link formatted with
                    // the package name.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.store_link, getPackageName()))));
                }
                break;
            case R.id.btnShareHome:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Sends the same store_link text as the rate fallback as plain text, and the
                // system lets the user pick the receiving app.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.store_link, getPackageName()));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            case R.id.btnInfoHome:
                showAboutDialog();
                break;
        }
    }

    private void showAboutDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_info_app);
        // Writing the width into the window attributes after setContentView stretches the dialog
        // to the full screen width.
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        Button btnOK = dialog.findViewById(R.id.btnOkDialogAbout);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        TextView tvAuthorInfo = dialog.findViewById(R.id.tvAuthorInfo);
        tvAuthorInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the R.string.website URL in whichever app handles ACTION_VIEW for it.
                String url = getString(R.string.website);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        TextView linkApp = dialog.findViewById(R.id.tvLinkApp);
        linkApp.setOnClickListener(v -> {
            // Opens the chs_bao_mat_value string resource as a URL in the same way.
            String url = getString(R.string.chs_bao_mat_value);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });


        TextView tvEmailInfo = dialog.findViewById(R.id.tvEmailInfo);
        tvEmailInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto URI limits the choice to apps that handle that
                // scheme. The subject is phan_hoi formatted with the app name.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.email_value)));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.phan_hoi, getString(R.string.app_name)));

                try {
                    startActivity(Intent.createChooser(emailIntent, "Send feedback"));
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(HomeActivity.this, getString(R.string.error_feedback), Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns true when overlays are allowed or the OS is below API 23, where there is no runtime
     * grant. Otherwise it opens this package's overlay settings page with request code 7 and
     * returns false; the outcome arrives later in onActivityResult.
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


    /**
     * Fires every missing request back to back without waiting on any of them: phone-state
     * (runtime dialog, code 123, only when DeviceCompat says it applies), device admin, overlay,
     * then system write settings. Denials of the settings screens are caught in onActivityResult,
     * which finishes the activity.
     */
    private void requestRequiredPermissions() {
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

    private void restoreScreenOffState() {
        // With open-to-lock on, opens MainActivity, whose countdown locks the screen.
        if (Prefs.isOpenToLock(this)) startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * create_service tells ServiceControler to start up; requestServiceUpdate sends update_service
     * to the same service instead.
     */
    private void startBackgroundService() {
        Intent intent = new Intent(this, ServiceControler.class);
        intent.setAction(ServiceControler.createServiceAction);
        startService(intent);
    }

    /**
     * Static, so it needs only a Context and no instance of this activity.
     */
    public static void requestServiceUpdate(Context context) {
        Intent intent = new Intent(context, ServiceControler.class);
        intent.setAction(ServiceControler.updateServiceAction);
        context.startService(intent);
    }

    /**
     * Treats the open-first preference as a one-time flag. The first launch applies the setting
     * defaults, marks the flag true and opens the guide; later launches skip all three steps.
     */
    private void showGuideOnFirstRun() {
        if (!Prefs.isOpenFirst(this)) {
            SettingActivity.applyDefaults(this);
            Prefs.setOpenFirst(this, true);
            Intent intent = new Intent(this, GuideActivity.class);
            startActivity(intent);
        }
    }

}
