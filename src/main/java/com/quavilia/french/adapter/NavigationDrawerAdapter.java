package com.quavilia.french.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilia.french.common.AppPrefs;
import com.quavilia.manga_reader.R;

import java.util.List;

// The drawer's rows: the five sections with their icons (Favorites with its badge), the genres
// header and genres, the alphabet header and letters; the checked row is grey.
public class NavigationDrawerAdapter extends BaseAdapter {
    private static final String[] SECTION_COLORS = {"#1565C0", "#AD101B", "#008E00", "#AA7941", "#000000"};

    private List<String[]> rows;
    private String[] badges;
    private int[] icons;
    private int[] checked;
    private LayoutInflater inflater;

    public NavigationDrawerAdapter(Context context, List<String[]> rows, String[] badges, int[] icons, int[] checked) {
        this.rows = rows;
        this.badges = badges;
        this.icons = icons;
        this.checked = checked;
        inflater = LayoutInflater.from(context);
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
        icon.setVisibility(position < icons.length ? View.VISIBLE : View.GONE);
        if (position < icons.length)
            icon.setImageResource(icons[position]);
        boolean badge = position < badges.length && badges[position] != null;
        count.setVisibility(badge ? View.VISIBLE : View.GONE);
        count.setText(badge ? badges[position] : "");
        view.setBackgroundColor(position == checked[0] ? Color.LTGRAY : Color.TRANSPARENT);

        boolean header = position == 5 || position == AppPrefs.sectionNames.length + 6;
        label.setTypeface(null, position < 5 || header ? Typeface.BOLD : Typeface.NORMAL);
        label.setTextSize(position < 5 || header ? 16f : 14f);
        label.setTextColor(Color.parseColor(position < 5 ? SECTION_COLORS[position] : header ? "#000000" : "#333333"));
        if (header)
            view.setBackgroundColor(Color.WHITE);
        return view;
    }
}
