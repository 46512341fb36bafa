/*
 * Rows of the manga lists (Home, search results, Recent, Favorites): cover, title, author, latest
 * chapter, views and description, a mark for new chapters and one for favorites. A tap opens the
 * detail screen, or in edit mode (with showSelection) ticks the row; the row's swipe buttons
 * favourite it and mark it read.
 */
package com.quavilia.russian.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.quavilia.russian.activity.DetailActivity;
import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.CoverLoader;
import com.quavilia.russian.common.MangaInfo;
import com.quavilia.russian.common.MangaStorage;
import com.quavilia.manga_reader.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.Collection;

public class MangaAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<MangaInfo> items;
    public boolean editMode = false;
    // Favorites: rows are ticked in edit mode, and a row that is unfavourited leaves the list
    public boolean showSelection = false;
    // titles of the ticked rows
    public Collection<String> selectedTitles = new ArrayList<>();

    public MangaAdapter(Context context, ArrayList<MangaInfo> items, int selectedPosition, ToolTipRelativeLayout tooltipLayout) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.manga_cell_ru, parent, false);
            SwipeLayout swipe = (SwipeLayout) view.findViewById(R.id.swipe);
            swipe.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottom_wrapper));
            swipe.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper2));
        }
        final MangaInfo manga = items.get(position);
        final boolean favorite = AppConfig.getInstance(context).getList("FAVORITES").contains(manga.title);
        ((TextView) view.findViewById(R.id.txtManga)).setText(manga.title);
        ((TextView) view.findViewById(R.id.txtAuthor)).setText(manga.author);
        ((TextView) view.findViewById(R.id.txtChapters)).setText(manga.lastChapter);
        ((TextView) view.findViewById(R.id.txtViews)).setText(manga.views);
        ((TextView) view.findViewById(R.id.txtDesc)).setText(manga.description);
        view.findViewById(R.id.imgNew).setVisibility(manga.hasUpdate ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.imgFavorites).setVisibility(favorite ? View.VISIBLE : View.INVISIBLE);
        ((ImageButton) view.findViewById(R.id.btnFavorites)).setImageResource(favorite ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        ImageView cover = (ImageView) view.findViewById(R.id.imgManga);
        cover.setImageResource(R.drawable.loading);
        new CoverLoader(cover).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.imageUrl, manga.title + ".jpg", AppConfig.coverPath);
        final CheckBox check = (CheckBox) view.findViewById(R.id.cbxManga);
        check.setVisibility(editMode && showSelection ? View.VISIBLE : View.GONE);
        check.setChecked(selectedTitles.contains(manga.title));

        view.findViewById(R.id.contentLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode && showSelection) {
                    check.setChecked(!check.isChecked());
                    if (check.isChecked())
                        selectedTitles.add(manga.title);
                    else
                        selectedTitles.remove(manga.title);
                } else {
                    DetailActivity.currentManga = manga;
                    context.startActivity(new Intent(context, DetailActivity.class));
                }
            }
        });
        view.findViewById(R.id.btnFavorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> favorites = AppConfig.getInstance(context).getList("FAVORITES");
                favorites.remove(manga.title);
                if (!favorite) {
                    favorites.add(0, manga.title);
                    synchronized (MangaStorage.class) {
                        MangaStorage.save(AppConfig.updateMangaInfo(manga));
                    }
                } else if (showSelection)
                    items.remove(manga);
                AppConfig.getInstance(context).putList("FAVORITES", favorites);
                AppConfig.favoritesChanged = true;
                notifyDataSetChanged();
            }
        });
        view.findViewById(R.id.btnRead).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (MangaStorage.class) {
                    MangaInfo stored = MangaStorage.load(manga.title);
                    if (stored != null) {
                        boolean allRead = true;
                        for (MangaInfo.ChapterInfo chapter : stored.chapters)
                            allRead = allRead && chapter.read;
                        for (MangaInfo.ChapterInfo chapter : stored.chapters)
                            chapter.read = !allRead;
                        stored.hasUpdate = manga.hasUpdate = false;
                        MangaStorage.save(stored);
                    }
                }
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
