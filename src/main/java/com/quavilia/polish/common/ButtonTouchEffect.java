/*
 * Press feedback for image buttons: dims the button while it is held. Returns false so that the
 * button's own click handling still runs.
 */
package com.quavilia.polish.common;

import android.view.MotionEvent;
import android.view.View;

public class ButtonTouchEffect implements View.OnTouchListener {

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(1.0f);
                break;
        }
        return false;
    }
}
