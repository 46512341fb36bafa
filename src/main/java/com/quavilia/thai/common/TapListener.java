/*
 * Touch listener for list rows inside a swipe layout: a touch that goes down and up again without
 * moving further than the touch slop counts as a tap and calls onTap().
 */
package com.quavilia.thai.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class TapListener implements View.OnTouchListener {
    private final int touchSlop;
    private float downX, downY;
    private boolean tapping = false;

    public TapListener(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract void onTap();

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                tapping = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop)
                    tapping = false;
                break;
            case MotionEvent.ACTION_UP:
                if (tapping) {
                    tapping = false;
                    onTap();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                break;
        }
        return true;
    }
}
