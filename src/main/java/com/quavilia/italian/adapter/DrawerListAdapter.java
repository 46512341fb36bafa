package com.quavilia.italian.adapter;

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

// Rows of the navigation drawer: the sections with their icons (the Favorites row with its badge), the
// "Genres" heading and the filters.
public class DrawerListAdapter extends BaseAdapter {
    private final List<String[]> rows;
    private final String[] badges;
    private final int[] icons;
    private final int[] selectedRow;
    private final LayoutInflater inflater;

    public DrawerListAdapter(Context context, List<String[]> rows, String[] badges, int[] icons, int[] selectedRow) {
        this.rows = rows;
        this.badges = badges;
        this.icons = icons;
        this.selectedRow = selectedRow;
        this.inflater = LayoutInflater.from(context);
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
    public boolean isEnabled(int position) {
        return position != icons.length;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(R.layout.drawer_list, null);
        TextView label = (TextView) view.findViewById(R.id.textView1);
        ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
        TextView count = (TextView) view.findViewById(R.id.txt_count);

        label.setText(rows.get(position)[0]);
        icon.setVisibility(position < icons.length ? View.VISIBLE : View.GONE);
        if (position < icons.length)
            icon.setImageResource(icons[position]);
        String badge = position < badges.length ? badges[position] : null;
        count.setVisibility(badge == null ? View.GONE : View.VISIBLE);
        count.setText(badge);

        boolean section = position <= icons.length;
        label.setTypeface(null, section ? Typeface.BOLD : Typeface.NORMAL);
        label.setTextColor(position == icons.length ? Color.DKGRAY : Color.BLACK);
        view.setBackgroundColor(position == selectedRow[0] ? Color.LTGRAY : Color.TRANSPARENT);
        return view;
    }
}
