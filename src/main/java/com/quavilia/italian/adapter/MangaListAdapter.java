package com.quavilia.italian.adapter;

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
import com.quavilia.italian.activity.DetailActivity;
import com.quavilia.italian.activity.FavoritesFragment;
import com.quavilia.italian.activity.HomeFragment;
import com.quavilia.italian.activity.RecentFragment;
import com.quavilia.italian.common.AppConfig;
import com.quavilia.italian.common.CoverLoader;
import com.quavilia.italian.common.MangaItem;
import com.quavilia.italian.common.MangaStore;
import com.quavilia.italian.common.TapListener;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

// Rows of the home, search, favourites and recent lists: a tap opens the detail screen, the swipe
// buttons favourite the title and mark it read; a row without its details gets them in the background.
public class MangaListAdapter extends BaseAdapter {
    private final Context context;
    private final List<MangaItem> items;
    private final LayoutInflater inflater;
    private int selectedPosition;
    private final ToolTipRelativeLayout tooltipLayout;
    private final List<String> loadingTitles = new ArrayList<>();

    public boolean editMode = false;
    // the favourites list: a row that is unfavourited goes
    public boolean favoritesList = false;
    public List<String> selectedTitles = new ArrayList<>();

    public MangaListAdapter(Context context, ArrayList<MangaItem> items, int selectedPosition, ToolTipRelativeLayout tooltipLayout) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.selectedPosition = selectedPosition;
        this.tooltipLayout = tooltipLayout;
    }

    @Override
    public int getCount() {
        return items.size();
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
        final ViewHolder holder;
        if (!(convertView != null && convertView.getTag() instanceof ViewHolder)) { // HomeFragment.refreshItemAt may hand in the list's footer
            convertView = inflater.inflate(R.layout.manga_cell, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.txtManga);
            holder.updateView = (TextView) convertView.findViewById(R.id.txtUpdate);
            holder.chaptersView = (TextView) convertView.findViewById(R.id.txtChapters);
            holder.viewsView = (TextView) convertView.findViewById(R.id.txtViews);
            holder.descView = (TextView) convertView.findViewById(R.id.txtDesc);
            holder.coverView = (ImageView) convertView.findViewById(R.id.imgManga);
            holder.newView = (ImageView) convertView.findViewById(R.id.imgNew);
            holder.favoriteView = (ImageView) convertView.findViewById(R.id.imgFavorites);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbxManga);
            holder.showButton = (ImageButton) convertView.findViewById(R.id.btnShow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.position = position;

        final MangaItem manga = items.get(position);
        final View rowView = convertView;
        holder.titleView.setText(manga.title);
        holder.updateView.setText(manga.status);
        holder.chaptersView.setText(manga.latestChapter);
        holder.viewsView.setText(manga.views);
        holder.descView.setText(manga.description);
        holder.newView.setVisibility(manga.isNew ? View.VISIBLE : View.INVISIBLE);

        // details not loaded yet: load them in the background once per title
        if (manga.coverUrl.isEmpty()) {
            holder.coverView.setImageResource(R.drawable.loading);
            if (!loadingTitles.contains(manga.title)) {
                loadingTitles.add(manga.title);
                new DetailsTask(holder, manga).executeOnExecutor(AppExecutors.executor);
            }
        } else {
            String cover = manga.title + ".jpg";
            Bitmap bitmap = AppConfig.loadBitmap(AppConfig.sanitizePath(cover), AppConfig.coverPath);
            if (bitmap != null)
                holder.coverView.setImageBitmap(bitmap);
            else
                new CoverLoader(holder.coverView).executeOnExecutor(AppExecutors.executor, manga.coverUrl, cover, AppConfig.coverPath);
        }

        if (tooltipLayout != null && manga.description.length() >= 100) {
            holder.showButton.setVisibility(View.VISIBLE);
            holder.showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    tooltipLayout.removeAllViews();
                    tooltipLayout.showToolTipForView(new ToolTip().withText(manga.description).withColor(Color.DKGRAY)
                            .withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP), v);
                }
            });
        } else {
            holder.showButton.setVisibility(View.INVISIBLE);
        }

        final SwipeLayout layout = (SwipeLayout) convertView.findViewById(R.id.swipe);
        layout.setShowMode(SwipeLayout.ShowMode.PullOut);
        layout.setClickToClose(true);
        layout.addDrag(SwipeLayout.DragEdge.Left, convertView.findViewById(R.id.bottom_wrapper));
        layout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper2));

        manga.isFavorite = AppConfig.getInstance(context).getList("FAVORITES").contains(manga.title);
        holder.favoriteView.setVisibility(manga.isFavorite ? View.VISIBLE : View.INVISIBLE);
        final ImageButton favoriteButton = (ImageButton) layout.findViewById(R.id.btnFavorites);
        favoriteButton.setImageResource(manga.isFavorite ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                layout.close(true);
                ArrayList<String> favorites = AppConfig.getInstance(context).getList("FAVORITES");
                favorites.remove(manga.title);
                if (!manga.isFavorite) {
                    favorites.add(0, manga.title);
                    MangaStore.saveManga(AppConfig.reloadManga(manga));
                } else if (favoritesList) {
                    items.remove(manga);
                }
                AppConfig.getInstance(context).putList("FAVORITES", favorites);
                AppConfig.dataChanged = true;
                notifyDataSetChanged();
            }
        });

        boolean readAll = !manga.chapters.isEmpty();
        for (MangaItem.ChapterInfo chapter : manga.chapters)
            readAll = readAll && chapter.read;
        final ImageButton readButton = (ImageButton) layout.findViewById(R.id.btnRead);
        readButton.setImageResource(readAll ? R.drawable.read : R.drawable.unread);
        readButton.setTag(readAll ? 1 : 0);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                layout.close(true);
                boolean read = (Integer) v.getTag() == 0;
                MangaItem stored = AppConfig.reloadManga(manga);
                stored.isNew = false;
                for (MangaItem.ChapterInfo chapter : stored.chapters)
                    chapter.read = read;
                MangaStore.saveManga(stored);
                notifyDataSetChanged();
            }
        });

        if (editMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectedTitles.contains(manga.title));
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(manga, holder.checkBox.isChecked());
                }
            });
            rowView.setBackgroundColor(holder.checkBox.isChecked() ? Color.LTGRAY : Color.TRANSPARENT);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            rowView.setBackgroundColor(position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT);
        }

        convertView.findViewById(R.id.contentLayout).setOnTouchListener(new TapListener(context) {
            @Override
            public void onTap() {
                YoYo.with(Techniques.Shake).duration(200).playOn(rowView);
                if (tooltipLayout != null)
                    tooltipLayout.removeAllViews();
                if (editMode) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    select(manga, holder.checkBox.isChecked());
                    rowView.setBackgroundColor(holder.checkBox.isChecked() ? Color.LTGRAY : Color.TRANSPARENT);
                } else {
                    selectedPosition = position;
                    rowView.setBackgroundColor(Color.LTGRAY);
                    DetailActivity.manga = manga;
                    context.startActivity(new Intent(context, DetailActivity.class));
                }
            }
        });
        return convertView;
    }

    private void select(MangaItem manga, boolean selected) {
        selectedTitles.remove(manga.title);
        if (selected)
            selectedTitles.add(manga.title);
    }

    private static class ViewHolder {
        TextView titleView, updateView, chaptersView, viewsView, descView;
        ImageView coverView, newView, favoriteView;
        ImageButton showButton;
        CheckBox checkBox;
        int position;
    }

    // Fills in a row's details: from the store when the title was opened before, else from its manga page
    private class DetailsTask extends AsyncTask<Void, Void, MangaItem> {
        private final ViewHolder holder;
        private final MangaItem manga;

        DetailsTask(ViewHolder holder, MangaItem manga) {
            this.holder = holder;
            this.manga = manga;
        }

        @Override
        protected MangaItem doInBackground(Void... params) {
            MangaItem found = MangaStore.getManga(manga.title);
            if (found != null && !found.coverUrl.isEmpty())
                return found;
            if (manga.url.isEmpty())
                return null;
            found = new MangaItem();
            found.url = manga.url;
            try {
                found.chapters = AppConfig.fetchDetails(found);
                return found;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(MangaItem found) {
            if (found == null) {
                holder.coverView.setImageResource(R.drawable.placeholder);
                return;
            }
            manga.url = found.url;
            manga.coverUrl = found.coverUrl;
            manga.author = found.author;
            manga.genres = found.genres;
            manga.description = found.description;
            if (manga.status.isEmpty())
                manga.status = found.status;
            if (manga.latestChapter.isEmpty() && !found.chapters.isEmpty())
                manga.latestChapter = found.chapters.get(0).name;
            if (manga.chapters.isEmpty())
                manga.chapters.addAll(found.chapters);

            if (holder.position >= items.size() || items.get(holder.position) != manga)
                return; // the list changed meanwhile (a search, the next page): its rows show the details when drawn
            Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof HomeFragment)
                ((HomeFragment) fragment).refreshItemAt(holder.position);
            else if (fragment instanceof RecentFragment)
                ((RecentFragment) fragment).refreshItemAt(holder.position);
            else if (fragment instanceof FavoritesFragment)
                ((FavoritesFragment) fragment).refreshItemAt(holder.position);
            else
                notifyDataSetChanged();
        }
    }
}
