/*
 * Builds the rows of a navigation list, where each position shows a label from the list plus an
 * icon and a count taken from parallel arrays at the same index. Rows are recycled through a
 * ViewHolder kept in the view tag, so every attribute getView sets is set again on every call. The
 * highlighted row is read from element 0 of the shared int array on each call, so a caller changes
 * the selection by writing into that array and refreshing the list. Positions 5 and 8, and any
 * label equal to the alphabet_name string, are drawn as non-clickable header rows.
 */
package com.quavilia.german.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilia.manga_reader.R;

import java.util.List;

public class DrawerListAdapter extends BaseAdapter {
	private Context context;
	private List<String> labels;
	/**
	 * May be shorter than labels and may hold null entries; either case hides the count view for
	 * that row.
	 */
	private String[] counts;
	/**
	 * May be shorter than labels; positions past its end show no icon.
	 */
	private int[] icons;
	private LayoutInflater inflater;
	/**
	 * Only element 0 is read, and the array is kept by reference, so a caller's write shows on the
	 * next redraw.
	 */
	private int[] selectedIndex;
	
	public DrawerListAdapter(Context _context, List<String> _labels, String[] _counts, int[] _icons, int[] _selected) {
		this.context = _context;
		this.labels = _labels;
		this.counts = _counts;
		this.icons = _icons;
		this.inflater = LayoutInflater.from(this.context);
		this.selectedIndex = _selected;
	}
	@Override
	public int getCount() {
		// The row count comes from labels alone; icons and counts do not limit it.
		return this.labels.size();
	}
	@Override
	public Object getItem(int position) {
		// Returns null, and getItemId returns 0, so callers must look rows up by position.
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
	
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.drawer_list, null);
			
			holder = new ViewHolder();
			
			holder.label = (TextView) convertView.findViewById(R.id.textView1);
			holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.countView = (TextView) convertView.findViewById(R.id.txt_count);
			
			// The tag carries the holder, so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// set label
		holder.label.setText(this.labels.get(position));

		// set icon image
		if (this.icons.length <= position) {
			// With 4 icons, position 6 fails the bounds check and hides the image; the else branch
			// sets VISIBLE again because a recycled row may have been hidden before.
			holder.icon.setVisibility(View.GONE);
		} else {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(this.icons[position]);
		}
		
		// set count
		if (this.counts.length <= position) {
			// The bounds check comes before the null check, so the array is never indexed past its
			// end.
			holder.countView.setVisibility(View.GONE);
		} else if (this.counts[position] == null) {
			holder.countView.setVisibility(View.GONE);
		} else {
			holder.countView.setVisibility(View.VISIBLE);
			holder.countView.setText(this.counts[position]);
		}
		
		// highlight selection
		if (position == this.selectedIndex[0]) {
			// Compared on every bind because a recycled view may still carry the highlight of
			// another position.
			convertView.setBackgroundColor(0xFFCCCCCC);
		} else {
			convertView.setBackgroundColor(0x00000000);
		}
		
		// Bold at 16 is the default; the plain-row branch below sets normal weight at 14, and both
		// are set each time because views are recycled.
		holder.label.setTypeface(null, Typeface.BOLD);
		holder.label.setTextSize(16);
		// Positions 0 to 4 only get a fixed text color and keep the selection background set
		// above.
		switch (position) {
		case 0:
			holder.label.setTextColor(Color.parseColor("#FEFB00"));
			break;
		case 1:
			holder.label.setTextColor(Color.parseColor("#AD101B"));
			break;
		case 2:
			holder.label.setTextColor(Color.parseColor("#008E00"));
			break;
		case 3:
			holder.label.setTextColor(Color.parseColor("#AA7941"));
			break;
		case 4:
			holder.label.setTextColor(Color.parseColor("#000000"));
			break;
		case 5:
			// Header rows replace any selection background with an opaque one and ignore clicks
			// and focus.
			convertView.setBackgroundColor(0xFFFFFFFF);
			convertView.setClickable(false);
			convertView.setFocusable(false);
			holder.label.setTextColor(Color.parseColor("#000000"));
			break;
		case 8:
			convertView.setBackgroundColor(0xFFFFFFFF);
			convertView.setClickable(false);
			convertView.setFocusable(false);
			holder.label.setTextColor(Color.parseColor("#000000"));
			break;
		default:
			// Other positions become headers when the label matches alphabet_name, ignoring case.
			if (this.labels.get(position).equalsIgnoreCase(context.getString(R.string.alphabet_name))) {
				convertView.setBackgroundColor(0xFFFFFFFF);
				convertView.setClickable(false);
				convertView.setFocusable(false);
				holder.label.setTextColor(Color.parseColor("#000000"));
			} else {
				// Plain rows: normal weight, smaller text and a fixed text color.
				holder.label.setTypeface(null, Typeface.NORMAL);
				holder.label.setTextColor(Color.parseColor("#FFFFFF"));
				holder.label.setTextSize(14);
			}
			break;
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		TextView label, countView;
		ImageView icon;
	}
}
