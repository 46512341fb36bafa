/*
 * Rows of the site's whole title list in SearchActivity: the title only; a tap opens the manga's
 * detail screen.
 */
package com.quavilia.arabic.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavilia.arabic.activity.DetailActivity;
import com.quavilia.arabic.common.MangaItem;

import java.util.ArrayList;

public class MangaListAdapter2 extends BaseAdapter {
    private final Context context;
    private final ArrayList<MangaItem> mangas;
    private int selectedPosition;

    public MangaListAdapter2(Context context, ArrayList<MangaItem> mangas, int selectedPosition) {
        this.context = context;
        this.mangas = mangas;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return mangas.size();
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
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null);
        ((TextView) view.findViewById(android.R.id.text1)).setText(mangas.get(position).name);
        view.setBackgroundColor(position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                v.setBackgroundColor(Color.LTGRAY);
                DetailActivity.mangaItem = mangas.get(position);
                context.startActivity(new Intent(context, DetailActivity.class));
            }
        });
        return view;
    }
}
