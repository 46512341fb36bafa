package com.quavilia.french.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavilia.french.activity.DetailActivity;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.french.common.MangaRepository;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

// The search screen's rows: one title each; a tap opens its detail screen.
public class SearchResultAdapter extends BaseAdapter {
    private Context context;
    private List<MangaInfo> mangas;
    private LayoutInflater inflater;
    private int selectedPosition;

    public SearchResultAdapter(Context context, ArrayList<MangaInfo> mangas, int selectedPosition) {
        this.context = context;
        this.mangas = mangas;
        inflater = LayoutInflater.from(context);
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
            view = inflater.inflate(R.layout.search_cell_fr, null);
        ((TextView) view.findViewById(R.id.txtManga)).setText(mangas.get(position).title.replaceAll("&amp;", "&"));
        view.setBackgroundColor(position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                v.setBackgroundColor(Color.LTGRAY);
                MangaInfo manga = mangas.get(position);
                if (MangaRepository.findManga(manga.title) == null)
                    MangaRepository.saveManga(manga);
                DetailActivity.currentManga = manga;
                context.startActivity(new Intent(context, DetailActivity.class));
            }
        });
        return view;
    }
}
