/*
 * A ViewPager that lets a zoomed TouchImageView pan horizontally before a swipe changes pages.
 */
package com.quavilia.chinese.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager {

	public ExtendedViewPager(Context context) {
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// dx is negated to give the pan direction; true keeps the drag inside the image instead of
		// paging.
		if (v instanceof TouchImageView) {
			return ((TouchImageView) v).canPanHorizontally(-dx);
		} else {
			return super.canScroll(v, checkV, dx, x, y);
		}
	}
}
