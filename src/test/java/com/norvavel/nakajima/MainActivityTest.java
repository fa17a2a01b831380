/*
 * Checks MainActivity's start-up state and each floating button in Robolectric: full-screen flags,
 * the ticking clock, the chroma-key toggle, settings and video intents, the banner and the
 * hide-all panel. click idles the main looper afterwards so posted work has run, and intents are
 * read from the shadow's queue of started activities.
 */
package com.norvavel.nakajima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance per test, so each test builds its own activity, resumed and with
     * its window attached.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

    /**
     * Advances the main looper's fake clock by millis, running every task posted or due within
     * that span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startShowsFullScreenButtonsTickingClockAndBanner() {
        View decor = activity.getWindow().getDecorView();
        assertEquals(5894, decor.getSystemUiVisibility());
        // Clearing the flags and dispatching the change mimics the system showing its bars; the
        // same flag set must come back, so the activity reapplies it on every change.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(5894, decor.getSystemUiVisibility());
        for (View button : MainActivity.getButtons(activity)) {
            assertEquals(View.VISIBLE, button.getVisibility());
        }
        assertEquals(8, MainActivity.getButtons(activity).size());
        TextView time = activity.findViewById(R.id.text);
        // Blanking the text and idling a second proves the clock rewrites it while running, not
        // just once at start; the pattern accepts one- or two-digit hours such as 9:05:07.
        time.setText("");
        idle(1000);
        assertTrue(time.getText().toString().matches("\\d{1,2}:\\d\\d:\\d\\d"));
        assertTrue(activity.findViewById(R.id.admob) instanceof AdView);
    }

    /**
     * Clicks, then idles a second so work the click posts within that time has run before the
     * caller asserts.
     */
    private View click(int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle(1000);
        return view;
    }

    /**
     * Removes and returns the oldest intent the activity started, or null when there is none, so
     * each call sees the next one.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void clockButtonStopsAndHidesTheClockThenRestartsItEveryTime() {
        View clock = activity.findViewById(R.id.clock);
        TextView time = activity.findViewById(R.id.text);
        for (int round = 0; round < 2; round++) {
            click(R.id.fab_clock);
            assertEquals(View.INVISIBLE, clock.getVisibility());
            // With the clock hidden, a blanked text must stay blank for three seconds: no ticks
            // run while stopped.
            time.setText("");
            idle(3000);
            assertEquals("", time.getText().toString());

            click(R.id.fab_clock);
            assertEquals(View.VISIBLE, clock.getVisibility());
            assertTrue(time.getText().toString().matches("\\d{1,2}:\\d\\d:\\d\\d"));
        }
    }

    @Test
    public void chromaKeyButtonTogglesGreenBackgroundAndCircle() {
        View root = activity.findViewById(R.id.coordinator_layout);
        View circle = activity.findViewById(R.id.circle);
        click(R.id.fab_ck);
        // Opaque pure green in ARGB; the second click restores white and removes the circle's
        // background entirely.
        assertEquals(0xFF00FF00, ((ColorDrawable) root.getBackground()).getColor());
        assertNotNull(circle.getBackground());
        click(R.id.fab_ck);
        assertEquals(Color.WHITE, ((ColorDrawable) root.getBackground()).getColor());
        assertNull(circle.getBackground());
    }

    @Test
    public void languageButtonOpensLocaleSettings() {
        click(R.id.fab_language);
        assertEquals(Settings.ACTION_LOCALE_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void closeButtonFinishes() {
        click(R.id.fab_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listAndUsageButtonsOpenTheirVideos() {
        click(R.id.fab_list);
        Intent list = nextStarted();
        assertEquals(Intent.ACTION_VIEW, list.getAction());
        assertEquals("https://www.youtube.com/playlist?list=PL9nWu5PESvntbFmwUfwmaYuk2KC1vIKvV", list.getDataString());
        click(R.id.fab_usage);
        Intent usage = nextStarted();
        assertEquals(Intent.ACTION_VIEW, usage.getAction());
        assertEquals("https://www.youtube.com/watch?v=I0tUuP2zgQE", usage.getDataString());
    }

    @Test
    public void adButtonHidesAndShowsTheBanner() {
        View banner = activity.findViewById(R.id.admob);
        click(R.id.fab_ad);
        // GONE, not INVISIBLE, so the banner also gives up its layout space.
        assertEquals(View.GONE, banner.getVisibility());
        click(R.id.fab_ad);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void rightPanelTapHidesAllButtonsThenShowsThem() {
        click(R.id.right);
        for (View button : MainActivity.getButtons(activity)) {
            // Hidden buttons may be INVISIBLE or GONE; only VISIBLE fails.
            assertNotEquals(View.VISIBLE, button.getVisibility());
        }
        click(R.id.right);
        for (View button : MainActivity.getButtons(activity)) {
            assertEquals(View.VISIBLE, button.getVisibility());
        }
    }

    @Test
    public void launchUrlIsOpenedOnceOnResume() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", "https://example.org/a");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/a", opened.getDataString());
        // setup opened the url as the first started intent; pausing and resuming again must start
        // nothing, so the url is opened once even though resume runs twice.
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
