/*
 * The detail screen of one manga (handed over in the static mangaItem): cover, status, update
 * date, genres, author (its button lists the author's manga), description and the chapter list,
 * newest first, read from the site's detail page and kept in MangaStorage. The menu's star
 * favourites it; the download button chooses chapters for download or pauses the download.
 */
package com.quavilia.arabic.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.AppExecutors;
import com.quavilia.arabic.adapter.ChapterListAdapter;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.CoverLoadTask;
import com.quavilia.arabic.common.MangaItem;
import com.quavilia.arabic.common.MangaStorage;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

public class DetailActivity extends AppCompatActivity {
    public static MangaItem mangaItem;
    // the manga of this screen (mangaItem may hand another one to a later detail screen meanwhile)
    private MangaItem manga;

    private ListView chapterList;
    private View loadingView;
    private ChapterListAdapter chapterAdapter;
    private ImageButton downloadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppPrefs.currentActivity = this;
        AppPrefs.prepareStorage(this);
        setContentView(R.layout.activity_detail_ar);
        if (mangaItem == null && savedInstanceState != null)
            mangaItem = (MangaItem) savedInstanceState.getSerializable("MangaInfo");
        manga = AppPrefs.reloadManga(mangaItem);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(manga.name);
        new CoverLoadTask((ImageView) findViewById(R.id.imgManga)).executeOnExecutor(AppExecutors.executor,
                manga.coverUrl, manga.name + ".jpg", AppPrefs.coverPath);

        chapterList = (ListView) findViewById(R.id.lstDetail);
        chapterAdapter = new ChapterListAdapter(this, manga, -1);
        loadingView = getLayoutInflater().inflate(R.layout.loading, null, false);
        chapterList.addHeaderView(loadingView);
        chapterList.setAdapter(chapterAdapter);
        showDetails();

        findViewById(R.id.btnSearchByAuthor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DetailActivity.this, SearchByAuthorActivity.class);
                intent.putExtra("AuthorName", manga.author);
                intent.putExtra("AuthorLink", manga.authorLink);
                startActivity(intent);
            }
        });
        downloadButton = (ImageButton) findViewById(R.id.btnDownload);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Integer) downloadButton.getTag() == 0) {
                    AddDownloadActivity.currentManga = AppPrefs.reloadManga(manga);
                    startActivityForResult(new Intent(DetailActivity.this, AddDownloadActivity.class), 0);
                } else {
                    AppPrefs.cancelDownload(manga.name);
                    AppPrefs.cancelAll();
                    synchronized (MangaStorage.class) {
                        MangaItem stored = AppPrefs.reloadManga(manga);
                        stored.isDownloading = false;
                        MangaStorage.updateManga(stored);
                    }
                    showDownloadState();
                }
            }
        });
        showDownloadState();
        new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("MangaInfo", manga);
    }

    @Override
    protected void onResume() {
        AppPrefs.currentActivity = this;
        super.onResume();
        setRequestedOrientation(AppPrefs.getOrientation(this));
        refreshData();

        // the chapter read last is highlighted
        String lastRead = getSharedPreferences("MangaArabInfo", MODE_PRIVATE).getString(manga.name, "");
        for (int i = 0; i < manga.chapters.size(); i++) {
            if (manga.chapters.get(i).name.equals(lastRead))
                chapterAdapter.setPosition(i);
        }
    }

    // Re-reads the stored state of the manga and its chapters (after a read mark, a download, a delete)
    public void refreshData() {
        manga = AppPrefs.reloadManga(manga);
        new AppPrefs.SizeLoadTask((TextView) findViewById(R.id.txtStorage), manga.name)
                .executeOnExecutor(AppExecutors.executor, AppPrefs.storePath + "/" + manga.name);
        chapterAdapter.notifyDataSetChanged();
    }

    private void showDetails() {
        ((TextView) findViewById(R.id.txtManga)).setText(manga.name);
        ((TextView) findViewById(R.id.txtStatus)).setText(manga.status);
        ((TextView) findViewById(R.id.txtUpdate)).setText(manga.updateDate);
        ((TextView) findViewById(R.id.txtGenres)).setText(manga.genre);
        ((TextView) findViewById(R.id.txtChapters)).setText(getString(R.string.chapter_name) + ": " + manga.chapters.size());
        ((TextView) findViewById(R.id.txtDesc)).setText(manga.description);
        Button author = (Button) findViewById(R.id.btnSearchByAuthor);
        author.setText(manga.author);
        author.setVisibility(manga.authorLink.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // download (tag 0), pause (tag 1) or waiting in the queue (tag 2)
    private void showDownloadState() {
        int state = !manga.isDownloading ? 0 : AppPrefs.isQueued(manga.name) ? 2 : 1;
        downloadButton.setTag(state);
        downloadButton.setImageResource(state == 0 ? R.drawable.download : state == 1 ? R.drawable.pause : R.drawable.queue);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
            manga.isDownloading = true;
        showDownloadState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        boolean favorite = AppPrefs.getInstance(this).getList("FAVORITES").contains(manga.name);
        menu.findItem(R.id.action_favorites).setChecked(favorite).setIcon(favorite ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_favorites) {
            ArrayList<String> favorites = AppPrefs.getInstance(this).getList("FAVORITES");
            boolean favorite = !favorites.remove(manga.name);
            if (favorite) {
                favorites.add(0, manga.name);
                MangaStorage.updateManga(AppPrefs.reloadManga(manga));
            }
            AppPrefs.getInstance(this).putList("FAVORITES", favorites);
            AppPrefs.listsChanged = true;
            item.setChecked(favorite).setIcon(favorite ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Reads the detail page; its chapters replace the shown ones, keeping their stored state
    private class DetailTask extends AsyncTask<Void, Void, List<MangaItem.ChapterInfo>> {
        private final MangaItem site = new MangaItem();

        @Override
        protected List<MangaItem.ChapterInfo> doInBackground(Void... params) {
            site.name = manga.name;
            site.link = manga.link;
            return AppPrefs.fetchDetails(site);
        }

        @Override
        protected void onPostExecute(List<MangaItem.ChapterInfo> chapters) {
            chapterList.removeHeaderView(loadingView);
            if (chapters == null)
                return;
            synchronized (MangaStorage.class) {
                site.chapters = chapters;
                AppPrefs.copyDetails(manga, site);
                manga.chapters = chapters;
                AppPrefs.reloadManga(manga);
                manga.isNew = false;
                MangaStorage.updateManga(manga);
            }
            AppPrefs.rememberChapters(DetailActivity.this, manga);
            showDetails();
            chapterAdapter.notifyDataSetChanged();
        }
    }
}
