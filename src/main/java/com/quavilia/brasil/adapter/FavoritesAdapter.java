package com.quavilia.brasil.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.daimajia.swipe.SwipeLayout;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.brasil.activity.DetailActivity;
import com.quavilia.brasil.activity.FavoritesFragment;
import com.quavilia.brasil.activity.HomeFragment;
import com.quavilia.brasil.activity.RecentFragment;
import com.quavilia.brasil.common.CoverLoader;
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

// The rows of the manga lists (home, favourites, recent, an author's titles): cover, title, latest chapter,
// status, genres and summary; swiped, a row is favourited or marked read; tapped, its detail screen opens.
public class FavoritesAdapter extends BaseAdapter {
    private Context context;
    private List<Manga> mangas;
    private LayoutInflater inflater;
    private int selectedPosition;
    private ToolTipRelativeLayout tooltipLayout;

    public boolean editMode = false;
    // in the favourites list an unfavourited row goes
    public boolean favoritesMode = false;
    public List<String> selectedItems = new ArrayList<>();
    private List<String> loadingTitles = new ArrayList<>();

    public FavoritesAdapter(Context context, ArrayList<Manga> mangas, int selectedPosition, ToolTipRelativeLayout tooltipLayout) {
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
            view = inflater.inflate(R.layout.manga_cell_pt, null);
        final View rowView = view;
        final Manga manga = mangas.get(position);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbxManga);
        final ImageView cover = (ImageView) view.findViewById(R.id.imgManga);
        ((TextView) view.findViewById(R.id.txtManga)).setText(manga.title.replaceAll("&amp;", "&"));

        // a title known by its name only (e.g. a favourite): its details come from the store first
        if (manga.url.isEmpty() && !loadingTitles.contains(manga.title)) {
            cover.setImageResource(R.drawable.placeholder);
            ((TextView) view.findViewById(R.id.txtDesc)).setText(context.getString(R.string.loading_name));
            loadingTitles.add(manga.title);
            new DetailLoadTask(position, manga).executeOnExecutor(AppExecutors.executor);
            return view;
        }

        final SwipeLayout layout = (SwipeLayout) view.findViewById(R.id.swipe);
        layout.setShowMode(SwipeLayout.ShowMode.PullOut);
        layout.setClickToClose(true);
        layout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottom_wrapper));
        layout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper2));
        final ImageButton favoriteButton = (ImageButton) view.findViewById(R.id.btnFavorites);
        final ImageButton readButton = (ImageButton) view.findViewById(R.id.btnRead);

        final boolean allRead = allChaptersRead(manga);
        readButton.setImageResource(allRead ? R.drawable.read : R.drawable.unread);
        manga.favorite = MangaUtils.getInstance(context).getStringList("FAVORITES").contains(manga.title);
        favoriteButton.setImageResource(manga.favorite ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        view.findViewById(R.id.imgFavorites).setVisibility(manga.favorite ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.imgNew).setVisibility(manga.isNew ? View.VISIBLE : View.INVISIBLE);

        ((TextView) view.findViewById(R.id.txtChapters)).setText(manga.latestChapter);
        ((TextView) view.findViewById(R.id.txtStatus)).setText(manga.info);
        ((TextView) view.findViewById(R.id.txtGenres)).setText(manga.extraInfo);
        ((TextView) view.findViewById(R.id.txtDesc)).setText(manga.summary);
        View descButton = view.findViewById(R.id.btnShow);
        descButton.setVisibility(tooltipLayout != null && manga.summary.length() >= 100 ? View.VISIBLE : View.INVISIBLE);
        descButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                tooltipLayout.removeAllViews();
                tooltipLayout.showToolTipForView(new ToolTip().withText(manga.summary).withColor(0xFF444444).withShadow()
                        .withAnimationType(ToolTip.AnimationType.FROM_TOP), button);
            }
        });

        String fileName = manga.title + ".jpg";
        Bitmap bitmap = MangaUtils.loadCover(fileName, MangaUtils.lastError);
        if (bitmap != null)
            cover.setImageBitmap(bitmap);
        else
            new CoverLoader(cover).executeOnExecutor(AppExecutors.executor, manga.imageUrl, fileName, MangaUtils.lastError);

        checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        checkBox.setChecked(selectedItems.contains(manga.title));
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(manga, rowView, checkBox.isChecked());
            }
        });
        view.setBackgroundColor((editMode ? checkBox.isChecked() : position == selectedPosition) ? Color.LTGRAY : Color.TRANSPARENT);

        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                YoYo.with(Techniques.Shake).duration(500).playOn(button);
                layout.close(true);
                Manga stored = MangaUtils.mergeSavedManga(manga);
                stored.isNew = allRead;
                for (Manga.Chapter chapter : stored.chapters)
                    chapter.read = !allRead;
                MangaRepository.saveManga(stored);
                notifyDataSetChanged();
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                YoYo.with(Techniques.Shake).duration(500).playOn(button);
                layout.close(true);
                ArrayList<String> favorites = MangaUtils.getInstance(context).getStringList("FAVORITES");
                favorites.remove(manga.title);
                if (!manga.favorite) {
                    favorites.add(0, manga.title);
                    MangaRepository.saveManga(MangaUtils.mergeSavedManga(manga));
                } else if (favoritesMode) {
                    mangas.remove(manga);
                }
                MangaUtils.getInstance(context).putStringList("FAVORITES", favorites);
                MangaUtils.dataChanged = true;
                notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.contentLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(200).playOn(rowView);
                if (tooltipLayout != null)
                    tooltipLayout.removeAllViews();
                if (editMode) {
                    checkBox.setChecked(!checkBox.isChecked());
                    select(manga, rowView, checkBox.isChecked());
                } else {
                    selectedPosition = position;
                    rowView.setBackgroundColor(Color.LTGRAY);
                    DetailActivity.currentManga = manga;
                    context.startActivity(new Intent(context, DetailActivity.class));
                }
            }
        });
        return view;
    }

    private static boolean allChaptersRead(Manga manga) {
        for (Manga.Chapter chapter : manga.chapters)
            if (!chapter.read)
                return false;
        return true;
    }

    private void select(Manga manga, View row, boolean selected) {
        selectedItems.remove(manga.title);
        if (selected)
            selectedItems.add(manga.title);
        row.setBackgroundColor(selected ? Color.LTGRAY : Color.TRANSPARENT);
    }

    // Takes the stored details of a title in and redraws its row through the list's fragment
    private class DetailLoadTask extends AsyncTask<Void, Void, Manga> {
        private final int position;
        private final Manga manga;

        DetailLoadTask(int position, Manga manga) {
            this.position = position;
            this.manga = manga;
        }

        @Override
        protected Manga doInBackground(Void... params) {
            return MangaRepository.getManga(manga.title);
        }

        // the row's manga changes on the UI thread only, as the list shows it
        @Override
        protected void onPostExecute(Manga stored) {
            if (stored != null && !stored.url.isEmpty())
                MangaUtils.mergeDetails(manga, stored);
            Fragment fragment = context instanceof FragmentActivity
                    ? ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.container) : null;
            if (manga.url.isEmpty())
                notifyDataSetChanged();
            else if (fragment instanceof HomeFragment)
                ((HomeFragment) fragment).refreshItem(position);
            else if (fragment instanceof FavoritesFragment)
                ((FavoritesFragment) fragment).refreshItemView(position);
            else if (fragment instanceof RecentFragment)
                ((RecentFragment) fragment).refreshItem(position);
            else
                notifyDataSetChanged();
        }
    }
}
