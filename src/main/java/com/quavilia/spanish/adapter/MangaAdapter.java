package com.quavilia.spanish.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.spanish.activity.DetailActivity;
import com.quavilia.spanish.common.AppSettings;
import com.quavilia.spanish.common.CoverLoader;
import com.quavilia.spanish.common.MangaInfo;
import com.quavilia.spanish.common.MangaStorage;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The manga rows of Home, Favorites, Recent and the author search: cover, title, author, genres, views
 * and rating, the new-chapters mark and a favourite button; the info button shows the synopsis in a
 * tooltip. A tap opens the detail screen, or in edit mode selects the title.
 */
public class MangaAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<MangaInfo> items;
    private final ToolTipRelativeLayout tooltipLayout;
    private int selectedPosition;

    public boolean editMode = false;
    // in Favorites, a title unfavourited here leaves the list
    public boolean isFavorites = false;
    public Collection<String> selectedItems = new ArrayList<>();

    public MangaAdapter(Context context, ArrayList<MangaInfo> items, int selectedPosition, ToolTipRelativeLayout tooltipLayout) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.tooltipLayout = tooltipLayout;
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
    public View getView(final int position, View row, ViewGroup parent) {
        if (row == null)
            row = LayoutInflater.from(context).inflate(R.layout.manga_cell_es, parent, false);
        final MangaInfo manga = items.get(position);
        final ArrayList<String> favorites = AppSettings.getInstance(context).getStringList("FAVORITES");
        final CheckBox check = (CheckBox) row.findViewById(R.id.cbxManga);

        ((TextView) row.findViewById(R.id.txtManga)).setText(manga.title);
        ((TextView) row.findViewById(R.id.txtAuthor)).setText(manga.author);
        ((TextView) row.findViewById(R.id.txtGenres)).setText(manga.genres);
        ((TextView) row.findViewById(R.id.txtViews)).setText(manga.views.isEmpty() ? "" : manga.views + " \u2605 " + manga.rating);
        row.findViewById(R.id.imgNew).setVisibility(manga.hasNew ? View.VISIBLE : View.GONE);
        row.setBackgroundColor(position == selectedPosition && !editMode ? 0xFFD0D0D0 : 0);
        ImageView cover = (ImageView) row.findViewById(R.id.imgManga);
        if (cover.getTag() instanceof CoverLoader)
            ((CoverLoader) cover.getTag()).cancel(true); // a recycled row: the earlier title's cover must not land here
        CoverLoader coverLoader = new CoverLoader(cover);
        cover.setTag(coverLoader);
        coverLoader.executeOnExecutor(AppExecutors.executor, manga.imageUrl, manga.title + ".jpg", AppSettings.coverDir);

        check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        check.setChecked(selectedItems.contains(manga.title));
        check.setClickable(false);

        ImageButton favorite = (ImageButton) row.findViewById(R.id.btnFavorites);
        favorite.setImageResource(favorites.contains(manga.title) ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manga.favorite = !favorites.remove(manga.title);
                if (manga.favorite) {
                    favorites.add(0, manga.title);
                    if (MangaStorage.load(manga.title) == null)
                        MangaStorage.save(manga);
                } else if (isFavorites) {
                    items.remove(manga);
                }
                AppSettings.getInstance(context).putStringList("FAVORITES", favorites);
                AppSettings.favoritesChanged = true;
                notifyDataSetChanged();
            }
        });

        View info = row.findViewById(R.id.btnShow);
        info.setVisibility(tooltipLayout == null ? View.GONE : View.VISIBLE);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ToolTipView tip = tooltipLayout.showToolTipForView(new ToolTip().withText(manga.synopsis).withShadow(), v);
                tip.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                    @Override
                    public void onToolTipViewClicked(ToolTipView toolTipView) {
                        tip.remove();
                    }
                });
            }
        });

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    if (!selectedItems.remove(manga.title))
                        selectedItems.add(manga.title);
                    check.setChecked(selectedItems.contains(manga.title));
                } else {
                    selectedPosition = position;
                    DetailActivity.mangaInfo = manga;
                    context.startActivity(new Intent(context, DetailActivity.class));
                }
            }
        });
        return row;
    }
}
