package com.quavilia.german.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

//This is a extended ViewPager that lets a TouchImageView scroll horizontally before the pager takes over.
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return v instanceof TouchImageView ? ((TouchImageView) v).canPanHorizontally(-dx) : super
                .canScroll(v, checkV, dx, x, y);
    }
}
