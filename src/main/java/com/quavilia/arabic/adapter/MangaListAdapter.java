/*
 * Rows of the manga lists (home, search, author, favourites, recent): cover, title, latest chapter,
 * status and genres, with the new and favourite marks. Swiping shows the favourite button (in
 * favouritesMode an unfavourited row leaves the list) and the read button. In editMode a tap ticks
 * the row into selectedItems, otherwise it opens the detail screen. A row that holds only a name
 * (favourites and recent before the manga was stored) loads its details in the background.
 */
package com.quavilia.arabic.adapter;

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
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.arabic.activity.DetailActivity;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.CoverLoadTask;
import com.quavilia.arabic.common.MangaItem;
import com.quavilia.arabic.common.MangaStorage;
import com.quavilia.arabic.common.OnTouchClickListener;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MangaListAdapter extends BaseAdapter {
    public boolean editMode = false;
    public boolean favoritesMode = false;
    public Collection<String> selectedItems = new ArrayList<>();

    private final Context context;
    private final List<MangaItem> mangas;
    private final LayoutInflater inflater;
    private final ToolTipRelativeLayout tooltipLayout;
    private final List<String> loadingNames = new ArrayList<>();
    private int selectedPosition;

    public MangaListAdapter(Context context, ArrayList<MangaItem> mangas, int selectedPosition, ToolTipRelativeLayout tooltipLayout) {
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
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(R.layout.manga_cell_ar, null);
        final View rowView = view;
        final MangaItem manga = mangas.get(position);

        if (manga.link.isEmpty() && !loadingNames.contains(manga.name)) {
            loadingNames.add(manga.name);
            new DetailsTask(manga).executeOnExecutor(AppExecutors.executor);
        }

        manga.favorite = AppPrefs.getInstance(context).getList("FAVORITES").contains(manga.name);
        ((TextView) view.findViewById(R.id.txtManga)).setText(manga.name);
        ((TextView) view.findViewById(R.id.txtChapters)).setText(manga.firstChapter);
        ((TextView) view.findViewById(R.id.txtStatus)).setText(manga.status);
        ((TextView) view.findViewById(R.id.txtGenres)).setText(manga.genre);
        view.findViewById(R.id.imgNew).setVisibility(manga.isNew ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.imgFavorites).setVisibility(manga.favorite ? View.VISIBLE : View.INVISIBLE);

        ImageView cover = (ImageView) view.findViewById(R.id.imgManga);
        Bitmap image = AppPrefs.getCachedCover(manga.name + ".jpg", AppPrefs.coverPath);
        if (image != null)
            cover.setImageBitmap(image);
        else if (!manga.coverUrl.isEmpty())
            new CoverLoadTask(cover).executeOnExecutor(AppExecutors.executor, manga.coverUrl, manga.name + ".jpg", AppPrefs.coverPath);
        else
            cover.setImageResource(R.drawable.loading);

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbxManga);
        checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        checkBox.setChecked(selectedItems.contains(manga.name));
        checkBox.setClickable(false);
        view.setBackgroundColor((editMode ? checkBox.isChecked() : position == selectedPosition) ? Color.LTGRAY : Color.TRANSPARENT);

        final SwipeLayout swipe = (SwipeLayout) view.findViewById(R.id.swipe);
        swipe.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipe.setClickToClose(true);
        swipe.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottom_wrapper));
        swipe.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper2));
        swipe.removeAllSwipeListener();
        swipe.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        ImageButton favoriteButton = (ImageButton) view.findViewById(R.id.btnFavorites);
        favoriteButton.setImageResource(manga.favorite ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipe.close(true);
                ArrayList<String> favorites = AppPrefs.getInstance(context).getList("FAVORITES");
                favorites.remove(manga.name);
                if (!manga.favorite) {
                    favorites.add(0, manga.name);
                    if (MangaStorage.load(manga.name) == null)
                        MangaStorage.updateManga(manga);
                } else if (favoritesMode) {
                    mangas.remove(manga);
                }
                AppPrefs.getInstance(context).putList("FAVORITES", favorites);
                AppPrefs.listsChanged = true;
                notifyDataSetChanged();
            }
        });

        // marks every chapter of the stored manga read, or all unread again with the new mark
        boolean allRead = !manga.chapters.isEmpty();
        for (MangaItem.ChapterInfo chapter : manga.chapters)
            allRead &= chapter.read;
        final boolean markRead = !allRead;
        ImageButton readButton = (ImageButton) view.findViewById(R.id.btnRead);
        readButton.setImageResource(allRead ? R.drawable.read : R.drawable.unread);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipe.close(true);
                synchronized (MangaStorage.class) {
                    MangaItem stored = AppPrefs.reloadManga(manga);
                    for (MangaItem.ChapterInfo chapter : stored.chapters)
                        chapter.read = markRead;
                    stored.isNew = !markRead;
                    MangaStorage.updateManga(stored);
                }
                notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.contentLayout).setOnTouchListener(new OnTouchClickListener(context) {
            @Override
            public void onSingleClick() {
                YoYo.with(Techniques.Shake).duration(200).playOn(rowView);
                if (tooltipLayout != null)
                    tooltipLayout.removeAllViews();
                if (editMode) {
                    if (!selectedItems.remove(manga.name))
                        selectedItems.add(manga.name);
                    notifyDataSetChanged();
                } else {
                    selectedPosition = position;
                    rowView.setBackgroundColor(Color.LTGRAY);
                    DetailActivity.mangaItem = manga;
                    context.startActivity(new Intent(context, DetailActivity.class));
                }
            }
        });
        return view;
    }

    // Fills a row that holds only a name from the stored manga and its detail page
    private class DetailsTask extends AsyncTask<Void, Void, MangaItem> {
        private final MangaItem manga;

        DetailsTask(MangaItem manga) {
            this.manga = manga;
        }

        @Override
        protected MangaItem doInBackground(Void... params) {
            return AppPrefs.fetchManga(manga.name);
        }

        @Override
        protected void onPostExecute(MangaItem info) {
            AppPrefs.copyDetails(manga, info);
            manga.isNew = info.isNew;
            notifyDataSetChanged();
        }
    }
}
