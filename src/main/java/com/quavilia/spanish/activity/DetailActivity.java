package com.quavilia.spanish.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.spanish.common.AppSettings;
import com.quavilia.spanish.common.CoverLoader;
import com.quavilia.spanish.common.MangaInfo;
import com.quavilia.spanish.common.MangaStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * One manga: cover, author (with the search for the author's titles), genres, demographic, views and
 * rating, synopsis and the chapters, newest first, read from the site's API and stored. A chapter
 * tapped opens the reader and goes to Recent; the menu star favourites the manga; the download button
 * queues chosen chapters.
 */
public class DetailActivity extends AppCompatActivity {
    // handed over by the screen that opens this one
    public static MangaInfo mangaInfo;

    private MangaInfo current;
    private ListView chapterList;
    private View loadingView;
    private final ChapterRows chapterRows = new ChapterRows();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppSettings.currentActivity = this;
        setContentView(R.layout.activity_detail_es);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        synchronized (MangaStorage.class) {
            current = AppSettings.refreshMangaInfo(mangaInfo);
            if (current.hasNew) { // seen now: the drawer badge no longer counts it
                current.hasNew = false;
                MangaStorage.save(current);
            }
        }
        setTitle(current.title);
        showDetails();

        chapterList = (ListView) findViewById(R.id.lstDetail);
        loadingView = getLayoutInflater().inflate(R.layout.loading, chapterList, false);
        chapterList.addHeaderView(loadingView, null, false);
        chapterList.setAdapter(chapterRows);
        chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openChapter(position - chapterList.getHeaderViewsCount());
            }
        });
        findViewById(R.id.btnSearchByAuthor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.authorName = current.author;
                startActivity(new Intent(DetailActivity.this, SearchByAuthorActivity.class));
            }
        });
        findViewById(R.id.btnDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDownloads();
            }
        });
        new ChapterListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSettings.currentActivity = this;
        setRequestedOrientation(AppSettings.getOrientationLock(this));
        current.chapters = AppSettings.refreshMangaInfo(current).chapters;
        chapterRows.notifyDataSetChanged();
    }

    private void showDetails() {
        ((TextView) findViewById(R.id.txtManga)).setText(current.title);
        ((TextView) findViewById(R.id.txtAuthor)).setText(current.author);
        ((TextView) findViewById(R.id.txtGenres)).setText(current.genres);
        ((TextView) findViewById(R.id.txtStatus)).setText(current.demographic);
        ((TextView) findViewById(R.id.txtViews)).setText(current.views + " \u2605 " + current.rating);
        ((TextView) findViewById(R.id.txtChapters)).setText(getString(R.string.chapter_name) + ": " + current.chapters.size());
        ((TextView) findViewById(R.id.txtDesc)).setText(current.synopsis);
        findViewById(R.id.btnSearchByAuthor).setVisibility(current.author.isEmpty() ? View.GONE : View.VISIBLE);
        new CoverLoader((ImageView) findViewById(R.id.imgManga)).executeOnExecutor(AppExecutors.executor,
                current.imageUrl, current.title + ".jpg", AppSettings.coverDir);
    }

    private void openChapter(int index) {
        ArrayList<String> recent = AppSettings.getInstance(this).getStringList("RECENT");
        recent.remove(current.title);
        recent.add(0, current.title);
        AppSettings.getInstance(this).putStringList("RECENT", recent);
        AppSettings.favoritesChanged = true;
        synchronized (MangaStorage.class) {
            if (MangaStorage.load(current.title) == null)
                MangaStorage.save(current);
        }
        ChapterActivity.mangaInfo = current;
        startActivity(new Intent(this, ChapterActivity.class).putExtra("iPosChapter", index));
    }

    // Asks which chapters to download, marks them (totalPages > 0) and queues the title
    private void chooseDownloads() {
        String[] names = new String[current.chapters.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = current.chapters.get(i).title;
        final boolean[] chosen = new boolean[names.length];
        new AlertDialog.Builder(this).setTitle(R.string.es_download_title)
                .setMultiChoiceItems(names, chosen, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        chosen[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.es_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        synchronized (MangaStorage.class) {
                            MangaInfo stored = AppSettings.refreshMangaInfo(current);
                            for (int i = 0; i < chosen.length; i++) {
                                MangaInfo.ChapterEntry chapter = stored.chapters.get(i);
                                if (chosen[i] && chapter.totalPages == 0)
                                    chapter.totalPages = Math.max(1, chapter.pages.size());
                            }
                            stored.downloaded = true;
                            MangaStorage.save(stored);
                            current.chapters = stored.chapters;
                        }
                        ArrayList<String> downloads = AppSettings.getInstance(DetailActivity.this).getStringList("DOWNLOAD");
                        if (!downloads.contains(current.title))
                            downloads.add(0, current.title);
                        AppSettings.getInstance(DetailActivity.this).putStringList("DOWNLOAD", downloads);
                        AppSettings.downloadsChanged = true;
                        AppSettings.queueDownload(current.title);
                        chapterRows.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.no_msg, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        showFavorite(menu.findItem(R.id.action_favorites));
        return true;
    }

    private void showFavorite(MenuItem item) {
        boolean favorite = AppSettings.getInstance(this).getStringList("FAVORITES").contains(current.title);
        item.setChecked(favorite);
        item.setIcon(favorite ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_favorites) {
            ArrayList<String> favorites = AppSettings.getInstance(this).getStringList("FAVORITES");
            current.favorite = !favorites.remove(current.title);
            if (current.favorite) {
                favorites.add(0, current.title);
                synchronized (MangaStorage.class) {
                    if (MangaStorage.load(current.title) == null)
                        MangaStorage.save(current);
                }
            }
            AppSettings.getInstance(this).putStringList("FAVORITES", favorites);
            AppSettings.favoritesChanged = true;
            showFavorite(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Reads the chapter list from the API; the manga is stored with it, keeping the chapters' reading and download state
    private class ChapterListTask extends AsyncTask<Void, Void, List<MangaInfo.ChapterEntry>> {
        private final MangaInfo fetched = new MangaInfo();

        @Override
        protected List<MangaInfo.ChapterEntry> doInBackground(Void... params) {
            try {
                fetched.url = current.url;
                return AppSettings.fetchChapters(fetched);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<MangaInfo.ChapterEntry> chapters) {
            if (chapters != null) {
                synchronized (MangaStorage.class) {
                    MangaInfo stored = AppSettings.refreshMangaInfo(current);
                    stored.chapters = AppSettings.mergeChapters(stored.chapters, chapters);
                    stored.lastUpdate = fetched.lastUpdate;
                    MangaStorage.save(stored);
                    current.chapters = stored.chapters;
                    current.lastUpdate = stored.lastUpdate;
                }
            }
            chapterList.removeHeaderView(loadingView);
            showDetails();
            chapterRows.notifyDataSetChanged();
        }
    }

    // The chapter rows: title (grey once read) and, for a chapter chosen for download, its saved pages
    private class ChapterRows extends BaseAdapter {
        @Override
        public int getCount() {
            return current.chapters.size();
        }

        @Override
        public Object getItem(int position) {
            return current.chapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null)
                row = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            MangaInfo.ChapterEntry chapter = current.chapters.get(position);
            TextView title = (TextView) row.findViewById(android.R.id.text1);
            title.setText(chapter.title);
            title.setTextColor(chapter.read ? Color.GRAY : Color.BLACK);
            ((TextView) row.findViewById(android.R.id.text2)).setText(chapter.totalPages > 0 ? chapter.downloadedPages + "/" + chapter.totalPages : "");
            return row;
        }
    }
}
