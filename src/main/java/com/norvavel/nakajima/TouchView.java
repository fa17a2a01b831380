/*
 * Lets the user drag a dot across a grid to set the two chroma key offsets kept in ChromaKeyPrefs.
 * onDraw maps the saved offsets to a pixel position the first time it runs, and onTouchEvent maps
 * the finger position back to offsets and saves them on every move. Horizontally ±2.03 spans from
 * the centre to the side edges, and vertically ±5 spans from the centre to the top and bottom,
 * with up positive.
 */
package com.norvavel.nakajima;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norvavel.nakajima.util.ChromaKeyPrefs;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class TouchView extends View {

    /**
     * Round caps with a 36 px stroke make drawPoint paint a round dot 36 px across.
     */
    private Paint strokePaint;

    /**
     * Its stroke width is switched between 3 and 1 for each grid line in drawGrid.
     */
    private final Paint gridPaint;

    /**
     * Pixel position of the dot; the constructor's -1 tells onDraw to load it from the saved
     * offsets.
     */
    private float touchX;
    private float touchY;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // On first draw, place the point at the saved chroma key position.
        if (touchX < 0) {
            // Example: width 1000 and saved X 1.0 give 1.0 * (500 / 2.03) + 500 ≈ 746.3.
            // getWidth() / 2 is integer division, so an odd width drops half a pixel.
            touchX = ((ChromaKeyPrefs.getChromaX(getContext()) * (getWidth() / 2 / 2.03f)) + (getWidth() / 2));
            touchY = ((-ChromaKeyPrefs.getChromaY(getContext())) * (getHeight() / 2 / 5.0f)) + (getHeight() / 2);
        }
        drawGrid(canvas);
        canvas.drawPoint(touchX, touchY, strokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each axis is checked on its own: a coordinate within half the stroke width of an edge
        // keeps the old value, so the whole dot stays on screen. With width 1000, x is accepted
        // from 18 to 982.
        float halfStrokeWidth = strokePaint.getStrokeWidth() / 2;

        float x = event.getX();
        float y = event.getY();

        float width = getWidth() - halfStrokeWidth;
        touchX = (x >= halfStrokeWidth && x <= width) ? x : this.touchX;

        float height = getHeight() - halfStrokeWidth;
        touchY = (y >= halfStrokeWidth && y <= height) ? y : this.touchY;

        // Only ACTION_MOVE saves and redraws. Other events move touchX/Y silently. This is the
        // inverse of the onDraw mapping: for example, height 1000 and touchY 400 give
        // (500-400)/100 = 1.0.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Convert the touch position back into chroma key offsets and save them.
            float chromaX = ((touchX) - (getWidth() / 2)) / (getWidth() / 2 / 2.03f);
            // Both offsets invert onDraw's mapping, so a saved value reloads to the same spot; for
            // X, width 1000 and touchX 746.3 give (746.3 - 500) / 246.3 ≈ 1.0.
            float chromaY = ((getHeight() / 2) - (touchY)) / (getHeight() / 2 / 5.0f);
            ChromaKeyPrefs.setChromaX(getContext(), chromaX);
            ChromaKeyPrefs.setChromaY(getContext(), chromaY);
            invalidate();
        }
        // Returning true claims the gesture from ACTION_DOWN on, so the later move events reach
        // this view.
        return true;
    }

    public TouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        strokePaint = new Paint();
        strokePaint.setColor(context.getColor(R.color.colorAccent));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(36.0f);

        gridPaint = new Paint();
        gridPaint.setColor(Color.DKGRAY);
        gridPaint.setStrokeWidth(1.0f);

        touchX = -1.0f;
        touchY = -1.0f;
    }

    public TouchView(Context context, AttributeSet attrs) {
        // Passes mask 4, so the layout attributes are kept and defStyleAttr becomes 0.
        this(context, attrs, 0, 4, null);
    }

    // Draws a 10 x 10 grid; the center lines are drawn thicker.
    private final void drawGrid(Canvas canvas) {
        // Example: width 1000 gives step 100, lines at 0, 100 and so on up to 1000, with the thick
        // line at 500; width 1005 still ends at 1000, with the thick line at 500.
        int columnStep = getWidth() / 10;
        IntProgression columns = RangesKt.step(new IntRange(0, getWidth()), columnStep);
        int indexX = columns.getFirst();
        int lastX = columns.getLast();
        int stepX = columns.getStep();
        // The progression's first and last values bound the loop, which stops right after drawing
        // the line at last.
        if (stepX >= 0 ? indexX <= lastX : indexX >= lastX) {
            while (true) {
                gridPaint.setStrokeWidth(indexX == (columnStep * 5) ? 3.0f : 1.0f);
                canvas.drawLine(indexX, 0.0f, indexX, getHeight(), gridPaint);
                if (indexX == lastX) {
                    break;
                }
                indexX += stepX;
            }
        }

        int rowStep = getHeight() / 10;
        IntProgression rows = RangesKt.step(new IntRange(0, getHeight()), rowStep);
        int indexY = rows.getFirst();
        int lastY = rows.getLast();
        int stepY = rows.getStep();
        if (stepY >= 0 ? indexY <= lastY : indexY >= lastY) {
            while (true) {
                // Same rule as the columns: the row line at rowStep * 5 is drawn 3 px wide.
                gridPaint.setStrokeWidth(indexY == (rowStep * 5) ? 3.0f : 1.0f);
                canvas.drawLine(0.0f, indexY, getWidth(), indexY, gridPaint);
                if (indexY == lastY) {
                    return;
                }
                indexY += stepY;
            }
        }
    }

    public TouchView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of mask replaces attributeSet with null and bit 4 replaces defStyleAttr with 0;
        // marker is not read.
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }
}
