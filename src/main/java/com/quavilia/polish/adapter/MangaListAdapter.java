package com.quavilia.polish.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.polish.activity.DetailActivity;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.CoverLoadTask;
import com.quavilia.polish.common.Manga;
import com.quavilia.polish.common.MangaRepository;
import com.quavilia.polish.common.TapListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the browse, search-by-author, favourites and recent lists: cover, title, date,
 * latest chapter, views and summary (in a tooltip where the screen has one). A swipe shows the
 * favourite button; a tap opens the detail screen, or in edit mode ticks the row.
 */
public class MangaListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Manga> mangas;
    private int selectedPosition;
    private ToolTipRelativeLayout tooltipLayout;
    public boolean editMode = false;
    // the favourites list: a title that is unfavourited leaves it
    public boolean favoritesMode = false;
    public List<String> selectedNames = new ArrayList<>();

    public MangaListAdapter(Context context, ArrayList<Manga> mangas, int selectedPosition, ToolTipRelativeLayout tooltipLayout) {
        this.context = context;
        this.mangas = mangas;
        this.selectedPosition = selectedPosition;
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
        final View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.manga_cell, null);
        final Manga manga = mangas.get(position);
        final boolean favorite = AppConfig.getInstance(context).getList("FAVORITES").contains(manga.title);

        SwipeLayout swipe = (SwipeLayout) row.findViewById(R.id.swipe);
        swipe.setClickToClose(true);
        swipe.addDrag(SwipeLayout.DragEdge.Left, row.findViewById(R.id.bottom_wrapper));
        row.findViewById(R.id.bottom_wrapper2).setVisibility(View.GONE);

        ((TextView) row.findViewById(R.id.txtManga)).setText(manga.title.replaceAll("&amp;", "&"));
        ((TextView) row.findViewById(R.id.txtUpdate)).setText(manga.releaseDate);
        ((TextView) row.findViewById(R.id.txtChapters)).setText(manga.latestChapter);
        ((TextView) row.findViewById(R.id.txtViews)).setText(manga.views);
        ((TextView) row.findViewById(R.id.txtDesc)).setText(manga.description);
        row.findViewById(R.id.imgNew).setVisibility(manga.isNew ? View.VISIBLE : View.INVISIBLE);
        row.findViewById(R.id.imgFavorites).setVisibility(favorite ? View.VISIBLE : View.INVISIBLE);

        ImageView cover = (ImageView) row.findViewById(R.id.imgManga);
        Bitmap cached = AppConfig.loadCachedCover(manga.title + ".jpg", AppConfig.coverPath);
        if (cached != null)
            cover.setImageBitmap(cached);
        else
            new CoverLoadTask(cover).executeOnExecutor(AppExecutors.executor, manga.coverUrl, manga.title + ".jpg", AppConfig.coverPath);

        final CheckBox check = (CheckBox) row.findViewById(R.id.cbxManga);
        check.setClickable(false); // a tap on it is the row's tap
        check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        check.setChecked(editMode && selectedNames.contains(manga.title));
        row.setBackgroundColor(position == selectedPosition || check.isChecked() ? Color.LTGRAY : Color.TRANSPARENT);

        View show = row.findViewById(R.id.btnShow);
        show.setVisibility(tooltipLayout != null && !manga.description.isEmpty() ? View.VISIBLE : View.GONE);
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tooltipLayout.removeAllViews();
                tooltipLayout.showToolTipForView(new ToolTip().withText(manga.description).withColor(Color.DKGRAY)
                        .withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP), v);
            }
        });

        row.findViewById(R.id.btnFavorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> favorites = AppConfig.getInstance(context).getList("FAVORITES");
                favorites.remove(manga.title);
                if (!favorite) {
                    favorites.add(0, manga.title);
                    MangaRepository.saveManga(AppConfig.refreshManga(manga));
                } else if (favoritesMode) {
                    mangas.remove(manga);
                }
                AppConfig.getInstance(context).putList("FAVORITES", favorites);
                AppConfig.listsChanged = true;
                notifyDataSetChanged();
            }
        });

        swipe.findViewById(R.id.contentLayout).setOnTouchListener(new TapListener(context) {
            @Override
            public void onTap() {
                if (editMode) {
                    check.setChecked(!check.isChecked());
                    if (check.isChecked())
                        selectedNames.add(manga.title);
                    else
                        selectedNames.remove(manga.title);
                    row.setBackgroundColor(check.isChecked() ? Color.LTGRAY : Color.TRANSPARENT);
                } else {
                    selectedPosition = position;
                    row.setBackgroundColor(Color.LTGRAY);
                    DetailActivity.manga = manga;
                    context.startActivity(new Intent(context, DetailActivity.class));
                }
            }
        });
        return row;
    }
}
