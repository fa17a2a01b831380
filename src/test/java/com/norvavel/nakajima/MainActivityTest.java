package com.norvavel.nakajima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startShowsFullScreenButtonsTickingClockAndBanner() {
        assertEquals(5894, activity.getWindow().getDecorView().getSystemUiVisibility());
        for (View button : MainActivity.getButtons(activity)) {
            assertEquals(View.VISIBLE, button.getVisibility());
        }
        assertEquals(8, MainActivity.getButtons(activity).size());
        TextView time = activity.findViewById(R.id.text);
        time.setText("");
        idle(1000);
        assertTrue(time.getText().toString().matches("\\d{1,2}:\\d\\d:\\d\\d"));
        assertTrue(activity.findViewById(R.id.admob) instanceof AdView);
    }
}
