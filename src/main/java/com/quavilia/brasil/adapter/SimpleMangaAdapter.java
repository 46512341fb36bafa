package com.quavilia.brasil.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.brasil.activity.DetailActivity;
import com.quavilia.brasil.common.CoverLoader;
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

// The search results: cover, title and summary (the whole of a long one in a tooltip); a tap stores the
// title when it is new and opens its detail screen.
public class SimpleMangaAdapter extends BaseAdapter {
    private Context context;
    private List<Manga> mangas;
    private LayoutInflater inflater;
    private int selectedPosition;
    private ToolTipRelativeLayout tooltipLayout;

    public SimpleMangaAdapter(Context context, ArrayList<Manga> mangas, int selectedPosition, ToolTipRelativeLayout tooltipLayout) {
        this.context = context;
        this.mangas = mangas;
        inflater = LayoutInflater.from(context);
        this.selectedPosition = selectedPosition;
        this.tooltipLayout = tooltipLayout;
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
            view = inflater.inflate(R.layout.search_cell_pt, null);
        final Manga manga = mangas.get(position);
        ((TextView) view.findViewById(R.id.txtManga)).setText(manga.title.replaceAll("&amp;", "&"));
        ((TextView) view.findViewById(R.id.txtDesc)).setText(manga.summary);
        view.findViewById(R.id.imgFavorites).setVisibility(manga.favorite ? View.VISIBLE : View.INVISIBLE);
        new CoverLoader((ImageView) view.findViewById(R.id.imgManga)).executeOnExecutor(AppExecutors.executor,
                manga.imageUrl, manga.title + ".jpg", MangaUtils.lastError);
        View descButton = view.findViewById(R.id.btnShow);
        descButton.setVisibility(manga.summary.length() >= 100 ? View.VISIBLE : View.INVISIBLE);
        descButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                tooltipLayout.removeAllViews();
                tooltipLayout.showToolTipForView(new ToolTip().withText(manga.summary).withColor(0xFF444444).withShadow()
                        .withAnimationType(ToolTip.AnimationType.FROM_TOP), button);
            }
        });
        view.setBackgroundColor(position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                v.setBackgroundColor(Color.LTGRAY);
                tooltipLayout.removeAllViews();
                if (MangaRepository.getManga(manga.title) == null)
                    MangaRepository.saveManga(manga);
                DetailActivity.currentManga = manga;
                context.startActivity(new Intent(context, DetailActivity.class));
            }
        });
        return view;
    }
}
