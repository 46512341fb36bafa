/*
 * The detail screen of one manga: cover, author (whose titles the search button lists), genres,
 * status, last update, summary and the chapters, newest first, as the detail page lists them.
 * The star in the action bar favourites the manga; a tap on a chapter reads it (the manga goes
 * first in Recent); the chapters ticked are downloaded with the download button.
 */
package com.quavilia.viet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.ClickGestureListener;
import com.quavilia.viet.common.CoverImageTask;
import com.quavilia.viet.common.Manga;
import com.quavilia.viet.common.MangaStore;

import java.util.ArrayList;

public class DetailActivity extends AppCompatActivity {
    public static Manga manga;
    private ListView chapterList;
    private View loadingView;
    private final ChapterListAdapter chapterAdapter = new ChapterListAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppConfig.currentActivity = this;
        setContentView(R.layout.activity_detail_vi);
        if (manga == null && savedInstanceState != null)
            manga = (Manga) savedInstanceState.getSerializable("MangaInfo");
        manga = AppConfig.reloadManga(manga);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(manga.title);

        chapterList = (ListView) findViewById(R.id.lstDetail);
        loadingView = getLayoutInflater().inflate(R.layout.loading, null, false);
        chapterList.addHeaderView(loadingView);
        chapterList.setAdapter(chapterAdapter);
        showDetails();
        new CoverImageTask((ImageView) findViewById(R.id.imgManga)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                manga.coverUrl, manga.title + ".jpg", AppConfig.coverPath);

        findViewById(R.id.btnSearchByAuthor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.selectedTitle = manga.author;
                startActivity(new Intent(DetailActivity.this, SearchByAuthorActivity.class));
            }
        });
        findViewById(R.id.btnDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadChosenChapters();
            }
        });
        new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.url);
    }

    @Override
    protected void onResume() {
        AppConfig.currentActivity = this;
        super.onResume();
        setRequestedOrientation(AppConfig.getOrientation(this));
        manga = AppConfig.reloadManga(manga);
        chapterAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("MangaInfo", manga);
    }

    private void showDetails() {
        ((TextView) findViewById(R.id.txtManga)).setText(manga.title.replaceAll("&amp;", "&"));
        ((TextView) findViewById(R.id.txtAuthor)).setText(manga.author);
        ((TextView) findViewById(R.id.txtGenres)).setText(manga.genres);
        ((TextView) findViewById(R.id.txtStatus)).setText(manga.status);
        ((TextView) findViewById(R.id.txtUpdate)).setText(manga.updated == null ? "" : manga.updated);
        ((TextView) findViewById(R.id.txtChapters)).setText(getString(R.string.chapter_name) + ": " + manga.chapters.size());
        ((TextView) findViewById(R.id.txtDesc)).setText(manga.description);
        findViewById(R.id.btnSearchByAuthor).setVisibility(manga.author.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        if (AppConfig.getInstance(this).getStringList("FAVORITES").contains(manga.title))
            menu.findItem(R.id.action_favorites).setChecked(true).setIcon(R.drawable.favorites_icon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_favorites) {
            ArrayList<String> favorites = AppConfig.getInstance(this).getStringList("FAVORITES");
            favorites.remove(manga.title);
            if (!item.isChecked()) {
                favorites.add(0, manga.title);
                MangaStore.saveManga(manga);
            }
            item.setChecked(!item.isChecked()).setIcon(item.isChecked() ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
            AppConfig.getInstance(this).putStringList("FAVORITES", favorites);
            AppConfig.favoritesChanged = true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Downloads the ticked chapters: the manga joins the downloads list and the download queue
    private void downloadChosenChapters() {
        boolean chosen = false;
        for (Manga.Chapter chapter : manga.chapters)
            chosen |= chapter.selected;
        if (!chosen)
            return;
        manga.isDownloading = true;
        MangaStore.saveManga(manga);
        ArrayList<String> downloads = AppConfig.getInstance(this).getStringList("DOWNLOAD");
        if (!downloads.contains(manga.title)) {
            downloads.add(0, manga.title);
            AppConfig.getInstance(this).putStringList("DOWNLOAD", downloads);
            AppConfig.favoritesChanged = true;
        }
        AppConfig.startDownload(manga.title);
    }

    private void openChapter(int position) {
        ArrayList<String> recent = AppConfig.getInstance(this).getStringList("RECENT");
        recent.remove(manga.title);
        recent.add(0, manga.title);
        AppConfig.getInstance(this).putStringList("RECENT", recent);
        AppConfig.favoritesChanged = true;
        manga = AppConfig.reloadManga(manga);
        MangaStore.saveManga(manga);
        ChapterActivity.manga = manga;
        startActivity(new Intent(this, ChapterActivity.class).putExtra("iPosChapter", position));
    }

    private class DetailTask extends AsyncTask<String, Void, Manga> {
        @Override
        protected Manga doInBackground(String... params) {
            try {
                return AppConfig.parseManga(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Manga fetched) {
            chapterList.removeHeaderView(loadingView);
            if (fetched == null)
                return;
            manga = AppConfig.reloadManga(manga);
            AppConfig.mergeManga(manga, fetched);
            manga.isNew = false;
            if (MangaStore.getManga(manga.title) != null)
                MangaStore.saveManga(manga);
            showDetails();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    private class ChapterListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return manga.chapters.size();
        }

        @Override
        public Object getItem(int position) {
            return manga.chapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : LayoutInflater.from(DetailActivity.this).inflate(R.layout.detail_cell_vi, parent, false);
            final Manga.Chapter chapter = manga.chapters.get(position);
            TextView name = (TextView) row.findViewById(R.id.txtChapterName);
            name.setText(chapter.name);
            name.setTextColor(chapter.isRead ? Color.GRAY : Color.BLACK);
            ((TextView) row.findViewById(R.id.txtDownload)).setText(chapter.totalPages > 0 ? chapter.downloadedPages + "/" + chapter.totalPages : "");
            CheckBox check = (CheckBox) row.findViewById(R.id.cbxChapter);
            check.setChecked(chapter.selected);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chapter.selected = ((CheckBox) view).isChecked();
                }
            });
            row.findViewById(R.id.contentLayout).setOnTouchListener(new ClickGestureListener(DetailActivity.this) {
                @Override
                public void onSingleTap() {
                    openChapter(position);
                }
            });
            return row;
        }
    }
}
