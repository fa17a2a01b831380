/*
 * Static accessors over one private preferences file: the voice pad's X and Y as floats, default
 * 0, and an int music volume. speechRate and pitch return the stored X and Y unchanged. Setters
 * use apply, which changes the in-memory values at once and writes to disk in the background, so a
 * read right after a write already sees the new value.
 */
package com.norvavel.nakajima.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

/**
 * Saved settings: the voice pad's X/Y and the music volume. X is the speech-rate exponent and Y
 * the pitch exponent, 0 for normal, so what the pad saves is what the voice speaks with.
 */
public final class ChromaKeyPrefs {
    private static final String CHROMA_X = "chroma_x";
    private static final String CHROMA_Y = "chroma_y";
    private static final String VOLUME = "volume";

    private ChromaKeyPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("chroma_key", Context.MODE_PRIVATE);
    }

    public static float getChromaX(Context context) {
        return prefs(context).getFloat(CHROMA_X, 0f);
    }

    public static void setChromaX(Context context, float value) {
        prefs(context).edit().putFloat(CHROMA_X, value).apply();
    }

    public static float getChromaY(Context context) {
        return prefs(context).getFloat(CHROMA_Y, 0f);
    }

    public static void setChromaY(Context context, float value) {
        prefs(context).edit().putFloat(CHROMA_Y, value).apply();
    }

    public static float speechRate(Context context) {
        return getChromaX(context);
    }

    public static float pitch(Context context) {
        return getChromaY(context);
    }

    public static void saveVolume(Context context, int volume) {
        prefs(context).edit().putInt(VOLUME, volume).apply();
    }

    /**
     * Half the music stream's maximum until a volume is saved, so speech is never left muted.
     */
    public static int savedVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // getStreamMaxVolume runs on every call, saved value or not, because the default is
        // evaluated before getInt; a maximum of 15 gives 7 by integer division.
        return prefs(context).getInt(VOLUME, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);
    }
}
