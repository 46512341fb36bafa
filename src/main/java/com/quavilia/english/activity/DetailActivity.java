package com.quavilia.english.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.AppExecutors;
import com.quavilia.english.adapter.ChapterListAdapter;
import com.quavilia.english.common.ImageDownloadTask;
import com.quavilia.english.common.MangaInfo;
import com.quavilia.english.common.MangaStore;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;

/*
 * One manga: cover, title, author (with a search for the author's titles), genres, status, last
 * update, summary, storage size and the chapter list (from the stored copy at once, then from the
 * detail page); the download button chooses chapters to download, the menu's star favourites it.
 */
public class DetailActivity extends AppCompatActivity {
    public static MangaInfo mangaInfo;

    private ChapterListAdapter adapter;
    private ListView chapterList;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        MangaUtils.currentActivity = this;
        setContentView(R.layout.activity_detail_en);
        if (savedInstanceState != null && savedInstanceState.getSerializable("MangaInfo") != null)
            mangaInfo = (MangaInfo) savedInstanceState.getSerializable("MangaInfo");
        mangaInfo = MangaUtils.updateMangaInfo(mangaInfo);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mangaInfo.title);
        showDetails();
        new ImageDownloadTask((ImageView) findViewById(R.id.imgManga)).executeOnExecutor(AppExecutors.executor,
                mangaInfo.coverUrl, mangaInfo.title + ".jpg", MangaUtils.cachePath);

        chapterList = (ListView) findViewById(R.id.lstDetail);
        adapter = new ChapterListAdapter(this, mangaInfo, -1);
        loadingView = getLayoutInflater().inflate(R.layout.loading, null, false);
        chapterList.addHeaderView(loadingView);
        chapterList.setAdapter(adapter);

        findViewById(R.id.btnSearchByAuthor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MangaUtils.loadStatus = mangaInfo.author;
                startActivity(new Intent(DetailActivity.this, SearchByAuthorActivity.class));
            }
        });
        findViewById(R.id.btnDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddDownloadActivity.mangaData = MangaUtils.updateMangaInfo(mangaInfo);
                startActivityForResult(new Intent(DetailActivity.this, AddDownloadActivity.class), 0);
            }
        });

        new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mangaInfo.url);
    }

    private void showDetails() {
        ((TextView) findViewById(R.id.txtManga)).setText(mangaInfo.title.replaceAll("&amp;", "&"));
        ((TextView) findViewById(R.id.txtAuthor)).setText(mangaInfo.author);
        ((TextView) findViewById(R.id.txtGenres)).setText(mangaInfo.genres);
        ((TextView) findViewById(R.id.txtStatus)).setText(mangaInfo.status);
        ((TextView) findViewById(R.id.txtUpdate)).setText(mangaInfo.lastUpdate);
        ((TextView) findViewById(R.id.txtChapters)).setText(getString(R.string.chapter_name) + ": " + mangaInfo.chapters.size());
        ((TextView) findViewById(R.id.txtDesc)).setText(mangaInfo.description);
        findViewById(R.id.btnSearchByAuthor).setVisibility(mangaInfo.author.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        MangaUtils.currentActivity = this;
        super.onResume();
        setRequestedOrientation(MangaUtils.getScreenOrientation(this));
        refreshData();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("MangaInfo", mangaInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refreshData();
    }

    // Reloads the chapters' state and the storage size from the store; marks the last chapter read
    public void refreshData() {
        MangaUtils.updateMangaInfo(mangaInfo);
        new MangaUtils.StorageInfoTask((TextView) findViewById(R.id.txtStorage), mangaInfo.title)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MangaUtils.storagePath + "/" + mangaInfo.title);
        String lastRead = getSharedPreferences("MangaOnlineInfo", MODE_PRIVATE).getString(mangaInfo.title, "");
        for (int i = 0; i < mangaInfo.chapters.size(); i++) {
            if (mangaInfo.chapters.get(i).title.equals(lastRead))
                adapter.setSelectedPosition(i);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        if (MangaUtils.getSettings(this).getStringList("FAVORITES").contains(mangaInfo.title)) {
            menu.findItem(R.id.action_favorites).setIcon(R.drawable.favorites_icon).setChecked(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_favorites) {
            ArrayList<String> favorites = MangaUtils.getSettings(this).getStringList("FAVORITES");
            favorites.remove(mangaInfo.title);
            if (!item.isChecked()) {
                favorites.add(0, mangaInfo.title);
                MangaStore.saveManga(mangaInfo);
            }
            item.setIcon(item.isChecked() ? R.drawable.unfavorites_icon : R.drawable.favorites_icon);
            item.setChecked(!item.isChecked());
            MangaUtils.getSettings(this).putStringList("FAVORITES", favorites);
            MangaUtils.backupRunning = true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Reads the detail page and stores the manga with its chapters, keeping their reading and download state
    private class DetailTask extends AsyncTask<String, Void, MangaInfo> {
        @Override
        protected MangaInfo doInBackground(String... params) {
            try {
                return MangaUtils.fetchDetails(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(MangaInfo details) {
            if (details != null) {
                mangaInfo.chapters = details.chapters;
                MangaUtils.updateMangaInfo(mangaInfo);
                MangaUtils.copyMangaFields(mangaInfo, details);
                MangaStore.saveManga(mangaInfo);
                showDetails();
            }
            chapterList.removeHeaderView(loadingView);
            refreshData();
        }
    }
}
