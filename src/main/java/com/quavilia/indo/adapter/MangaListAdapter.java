package com.quavilia.indo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.indo.activity.DetailActivity;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.indo.common.CoverLoadTask;
import com.quavilia.indo.common.MangaEntry;
import com.quavilia.indo.common.MangaStorage;
import com.quavilia.indo.common.SingleTapListener;
import com.quavilia.manga_reader.R;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/** Rows of the home, author, favourites and recent lists: cover, title, status, views, latest chapter. */
public class MangaListAdapter extends BaseAdapter {

    public boolean editMode = false;
    public boolean favoritesMode = false;
    public List<String> selectedTitles = new ArrayList<>();

    private final Context context;
    private final List<MangaEntry> mangas;
    private final LayoutInflater inflater;
    private final ToolTipRelativeLayout tooltipLayout;
    private final List<String> loadingTitles = new ArrayList<>();
    private int selectedPosition;

    public MangaListAdapter(Context context, ArrayList<MangaEntry> mangas, int selectedPosition,
                            ToolTipRelativeLayout tooltipLayout) {
        this.context = context;
        this.mangas = mangas;
        this.inflater = LayoutInflater.from(context);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View row = convertView != null ? convertView : inflater.inflate(R.layout.manga_cell, null);
        final MangaEntry manga = mangas.get(position);
        final CheckBox checkBox = row.findViewById(R.id.cbxManga);
        ImageView cover = row.findViewById(R.id.imgManga);
        ((TextView) row.findViewById(R.id.txtManga)).setText(manga.title.replaceAll("&amp;", "&"));
        ((TextView) row.findViewById(R.id.txtUpdate)).setText(manga.status);
        ((TextView) row.findViewById(R.id.txtViews)).setText(manga.views);
        ((TextView) row.findViewById(R.id.txtChapters)).setText(manga.chapters.isEmpty() ? "" : manga.chapters.get(0).title);
        ((TextView) row.findViewById(R.id.txtDesc)).setText(manga.description);

        // a title of the favourites or recent list that was never stored: its details come from the site
        if (manga.url.isEmpty()) {
            cover.setImageResource(R.drawable.loading);
            if (!loadingTitles.contains(manga.title)) {
                loadingTitles.add(manga.title);
                new InfoLoadTask(manga).executeOnExecutor(AppExecutors.executor);
            }
        } else {
            Bitmap image = AppSettings.loadCover(manga.title + ".jpg", AppSettings.coverDir);
            if (image != null)
                cover.setImageBitmap(image);
            else
                new CoverLoadTask(cover).executeOnExecutor(AppExecutors.executor, manga.coverUrl, manga.title + ".jpg", AppSettings.coverDir);
        }

        final boolean favorite = AppSettings.getInstance(context).getStringList("FAVORITES").contains(manga.title);
        manga.isFavorite = favorite;
        row.findViewById(R.id.imgFavorites).setVisibility(favorite ? View.VISIBLE : View.INVISIBLE);
        row.findViewById(R.id.imgNew).setVisibility(manga.hasNew ? View.VISIBLE : View.INVISIBLE);
        checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        checkBox.setChecked(selectedTitles.contains(manga.title));
        checkBox.setClickable(false);
        row.setBackgroundColor(position == selectedPosition || (editMode && checkBox.isChecked()) ? Color.LTGRAY : Color.TRANSPARENT);

        final SwipeLayout swipeLayout = row.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.setClickToClose(true);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, row.findViewById(R.id.bottom_wrapper));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, row.findViewById(R.id.bottom_wrapper2));
        if (convertView == null) swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        ImageButton favoriteButton = row.findViewById(R.id.btnFavorites);
        favoriteButton.setImageResource(favorite ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);
                swipeLayout.close(true);
                ArrayList<String> favorites = AppSettings.getInstance(context).getStringList("FAVORITES");
                favorites.remove(manga.title);
                if (!favorite) {
                    favorites.add(0, manga.title);
                    if (MangaStorage.loadManga(manga.title) == null)
                        MangaStorage.saveManga(manga);
                } else if (favoritesMode) {
                    mangas.remove(manga);
                }
                AppSettings.getInstance(context).putStringList("FAVORITES", favorites);
                AppSettings.listsChanged = true;
                notifyDataSetChanged();
            }
        });

        boolean allRead = !manga.chapters.isEmpty();
        for (MangaEntry.ChapterEntry chapter : manga.chapters)
            allRead = allRead && chapter.read;
        final boolean read = allRead;
        ImageButton readButton = row.findViewById(R.id.btnRead);
        readButton.setImageResource(read ? R.drawable.read : R.drawable.unread);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);
                swipeLayout.close(true);
                MangaEntry theManga = AppSettings.reload(manga);
                theManga.hasNew = false;
                for (MangaEntry.ChapterEntry chapter : theManga.chapters)
                    chapter.read = !read;
                MangaStorage.saveManga(theManga);
                notifyDataSetChanged();
            }
        });

        row.findViewById(R.id.btnShow).setVisibility(tooltipLayout != null && !manga.description.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        row.findViewById(R.id.btnShow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tooltipLayout.removeAllViews();
                tooltipLayout.showToolTipForView(new ToolTip().withText(manga.description).withColor(Color.DKGRAY)
                        .withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP), view);
            }
        });

        row.findViewById(R.id.contentLayout).setOnTouchListener(new SingleTapListener(context) {
            @Override
            public void onTap() {
                YoYo.with(Techniques.Shake).duration(200).playOn(row);
                if (tooltipLayout != null)
                    tooltipLayout.removeAllViews();
                if (editMode) {
                    if (!selectedTitles.remove(manga.title))
                        selectedTitles.add(manga.title);
                    notifyDataSetChanged();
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

    private class InfoLoadTask extends AsyncTask<Void, Void, MangaEntry> {
        private final MangaEntry manga;

        InfoLoadTask(MangaEntry manga) {
            this.manga = manga;
        }

        @Override
        protected MangaEntry doInBackground(Void... params) {
            return AppSettings.fetchManga(manga.title);
        }

        @Override
        protected void onPostExecute(MangaEntry info) {
            if (!info.url.isEmpty()) {
                AppSettings.copyInfo(manga, info);
                notifyDataSetChanged();
            }
        }
    }
}
