/*
 * Sets a progress bar to each level it receives, unscaled; the bar clamps anything outside its
 * range.
 */
package com.norvavel.nakajima;

import android.widget.ProgressBar;

/**
 * Shows the recognizer's input level on a progress bar.
 */
public final class RmsProgressListener {
    private final ProgressBar progressBar;

    public RmsProgressListener(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public final void onRms(int level) {
        progressBar.setProgress(level);
    }
}
