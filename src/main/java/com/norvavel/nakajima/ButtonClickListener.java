/*
 * Forwards a click on one floating action button to MainActivity.dispatchButtonClick, passing the
 * stored button so the activity can branch on its view id.
 */
package com.norvavel.nakajima;

import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

final class ButtonClickListener implements View.OnClickListener {
    final FloatingActionButton button;
    final MainActivity activity;

    ButtonClickListener(FloatingActionButton button, MainActivity activity) {
        this.button = button;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MainActivity.dispatchButtonClick(activity, button);
    }
}
