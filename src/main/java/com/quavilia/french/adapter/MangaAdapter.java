package com.quavilia.french.adapter;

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
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.french.activity.DetailActivity;
import com.quavilia.french.activity.FavoritesFragment;
import com.quavilia.french.activity.HomeFragment;
import com.quavilia.french.activity.RecentFragment;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.ClickTouchListener;
import com.quavilia.french.common.CoverLoader;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.french.common.MangaRepository;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

// The rows of the manga lists (home, favourites, recent, an author's titles): cover, title, update,
// first chapter, genres, views, rating and summary; swiped, a row is favourited or marked read.
public class MangaAdapter extends BaseAdapter {
    private Context context;
    private List<MangaInfo> mangas;
    private LayoutInflater inflater;
    private int selectedPosition;
    private ToolTipRelativeLayout tooltipLayout;

    public boolean editMode = false;
    // in the favourites list an unfavourited row goes
    public boolean favoritesMode = false;
    public List<String> selectedNames = new ArrayList<>();
    private List<String> loadingTitles = new ArrayList<>();

    public MangaAdapter(Context context, ArrayList<MangaInfo> mangas, int selectedPosition, ToolTipRelativeLayout tooltipLayout) {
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
        final MangaViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.manga_cell_fr, null);
            holder = new MangaViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.txtManga);
            holder.updateView = (TextView) view.findViewById(R.id.txtUpdate);
            holder.chaptersView = (TextView) view.findViewById(R.id.txtChapters);
            holder.genresView = (TextView) view.findViewById(R.id.txtGenres);
            holder.viewsView = (TextView) view.findViewById(R.id.txtViews);
            holder.ratingView = (TextView) view.findViewById(R.id.txtRating);
            holder.descView = (TextView) view.findViewById(R.id.txtDesc);
            holder.coverView = (ImageView) view.findViewById(R.id.imgManga);
            holder.newBadge = (ImageView) view.findViewById(R.id.imgNew);
            holder.favoritesBadge = (ImageView) view.findViewById(R.id.imgFavorites);
            holder.checkBox = (CheckBox) view.findViewById(R.id.cbxManga);
            holder.descButton = (ImageButton) view.findViewById(R.id.btnShow);
            view.setTag(holder);
        } else {
            holder = (MangaViewHolder) view.getTag();
        }
        holder.position = position;

        final MangaInfo manga = mangas.get(position);
        final View rowView = view;
        holder.titleView.setText(manga.title.replaceAll("&amp;", "&"));

        // a title known by its name only (e.g. a favourite): its details come from the store first
        if (manga.url.isEmpty() && !loadingTitles.contains(manga.title)) {
            holder.coverView.setImageResource(R.drawable.placeholder);
            holder.descView.setText(context.getString(R.string.loading_name));
            loadingTitles.add(manga.title);
            new DetailLoadTask(holder, manga).executeOnExecutor(AppExecutors.executor);
            return view;
        }

        final SwipeLayout layout = (SwipeLayout) view.findViewById(R.id.swipe);
        layout.setShowMode(SwipeLayout.ShowMode.PullOut);
        layout.setClickToClose(true);
        layout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottom_wrapper));
        layout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper2));
        final ImageButton favoriteButton = (ImageButton) layout.findViewById(R.id.btnFavorites);
        final ImageButton readButton = (ImageButton) layout.findViewById(R.id.btnRead);
        layout.removeAllSwipeListener();
        layout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(favoriteButton);
                YoYo.with(Techniques.Tada).duration(500).playOn(readButton);
            }
        });

        boolean allRead = true;
        for (MangaInfo.ChapterInfo chapter : manga.chapters)
            allRead = allRead && chapter.read;
        readButton.setImageResource(allRead ? R.drawable.read : R.drawable.unread);
        readButton.setTag(allRead ? 1 : 0);

        manga.isFavorite = AppPrefs.getInstance(context).getStringList("FAVORITES").contains(manga.title);
        favoriteButton.setImageResource(manga.isFavorite ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        favoriteButton.setTag(manga.isFavorite ? 1 : 0);
        holder.favoritesBadge.setVisibility(manga.isFavorite ? View.VISIBLE : View.INVISIBLE);
        holder.newBadge.setVisibility(manga.isNew ? View.VISIBLE : View.INVISIBLE);

        holder.updateView.setText(manga.lastUpdate.replaceAll(", .*", ""));
        holder.chaptersView.setText(manga.firstChapter);
        holder.genresView.setText(manga.genres);
        holder.viewsView.setText(manga.views);
        holder.ratingView.setText(manga.rating);
        holder.descView.setText(manga.summary);
        holder.descButton.setVisibility(tooltipLayout != null && manga.summary.length() >= 100 ? View.VISIBLE : View.INVISIBLE);
        holder.descButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                tooltipLayout.removeAllViews();
                tooltipLayout.showToolTipForView(new ToolTip().withText(manga.summary).withColor(0xFF444444).withShadow()
                        .withAnimationType(ToolTip.AnimationType.FROM_TOP), button);
            }
        });

        String fileName = manga.title + ".jpg";
        Bitmap cover = AppPrefs.loadCover(fileName, AppPrefs.coverPath);
        if (cover != null)
            holder.coverView.setImageBitmap(cover);
        else
            new CoverLoader(holder.coverView).executeOnExecutor(AppExecutors.executor, manga.coverUrl, fileName, AppPrefs.coverPath);

        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectedNames.contains(manga.title));
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(manga, rowView, holder.checkBox.isChecked());
            }
        });
        view.setBackgroundColor((editMode ? holder.checkBox.isChecked() : position == selectedPosition) ? Color.LTGRAY : Color.TRANSPARENT);

        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                YoYo.with(Techniques.Shake).duration(500).playOn(button);
                layout.close(true);
                boolean read = (Integer) readButton.getTag() == 0;
                MangaInfo stored = AppPrefs.mergeSavedManga(manga);
                stored.isNew = !read;
                for (MangaInfo.ChapterInfo chapter : stored.chapters)
                    chapter.read = read;
                MangaRepository.saveManga(stored);
                notifyDataSetChanged();
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                YoYo.with(Techniques.Shake).duration(500).playOn(button);
                layout.close(true);
                ArrayList<String> favorites = AppPrefs.getInstance(context).getStringList("FAVORITES");
                favorites.remove(manga.title);
                if ((Integer) favoriteButton.getTag() == 0) {
                    favorites.add(0, manga.title);
                    MangaRepository.saveManga(AppPrefs.mergeSavedManga(manga));
                } else if (favoritesMode) {
                    mangas.remove(manga);
                }
                AppPrefs.getInstance(context).putStringList("FAVORITES", favorites);
                AppPrefs.listsChanged = true;
                notifyDataSetChanged();
            }
        });

        layout.findViewById(R.id.contentLayout).setOnTouchListener(new ClickTouchListener(context) {
            @Override
            public void onTap() {
                YoYo.with(Techniques.Shake).duration(200).playOn(rowView);
                if (tooltipLayout != null)
                    tooltipLayout.removeAllViews();
                if (editMode) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    select(manga, rowView, holder.checkBox.isChecked());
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

    private void select(MangaInfo manga, View row, boolean selected) {
        selectedNames.remove(manga.title);
        if (selected)
            selectedNames.add(manga.title);
        row.setBackgroundColor(selected ? Color.LTGRAY : Color.TRANSPARENT);
    }

    // Takes the stored details of a title in and redraws its row through the list's fragment
    private class DetailLoadTask extends AsyncTask<Void, Void, MangaInfo> {
        private final MangaViewHolder holder;
        private final MangaInfo manga;

        DetailLoadTask(MangaViewHolder holder, MangaInfo manga) {
            this.holder = holder;
            this.manga = manga;
        }

        @Override
        protected MangaInfo doInBackground(Void... params) {
            return AppPrefs.fetchManga(manga.title);
        }

        // the row's manga changes on the UI thread only, as the list shows it
        @Override
        protected void onPostExecute(MangaInfo stored) {
            if (!stored.url.isEmpty())
                AppPrefs.mergeDetails(manga, stored);
            if (manga.url.isEmpty()) {
                holder.descView.setText("");
                return;
            }
            Fragment fragment = context instanceof FragmentActivity
                    ? ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.container) : null;
            if (fragment instanceof HomeFragment)
                ((HomeFragment) fragment).updateItem(holder.position);
            else if (fragment instanceof FavoritesFragment)
                ((FavoritesFragment) fragment).updateItem(holder.position);
            else if (fragment instanceof RecentFragment)
                ((RecentFragment) fragment).updateItem(holder.position);
            else
                notifyDataSetChanged();
        }
    }

    private class MangaViewHolder {
        TextView titleView, updateView, chaptersView, genresView, viewsView, ratingView, descView;
        ImageView coverView, newBadge, favoritesBadge;
        CheckBox checkBox;
        ImageButton descButton;
        int position;
    }
}
