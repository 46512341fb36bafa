package com.quavilia.turkish.activity;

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
import com.quavilia.turkish.common.AppSettings;
import com.quavilia.turkish.common.ImageLoader;
import com.quavilia.turkish.common.Manga;
import com.quavilia.turkish.common.MangaStorage;

import java.util.ArrayList;

/**
 * One manga: cover, author (with the search for the author's titles), genres, status, description and
 * the chapters, newest first, read from the detail page and stored. A chapter tapped opens the reader
 * and goes to Recent; the menu star favourites the manga; the download button queues chosen chapters.
 */
public class DetailActivity extends AppCompatActivity {
    // handed over by the screen that opens this one
    public static Manga manga;

    private Manga current;
    private ListView chapterList;
    private View loadingView;
    private ChapterRows chapterRows = new ChapterRows();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppSettings.currentActivity = this;
        setContentView(R.layout.activity_detail_tr);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        synchronized (MangaStorage.class) {
            current = AppSettings.refreshManga(manga);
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
        new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSettings.currentActivity = this;
        setRequestedOrientation(AppSettings.getOrientation(this));
        AppSettings.refreshManga(current);
        chapterRows.notifyDataSetChanged();
    }

    private void showDetails() {
        ((TextView) findViewById(R.id.txtManga)).setText(current.title);
        ((TextView) findViewById(R.id.txtAuthor)).setText(current.author);
        ((TextView) findViewById(R.id.txtGenres)).setText(current.genres);
        ((TextView) findViewById(R.id.txtStatus)).setText(current.status);
        ((TextView) findViewById(R.id.txtChapters)).setText(getString(R.string.chapter_name) + ": " + current.chapters.size());
        ((TextView) findViewById(R.id.txtDesc)).setText(current.description);
        ((ImageView) findViewById(R.id.imgStatus)).setImageResource(getString(R.string.tr_status_completed).equals(current.status)
                ? R.drawable.book_close : R.drawable.book_open);
        findViewById(R.id.btnSearchByAuthor).setVisibility(current.author.isEmpty() ? View.GONE : View.VISIBLE);
        new ImageLoader((ImageView) findViewById(R.id.imgManga)).executeOnExecutor(AppExecutors.executor,
                current.imageUrl, current.title + ".jpg", AppSettings.coverPath);
    }

    private void openChapter(int index) {
        ArrayList<String> recent = AppSettings.database(this).getStringList("RECENT");
        recent.remove(current.title);
        recent.add(0, current.title);
        AppSettings.database(this).putStringList("RECENT", recent);
        AppSettings.listsChanged = true;
        synchronized (MangaStorage.class) {
            if (MangaStorage.load(current.title) == null)
                MangaStorage.save(current);
        }
        ChapterActivity.manga = current;
        startActivity(new Intent(this, ChapterActivity.class).putExtra("iPosChapter", index));
    }

    // Asks which chapters to download, marks them (totalPages > 0) and queues the title
    private void chooseDownloads() {
        String[] names = new String[current.chapters.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = current.chapters.get(i).name;
        final boolean[] chosen = new boolean[names.length];
        new AlertDialog.Builder(this).setTitle(R.string.tr_download_title)
                .setMultiChoiceItems(names, chosen, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        chosen[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.tr_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        synchronized (MangaStorage.class) {
                            AppSettings.refreshManga(current);
                            for (int i = 0; i < chosen.length; i++) {
                                Manga.ChapterInfo chapter = current.chapters.get(i);
                                if (chosen[i] && chapter.totalPages == 0)
                                    chapter.totalPages = Math.max(1, chapter.pages.size());
                            }
                            current.downloaded = current.downloading = true;
                            MangaStorage.save(current);
                        }
                        ArrayList<String> downloads = AppSettings.database(DetailActivity.this).getStringList("DOWNLOAD");
                        if (!downloads.contains(current.title))
                            downloads.add(0, current.title);
                        AppSettings.database(DetailActivity.this).putStringList("DOWNLOAD", downloads);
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
        boolean favorite = AppSettings.database(this).getStringList("FAVORITES").contains(current.title);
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
            ArrayList<String> favorites = AppSettings.database(this).getStringList("FAVORITES");
            current.favorite = !favorites.remove(current.title);
            if (current.favorite) {
                favorites.add(0, current.title);
                synchronized (MangaStorage.class) {
                    if (MangaStorage.load(current.title) == null)
                        MangaStorage.save(current);
                }
            }
            AppSettings.database(this).putStringList("FAVORITES", favorites);
            AppSettings.listsChanged = true;
            showFavorite(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Reads the detail page, merges it into the stored manga and keeps its description for the lists
    private class DetailTask extends AsyncTask<Void, Void, Manga> {
        @Override
        protected Manga doInBackground(Void... params) {
            return AppSettings.fetchDetails(current.title, current.url);
        }

        // the fetched page goes into the shown manga on the UI thread, so that its chapter rows never change under the list
        @Override
        protected void onPostExecute(Manga fetched) {
            chapterList.removeHeaderView(loadingView);
            if (fetched != null) {
                synchronized (MangaStorage.class) {
                    AppSettings.refreshManga(current);
                    AppSettings.mergeDetails(current, fetched);
                    MangaStorage.save(current);
                }
                getSharedPreferences("MangaDesc", MODE_PRIVATE).edit().putString(current.title, current.description).apply();
                showDetails();
            }
            chapterRows.notifyDataSetChanged();
        }
    }

    // The chapter rows: name (grey once read) and, for a chapter chosen for download, its saved pages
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
                row = getLayoutInflater().inflate(R.layout.chapter_cell_tr, parent, false);
            Manga.ChapterInfo chapter = current.chapters.get(position);
            TextView name = (TextView) row.findViewById(R.id.txtChapterName);
            name.setText(chapter.name);
            name.setTextColor(chapter.read ? Color.GRAY : Color.BLACK);
            ((TextView) row.findViewById(R.id.txtDownload)).setText(chapter.totalPages > 0 ? chapter.downloadedCount + "/" + chapter.totalPages : "");
            return row;
        }
    }
}
