/*
 * Exercises MainActivity's voice features in Robolectric: the voice dialog with its switch, volume
 * bar and pad, the mic toggle's permission and install checks, and the listen-speak-listen loop.
 * Helpers fake the search app and its recognition service in the shadow package manager, answer
 * permission requests by calling onRequestPermissionsResult directly, and click dialog buttons.
 * Shadows of SpeechRecognizer and TextToSpeech let tests fire recognizer and speech callbacks and
 * read what was spoken. Helpers idle the main looper after each action, since the activity's
 * reactions are posted there and show only once it runs.
 */
package com.norvavel.nakajima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.norvavel.nakajima.util.ChromaKeyPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * The package the activity treats as the speech helper: its recognition service and mic
     * permission are checked, and store and settings intents point at it.
     */
    private static final String SEARCH_APP = "com.google.android.googlequicksearchbox";

    /**
     * The controller is kept so a test can drive pause, stop and destroy later.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
    private final MainActivity activity = controller.get();
    private final PackageManager packageManager = activity.getPackageManager();
    private final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Registers the search app with the given requested permissions; tests that skip this leave it
     * uninstalled, so its permission list reads empty.
     */
    private void installSearchApp(String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = SEARCH_APP;
        info.requestedPermissions = permissions;
        shadowOf(packageManager).installPackage(info);
    }

    /**
     * A service answering RecognitionService.SERVICE_INTERFACE is what makes SpeechRecognizer
     * report recognition as available.
     */
    private void addRecognitionService() {
        ComponentName service = new ComponentName(SEARCH_APP, SEARCH_APP + ".Recognizer");
        shadowOf(packageManager).addServiceIfNotPresent(service);
        shadowOf(packageManager).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    private void longPressVoice() {
        activity.findViewById(R.id.fab_voice).performLongClick();
        idle(1000);
    }

    /** The user's answer to the permission request that the mic toggle made. */
    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Cleared first so the next started intent a test reads comes from this answer, not from
        // anything started earlier.
        shadowOf(activity).clearNextStartedActivities();
        // Called directly with one result per requested permission, since Robolectric shows no
        // real permission prompt.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    private void micOnGranted() {
        installSearchApp(Manifest.permission.RECORD_AUDIO);
        addRecognitionService();
        micOnAndGrant();
    }

    /** Mic on by long press, with the permission granted and the user's answer given. */
    private void micOnAndGrant() {
        // Granting in the shadow first makes the activity's own permission checks agree with the
        // GRANTED answer given next.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        longPressVoice();
        answerPermission(PackageManager.PERMISSION_GRANTED);
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Intent okOpens(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs the tasks already due, such as work the click posted, without moving the
        // clock.
        idle(0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Mic on with the permission granted, which shows a dialog with the given message; its OK is clicked. */
    private Intent grantedDialogOkOpens(int message) {
        micOnAndGrant();
        assertEquals(activity.getString(message), messageOf(latestDialog()));
        return okOpens(latestDialog());
    }

    private VolumeView openVoiceDialog() {
        activity.findViewById(R.id.fab_voice).performClick();
        idle(1000);
        // The pad sits beside the seek bar, so the bar's parent is the VolumeView holding both.
        return (VolumeView) ((ViewGroup) latestDialog().findViewById(R.id.seek).getParent());
    }

    private static SwitchCompat switchOf(AlertDialog dialog) {
        return dialog.findViewById(R.id.on_off);
    }

    @Test
    public void voiceButtonOpensDialogWithTitleSwitchVolumeBarAndPad() {
        VolumeView volume = openVoiceDialog();
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.title_voice), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertFalse(switchOf(dialog).isChecked());
        assertTrue(volume.getChildAt(0) instanceof SeekBar);
        assertTrue(volume.getChildAt(1) instanceof TouchView);

        switchOf(dialog).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The switch asks for the same single permission with code 100 that the long press uses.
        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void volumeBarShowsAndSetsTheMusicVolumeAndSavesIt() {
        // Set before opening, so the bar must read the stream's current volume when it is built.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        SeekBar seek = openVoiceDialog().findViewById(R.id.seek);
        assertEquals(View.VISIBLE, seek.getVisibility());
        assertEquals(7, seek.getProgress());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seek.getMax());

        // setProgress fires the listener with fromUser false, so the activity changes and saves
        // the volume for programmatic moves too.
        seek.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, ChromaKeyPrefs.savedVolume(activity));
    }

    @Test
    public void voicePadDragSavesRateAndPitchAndANewPadDrawsTheSavedPoint() {
        View pad = openVoiceDialog().getChildAt(1);
        pad.layout(0, 0, 406, 200);
        // Centre (203, 100); 100 px per X unit, 20 px per Y unit, Y upwards.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // DOWN saves nothing: at (10, 10) it would map to X = -1.93 and Y = 4.5, yet the rate is
        // still its default 0.
        assertEquals(0f, ChromaKeyPrefs.speechRate(activity), 0f);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 303, 60, 0));
        // (303, 60) maps to X = (303 - 203) / 100 = 1.0 and Y = (100 - 60) / 20 = 2.0.
        assertEquals(1.0f, ChromaKeyPrefs.speechRate(activity), 1e-4f);
        assertEquals(2.0f, ChromaKeyPrefs.pitch(activity), 1e-4f);

        // A new dialog builds a new pad that reads the saved point: X 1.0 and Y 2.0 draw back at
        // (303, 60).
        View newPad = openVoiceDialog().getChildAt(1);
        newPad.layout(0, 0, 406, 200);
        List<float[]> points = new ArrayList<>();
        // Only drawPoint is recorded; the count of one shows the pad draws a single point.
        newPad.draw(new Canvas() {
            @Override
            public void drawPoint(float x, float y, Paint paint) {
                points.add(new float[] {x, y});
            }
        });
        assertEquals(1, points.size());
        assertEquals(303f, points.get(0)[0], 0.01f);
        assertEquals(60f, points.get(0)[1], 0.01f);
    }

    @Test
    public void micOnHidesButtonsAndDeniedPermissionOffersThisAppsSettings() {
        // The long press hides the buttons before the permission is even answered.
        longPressVoice();
        for (View button : MainActivity.getButtons(activity)) {
            assertNotEquals(View.VISIBLE, button.getVisibility());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        answerPermission(PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = latestDialog();
        // The missing permission is listed by its short name, android.permission.RECORD_AUDIO
        // shown as RECORD_AUDIO.
        assertEquals(activity.getString(R.string.message_permission) + "\n- RECORD_AUDIO", messageOf(dialog));
        Intent settings = okOpens(dialog);
        // The value of Settings.ACTION_APPLICATION_DETAILS_SETTINGS, here for this app's own
        // package.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void noRecognitionServiceOffersTheSearchAppInTheStore() {
        // Search app installed with the mic permission but no recognition service, so the dialog
        // offers its store page.
        installSearchApp(Manifest.permission.RECORD_AUDIO);
        Intent store = grantedDialogOkOpens(R.string.message_install);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + SEARCH_APP, store.getDataString());
    }

    @Test
    public void searchAppWithoutMicPermissionOffersItsSettings() {
        // A recognition service but no installed package, so its permission list is empty and the
        // dialog offers its settings page.
        addRecognitionService();
        Intent settings = grantedDialogOkOpens(R.string.message_install_google);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + SEARCH_APP, settings.getDataString());
    }

    @Test
    public void echoLoopListensSpeaksInThePadsVoiceAndListensAgain() {
        // X = 1 and Y = -1 come out below as rate 200 and pitch 50, that is 2.0 and 0.5, which
        // TextToSpeech stores times 100.
        ChromaKeyPrefs.setChromaX(activity, 1f);
        ChromaKeyPrefs.setChromaY(activity, -1f);
        micOnGranted();
        idle(1000);
        // Muted while listening starts, then back to the saved volume: half the maximum until one is saved.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ProgressBar progress = activity.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent listen = recognizer.getLastRecognizerIntent();
        // calling_package is the key of RecognizerIntent.EXTRA_CALLING_PACKAGE.
        assertEquals(activity.getPackageName(), listen.getStringExtra("calling_package"));

        recognizer.triggerOnRmsChanged(3.47f);
        // 3.47 reaches the bar as 34, so the reading is scaled by ten and truncated, not rounded
        // to 35.
        assertEquals(34, progress.getProgress());

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello")));
        recognizer.triggerOnResults(results);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("hello", shadowOf(tts).getLastSpokenText());
        // TextToSpeech has no getter for rate or pitch, so its private mParams bundle is read by
        // reflection.
        Bundle voice = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(200, voice.getInt("rate"));
        assertEquals(50, voice.getInt("pitch"));

        // Calling the registered listener's onStart and onDone directly plays the engine's part.
        UtteranceProgressListener speech = shadowOf(tts).getUtteranceProgressListener();
        TextView status = activity.findViewById(R.id.katsuo);
        View bubble = activity.findViewById(R.id.bubble);
        speech.onStart("");
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("hello", ((TextView) activity.findViewById(R.id.word)).getText().toString());
        assertEquals(activity.getString(R.string.katsuo_open), status.getText().toString());
        speech.onDone("");
        // INVISIBLE, not GONE, so the bubble keeps its layout space.
        assertEquals(View.INVISIBLE, bubble.getVisibility());
        assertEquals(activity.getString(R.string.katsuo_close), status.getText().toString());
        // A different intent object shows that finishing speech started listening again.
        assertNotSame(listen, recognizer.getLastRecognizerIntent());
    }

    @Test
    public void recognizerErrorsListenAgainOrEndTheLoop() {
        micOnGranted();
        ShadowSpeechRecognizer busy = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // A busy recognizer is destroyed and replaced by a new one that listens at once.
        busy.triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        assertTrue(busy.isDestroyed());
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNotSame(busy, recognizer);
        assertNotNull(recognizer.getLastRecognizerIntent());
        // No match and speech timeout restart listening on the same recognizer; each start records
        // a new intent, so assertNotSame detects it.
        for (int error : new int[] {SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT}) {
            Intent listen = recognizer.getLastRecognizerIntent();
            recognizer.triggerOnError(error);
            assertNotSame(listen, recognizer.getLastRecognizerIntent());
            assertFalse(recognizer.isDestroyed());
        }
        Intent listen = recognizer.getLastRecognizerIntent();
        // A network error ends the loop: no new listen, so the last intent is unchanged.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertSame(listen, recognizer.getLastRecognizerIntent());
    }

    @Test
    public void micOffAndDestroyReleaseRecognizerAndSpeech() {
        micOnGranted();
        openVoiceDialog();
        SwitchCompat onOff = switchOf(latestDialog());
        assertTrue(onOff.isChecked());
        // Turning the switch off shuts down speech and destroys the recognizer.
        onOff.performClick();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());

        // Mic on again makes a fresh TextToSpeech; destroying the activity must release it and the
        // recognizer too.
        longPressVoice();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertFalse(shadowOf(tts).isShutdown());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    @Test
    public void audioFromRecognizerAndSpeechIsDrawnAsBars() {
        micOnGranted();
        UtteranceProgressListener speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener();
        WaveFormView wave = activity.findViewById(R.id.wave);
        // Eight packed 5-bit samples: the first is 31 (full height), the others 0 (1dp).
        byte[] buffer = {0x1F, 0, 0, 0, 0};
        // The same buffer goes through the recognizer's buffer callback and the speech audio
        // callback; the cast works because one listener object serves both.
        for (Runnable deliver : new Runnable[] {
                () -> ((RecognitionListener) speech).onBufferReceived(buffer),
                () -> speech.onAudioAvailable("", buffer)}) {
            // Cleared each round so the second delivery cannot pass on the first one's data.
            wave.setWaveData(null);
            deliver.run();
            List<Float> heights = new ArrayList<>();
            wave.draw(new Canvas() {
                @Override
                public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                    // Only rectangles starting inside the view count; each must start at 3 px
                    // times its index, a 3dp slot at this density.
                    if (left < wave.getWidth()) {
                        assertEquals(3 * heights.size(), left, 0f);
                        heights.add(bottom - top);
                    }
                }
            });
            // One bar per 3dp slot of the 240dp wide view, each sample over a tenth of them.
            assertEquals(80, heights.size());
            // With 10 bars per sample, bar 9 is the last of the first sample at full height 48 and
            // bar 79 the last of the final sample at 1.
            assertEquals(48f, heights.get(9), 0f);
            assertEquals(1f, heights.get(79), 0f);
        }
    }
}
