/*
 * The detail screen of one manga: cover, author (with the search for the author's other titles),
 * genres, status, last update, description and the chapter list (newest first), read from the
 * title's page on the site. The menu favourites and unfavourites the title; the download button
 * lets the user choose chapters for the download queue.
 */
package com.quavilia.thai.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.thai.adapter.ChapterListAdapter;
import com.quavilia.thai.common.AppSettings;
import com.quavilia.thai.common.MangaItem;
import com.quavilia.thai.common.MangaStorage;
import com.quavilia.thai.common.ThumbnailLoader;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;

public class DetailActivity extends AppCompatActivity {
    public static MangaItem mangaInfo;

    private ListView chapterList;
    private View loadingView;
    private ChapterListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppSettings.currentActivity = this;
        AppSettings.refresh(this);
        setContentView(R.layout.activity_detail_th);
        if (savedInstanceState != null && savedInstanceState.getSerializable("MangaInfo") != null)
            mangaInfo = (MangaItem) savedInstanceState.getSerializable("MangaInfo");

        mangaInfo = AppSettings.reloadManga(mangaInfo);
        mangaInfo.favorite = AppSettings.getInstance(this).getStringList("FAVORITES").contains(mangaInfo.name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mangaInfo.name);
        showDetails();

        findViewById(R.id.btnSearchByAuthor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.authorName = mangaInfo.author;
                startActivity(new Intent(DetailActivity.this, SearchByAuthorActivity.class));
            }
        });
        findViewById(R.id.btnDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDownloads();
            }
        });

        chapterList = (ListView) findViewById(R.id.lstDetail);
        loadingView = getLayoutInflater().inflate(R.layout.loading, null, false);
        chapterList.addHeaderView(loadingView);
        adapter = new ChapterListAdapter(this, mangaInfo, lastReadChapter());
        chapterList.setAdapter(adapter);
        new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mangaInfo.url);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("MangaInfo", mangaInfo);
    }

    @Override
    protected void onResume() {
        AppSettings.currentActivity = this;
        super.onResume();
        setRequestedOrientation(AppSettings.getOrientation(this));
        refreshData();
    }

    // Takes up the stored reading and download state again (after reading or a download change)
    public void refreshData() {
        mangaInfo = AppSettings.reloadManga(mangaInfo);
        adapter.setSelectedPosition(lastReadChapter());
        adapter.notifyDataSetChanged();
        new AppSettings.StorageSizeLoader((TextView) findViewById(R.id.txtStorage), mangaInfo.name)
                .executeOnExecutor(AppExecutors.executor, AppSettings.storePath + "/" + mangaInfo.name);
    }

    // position of the chapter read last (ChapterActivity keeps its name), -1 when none
    private int lastReadChapter() {
        String name = getSharedPreferences("MangaThaiInfo", MODE_PRIVATE).getString(mangaInfo.name, "");
        for (int i = 0; i < mangaInfo.chapters.size(); i++)
            if (mangaInfo.chapters.get(i).name.equals(name))
                return i;
        return -1;
    }

    private void showDetails() {
        text(R.id.txtManga, mangaInfo.name);
        text(R.id.txtAuthor, mangaInfo.author);
        text(R.id.txtGenres, mangaInfo.genres);
        text(R.id.txtStatus, mangaInfo.status);
        text(R.id.txtUpdate, mangaInfo.lastUpdate);
        text(R.id.txtChapters, getString(R.string.chapter_name) + ": " + mangaInfo.chapters.size());
        text(R.id.txtDesc, mangaInfo.description);
        findViewById(R.id.btnSearchByAuthor).setVisibility(mangaInfo.author.isEmpty() ? View.GONE : View.VISIBLE);
        new ThumbnailLoader((ImageView) findViewById(R.id.imgManga)).executeOnExecutor(AppExecutors.executor,
                mangaInfo.imageUrl, mangaInfo.name + ".jpg", AppSettings.coverPath);
    }

    private void text(int id, String value) {
        ((TextView) findViewById(id)).setText(value);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        menu.findItem(R.id.action_favorites).setChecked(mangaInfo.favorite)
                .setIcon(mangaInfo.favorite ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_favorites) {
            ArrayList<String> favorites = AppSettings.getInstance(this).getStringList("FAVORITES");
            mangaInfo.favorite = !favorites.contains(mangaInfo.name);
            if (mangaInfo.favorite)
                favorites.add(mangaInfo.name);
            else
                favorites.remove(mangaInfo.name);
            AppSettings.getInstance(this).putStringList("FAVORITES", favorites);
            AppSettings.listsChanged = true;
            saveManga();
            supportInvalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Stores the manga as shown, with the stored reading and download state
    private void saveManga() {
        synchronized (MangaStorage.class) {
            MangaStorage.saveManga(AppSettings.reloadManga(mangaInfo));
        }
    }

    // Lets the user tick the chapters to download (those chosen before are ticked) and queues the title
    private void chooseDownloads() {
        int count = mangaInfo.chapters.size();
        final String[] names = new String[count];
        final boolean[] chosen = new boolean[count];
        for (int i = 0; i < count; i++) {
            names[i] = mangaInfo.chapters.get(i).name;
            chosen[i] = mangaInfo.chapters.get(i).status > 0;
        }
        new AlertDialog.Builder(this).setTitle(R.string.add_download_manga)
                .setMultiChoiceItems(names, chosen, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        chosen[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.add_download_manga, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        synchronized (MangaStorage.class) {
                            AppSettings.reloadManga(mangaInfo);
                            for (int i = 0; i < chosen.length; i++)
                                if (chosen[i] && mangaInfo.chapters.get(i).status == 0)
                                    mangaInfo.chapters.get(i).status = 1;
                            mangaInfo.downloaded = true;
                            mangaInfo.downloading = true;
                            MangaStorage.saveManga(mangaInfo);
                        }
                        ArrayList<String> downloads = AppSettings.getInstance(DetailActivity.this).getStringList("DOWNLOAD");
                        if (!downloads.contains(mangaInfo.name))
                            downloads.add(0, mangaInfo.name);
                        AppSettings.getInstance(DetailActivity.this).putStringList("DOWNLOAD", downloads);
                        AppSettings.startDownload(mangaInfo.name);
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel_msg, null).show();
    }

    // Reads the title's page: cover, author, genres, status, last update, description and chapters
    private class DetailTask extends AsyncTask<String, Void, MangaItem> {
        @Override
        protected MangaItem doInBackground(String... params) {
            try {
                Document doc = Jsoup.connect(params[0]).timeout(60000).get();
                MangaItem site = new MangaItem();
                site.imageUrl = doc.select(".cvr_ara img").attr("src");
                site.author = doc.select("p.author a").text();
                site.genres = TextUtils.join(", ", doc.select("p.genres a").eachText());
                site.status = doc.select("p.status span").text();
                site.lastUpdate = doc.select("p.date span").text();
                site.description = doc.select("p.summary").text();
                for (Element link : doc.select("ul.lst a")) {
                    MangaItem.Chapter chapter = new MangaItem.Chapter();
                    chapter.name = link.text();
                    chapter.url = link.attr("href");
                    site.chapters.add(chapter);
                }
                return site;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(MangaItem site) {
            chapterList.removeHeaderView(loadingView);
            if (site == null)
                return;
            AppSettings.mergeManga(mangaInfo, site);
            mangaInfo.chapters = site.chapters;
            getSharedPreferences("MangaDesc", MODE_PRIVATE).edit().putString(mangaInfo.name, mangaInfo.description).apply();
            if (MangaStorage.getManga(mangaInfo.name) != null)
                saveManga();
            showDetails();
            adapter.setSelectedPosition(lastReadChapter());
            adapter.notifyDataSetChanged();
        }
    }
}
