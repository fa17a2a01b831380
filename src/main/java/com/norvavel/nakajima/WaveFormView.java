/*
 * Draws a byte array of packed 5-bit samples as a row of vertical bars, each 2 dp wide in a 3 dp
 * slot and up to 48 dp tall, centred vertically. onLayout caches the size, setWaveData stores the
 * data and redraws, and onDraw fits the samples to however many bars fit the width, repeating or
 * skipping samples as needed. Bars left of progressX use the accent color, others a gray one.
 */
package com.norvavel.nakajima;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class WaveFormView extends View {
    /**
     * Cached from the measured size in onLayout; onDraw draws nothing while viewWidth is still 0.
     */
    private int viewHeight;
    private int viewWidth;

    private final Paint barPaint;
    private final Paint highlightPaint;
    /**
     * Null until setWaveData is called; onDraw draws nothing while it is null.
     */
    private byte[] waveData;
    /**
     * Bars whose left edge lies left of this x get the accent color; it starts at 0.
     */
    private float progressX;

    public WaveFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.barPaint = new Paint();
        this.barPaint.setStrokeWidth(1.0f);
        this.barPaint.setAntiAlias(true);
        this.barPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));

        this.highlightPaint = new Paint();
        this.highlightPaint.setStrokeWidth(1.0f);
        this.highlightPaint.setAntiAlias(true);
        this.highlightPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
    }

    public WaveFormView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, null);
    }

    /**
     * Rounds up, for example density 2.5 and 3 dp give ceil(7.5) = 8 px; 0 dp returns 0 without
     * reading the density.
     */
    public final int dpToPx(float dp) {
        if (dp != 0.0f) {
            float density = getContext().getResources().getDisplayMetrics().density;
            return (int) Math.ceil((double) density * dp);
        }
        return 0;
    }

    /**
     * Keeps the given array itself, not a copy, and redraws.
     */
    public final void setWaveData(byte[] bytes) {
        this.waveData = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.waveData != null && this.viewWidth != 0) {
            // Each bar takes a 3dp slot.
            float barCount = this.viewWidth / dpToPx(3.0f);
            // barCount comes from integer division, so a width under one 3 dp slot gives 0 and
            // nothing is drawn.
            if (barCount <= 0.1f) {
                return;
            }
            byte[] bytes = this.waveData;
            // The data holds packed 5-bit samples.
            int sampleCount = bytes.length * 8 / 5;
            // Example: 100 bytes hold 800 bits, so 160 samples; with 320 bars this gives 0.5, and
            // each sample fills two bars. Trailing bits short of a full sample are ignored.
            float samplesPerBar = sampleCount / barCount;
            float position = 0.0f;
            float maxHeight = 48;
            // Centres the 48 dp band vertically; every bar shares the bottom edge at top plus 48
            // dp.
            int top = (this.viewHeight - dpToPx(maxHeight)) / 2;
            int nextSample = 0;
            int barIndex = 0;
            // Only samples that land on nextSample are drawn; with more than one sample per bar,
            // the rest are skipped.
            for (int sample = 0; sample < sampleCount; sample++) {
                if (sample == nextSample) {
                    // Count how many bars this sample covers.
                    int next = nextSample;
                    int repeat = 0;
                    // position advances by samplesPerBar until its integer part moves past this
                    // sample. With 0.5 it goes to 0.5 and then 1.0, so repeat is 2 and next is 1;
                    // with 2.0 it goes to 2, so repeat is 1 and sample 1 is skipped.
                    while (nextSample == next) {
                        position += samplesPerBar;
                        next = (int) position;
                        repeat++;
                    }
                    // Sample n starts at bit 5n, read from the low end of byte 5n / 8. Example:
                    // sample 1 starts at bit 5, so shift is 5, bitsLeft is 3 and bitsMissing is 2.
                    int bitOffset = sample * 5;
                    int byteIndex = bitOffset / 8;
                    int shift = bitOffset - byteIndex * 8;
                    int bitsLeft = 8 - shift;
                    int bitsMissing = 5 - bitsLeft;
                    // The mask is (2 << (min(5, bitsLeft) - 1)) - 1, which is 31 for a whole
                    // sample and 7 when only 3 bits remain in the byte.
                    byte value = (byte) ((bytes[byteIndex] & 0xff) >> shift & (2 << Math.min(5, bitsLeft) - 1) - 1);
                    if (bitsMissing > 0) {
                        // The sample continues in the next byte.
                        byte high = (byte) ((value & 0xff) << bitsMissing);
                        // The bits read so far become the high part, and the next byte's lowest
                        // bitsMissing bits fill the low part; for sample 1 that is ((byte 0 >> 5)
                        // & 7) << 2 | (byte 1 & 3). This next byte always exists, because
                        // sampleCount keeps every sample inside the array.
                        byteIndex++;
                        byte low = bytes[byteIndex];
                        bitsMissing--;
                        value = (byte) (high | (byte) (low & (byte) ((2 << bitsMissing) - 1)));
                    }
                    for (int repeatIndex = 0; repeatIndex < repeat; repeatIndex++) {
                        int left = dpToPx(3.0f) * barIndex;
                        float barLeft = left;
                        // A value of 31 fills all 48 dp, and 0 still shows 1 dp through max(1,
                        // value * 48 / 31).
                        float barTop = top + dpToPx(maxHeight - Math.max(1.0f, value * 48 / 31.0f));
                        float barRight = left + dpToPx(2.0f);
                        float barBottom = top + dpToPx(maxHeight);
                        // A bar wholly left of progressX is drawn in the accent color; a bar the
                        // line crosses is drawn gray and then covered by the accent color over the
                        // same rect.
                        if (barLeft < this.progressX && left + dpToPx(2.0f) < this.progressX) {
                            canvas.drawRect(barLeft, barTop, barRight, barBottom, this.highlightPaint);
                        } else {
                            canvas.drawRect(barLeft, barTop, barRight, barBottom, this.barPaint);
                            if (barLeft < this.progressX) {
                                canvas.drawRect(barLeft, barTop, barRight, barBottom, this.highlightPaint);
                            }
                        }
                        barIndex++;
                    }
                    // The next sample to draw is the one that position has just reached.
                    nextSample = next;
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.viewWidth = getMeasuredWidth();
        this.viewHeight = getMeasuredHeight();
    }

    public WaveFormView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of mask replaces attributeSet with null and bit 4 replaces defStyleAttr with 0;
        // the two-argument constructor passes 4, so it keeps its attrs and uses style 0.
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }
}
