/*
 * Shows and edits the app's screen lock and wake settings: four switches bound to Prefs flags,
 * plus dialogs for the floating widget, shake, double tap and sound options. Row clicks in onClick
 * either flip a switch, whose onCheckedChanged saves the flag and asks HomeActivity for a service
 * update, or open a dialog built by showDialog. Turning on shake, double tap or the volume key can
 * first pass through a one-time note and a warning shown when another wake feature is on; their
 * callbacks re-enter the flow through request codes and the volumeKeyPending and skipCheckedChange
 * flags. The activity listens on EventBus between onStart and onStop to vibrate on shake events
 * while the shake dialog is open. applyDefaults writes starting preferences and starts
 * FloatingLockService.
 */
package com.syverio.smartscreenonoff.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.settings.NotificationHelper;
import com.syverio.smartscreenonoff.settings.Prefs;
import com.syverio.smartscreenonoff.ads.MyBaseActivityWithAds;
import com.syverio.smartscreenonoff.shake.PrefStore;
import com.syverio.smartscreenonoff.shake.ShakeConfig;
import com.syverio.smartscreenonoff.core.AppInitializer;
import com.syverio.smartscreenonoff.state.ScreenState;
import com.syverio.smartscreenonoff.events.ShakeEvent;
import com.syverio.smartscreenonoff.services.FloatingLockService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One onClick serves every settings row and the back button, and one onCheckedChanged serves the
 * four main switches; the dialogs use their own anonymous listeners instead.
 */
