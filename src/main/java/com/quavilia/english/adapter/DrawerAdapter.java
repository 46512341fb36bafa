/*
 * Supplies the rows of a navigation drawer list, each with a title, an optional icon and an
 * optional count badge. The constructor takes parallel arrays indexed by row position. The titles
 * list alone sets the row count, and when the icon or count array is shorter, later rows hide that
 * view. Only the first element of selectedIndex is read, on every bind, so the caller can move the
 * highlight by writing to it and redrawing the list. Text style is chosen by position, and rows 5,
 * 8 and any row titled like the alphabet string get a white background.
 */
package com.quavilia.english.adapter;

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

public class DrawerAdapter extends BaseAdapter {

	private Context context;
	private List<String> titles;
	private LayoutInflater inflater;
	private String[] counts;
	private int[] icons;
	/**
	 * One-element holder for the highlighted position, read again on every getView call.
	 */
	private int[] selectedIndex;

	public DrawerAdapter(Context context, List<String> titles, String[] countTitles, int[] icons, int[] selectedIndex)
	{
		this.context = context;
		this.titles = titles;
		this.counts = countTitles;
		this.icons = icons;
		inflater = LayoutInflater.from(this.context);
		this.selectedIndex = selectedIndex;
	}

	@Override
	public int getCount() {
		// Only titles decides the number of rows, so icons and counts may be shorter than it
		// without error.
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object or stable id is exposed: getItem always returns null and getItemId always
		// returns 0.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawerViewHolder holder;

		// A row is inflated and its views cached in a holder only when no recycled view is
		// offered. Otherwise the holder stored as the tag is reused, so every visibility, color
		// and size below must be set again explicitly on each bind.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.drawer_list, null);
			holder = new DrawerViewHolder();

			holder.label = (TextView) convertView.findViewById(R.id.textView1);
			holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.countView = (TextView) convertView.findViewById(R.id.txt_count);
			convertView.setTag(holder);

		} else {

			holder = (DrawerViewHolder) convertView.getTag();
		}

		holder.label.setText(titles.get(position));

		// Positions past the end of icons hide the icon. For example, with 5 icons, rows 5 and up
		// show none.
		if (icons.length <= position) {

			holder.icon.setVisibility(View.GONE);

		} else {

			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(icons[position]);
		}

		// The count is hidden both when the position is past the end of counts and when its entry
		// is null.
		if (counts.length <= position) {
			holder.countView.setVisibility(View.GONE);

		} else {

			if (counts[position] == null) {

				holder.countView.setVisibility(View.GONE);

			} else {

				holder.countView.setVisibility(View.VISIBLE);
				holder.countView.setText(counts[position]);
			}
		}

		// default Item selection
		if(position == selectedIndex[0])
		{
			// Highlights the selected row. The switch below can still replace this background with
			// white for rows 5, 8 and alphabet-titled rows.
			convertView.setBackgroundColor(Color.LTGRAY);
		}
		else {

			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		// customize text views
		holder.label.setTypeface(null, Typeface.BOLD);
		// Bold 16 is applied to every row first, and the default branch resets plain rows to
		// normal 14, so a recycled row never keeps the wrong style.
		holder.label.setTextSize(16);
		
		// Each of positions 0 to 4 gets a fixed label color.
		switch(position)
        {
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

				// Positions 5 and 8 get a white background over any highlight, black text, and are
				// marked neither clickable nor focusable.
				convertView.setBackgroundColor(Color.WHITE);
				convertView.setClickable(false);
				convertView.setFocusable(false);
                holder.label.setTextColor(Color.parseColor("#000000"));
                break;

            case 8:

				convertView.setBackgroundColor(Color.WHITE);
				convertView.setClickable(false);
				convertView.setFocusable(false);
                holder.label.setTextColor(Color.parseColor("#000000"));
                break;

            default:

                // For any other position, a title equal to the alphabet string, ignoring case, is
                // styled like rows 5 and 8. Every remaining row gets white normal 14-point text.
                if (titles.get(position).equalsIgnoreCase(context.getString(R.string.alphabet_name))) {

					convertView.setBackgroundColor(Color.WHITE);
					convertView.setClickable(false);
					convertView.setFocusable(false);
					holder.label.setTextColor(Color.parseColor("#000000"));

                } else {

					holder.label.setTypeface(null, Typeface.NORMAL);
					holder.label.setTextColor(Color.parseColor("#FFFFFF"));
					holder.label.setTextSize(14);
				}
                break;
        }
        return convertView;
    }

	// Holds the views of one drawer row
	private class DrawerViewHolder {

		TextView label;
		ImageView icon;
		TextView countView;
	}
}
