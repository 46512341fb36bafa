package com.quavilia.indo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.quavilia.AppExecutors;
import com.quavilia.indo.adapter.ChapterAdapter;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.indo.common.CoverLoadTask;
import com.quavilia.indo.common.MangaEntry;
import com.quavilia.indo.common.MangaStorage;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

/** One manga: cover, author, genres, summary and its chapters; favourite, author search and chapter download. */
public class DetailActivity extends AppCompatActivity {

    public static MangaEntry manga;

    private ListView chapterList;
    private View loadingView;
    private ChapterAdapter chapterAdapter;
    private ImageButton downloadButton;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppSettings.init(this);
        setContentView(R.layout.activity_detail_id);
        if (savedInstanceState != null && savedInstanceState.containsKey("MangaEntry"))
            manga = (MangaEntry) savedInstanceState.getSerializable("MangaEntry");
        manga = AppSettings.reload(manga);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(manga.title);

        new CoverLoadTask((ImageView) findViewById(R.id.imgManga))
                .executeOnExecutor(AppExecutors.executor, manga.coverUrl, manga.title + ".jpg", AppSettings.coverDir);
        downloadButton = (ImageButton) findViewById(R.id.btnDownload);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Wave).duration(500).playOn(view);
                if (manga.downloading) {
                    AppSettings.clearDownload(manga.title);
                    refreshData();
                } else {
                    chooseChapters();
                }
            }
        });

        String lastRead = getSharedPreferences("MangaIndoInfo", MODE_PRIVATE).getString(manga.title, "");
        int selected = -1;
        for (int i = 0; i < manga.chapters.size(); i++)
            if (manga.chapters.get(i).title.equals(lastRead))
                selected = i;
        chapterAdapter = new ChapterAdapter(this, manga, selected);
        chapterList = (ListView) findViewById(R.id.lstDetail);
        loadingView = getLayoutInflater().inflate(R.layout.loading, null, false);
        chapterList.addHeaderView(loadingView);
        chapterList.setAdapter(chapterAdapter);
        showInfo();
        new DetailTask().executeOnExecutor(AppExecutors.executor);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("MangaEntry", manga);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(AppSettings.getOrientation(this));
        refreshData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(progressRunnable);
    }

    private void showInfo() {
        ((TextView) findViewById(R.id.txtManga)).setText(manga.title.replaceAll("&amp;", "&"));
        ((TextView) findViewById(R.id.txtUpdate)).setText(manga.status);
        ((TextView) findViewById(R.id.txtAuthor)).setText(manga.author);
        ((TextView) findViewById(R.id.txtGenres)).setText(manga.genres);
        ((TextView) findViewById(R.id.txtViews)).setText(manga.views);
        ((TextView) findViewById(R.id.txtDesc)).setText(manga.description);
        ((TextView) findViewById(R.id.txtChapters)).setText(getString(R.string.chapter_name) + ": " + manga.chapters.size());
        findViewById(R.id.btnSearchByAuthor).setVisibility(manga.author.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // The stored reading and download state, shown again (after a chapter's download was deleted, on return)
    public void refreshData() {
        handler.removeCallbacks(progressRunnable);
        progressRunnable.run();
    }

    // while the manga downloads, its chapters' progress, percent and size are shown anew every few seconds
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            manga = AppSettings.reload(manga);
            chapterAdapter.notifyDataSetChanged();
            downloadButton.setImageResource(!manga.downloading ? R.drawable.download
                    : AppSettings.isQueued(manga.title) ? R.drawable.queue : R.drawable.pause);
            new AppSettings.DownloadProgressTask((TextView) findViewById(R.id.txtDownload), (TextView) findViewById(R.id.txtPercent))
                    .executeOnExecutor(AppExecutors.executor, manga);
            new AppSettings.StorageSizeTask((TextView) findViewById(R.id.txtStorage), manga.title)
                    .executeOnExecutor(AppExecutors.executor, AppSettings.downloadDir + "/" + manga.title);
            if (manga.downloading)
                handler.postDelayed(this, 5000);
        }
    };

    // Asks which chapters to download (the unread ones not downloaded yet are ticked) and queues them
    private void chooseChapters() {
        final List<MangaEntry.ChapterEntry> chapters = manga.chapters;
        String[] titles = new String[chapters.size()];
        final boolean[] checked = new boolean[chapters.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = chapters.get(i).title;
            checked[i] = !chapters.get(i).read && chapters.get(i).status == 0;
        }
        new AlertDialog.Builder(this).setTitle(R.string.add_download_manga)
                .setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.id_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        synchronized (MangaStorage.class) {
                            manga = AppSettings.reload(manga);
                            for (int i = 0; i < checked.length; i++)
                                if (checked[i] && chapters.get(i).status == 0)
                                    chapters.get(i).status = 1;
                            manga.downloading = true;
                            MangaStorage.saveManga(manga);
                        }
                        ArrayList<String> downloads = AppSettings.getInstance(DetailActivity.this).getStringList("DOWNLOAD");
                        downloads.remove(manga.title);
                        downloads.add(0, manga.title);
                        AppSettings.getInstance(DetailActivity.this).putStringList("DOWNLOAD", downloads);
                        AppSettings.downloadsChanged = true;
                        AppSettings.enqueue(manga.title);
                        refreshData();
                    }
                })
                .setNegativeButton(R.string.cancel_msg, null).show();
    }

    public void searchByAuthor(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        AppSettings.authorName = manga.author;
        startActivity(new Intent(this, SearchByAuthorActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        MenuItem item = menu.findItem(R.id.action_favorites);
        item.setChecked(AppSettings.getInstance(this).getStringList("FAVORITES").contains(manga.title));
        item.setIcon(item.isChecked() ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_favorites) {
            ArrayList<String> favorites = AppSettings.getInstance(this).getStringList("FAVORITES");
            boolean favorite = !favorites.remove(manga.title);
            if (favorite) {
                favorites.add(0, manga.title);
                MangaStorage.saveManga(AppSettings.reload(manga));
            }
            AppSettings.getInstance(this).putStringList("FAVORITES", favorites);
            AppSettings.listsChanged = true;
            item.setChecked(favorite);
            item.setIcon(favorite ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Reads the detail page; the chapter list keeps what was read and downloaded, and the manga is stored
    private class DetailTask extends AsyncTask<Void, Void, MangaEntry> {
        @Override
        protected MangaEntry doInBackground(Void... params) {
            MangaEntry site = new MangaEntry();
            site.title = manga.title;
            site.url = manga.url;
            try {
                site.chapters = AppSettings.readDetail(site);
                return site;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(MangaEntry site) {
            chapterList.removeHeaderView(loadingView);
            if (site == null)
                return;
            synchronized (MangaStorage.class) {
                AppSettings.copyInfo(manga, site);
                manga.chapters.clear();
                manga.chapters.addAll(site.chapters);
                manga = AppSettings.reload(manga);
                manga.hasNew = false;
                MangaStorage.saveManga(manga);
            }
            chapterAdapter.notifyDataSetChanged();
            showInfo();
            new CoverLoadTask((ImageView) findViewById(R.id.imgManga))
                    .executeOnExecutor(AppExecutors.executor, manga.coverUrl, manga.title + ".jpg", AppSettings.coverDir);
        }
    }
}