public class SettingActivity extends MyBaseActivityWithAds implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private AppInitializer helper;
    public static final int SOUND_CHOICE_COUNT = 4;

    static {
        // The static block runs once, when the class loads, so vector drawables from resources
        // work in compat views before any layout of this activity is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onStart() {
        // Registered before super.onStart and removed in onStop, so ShakeEvents reach
        // onVibrateEvent only while the activity is started; a sticky event posted earlier is
        // delivered as soon as registration happens.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppInitializer is built from the application context and initialized before the layout
        // is set.
        helper = new AppInitializer(getApplicationContext());
        helper.initialize();
        setContentView(R.layout.activity_setting);
        // initViews looks views up by id, so it must run after setContentView.
        initViews();
    }

    /**
     * Row and switch references filled by initViews and used by the click and checked-change
     * handlers.
     */
    ImageView backButton;
    LinearLayout touchNotifiLayout, showWidgetLayout, doubleHomeLayout, openAppToLockLayout;
    LinearLayout soundOffLayout, volumeKeyLayout, shakeOnLayout, doubleTabOnLayout, soundOnLayout;
    Switch touchNotifiSwitch, doubleHomeSwitch, openAppToLockSwitch, volumeKeySwitch;

    /**
     * Listeners are attached before syncSwitches restores the saved states, which is why
     * syncSwitches raises skipCheckedChange flags to swallow the callbacks its own setChecked
     * calls cause.
     */
    private void initViews() {
        backButton = findViewById(R.id.btnBackSetting);

        touchNotifiLayout = findViewById(R.id.layoutTouchNotifi);
        showWidgetLayout = findViewById(R.id.layoutShowWidget);
        doubleHomeLayout = findViewById(R.id.layoutDoubleHome);
        openAppToLockLayout = findViewById(R.id.layoutOpenAppToLock);

        soundOffLayout = findViewById(R.id.settingSoundOff);
        volumeKeyLayout = findViewById(R.id.layoutVolumeKey);
        shakeOnLayout = findViewById(R.id.layoutShakeOn);
        doubleTabOnLayout = findViewById(R.id.layoutDoubleTabOn);
        soundOnLayout = findViewById(R.id.settingSoundOn);

        touchNotifiSwitch = findViewById(R.id.swTouchNotifi);
        doubleHomeSwitch = findViewById(R.id.swDoubleHome);
        openAppToLockSwitch = findViewById(R.id.swOpenAppToLock);
        volumeKeySwitch = findViewById(R.id.swVolumeKey);

        backButton.setOnClickListener(this);
        touchNotifiLayout.setOnClickListener(this);
        showWidgetLayout.setOnClickListener(this);
        doubleHomeLayout.setOnClickListener(this);
        openAppToLockLayout.setOnClickListener(this);
        soundOffLayout.setOnClickListener(this);
        volumeKeyLayout.setOnClickListener(this);
        shakeOnLayout.setOnClickListener(this);
        doubleTabOnLayout.setOnClickListener(this);
        soundOnLayout.setOnClickListener(this);

        touchNotifiSwitch.setOnCheckedChangeListener(this);
        doubleHomeSwitch.setOnCheckedChangeListener(this);
        openAppToLockSwitch.setOnCheckedChangeListener(this);
        volumeKeySwitch.setOnCheckedChangeListener(this);

        // Restore the switch states from the saved preferences
        syncSwitches();
    }

    public static final boolean DEBUG_MODE = false;
    /**
     * Request codes tell showFirstUseNote and showManyFeaturesWarning which flow their callback
     * should resume; volumeRequest and overlayRequest both belong to the volume key flow, and
     * neither is passed to startActivityForResult, which uses 7.
     */
    private final int volumeRequest = 100;
    private final int overlayRequest = 1001;
    private final int shakeRequest = 101;
    private final int doubleTapRequest = 102;

    /**
     * True while the shake option is enabled in the open shake dialog; with shakeDialogOpen it
     * gates the vibration in onVibrateEvent.
     */
    boolean shakeActive = false;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBackSetting:
                onBackPressed();
                break;

            case R.id.settingSoundOff:
                showSoundDialog(false);
                break;
            case R.id.settingSoundOn:
                showSoundDialog(true);
                break;

            case R.id.layoutDoubleHome:
                // Flipping the switch fires onCheckedChanged, which does the saving; the row click
                // itself stores nothing.
                doubleHomeSwitch.setChecked(!doubleHomeSwitch.isChecked());
                break;

            case R.id.layoutTouchNotifi:
                touchNotifiSwitch.setChecked(!touchNotifiSwitch.isChecked());
                break;

            case R.id.layoutOpenAppToLock:
                openAppToLockSwitch.setChecked(!openAppToLockSwitch.isChecked());
                break;

            case R.id.layoutShowWidget:
                showWidgetDialog();
                break;

            case R.id.layoutDoubleTabOn:
                // Passing false twice makes the prompt run both the first-use note check and the
                // many-features warning check.
                showDoubleTapPrompt(false, false);
                break;

            case R.id.layoutShakeOn:
                showShakeDialog(false, false);
                break;

            case R.id.layoutVolumeKey:
                // Until the note is acknowledged, a row click shows it with overlayRequest;
                // confirming saves the acknowledgement and checks the switch, so onCheckedChanged
                // then passes its note check.
                if (!Prefs.isShowNotifiOpenScreen(this)) {
                    showFirstUseNote(overlayRequest);
                    return;
                }

                // needsWarning is true when another wake feature is already on, so turning
                // this one on needs a warning first.
                if (needsWarning(volumeRequest)) {
                    showManyFeaturesWarning(volumeRequest);
                    return;
                }

                // The switch change re-enters onCheckedChanged, which repeats the note and warning
                // checks before saving.
                volumeKeySwitch.setChecked(!volumeKeySwitch.isChecked());
                break;

        }
    }

    // index 0: notification, 1: double home, 2: open to lock, 3: volume key
    private int[] skipCheckedChange = new int[4];

    // 1 là true / 0 là false
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // b is the new checked state; each case first consumes its skip flag, then saves the flag
        // and shows a toast.
        switch (compoundButton.getId()) {
            case R.id.swTouchNotifi:
                if (skipCheckedChange[0] == 1) {
                    skipCheckedChange[0] = 0;
                    return;
                }

                // Checked saves true through setNotificationTurnOff and builds the notification;
                // unchecked saves false and cancels it.
                if (b) {
                    Prefs.setNotificationTurnOff(this, true);
                    Toast.makeText(getApplicationContext(), getString(R.string.on_notification), Toast.LENGTH_SHORT).show();
                    NotificationHelper.buildNotification(this);
                } else {
                    Prefs.setNotificationTurnOff(this, false);
                    Toast.makeText(getApplicationContext(), getString(R.string.off_notification), Toast.LENGTH_SHORT).show();
                    NotificationHelper.cancelNotification(this);
                }
                break;

            case R.id.swDoubleHome:
                if (skipCheckedChange[1] == 1) {
                    skipCheckedChange[1] = 0;
                    return;
                }

                // The value is saved once, before either branch asks for a service update, so both
                // toggles share the same write.
                Prefs.setDoubleHome(this, b);
                if (b) {
                    Toast.makeText(getApplicationContext(), getString(R.string.on_double_home), Toast.LENGTH_SHORT).show();
                    HomeActivity.requestServiceUpdate(this);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.off_double_home), Toast.LENGTH_SHORT).show();
                    HomeActivity.requestServiceUpdate(this);
                }
                break;

            case R.id.swOpenAppToLock:
                if (skipCheckedChange[2] == 1) {
                    skipCheckedChange[2] = 0;
                    return;
                }

                // Only the preference and a toast change here; no service update is requested for
                // this option.
                if (b) {
                    Prefs.setOpenToLock(this, true);
                    Toast.makeText(getApplicationContext(), getString(R.string.on_opentounlock), Toast.LENGTH_SHORT).show();
                } else {
                    Prefs.setOpenToLock(this, false);
                    Toast.makeText(getApplicationContext(), getString(R.string.off_opentounlock), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.swVolumeKey:
                if (skipCheckedChange[3] == 1) {
                    skipCheckedChange[3] = 0;
                    return;
                }

                // When the note has not been acknowledged yet, it is shown first and its confirm saves
                // the setting.
                // volumeKeyPending marks a toggle made by a dialog callback, so that toggle is let
                // through once instead of opening the note again.
                if (!Prefs.isShowNotifiOpenScreen(this)) {
                    // A user toggle opens the note with volumeRequest; when volumeKeyPending is
                    // set, the toggle came from the note's back path undoing the switch, so the
                    // flag is cleared and nothing is shown or saved.
                    if (!volumeKeyPending) {
                        showFirstUseNote(volumeRequest);
                    } else {
                        volumeKeyPending = false;
                    }
                    return;
                }

                // Example: double tap on, volume off, user turns the switch on. needsWarning is
                // true and the switch is checked, so without pending the warning opens with
                // overlayRequest and nothing is saved; confirming saves volume, backing out sets
                // pending and unchecks, which returns here and only clears the flag.
                if (needsWarning(volumeRequest)) {
                    // Unchecked here means the switch moved off while the saved volume flag is
                    // still false; a pending flag from a dialog rollback is cleared, otherwise the
                    // warning is shown with volumeRequest.
                    if (!volumeKeySwitch.isChecked()) {
                        if (!volumeKeyPending) {
                            showManyFeaturesWarning(volumeRequest);
                        } else {
                            volumeKeyPending = false;
                        }
                        return;
                    } else {
                        // A checked switch with the pending flag set comes from the warning's
                        // confirm with volumeRequest, so it falls through and saves.
                        if (!volumeKeyPending) {
                            showManyFeaturesWarning(overlayRequest);
                            return;
                        }
                        volumeKeyPending = false;
                    }
                }
                // Reached when no warning applies or a dialog confirm set volumeKeyPending; both
                // branches request a service update and differ only in the toast.
                Prefs.setVolume(this, b);
                if (b) {
                    HomeActivity.requestServiceUpdate(this);
                    Toast.makeText(getApplicationContext(), getString(R.string.on_lockvolumn), Toast.LENGTH_SHORT).show();
                } else {
                    HomeActivity.requestServiceUpdate(this);
                    Toast.makeText(getApplicationContext(), getString(R.string.off_lockvolumn), Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    /**
     * Reads the four flags, raises a skip flag for each true value, then checks each switch. A
     * switch fires its listener only when setChecked changes its state, so a flag is raised only
     * for the true values whose setChecked call is expected to fire it.
     */
    private void syncSwitches() {
        boolean isVolumeKey = Prefs.isVolume(this);
        boolean isDoubleHome = Prefs.isDoubleHome(this);
        boolean isOpenToLock = Prefs.isOpenToLock(this);
        boolean isNotification = Prefs.isNotificationTurnOff(this);

        if (isNotification) {
            skipCheckedChange[0] = 1;
        } else {
            skipCheckedChange[0] = 0;
        }

        if (isDoubleHome) {
            skipCheckedChange[1] = 1;
        } else {
            skipCheckedChange[1] = 0;
        }

        if (isOpenToLock) {
            skipCheckedChange[2] = 1;
        } else {
            skipCheckedChange[2] = 0;
        }

        if (isVolumeKey) {
            skipCheckedChange[3] = 1;
        } else {
            skipCheckedChange[3] = 0;
        }

        touchNotifiSwitch.setChecked(isNotification);
        doubleHomeSwitch.setChecked(isDoubleHome);
        openAppToLockSwitch.setChecked(isOpenToLock);
        volumeKeySwitch.setChecked(isVolumeKey);
    }

    /**
     * confirm is true for the dialog's negative button and false for the positive button or a
     * back-key cancel.
     */
    interface ResultCallback {
        void onResult(boolean confirm);
    }

    /**
     * Builds and shows a dialog from the non-null parts. The note and warning pass their continue
     * text as the negative button, so continuing reports true and going back reports false. With
     * both button texts null, only the custom view shows, and its own buttons close the dialog
     * through the returned reference.
     */
    private AlertDialog showDialog(String title, String message, View customView,
                                   String negativeButtonText, String positiveButtonText, final ResultCallback callback) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingActivity.this);
        if (title != null)
            dialogBuilder.setTitle(title);
        if (message != null)
            dialogBuilder.setMessage(message);
        if (customView != null)
            dialogBuilder.setView(customView);

        if (negativeButtonText != null) {
            dialogBuilder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button reports true; the callback must be non-null whenever
                    // either button text is given.
                    callback.onResult(true);
                }
            });
        }

        if (positiveButtonText != null) {
            dialogBuilder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onResult(false);
                }
            });
        }

        // Buttons are looked up after show(), once AlertDialog has created them; a side without
        // text gives null and is skipped.
        AlertDialog dialogs = dialogBuilder.create();
        dialogs.show();
        // Touching outside does not close the dialog, so apart from the buttons only the back key
        // cancels it and reaches the cancel listener.
        dialogs.setCanceledOnTouchOutside(false);

        Button positiveButton = dialogs.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialogs.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(getResources().getColor(R.color.colorButtonDialog));
        }
        if (negativeButton != null) {
            negativeButton.setTextColor(getResources().getColor(R.color.colorAccent));
        }

        // Cancelling reports false; dismiss() from the custom views' own buttons does not trigger
        // this listener, so those closes never call the callback.
        dialogs.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onResult(false);
            }
        });

        return dialogs;
    }

    /**
     * Floating widget options: enabled flag, display time and opacity in steps of 10%. Changing
     * the switch saves immediately. OK saves all three values; Cancel restores the saved switch
     * state, refreshing the service when it changed, and closes the dialog.
     */
    private void showWidgetDialog() {
        final Prefs.FloatingSettings floatingSettings = Prefs.loadFloatingSettings(this);
        // One-element array so listeners created before the dialog exists can dismiss it once
        // showDialog has filled the slot.
        final AlertDialog[] dialogs = new AlertDialog[1];
        View customView = View.inflate(this, R.layout.dialog_setting_widget, null);
        final Switch swEnableWidget = customView.findViewById(R.id.swEnabelWidget);
        final TextView phantramOpacity = customView.findViewById(R.id.tvPhanTramDoSangWidget);
        final Spinner spnWidget = customView.findViewById(R.id.spnThoiGianSangWidget);
        final SeekBar seekBarOpacity = customView.findViewById(R.id.seekBDoSangWidget);

        final String[] timeWidget = getResources().getStringArray(R.array.choose_time_show_widget);
        final ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, R.array.choose_time_show_widget, android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Brightness is stored in tenths; for example 6 is shown as 60%.
        phantramOpacity.setText((floatingSettings.getBrightness() * 10) + "%");
        swEnableWidget.setChecked(floatingSettings.isFloating());
        // Max 10 gives steps of 10%, up to 100%.
        seekBarOpacity.setMax(10);
        spnWidget.setAdapter(arrayAdapter);
        spnWidget.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The spinner position is found by matching the saved text against the resource array;
        // with no match it stays at 0.
        String time = floatingSettings.getTimeFloating();
        int timePosition = 0;
        for (int i = 0; i < timeWidget.length; i++) {
            if (timeWidget[i].equals(time)) {
                timePosition = i;
                break;
            }
        }
        spnWidget.setSelection(timePosition);
        seekBarOpacity.setProgress(floatingSettings.getBrightness());
        // The listener is attached after the initial setChecked, so loading the dialog does not
        // save anything.
        swEnableWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each switch change saves all three values at once, using the spinner and seek
                // bar as they stand.
                Prefs.saveFloatingSettings(SettingActivity.this, new Prefs.FloatingSettings(b, spnWidget.getSelectedItem().toString(), seekBarOpacity.getProgress()));
                if (b) {
                    // Without overlay permission, checkOverlayPermission opens the system settings
                    // screen and returns false; the enabled flag is already saved, and
                    // onActivityResult handles the outcome.
                    if (checkOverlayPermission()) {
                        HomeActivity.requestServiceUpdate(SettingActivity.this);
                        Toast.makeText(SettingActivity.this, getString(R.string.on_floating), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    return;
                }

                HomeActivity.requestServiceUpdate(SettingActivity.this);
                Toast.makeText(SettingActivity.this, getString(R.string.off_floating), Toast.LENGTH_SHORT).show();
            }
        });

        seekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 0 is pushed back to 1, so opacity never drops below 10%; the
                // setProgress call re-enters this listener with 1.
                if (i == 0) {
                    seekBarOpacity.setProgress(i + 1);
                    phantramOpacity.setText(((i + 1) * 10) + "%");
                    return;
                }

                phantramOpacity.setText((i * 10) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        TextView btnCancelSTWidget = customView.findViewById(R.id.btnCancelSTWidgert);
        TextView btnOkSTWidget = customView.findViewById(R.id.btnOkSTWidget);

        btnCancelSTWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches write back the values loaded when the dialog opened, undoing the
                // immediate save that the switch listener made, and refresh the service to match.
                if (floatingSettings.isFloating() && !swEnableWidget.isChecked()) {
                    Prefs.saveFloatingSettings(SettingActivity.this, new Prefs.FloatingSettings(floatingSettings.isFloating(), floatingSettings.getTimeFloating(), floatingSettings.getBrightness()));
                    HomeActivity.requestServiceUpdate(SettingActivity.this);
                }
                if (!floatingSettings.isFloating() && swEnableWidget.isChecked()) {
                    Prefs.saveFloatingSettings(SettingActivity.this, new Prefs.FloatingSettings(floatingSettings.isFloating(), floatingSettings.getTimeFloating(), floatingSettings.getBrightness()));
                    HomeActivity.requestServiceUpdate(SettingActivity.this);
                }
                dialogs[0].dismiss();
            }
        });

        btnOkSTWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK saves the switch, the spinner text and the seek bar progress together before
                // acting on the switch state.
                Prefs.saveFloatingSettings(SettingActivity.this, new Prefs.FloatingSettings(swEnableWidget.isChecked(), spnWidget.getSelectedItem().toString(), seekBarOpacity.getProgress()));
                if (swEnableWidget.isChecked()) {
                    // On a missing permission the dialog still closes without a toast; the
                    // settings screen opened by checkOverlayPermission takes over.
                    if (checkOverlayPermission()) {
                        HomeActivity.requestServiceUpdate(SettingActivity.this);
                        Toast.makeText(SettingActivity.this, getString(R.string.on_floating), Toast.LENGTH_SHORT).show();
                        dialogs[0].dismiss();
                        return;
                    }
                    dialogs[0].dismiss();
                    return;
                }

                HomeActivity.requestServiceUpdate(SettingActivity.this);
                Toast.makeText(SettingActivity.this, getString(R.string.off_floating), Toast.LENGTH_SHORT).show();
                dialogs[0].dismiss();
            }
        });

        // The callback is reached only by a back-key cancel, which leaves any switch change
        // already saved.
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(boolean confirm) {
                // Nothing
            }
        };
        dialogs[0] = showDialog(getString(R.string.tuy_chon), null, customView, null, null, callback);
    }

    /**
     * Set by dialog callbacks just before they change volumeKeySwitch, so the onCheckedChanged
     * that follows skips opening a dialog again; that call clears it.
     */
    private boolean volumeKeyPending = false;

    /**
     * For shake and double tap, confirming reopens the dialog with isConfirm true, which skips the
     * note check, and those dialogs save the acknowledgement when closed; for the volume codes it
     * is saved here.
     */
    private void showFirstUseNote(final int requestCode) {

        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(boolean confirm) {
                if (confirm) {
                    switch (requestCode) {
                        case shakeRequest:
                            showShakeDialog(true, false);
                            break;

                        case doubleTapRequest:
                            showDoubleTapPrompt(true, false);
                            break;

                        // volumeRequest comes from onCheckedChanged, after the switch has already
                        // moved, so confirming saves the acknowledgement and turns volume on
                        // directly.
                        case volumeRequest:
                            Prefs.setShowNotifiOpenScreen(SettingActivity.this, true);
                            Prefs.setVolume(SettingActivity.this, true);
                            Toast.makeText(getApplicationContext(), getString(R.string.on_lockvolumn), Toast.LENGTH_SHORT).show();
                            HomeActivity.requestServiceUpdate(SettingActivity.this);
                            break;

                        // overlayRequest comes from a row click before the switch moved; checking
                        // it re-enters onCheckedChanged, which now passes the note check but may
                        // still show the warning.
                        case overlayRequest:
                            Prefs.setShowNotifiOpenScreen(SettingActivity.this, true);
                            Toast.makeText(getApplicationContext(), getString(R.string.on_lockvolumn), Toast.LENGTH_SHORT).show();
                            HomeActivity.requestServiceUpdate(SettingActivity.this);
                            volumeKeySwitch.setChecked(true);
                            break;

                    }
                } else {
                    // Backing out of a volumeRequest note flips the switch back with the pending
                    // flag set, so onCheckedChanged clears the flag instead of reopening the note.
                    if (requestCode == volumeRequest) {
                        volumeKeyPending = true;
                        volumeKeySwitch.setChecked(!volumeKeySwitch.isChecked());
                    }
                }
            }
        };
        showDialog(getString(R.string.note), getString(R.string.note_first_value), null, getString(R.string.understend_and_continues), getString(R.string.back), callback);
    }

    /**
     * Confirming for shake or double tap reopens their dialog with both skip flags true. For
     * volumeRequest the switch is checked with the pending flag so onCheckedChanged saves it. For
     * overlayRequest the switch is already checked, so volume is saved here.
     */
    private void showManyFeaturesWarning(final int requestCode) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(boolean confirm) {
                if (confirm) {
                    switch (requestCode) {
                        case shakeRequest:
                            showShakeDialog(true, true);
                            break;

                        case doubleTapRequest:
                            showDoubleTapPrompt(true, true);
                            break;

                        case volumeRequest:
                            volumeKeyPending = true;
                            volumeKeySwitch.setChecked(true);
                            break;

                        case overlayRequest:
                            Prefs.setVolume(SettingActivity.this, true);

                            HomeActivity.requestServiceUpdate(SettingActivity.this);
                            Toast.makeText(getApplicationContext(), getString(R.string.on_lockvolumn), Toast.LENGTH_SHORT).show();
                            break;

                    }
                } else {
                    // Only overlayRequest undoes the switch on back, since that path showed the
                    // warning after the switch had moved on.
                    if (requestCode == overlayRequest) {
                        volumeKeyPending = true;
                        volumeKeySwitch.setChecked(!volumeKeySwitch.isChecked());
                    }
                }
            }
        };

        showDialog(null, getString(R.string.open_many_funtion), null, getString(R.string.understend_and_continues), getString(R.string.back), callback);
    }

    /**
     * True from the moment the shake dialog is shown until its callback runs; checked by
     * onVibrateEvent.
     */
    boolean shakeDialogOpen = false;

    /**
     * isConfirm skips the first-use note and isContinue skips the warning. Callers set these after
     * the user has accepted those dialogs.
     */
    private void showShakeDialog(boolean isConfirm, boolean isContinue) {
        if (!isConfirm) {
            if (!Prefs.isShowNotifiOpenScreen(this)) {
                showFirstUseNote(shakeRequest);
                return;
            }
        }

        if (!isContinue) {
            if (needsWarning(shakeRequest)) {
                showManyFeaturesWarning(shakeRequest);
                return;
            }
        }

        // Values are loaded on each opening, so the dialog reflects saved state rather than the
        // last unsaved edits.
        final Prefs.LockAfterSettings lockAfterSettings = Prefs.loadLockAfterSettings(this);
        View customView = View.inflate(this, R.layout.dialog_setting_shake, null);
        final Switch swLacMoMay = customView.findViewById(R.id.swLacMoMay);
        final SeekBar seekBDoNhay = customView.findViewById(R.id.seekBDoNhay);
        // Six sensitivity levels; progress 0 is not allowed by the listener below.
        seekBDoNhay.setMax(6);

        // If shake is already on, vibration feedback starts at once, before the user touches the
        // switch.
        if (lockAfterSettings.isLockAfterEnabled()) {
            shakeActive = true;
        }
        swLacMoMay.setChecked(lockAfterSettings.isLockAfterEnabled());
        seekBDoNhay.setProgress(lockAfterSettings.getLockLevel());

        seekBDoNhay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Level i uses LEVEL_DELAYS[i - 1]; for example progress 3 reads index 2. The
                // value goes straight into the static ShakeConfig field, while the progress is
                // saved only on a switch change or Done.
                if (i == 0) {
                    seekBDoNhay.setProgress(1);
                    i = 1;
                }
                ShakeConfig.sensitivity = Prefs.LEVEL_DELAYS[i - 1];
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        swLacMoMay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each switch change saves at once, with the current seek bar level.
                Prefs.saveLockAfterSettings(SettingActivity.this, new Prefs.LockAfterSettings(b, seekBDoNhay.getProgress()));

                if (b) {
                    HomeActivity.requestServiceUpdate(SettingActivity.this);
                    ScreenState.vibrate(SettingActivity.this, true);
                    shakeActive = true;
                } else {
                    HomeActivity.requestServiceUpdate(SettingActivity.this);
                    shakeActive = false;
                }
            }
        });

        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(boolean confirm) {
                // Done is the negative button, so it reports true; back reports false and skips
                // saving, though the switch listener may already have saved.
                if (confirm) {
                    Prefs.saveLockAfterSettings(SettingActivity.this, new Prefs.LockAfterSettings(swLacMoMay.isChecked(), seekBDoNhay.getProgress()));
                    if (swLacMoMay.isChecked()) {
                        // On enabling, the value 13 is written under the "SENSITIVITY" key of
                        // PrefStore.
                        PrefStore.getInstance().putInt(getApplicationContext(), "SENSITIVITY", 13);
                        HomeActivity.requestServiceUpdate(SettingActivity.this);
                        Toast.makeText(getApplicationContext(), getString(R.string.on_shakeunlock), Toast.LENGTH_SHORT).show();
                    } else {
                        HomeActivity.requestServiceUpdate(SettingActivity.this);
                        Toast.makeText(getApplicationContext(), getString(R.string.off_shakeunlock), Toast.LENGTH_SHORT).show();
                    }
                }
                // The acknowledgement is saved whether Done or back closed the dialog, so the
                // first-use note is not shown again afterwards.
                Prefs.setShowNotifiOpenScreen(SettingActivity.this, true);
                shakeDialogOpen = false;
                shakeActive = false;
            }
        };

        shakeDialogOpen = true;
        showDialog(getString(R.string.setting), null, customView, getString(R.string.xong), null, callback);
    }

    /**
     * isOn picks which of the two sound settings, screen on or screen off, is loaded, labelled and
     * saved. Changes are stored only by OK; Cancel just dismisses.
     */
    private void showSoundDialog(final boolean isOn) {
        final Prefs.SoundSettings soundSettings = Prefs.loadSoundSettings(this, isOn);
        final AlertDialog[] dialogs = new AlertDialog[1];
        View customView = View.inflate(this, R.layout.dialog_setting_sound, null);
        TextView tvBatRungSetting;
        TextView tvChonAmThanhSetting;
        TextView btnCancelSTSound;
        TextView btnOkSTSound;
        final Spinner spnSound;
        final Switch swRung;

        tvBatRungSetting = customView.findViewById(R.id.tvBatRung);
        tvChonAmThanhSetting = customView.findViewById(R.id.tvChonAmThanh);
        swRung = customView.findViewById(R.id.swSettingShake);
        spnSound = customView.findViewById(R.id.spnChooseSound);

        swRung.setChecked(soundSettings.getVibrate());
        final ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, R.array.choose_sound_setting, android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSound.setAdapter(arrayAdapter);

        String sound = soundSettings.getSound();
        int position = arrayAdapter.getPosition(sound);
        spnSound.setSelection(position);

        // One-element array so the anonymous listener can change it; it swallows the
        // onItemSelected call caused by the initial selection so opening the dialog plays nothing.
        final boolean[] skipFirstPreview = {true};
        if (isOn) {
            tvBatRungSetting.setText(getString(R.string.rung_mo));
            tvChonAmThanhSetting.setText(getString(R.string.am_mo));
        } else {
            tvBatRungSetting.setText(getString(R.string.rung_tat));
            tvChonAmThanhSetting.setText(getString(R.string.am_tat));
        }

        btnCancelSTSound = customView.findViewById(R.id.btnCancelSTSound);
        btnOkSTSound = customView.findViewById(R.id.btnOkSTSound);

        btnCancelSTSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogs[0].dismiss();
            }
        });
        btnOkSTSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogs[0].dismiss();
                Prefs.saveSoundSettings(SettingActivity.this, new Prefs.SoundSettings(swRung.isChecked(), spnSound.getSelectedItem().toString()), isOn);
            }
        });
        swRung.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The vibration preview runs only when the option is turned on.
                if (b) {
                    ScreenState.vibrate(SettingActivity.this, isOn);
                }
            }
        });
        spnSound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the first five positions are previewed.
                if (i < 5) {
                    String soundString = (String) arrayAdapter.getItem(i);

                    // skip the preview for the initial selection
                    if (skipFirstPreview[0]) {
                        skipFirstPreview[0] = false;
                    } else {
                        // The entry equal to R.string.am_im_lang is never played; the others are
                        // trimmed and passed to ScreenState.playSound.
                        if (!soundString.equals(getString(R.string.am_im_lang))) {
                            ScreenState.playSound(SettingActivity.this, isOn, soundString.trim());
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(boolean confirm) {
                // Reached only on a back-key cancel, which resets shakeActive.
                shakeActive = false;
            }
        };
        dialogs[0] = showDialog(getString(R.string.tuy_chon), null, customView, null, null, callback);
    }

    /**
     * After the note and warning checks, the info prompt is shown until the user ticks its
     * checkbox; from then on the settings dialog opens directly.
     */
    private void showDoubleTapPrompt(boolean isConfirm, boolean isContinue) {
        if (!isConfirm) {
            if (!Prefs.isShowNotifiOpenScreen(this)) {
                showFirstUseNote(doubleTapRequest);
                return;
            }
        }

        if (!isContinue) {
            if (needsWarning(doubleTapRequest)) {
                showManyFeaturesWarning(doubleTapRequest);
                return;
            }
        }

        if (Prefs.isNotifiDoubleTouchOpen(this)) {
            showDoubleTapDialog();
            return;
        }

        View view = View.inflate(this, R.layout.view_checkbox_dialog, null);
        CheckBox cb = view.findViewById(R.id.checkbox);
        // Ticking saves at once, before the prompt is closed.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Prefs.setNotifiDoubleTouchOpen(SettingActivity.this, b);
            }
        });

        // The prompt has only a positive button, so both OK and back report false and open the
        // settings dialog.
        ResultCallback callback = new ResultCallback() {
            public void onResult(boolean confirm) {
                if (confirm) {//after ok show dialog
                    return;
                }
                showDoubleTapDialog();
            }
        };

        showDialog(null, getString(R.string.double_tap), view, null, getString(R.string.dong_y), callback);
    }

    /**
     * Every close saves the switch and spinner values, but a service update and toast follow only
     * for Done; the acknowledgement is saved either way.
     */
    private void showDoubleTapDialog() {
        final Prefs.DoubleUnlockSettings doubleUnlockSettings = Prefs.loadDoubleUnlockSettings(this);
        View customView = View.inflate(this, R.layout.dialog_setting_double_tap, null);
        final Switch swDoubleTouch = customView.findViewById(R.id.swDoubleTouch);
        swDoubleTouch.setChecked(doubleUnlockSettings.isDoubleUnlockEnabled());
        final Spinner spnDoubleTap = customView.findViewById(R.id.spnDoubleTap);
        final ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, R.array.choose_time_enable_double_tap, android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnDoubleTap.setAdapter(arrayAdapter);
        // The saved time text is matched against the resource array to pick the spinner entry.
        int position = arrayAdapter.getPosition(doubleUnlockSettings.getDoubleUnlockTime());
        spnDoubleTap.setSelection(position);

        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(boolean confirm) {
                Prefs.saveDoubleUnlockSettings(SettingActivity.this, new Prefs.DoubleUnlockSettings(swDoubleTouch.isChecked(), spnDoubleTap.getSelectedItem().toString()));

                if (confirm) {
                    if (swDoubleTouch.isChecked()) {
                        HomeActivity.requestServiceUpdate(SettingActivity.this);
                        Toast.makeText(getApplicationContext(), getString(R.string.on_doubletap), Toast.LENGTH_SHORT).show();
                    } else {
                        HomeActivity.requestServiceUpdate(SettingActivity.this);
                        Toast.makeText(getApplicationContext(), getString(R.string.off_doubletap), Toast.LENGTH_SHORT).show();
                    }
                }
                Prefs.setShowNotifiOpenScreen(SettingActivity.this, true);
            }
        };
        showDialog(getString(R.string.setting), null, customView, getString(R.string.xong), null, callback);
    }

    /**
     * Returns true only when the caller's own feature is off and at least one of the other two is
     * on. Example for shakeRequest: double tap on, volume off, shake off gives (false || false),
     * so it returns true. An unknown caller returns false.
     */
    private boolean needsWarning(int caller) {
        Prefs.DoubleUnlockSettings doubleUnlockSettings = Prefs.loadDoubleUnlockSettings(this);
        boolean isDoubleUnlock = doubleUnlockSettings.isDoubleUnlockEnabled();

        boolean isVolumeKey = Prefs.isVolume(this);

        Prefs.LockAfterSettings lockAfterSettings = Prefs.loadLockAfterSettings(this);
        boolean isShake = lockAfterSettings.isLockAfterEnabled();

        switch (caller) {
            case doubleTapRequest:
                // Kiểm tra điều kiện bật thẻ Double Unlock
                if ((!isVolumeKey && !isShake) || isDoubleUnlock) {
                    return false;
                }
                return true;

            case shakeRequest:
                // Kiểm tra điều kiện bật thẻ Shake
                if ((!isDoubleUnlock && !isVolumeKey) || isShake) {
                    return false;
                }
                return true;

            case volumeRequest:
                // Kiểm tra điều kiện bật thẻ Volume Key
                if ((!isDoubleUnlock && !isShake) || isVolumeKey) {
                    return false;
                }
                return true;
        }
        return false;
    }

    /**
     * Sticky and delivered on the main thread, so an event posted before registration still
     * arrives and the Vibrator can be used directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onVibrateEvent(ShakeEvent event) {
        if (event != null) {
            // The event is removed as sticky in both branches, so it is not delivered again after
            // the activity re-registers.
            if (shakeDialogOpen && shakeActive) {
                if (event.shouldVibrate()) {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // A 100 ms one-shot at default amplitude from API 26; older versions use
                        // the plain duration call.
                        v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        v.vibrate(100);
                    }
                }
                EventBus.getDefault().removeStickyEvent(event);
            } else {
                EventBus.getDefault().removeStickyEvent(event);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 7 matches the overlay settings screen opened by checkOverlayPermission; below
        // API 23 nothing is done.
        if (requestCode == 7) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If permission is still missing, a toast is shown and the activity closes;
                // otherwise the service is asked to update.
                if (!Settings.canDrawOverlays(SettingActivity.this)) {
                    Toast.makeText(SettingActivity.this, getString(R.string.perlock), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    HomeActivity.requestServiceUpdate(SettingActivity.this);
                }
            }
        }
    }

    /**
     * Below API 23 there is no runtime overlay check, so it returns true. When permission is
     * missing it opens the system settings screen and returns false right away; the answer arrives
     * later in onActivityResult.
     */
    public boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(myIntent, 7);
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Static so it can run from any Context: writes defaults for both sound sets, the floating
     * widget on with opacity 6 (60%), the notification flag, shake off at level 4 and double tap
     * off, then starts FloatingLockService.
     */
    public static void applyDefaults(Context context) {
        Prefs.saveSoundSettings(context, new Prefs.SoundSettings(false, context.getString(R.string.am_im_lang)), true);
        Prefs.saveSoundSettings(context, new Prefs.SoundSettings(false, context.getString(R.string.am_im_lang)), false);
        Prefs.saveFloatingSettings(context, new Prefs.FloatingSettings(true, context.getString(R.string.time_alway), 6));
        Prefs.setNotificationTurnOff(context, true);
        Prefs.saveLockAfterSettings(context, new Prefs.LockAfterSettings(false, 4));
        Prefs.saveDoubleUnlockSettings(context, new Prefs.DoubleUnlockSettings(false, context.getString(R.string.time_30)));
        context.startService(new Intent(context, FloatingLockService.class));
    }
}
