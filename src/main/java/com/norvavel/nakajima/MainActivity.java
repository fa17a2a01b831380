/*
 * Runs a full-screen activity with eight floating action buttons, a clock, a chroma key background
 * and a banner ad. Each button click goes through a ButtonClickListener to dispatchButtonClick and
 * then handleButtonClick, which branches on the view id. Voice input starts in toggleMic, which
 * flips listening, hides the buttons and asks for RECORD_AUDIO. onRequestPermissionsResult then
 * checks the grant, recognizer availability and the search app's requested permissions before it
 * builds and starts a VoiceManager, or else shows one of three dialogs. The ad view is paused,
 * resumed and destroyed with the activity, immersive mode is set again on every resume and system
 * UI change, and a "url" intent extra is opened once on resume.
 */
package com.norvavel.nakajima;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;

import com.norvavel.nakajima.util.IntentLauncher;
import com.norvavel.nakajima.util.Logger;
import com.norvavel.nakajima.util.PermissionUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class MainActivity extends AppCompatActivity {

    /**
     * Tags the RECORD_AUDIO request; onRequestPermissionsResult treats any other request code like
     * a denial and shows the permission dialog.
     */
    private static final int REQUEST_CODE_PERMISSION = 100;

    /**
     * Set true optimistically in toggleMic, reset in onRequestPermissionsResult, and true again
     * only once a recognizer has been started. The voice dialog's switch starts from this value.
     */
    private boolean listening;
    /**
     * Null until a permission result passes every check; each such result replaces it with a new
     * VoiceManager, which is then started.
     */
    private VoiceManager voiceRecognizer;

    /**
     * False means a white background with no circle; true means a green background with the circle
     * drawable.
     */
    private boolean backgroundInverted;

    /**
     * Holds all eight buttons in one list, so click wiring, the right-panel show and hide, and
     * toggleMic's hiding all cover the same set.
     */
    private List<? extends FloatingActionButton> buttons;

    private FloatingActionButton voiceButton;
    private FloatingActionButton clockButton;
    private FloatingActionButton chromaKeyButton;
    private FloatingActionButton languageButton;
    private FloatingActionButton closeButton;
    private FloatingActionButton listButton;
    private FloatingActionButton usageButton;
    private FloatingActionButton adButton;
    private FrameLayout leftPanel;
    private FrameLayout rightPanel;
    private ProgressBar progressBar;
    private LinearLayout circleView;
    private CoordinatorLayout rootLayout;
    private ClockView clockView;
    private AdView admob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        voiceButton = findViewById(R.id.fab_voice);
        clockButton = findViewById(R.id.fab_clock);
        chromaKeyButton = findViewById(R.id.fab_ck);
        languageButton = findViewById(R.id.fab_language);
        closeButton = findViewById(R.id.fab_close);
        usageButton = findViewById(R.id.fab_usage);
        listButton = findViewById(R.id.fab_list);
        adButton = findViewById(R.id.fab_ad);

        leftPanel = findViewById(R.id.left);
        rightPanel = findViewById(R.id.right);

        progressBar = findViewById(R.id.progress);
        circleView = findViewById(R.id.circle);
        rootLayout = findViewById(R.id.coordinator_layout);

        clockView = findViewById(R.id.clock);

        admob = findViewById(R.id.admob);

        // A button added to the layout needs an entry here to get a click listener and join bulk
        // hiding, and a case in handleButtonClick to do anything.
        buttons = CollectionsKt.listOf(
            voiceButton,
            clockButton,
            chromaKeyButton,
            languageButton,
            closeButton,
            usageButton,
            listButton,
            adButton
        );

        for (final FloatingActionButton button : buttons) {
            button.setOnClickListener(new ButtonClickListener(button, this));
        }

        // A long press toggles the mic directly, without the voice dialog; returning true consumes
        // the press, so the normal click, which would open that dialog, does not fire as well.
        voiceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                toggleMic();
                return true;
            }
        });

        // Tapping the right side hides or shows all buttons.
        rightPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The voice button's visibility decides for every button. If it is visible, all
                // hide; otherwise all show. Buttons hidden by toggleMic come back together here.
                boolean show = voiceButton.getVisibility() == View.VISIBLE;
                for (FloatingActionButton button : buttons) {
                    if (show) {
                        button.hide();
                    } else {
                        button.show();
                    }
                }
            }
        });

        // Whenever the system bars change visibility, for example after a swipe reveals them, the
        // immersive flags are set again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public final void onSystemUiVisibilityChange(int visibility) {
                enterImmersiveMode();
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();

        MobileAds.initialize(this);

        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        // The test device list is set before loadAd, so it applies to this request.
        builder.setTestDeviceIds(CollectionsKt.listOf("YOUR_TEST_DEVICE_ID"));
        MobileAds.setRequestConfiguration(builder.build());

        admob.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        // voiceRecognizer is still null when no permission result has passed the checks.
        if (voiceRecognizer!= null) {
            voiceRecognizer.release();
        }
        admob.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug("onPause()");
        admob.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared first, so every path except a started recognizer leaves listening false,
        // whatever toggleMic set.
        listening = false;
        // Both the returned grant results and a fresh check of RECORD_AUDIO must pass.
        if (REQUEST_CODE_PERMISSION == requestCode && PermissionUtils.allGranted(grantResults)
                && PermissionUtils.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
            if (SpeechRecognizer.isRecognitionAvailable(this)) {
                // Reads the permissions that the search app's package requests; the recognizer
                // starts only if that list includes RECORD_AUDIO, otherwise the dialog sends the
                // user to that app's settings page.
                List<String> permissionList = PermissionUtils.getRequestedPermissions(getPackageManager(), "com.google.android.googlequicksearchbox");
                if (permissionList.contains(Manifest.permission.RECORD_AUDIO)) {
                    voiceRecognizer = new VoiceManager(this, new RmsProgressListener(progressBar));
                    // listening is set before beginListening, so the voice dialog's switch shows
                    // on while the recognizer runs.
                    listening = true;
                    voiceRecognizer.beginListening();
                } else {
                    showGoogleAppDialog();
                }
            } else {
                showInstallSearchDialog();
            }
        } else {
            showPermissionDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on each resume, so the bars are hidden after the user returns to the activity.
        enterImmersiveMode();
        Logger.debug("onResume()");
        admob.resume();
        handleIntentUrl();
    }

    /**
     * Opens the URL passed in the launching intent's "url" extra, if there is one.
     */
    private final void handleIntentUrl() {
        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("url");
            if (url != null) {
                // The intent is cleared before the URL opens, so the next onResume, for example on
                // return from the opened page, finds no intent and does not open it again.
                setIntent(null);
                IntentLauncher.openUrl(this, url);
            }
        }
    }

    /**
     * Only the list and usage buttons break out of the switch to the shared openUrl call at the
     * end; every other case returns early, and an unknown id does nothing.
     */
    private final void handleButtonClick(FloatingActionButton button) {
        String url;
        switch (button.getId()) {
            case R.id.fab_clock:
                clockView.toggle();
                return;
            case R.id.fab_list:
                url = "https://www.youtube.com/playlist?list=PL9nWu5PESvntbFmwUfwmaYuk2KC1vIKvV";
                break;
            case R.id.fab_usage:
                url = "https://www.youtube.com/watch?v=I0tUuP2zgQE";
                break;
            case R.id.fab_voice:
                showVoiceDialog();
                return;
            case R.id.fab_close:
                finish();
                return;
            case R.id.fab_ad:
                // Any state other than VISIBLE, including INVISIBLE, counts as hidden, so the tap
                // shows the banner; hiding uses GONE, which also frees its layout space.
                setAdVisible(admob.getVisibility() != View.VISIBLE);
                return;
            case R.id.fab_ck:
                toggleBackground();
                return;
            case R.id.fab_language:
                openLocaleSettings();
                return;
            default:
                return;
        }
        IntentLauncher.openUrl(this, url);
    }

    /**
     * Opens the system settings page for the given package; NEW_TASK lets the settings screen
     * start in its own task.
     */
    private final void openAppDetails(String packageName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private final void openLocaleSettings() {
        startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
    }

    private final void requestRecordPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSION);
    }

    /**
     * STICKY lets a swipe show the bars briefly before they hide again, and the LAYOUT flags size
     * content as if the bars were absent, so it does not shift when they appear.
     */
    private final void enterImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private final void setAdVisible(boolean visible) {
        admob.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private final void showInstallSearchDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.message_install);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Opens the store listing for the search app package through the market: scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox"));
                startActivity(intent);
            }
        });
        alertDialogBuilder.show();
    }

    private final void showGoogleAppDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.message_install_google);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                openAppDetails("com.google.android.googlequicksearchbox");
            }
        });
        alertDialogBuilder.show();
    }

    private final void showPermissionDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Builds the message followed by a second line with the short permission name, for example
        // "- RECORD_AUDIO" from android.permission.RECORD_AUDIO.
        String format = String.format("%s\n- %s", getString(R.string.message_permission), Manifest.permission.RECORD_AUDIO.replace("android.permission.", ""));
        alertDialogBuilder.setMessage(format);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // OK opens this app's own settings page, where the user can grant the permission.
                openAppDetails(getPackageName());
            }
        });
        alertDialogBuilder.show();
    }

    private final void showVoiceDialog() {
        View titleView = LayoutInflater.from(this).inflate(R.layout.dialog_title, null);
        TextView title = titleView.findViewById(R.id.title);
        title.setText(getString(R.string.title_voice));
        SwitchCompat switchCompat = titleView.findViewById(R.id.on_off);
        // The initial state is set before the listener is attached, so opening the dialog does not
        // itself call toggleMic.
        switchCompat.setChecked(listening);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.debug("@switch : " + buttonView + ' ' + isChecked + ' ');
                // Each flip toggles the mic, so turning the switch on hides the buttons and starts
                // the permission request.
                toggleMic();
            }
        });
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCustomTitle(titleView);
        alertDialogBuilder.setView(new VolumeView(this));
        alertDialogBuilder.show();
    }

    // Switches between the normal background and a green chroma key background.
    private final void toggleBackground() {
        backgroundInverted = !backgroundInverted;

        // The circle drawable appears only in the green mode and is removed otherwise.
        circleView.setBackground(backgroundInverted ? getDrawable(R.drawable.circle) : null);
        rootLayout.setBackgroundColor(backgroundInverted ? Color.GREEN : Color.WHITE);
    }

    private final void toggleMic() {
        // Turning on only asks for permission; recognition starts later in
        // onRequestPermissionsResult, which may set listening back to false. Turning off releases
        // the recognizer but leaves the buttons hidden.
        listening = !listening;
        if (listening) {
            Logger.debug("@toggleMic() : " + listening);
            for (FloatingActionButton button : buttons) {
                button.hide();
            }

            requestRecordPermission();
        } else {
            Logger.debug("@toggleMic() : " + listening);
            if (voiceRecognizer != null) {
                voiceRecognizer.release();
            }
        }
    }

    /**
     * These static methods let other classes in the package reach private members, given an
     * activity instance; ButtonClickListener uses dispatchButtonClick.
     */
    public static final void onVoiceToggleRequested(MainActivity mainActivity) {
        mainActivity.toggleMic();
    }

    public static final void openAppDetailsFor(MainActivity mainActivity, String packageName) {
        mainActivity.openAppDetails(packageName);
    }

    public static final void onSystemUiVisibilityChanged(MainActivity mainActivity) {
        mainActivity.enterImmersiveMode();
    }

    public static final List<? extends FloatingActionButton> getButtons(MainActivity mainActivity) {
        return mainActivity.buttons;
    }

    public static final FloatingActionButton getVoiceButton(MainActivity mainActivity) {
        return mainActivity.voiceButton;
    }

    public static final void dispatchButtonClick(MainActivity mainActivity, FloatingActionButton floatingActionButton) {
        mainActivity.handleButtonClick(floatingActionButton);
    }
}
