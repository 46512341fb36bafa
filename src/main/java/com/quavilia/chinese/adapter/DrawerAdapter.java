/*
 * Builds drawer rows from a list of string arrays, using only the first entry of each array as the
 * label, with optional parallel arrays of icon resources and badge texts. Each getView call
 * inflates or recycles a row and fills it through a holder cached in the view tag. It greys the
 * row whose index is held in the first cell of the shared selectedRow array, then applies fixed
 * text styles by position, with position 5 drawn as a white, non-clickable row.
 */
package com.quavilia.chinese.adapter;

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
    private List<String[]> rows;
    private String[] badges;
    private int[] icons;
    private LayoutInflater inflater;

    /**
     * One-element holder that is read on every getView call. Because only the array reference is
     * kept, a caller can change selectedRow[0] and the new highlight shows after the list redraws.
     */
    private int[] selectedRow;

    public DrawerAdapter(Context c, List<String[]> rows, String[] badges, int[] icons, int[] selectedRow) {
        this.context = c;
        this.rows = rows;
        this.badges = badges;
        this.icons = icons;
        inflater = LayoutInflater.from(context);
        this.selectedRow = selectedRow;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerViewHolder holder;
        View view = convertView;

        // Inflate only when the list offers no recycled view; storing the holder as the tag lets
        // later calls skip the findViewById lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.drawer_list, null);

            holder = new DrawerViewHolder();
            holder.label = (TextView) view.findViewById(R.id.textView1);
            holder.icon = (ImageView) view.findViewById(R.id.imageView1);
            holder.countView = (TextView) view.findViewById(R.id.txt_count);
            view.setTag(holder);
        } else {
            holder = (DrawerViewHolder) view.getTag();
        }

        holder.label.setText(rows.get(position)[0]);
        // icons may be shorter than rows; for example, with 8 rows and 5 icons, positions 5 to 7
        // hide the image.
        if (icons.length <= position)
        {
            holder.icon.setVisibility(View.GONE);
        } else
        {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(icons[position]);
        }
        // A badge is shown only when the array reaches this position and its entry is non-null;
        // otherwise the count view is hidden.
        if (badges.length <= position)
        {
            holder.countView.setVisibility(View.GONE);
        } else
        {
            if (badges[position] == null)
            {
                holder.countView.setVisibility(View.GONE);
            }
            else
            {
                holder.countView.setVisibility(View.VISIBLE);
                holder.countView.setText(badges[position]);
            }
        }
        if (position == selectedRow[0])
        {
            view.setBackgroundColor(Color.LTGRAY);
        } else
        {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        // Bold 16sp is set on every row first, so a recycled view that the default branch styled
        // as normal 14sp gets it back.
        holder.label.setTypeface(null, Typeface.BOLD);
        holder.label.setTextSize(16f);
        // 根据特定的位置，设置特殊的颜色
        switch (position)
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
            // This case runs after the selection highlight, so row 5 stays white even when
            // selectedRow[0] is 5.
            case 5:
                view.setBackgroundColor(Color.WHITE);
                view.setClickable(false);
                view.setFocusable(false);
                holder.label.setTextColor(Color.parseColor("#000000"));
                break;
            // Rows from position 6 on use normal 14sp text, undoing the bold 16sp set above.
            default:
                holder.label.setTypeface(null, Typeface.NORMAL);
                holder.label.setTextColor(Color.parseColor("#FFFFFF"));
                holder.label.setTextSize(14f);
                break;
        }

        return view;
    }

    private class DrawerViewHolder {
        TextView label;
        ImageView icon;
        TextView countView;
    }
}
