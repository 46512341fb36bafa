package com.quavilia.polish.adapter;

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

/**
 * The drawer's rows: the five sections with their icons and badges, the genres header (row 5) and
 * one row per genre; the row in selected[0] is highlighted.
 */
public class NavigationAdapter extends BaseAdapter {
    private List<String[]> rows;
    private String[] badges;
    private int[] icons;
    private int[] selected;
    private LayoutInflater inflater;

    public NavigationAdapter(Context context, List<String[]> rows, String[] badges, int[] icons, int[] selected) {
        this.rows = rows;
        this.badges = badges;
        this.icons = icons;
        this.selected = selected;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.drawer_list, null);
        TextView label = (TextView) view.findViewById(R.id.textView1);
        ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
        TextView count = (TextView) view.findViewById(R.id.txt_count);

        label.setText(rows.get(position)[0]);
        icon.setVisibility(position < icons.length ? View.VISIBLE : View.GONE);
        if (position < icons.length)
            icon.setImageResource(icons[position]);
        count.setVisibility(position < badges.length && badges[position] != null ? View.VISIBLE : View.GONE);
        if (position < badges.length)
            count.setText(badges[position]);

        view.setBackgroundColor(position == selected[0] ? Color.LTGRAY : Color.TRANSPARENT);
        label.setTypeface(null, position <= 5 ? Typeface.BOLD : Typeface.NORMAL);
        if (position == 5)
            view.setBackgroundColor(Color.WHITE);
        return view;
    }
}
