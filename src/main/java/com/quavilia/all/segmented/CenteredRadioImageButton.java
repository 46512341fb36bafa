/*
 * Radio button that draws an optional drawable from its styled attributes, centered over the
 * normal button drawing. The drawable keeps its intrinsic size unless it is larger than the view,
 * in which case it is shrunk proportionally to fit.
 */
package com.quavilia.all.segmented;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.quavilia.manga_reader.R;

public class CenteredRadioImageButton extends RadioButton {
	Drawable icon;
	
	public CenteredRadioImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CenteredRadioImageButton, 0, 0);
		
		// Reads index 1 of the styleable array. A missing attribute gives null, and onDraw then
		// draws only the plain button.
		icon = arr.getDrawable(1);
		arr.recycle();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (icon != null) {
			// Passes the button's current drawable state, including checked, so a state-list
			// drawable matches the button.
			icon.setState(getDrawableState());
			
			int dh = icon.getIntrinsicHeight();
			
			int dw = icon.getIntrinsicWidth();
			
			int vw = getWidth();
			int vh = getHeight();
			
			float rw = (float) vw / dw;
			float rh = (float) vh / dh;
			
			// scale down only when the drawable does not fit into the view
			float rd = 1;
			// Example: a 200x50 drawable in a 100x50 view gives rw 0.5 and rh 1, so rd is 0.5.
			// That yields bounds of 100x25 at offset 0,12.
			if (dw > vw || dh > vh)	rd = Math.min(rh, rw);
				
			dh = (int)(dh * rd);
			dw = (int)(dw * rd);
			
			int sx = (vw - dw) / 2;
			int sy = (vh - dh) / 2;
			
			icon.setBounds(sx, sy, sx + dw, sy + dh);
			icon.draw(canvas);
		}
	}
}
