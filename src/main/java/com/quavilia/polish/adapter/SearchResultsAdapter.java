package com.quavilia.polish.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavilia.manga_reader.R;
import com.quavilia.polish.activity.DetailActivity;
import com.quavilia.polish.common.Manga;

import java.util.ArrayList;

/** The titles that the search finds; a tapped one opens its detail screen. */
public class SearchResultsAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Manga> mangas;
    private int selectedPosition;

    public SearchResultsAdapter(Context context, ArrayList<Manga> mangas, int selectedPosition) {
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
        return mangas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.search_cell, null);
        ((TextView) row.findViewById(R.id.txtManga)).setText(mangas.get(position).title);
        row.setBackgroundColor(position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                v.setBackgroundColor(Color.LTGRAY);
                DetailActivity.manga = mangas.get(position);
                context.startActivity(new Intent(context, DetailActivity.class));
            }
        });
        return row;
    }
}
