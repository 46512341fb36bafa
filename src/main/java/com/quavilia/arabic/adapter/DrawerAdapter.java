/*
 * Rows of the navigation drawer: the five sections with their icons, the genres heading and the
 * genres. The arrays are shared with NavigationDrawerFragment, which changes them and calls
 * notifyDataSetChanged: badges[i] is shown beside row i, selected[0] is the highlighted row.
 */
package com.quavilia.arabic.adapter;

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
    private final LayoutInflater inflater;
    private final List<String[]> rows;
    private final String[] badges;
    private final int[] icons;
    private final int[] selected;

    public DrawerAdapter(Context context, List<String[]> rows, String[] badges, int[] icons, int[] selected) {
        this.inflater = LayoutInflater.from(context);
        this.rows = rows;
        this.badges = badges;
        this.icons = icons;
        this.selected = selected;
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
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(R.layout.drawer_list, null);
        TextView label = (TextView) view.findViewById(R.id.textView1);
        ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
        TextView count = (TextView) view.findViewById(R.id.txt_count);

        label.setText(rows.get(position)[0]);
        // the sections and the genres heading in bold, the genres below them plain
        label.setTypeface(null, position <= 5 ? Typeface.BOLD : Typeface.NORMAL);
        icon.setVisibility(position < icons.length ? View.VISIBLE : View.GONE);
        if (position < icons.length)
            icon.setImageResource(icons[position]);

        String badge = position < badges.length ? badges[position] : null;
        count.setVisibility(badge == null ? View.GONE : View.VISIBLE);
        count.setText(badge);

        view.setBackgroundColor(position == selected[0] ? Color.LTGRAY : Color.TRANSPARENT);
        return view;
    }
}
