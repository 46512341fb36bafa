/*
 * A row of the browse lists (home, genre, author search, favourites, recent): cover, title, latest
 * chapter, views, the description as a tooltip, and a favourite button. A tap opens the title's
 * detail screen; in edit mode (favourites) it ticks the row's check box instead.
 */
package com.quavilia.thai.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.thai.activity.DetailActivity;
import com.quavilia.thai.common.AppSettings;
import com.quavilia.thai.common.MangaItem;
import com.quavilia.thai.common.MangaStorage;
import com.quavilia.thai.common.TapListener;
import com.quavilia.thai.common.ThumbnailLoader;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class MangaListAdapter2 extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<MangaItem> mangas;
    private final ToolTipRelativeLayout tooltipLayout;
    private int selectedPosition;

    public boolean editMode = false;
    // the favourites list: a title unfavourited here leaves the list
    public boolean favoritesMode = false;
    public List<String> checkedTitles = new ArrayList<>();

    public MangaListAdapter2(Context context, ArrayList<MangaItem> mangas, int selected, ToolTipRelativeLayout tooltipLayout) {
        this.context = context;
        this.mangas = mangas;
        this.inflater = LayoutInflater.from(context);
        this.selectedPosition = selected;
        this.tooltipLayout = tooltipLayout;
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
        final View row = convertView != null ? convertView : inflater.inflate(R.layout.manga_cell_th, parent, false);
        final MangaItem manga = mangas.get(position);

        ((TextView) row.findViewById(R.id.txtManga)).setText(manga.name);
        ((TextView) row.findViewById(R.id.txtUpdate)).setText(manga.latestChapter);
        ((TextView) row.findViewById(R.id.txtViews)).setText(manga.views);

        ImageView cover = (ImageView) row.findViewById(R.id.imgManga);
        cover.setImageResource(R.drawable.placeholder);
        new ThumbnailLoader(cover).executeOnExecutor(AppExecutors.executor, manga.imageUrl, manga.name + ".jpg", AppSettings.coverPath);

        final CheckBox checkBox = (CheckBox) row.findViewById(R.id.cbxManga);
        checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        checkBox.setChecked(checkedTitles.contains(manga.name));
        checkBox.setClickable(false);
        row.setBackgroundColor(editMode ? Color.TRANSPARENT : position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT);

        final ImageButton favoriteButton = (ImageButton) row.findViewById(R.id.btnFavorites);
        favoriteButton.setImageResource(manga.favorite ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite(manga);
            }
        });

        View descButton = row.findViewById(R.id.btnShow);
        descButton.setVisibility(tooltipLayout != null && !manga.description.isEmpty() ? View.VISIBLE : View.GONE);
        descButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tooltipLayout.removeAllViews();
                tooltipLayout.showToolTipForView(new ToolTip().withText(manga.description).withColor(0xFF444444)
                        .withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP), v);
            }
        });

        row.findViewById(R.id.contentLayout).setOnTouchListener(new TapListener(context) {
            @Override
            public void onTap() {
                if (editMode) {
                    checkBox.setChecked(!checkBox.isChecked());
                    if (checkBox.isChecked())
                        checkedTitles.add(manga.name);
                    else
                        checkedTitles.remove(manga.name);
                } else {
                    selectedPosition = position;
                    row.setBackgroundColor(Color.LTGRAY);
                    DetailActivity.mangaInfo = manga;
                    context.startActivity(new Intent(context, DetailActivity.class));
                }
            }
        });
        return row;
    }

    // Adds the title to the favourites or takes it off them; the stored title gets what the row knows of it
    private void toggleFavorite(MangaItem manga) {
        ArrayList<String> favorites = AppSettings.getInstance(context).getStringList("FAVORITES");
        manga.favorite = !favorites.contains(manga.name);
        if (manga.favorite) {
            favorites.add(manga.name);
        } else {
            favorites.remove(manga.name);
            if (favoritesMode)
                mangas.remove(manga);
        }
        MangaItem stored = AppSettings.fetchManga(manga.name);
        AppSettings.mergeManga(stored, manga);
        stored.favorite = manga.favorite;
        MangaStorage.saveManga(stored);
        AppSettings.getInstance(context).putStringList("FAVORITES", favorites);
        AppSettings.listsChanged = true;
        notifyDataSetChanged();
    }
}
