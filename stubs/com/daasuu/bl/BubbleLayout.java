// Stand-in for com.daasuu's BubbleLayout (not served by any registry here): a plain frame, inflated
// from XML, that holds the spoken word on a pale yellow box.
package com.daasuu.bl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Flat fill; the library draws arrowed bubbles.
        setBackgroundColor(0xFFFFF59D);
    }
}
