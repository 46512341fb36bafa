/*
 * The manga rows of Home, Favorites, Recent and the author search: cover, title, latest chapter,
 * views and summary (its full text in a tooltip when the screen has a tooltip layout), the
 * favourite and new marks, and in edit mode a check box that selects the row. A tap opens the
 * manga's detail screen.
 */
package com.quavilia.viet.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.viet.activity.DetailActivity;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.ClickGestureListener;
import com.quavilia.viet.common.CoverImageTask;
import com.quavilia.viet.common.Manga;

import java.util.ArrayList;
import java.util.List;

public class MangaListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Manga> mangas;
    private final ToolTipRelativeLayout toolTipLayout;
    private int selectedPosition;
    public boolean editMode = false;
    public boolean favoritesMode = false;
    public List<String> selectedItems = new ArrayList<>();

    public MangaListAdapter(Context context, ArrayList<Manga> mangas, int selectedPosition, ToolTipRelativeLayout toolTipLayout) {
        this.context = context;
        this.mangas = mangas;
        this.selectedPosition = selectedPosition;
        this.toolTipLayout = toolTipLayout;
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
        final View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.manga_cell_vi, parent, false);
        final Manga manga = mangas.get(position);
        final CheckBox checkBox = (CheckBox) row.findViewById(R.id.cbxManga);
        ImageView cover = (ImageView) row.findViewById(R.id.imgManga);

        ((TextView) row.findViewById(R.id.txtManga)).setText(manga.title.replaceAll("&amp;", "&"));
        ((TextView) row.findViewById(R.id.txtChapters)).setText(manga.chapter);
        ((TextView) row.findViewById(R.id.txtViews)).setText(manga.views);
        ((TextView) row.findViewById(R.id.txtDesc)).setText(manga.description);
        row.findViewById(R.id.imgFavorites).setVisibility(manga.favorite ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.imgNew).setVisibility(favoritesMode && manga.isNew ? View.VISIBLE : View.GONE);
        checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        checkBox.setChecked(selectedItems.contains(manga.title));
        row.setBackgroundColor(position == selectedPosition || (editMode && checkBox.isChecked()) ? Color.LTGRAY : Color.TRANSPARENT);

        cover.setImageResource(R.drawable.placeholder);
        new CoverImageTask(cover).executeOnExecutor(AppExecutors.executor, manga.coverUrl, manga.title + ".jpg", AppConfig.coverPath);

        View info = row.findViewById(R.id.btnShow);
        info.setVisibility(toolTipLayout == null || manga.description.isEmpty() ? View.GONE : View.VISIBLE);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toolTipLayout.removeAllViews();
                toolTipLayout.showToolTipForView(new ToolTip().withText(manga.description).withColor(Color.DKGRAY)
                        .withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP), view);
            }
        });

        row.findViewById(R.id.contentLayout).setOnTouchListener(new ClickGestureListener(context) {
            @Override
            public void onSingleTap() {
                if (editMode) {
                    if (!selectedItems.remove(manga.title))
                        selectedItems.add(manga.title);
                } else {
                    selectedPosition = position;
                    DetailActivity.manga = manga;
                    context.startActivity(new Intent(context, DetailActivity.class));
                }
                notifyDataSetChanged();
            }
        });
        return row;
    }
}
