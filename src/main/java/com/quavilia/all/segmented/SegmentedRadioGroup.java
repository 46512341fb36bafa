package com.quavilia.all.segmented;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

/** A row of radio buttons drawn as one segmented control: the outer ends rounded, the checked one filled. */
public class SegmentedRadioGroup extends RadioGroup {

	private static final int COLOR = Color.rgb(0x2F, 0x5A, 0x87);

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		updateBackgrounds();
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		updateBackgrounds();
	}

	private void updateBackgrounds() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_checked }, segment(i, count, true));
			background.addState(new int[0], segment(i, count, false));
			getChildAt(i).setBackground(background);
		}
	}

	private Drawable segment(int index, int count, boolean checked) {
		float dp = getResources().getDisplayMetrics().density;
		float r = 6 * dp;
		float start = index == 0 ? r : 0;
		float end = index == count - 1 ? r : 0;
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadii(new float[] { start, start, end, end, end, end, start, start });
		shape.setColor(checked ? COLOR : Color.WHITE);
		shape.setStroke(Math.max(1, Math.round(dp)), COLOR);
		return shape;
	}
}
