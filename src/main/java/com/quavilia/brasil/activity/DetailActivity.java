package com.quavilia.brasil.activity;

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

import com.quavilia.AppExecutors;
import com.quavilia.brasil.adapter.ChapterAdapter;
import com.quavilia.brasil.common.CoverLoader;
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;

/**
 * One manga: cover, author (its button lists the author's titles), genres, status, last update, summary
 * and the chapters, newest first, as the site's detail page has them; the star favourites it, the
 * download button asks which chapters to download (and pauses the download while it runs).
 */
public class DetailActivity extends AppCompatActivity {
    public static Manga currentManga;

    private Manga manga;
    private TextView storageText, downloadText, percentText;
    private ImageButton downloadButton;
    private ListView chapterList;
    private View loadingView;
    private ChapterAdapter chapterAdapter;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        MangaUtils.currentActivity = this;
        setContentView(R.layout.activity_detail_pt);
        if (savedInstanceState != null)
            currentManga = (Manga) savedInstanceState.getSerializable("Manga");
        manga = MangaUtils.mergeSavedManga(currentManga);

        storageText = (TextView) findViewById(R.id.txtStorage);
        downloadText = (TextView) findViewById(R.id.txtDownload);
        percentText = (TextView) findViewById(R.id.txtPercent);
        chapterList = (ListView) findViewById(R.id.lstDetail);
        downloadButton = (ImageButton) findViewById(R.id.btnDownload);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Integer) downloadButton.getTag() == 0)
                    chooseChapters();
                else {
                    MangaUtils.removeDownload(manga.title);
                    MangaUtils.processQueue();
                    manga.downloaded = false;
                    showDownloadState();
                }
            }
        });

        ((TextView) findViewById(R.id.txtManga)).setText(manga.title);
        showDetails();
        new CoverLoader((ImageView) findViewById(R.id.imgManga)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                manga.imageUrl, manga.title + ".jpg", MangaUtils.lastError);

        chapterAdapter = new ChapterAdapter(this, manga, -1);
        loadingView = getLayoutInflater().inflate(R.layout.loading, null, false);
        chapterList.addHeaderView(loadingView);
        chapterList.setAdapter(chapterAdapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(manga.title);
        new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.url);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("Manga", manga);
    }

    @Override
    protected void onResume() {
        MangaUtils.currentActivity = this;
        super.onResume();
        setRequestedOrientation(MangaUtils.getScreenOrientation(this));
        refreshData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(progressTask);
    }

    // Reloads the manga from the store (reading and download state), its size and the chapter rows
    public void refreshData() {
        MangaUtils.mergeSavedManga(manga);
        new MangaUtils.StorageSizeLoader(storageText, manga.title).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        showDownloadState();
        String last = getSharedPreferences("MangaBrasilInfo", MODE_PRIVATE).getString(manga.title, "");
        for (int i = 0; i < manga.chapters.size(); i++)
            if (manga.chapters.get(i).name.equals(last))
                chapterAdapter.setSelectedPosition(i);
        chapterAdapter.notifyDataSetChanged();
    }

    private void showDetails() {
        ((TextView) findViewById(R.id.txtAuthor)).setText(manga.author);
        ((TextView) findViewById(R.id.txtGenres)).setText(manga.extraInfo);
        ((TextView) findViewById(R.id.txtStatus)).setText(manga.info);
        ((TextView) findViewById(R.id.txtUpdate)).setText(manga.date);
        ((TextView) findViewById(R.id.txtDesc)).setText(manga.summary);
        ((TextView) findViewById(R.id.txtChapters)).setText(getString(R.string.chapter_name) + ": " + manga.chapters.size());
        findViewById(R.id.btnSearchByAuthor).setVisibility(manga.author.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // Download: pause while it runs, queue while it waits; the progress is refreshed meanwhile
    private void showDownloadState() {
        handler.removeCallbacks(progressTask);
        int state = !manga.downloaded ? 0 : MangaUtils.isQueued(manga.title) ? 2 : 1;
        downloadButton.setTag(state);
        downloadButton.setImageResource(state == 0 ? R.drawable.download : state == 1 ? R.drawable.pause : R.drawable.queue);
        new MangaUtils.ProgressLoader(downloadText, percentText).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga);
        if (state != 0)
            handler.postDelayed(progressTask, 5000);
    }

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            refreshData();
        }
    };

    // Asks which chapters to download (those unread and not downloaded ticked), then queues the title
    private void chooseChapters() {
        final int count = manga.chapters.size();
        final String[] names = new String[count];
        final boolean[] chosen = new boolean[count];
        for (int i = 0; i < count; i++) {
            names[i] = manga.chapters.get(i).name;
            chosen[i] = !manga.chapters.get(i).read && !manga.chapters.get(i).isComplete();
        }
        new AlertDialog.Builder(this).setTitle(R.string.title_section3)
                .setMultiChoiceItems(names, chosen, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        chosen[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.yes_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(chosen);
                    }
                })
                .setNegativeButton(R.string.no_msg, null).show();
    }

    private void download(boolean[] chosen) {
        boolean any = false;
        synchronized (MangaRepository.class) {
            MangaUtils.mergeSavedManga(manga);
            for (int i = 0; i < chosen.length; i++) {
                manga.chapters.get(i).selected = chosen[i];
                any = any || chosen[i] && !manga.chapters.get(i).isComplete();
            }
            manga.downloaded = any;
            MangaRepository.saveManga(manga);
        }
        if (!any)
            return;
        ArrayList<String> downloads = MangaUtils.getInstance(this).getStringList("DOWNLOAD");
        downloads.remove(manga.title);
        downloads.add(0, manga.title);
        MangaUtils.getInstance(this).putStringList("DOWNLOAD", downloads);
        MangaUtils.dataChanged = true;
        MangaUtils.addToQueue(manga.title);
        showDownloadState();
        chapterAdapter.notifyDataSetChanged();
    }

    public void searchByAuthor(View view) {
        MangaUtils.authorName = manga.author;
        startActivity(new Intent(this, SearchByAuthorActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        if (MangaUtils.getInstance(this).getStringList("FAVORITES").contains(manga.title))
            menu.findItem(R.id.action_favorites).setChecked(true).setIcon(R.drawable.favorites_icon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_favorites) {
            ArrayList<String> favorites = MangaUtils.getInstance(this).getStringList("FAVORITES");
            favorites.remove(manga.title);
            if (!item.isChecked()) {
                favorites.add(0, manga.title);
                synchronized (MangaRepository.class) {
                    MangaRepository.saveManga(MangaUtils.mergeSavedManga(manga));
                }
            }
            MangaUtils.getInstance(this).putStringList("FAVORITES", favorites);
            MangaUtils.dataChanged = true;
            item.setChecked(!item.isChecked()).setIcon(item.isChecked() ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    // Reads the detail page and stores the manga with its chapters; seen, it is no longer new
    private class DetailTask extends AsyncTask<String, Void, Manga> {
        @Override
        protected Manga doInBackground(String... params) {
            return params[0].isEmpty() ? null : MangaUtils.fetchDetails(params[0]);
        }

        @Override
        protected void onPostExecute(Manga details) {
            chapterList.removeHeaderView(loadingView);
            if (details == null || isFinishing())
                return;
            synchronized (MangaRepository.class) {
                MangaUtils.mergeDetails(manga, details);
                manga.chapters.clear();
                manga.chapters.addAll(details.chapters);
                MangaUtils.mergeSavedManga(manga);
                manga.isNew = false;
                MangaRepository.saveManga(manga);
            }
            showDetails();
            refreshData();
        }
    }
}
