package com.quavilia.french.activity;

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
import com.quavilia.french.adapter.ChapterAdapter;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.ButtonTouchListener;
import com.quavilia.french.common.CoverLoader;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.french.common.MangaRepository;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;

public class DetailActivity extends AppCompatActivity {
    public static MangaInfo currentManga;

    private TextView genresText, chaptersText, authorText, descText, updateText, storageText, downloadText, percentText;
    private ImageButton downloadButton;
    private ListView chapterList;
    private View loadingView;
    private ChapterAdapter chapterAdapter;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppPrefs.currentActivity = this;
        setContentView(R.layout.activity_detail_fr);

        if (currentManga == null && savedInstanceState != null)
            currentManga = (MangaInfo) savedInstanceState.getSerializable("MangaInfo");
        currentManga = AppPrefs.mergeSavedManga(currentManga);

        genresText = (TextView) findViewById(R.id.txtGenres);
        chaptersText = (TextView) findViewById(R.id.txtChapters);
        authorText = (TextView) findViewById(R.id.txtAuthor);
        descText = (TextView) findViewById(R.id.txtDesc);
        updateText = (TextView) findViewById(R.id.txtUpdate);
        storageText = (TextView) findViewById(R.id.txtStorage);
        downloadText = (TextView) findViewById(R.id.txtDownload);
        percentText = (TextView) findViewById(R.id.txtPercent);
        chapterList = (ListView) findViewById(R.id.lstDetail);
        downloadButton = (ImageButton) findViewById(R.id.btnDownload);
        downloadButton.setOnTouchListener(new ButtonTouchListener());
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Integer) downloadButton.getTag() == 0)
                    chooseChapters();
                else {
                    AppPrefs.removeFromQueue(currentManga.title);
                    AppPrefs.processQueue();
                    currentManga.downloading = false;
                    showDownloadState();
                }
            }
        });

        ((TextView) findViewById(R.id.txtManga)).setText(currentManga.title);
        ((TextView) findViewById(R.id.txtViews)).setText(currentManga.views);
        showDetails();
        new CoverLoader((ImageView) findViewById(R.id.imgManga)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                currentManga.coverUrl, currentManga.title + ".jpg", AppPrefs.coverPath);

        chapterAdapter = new ChapterAdapter(this, currentManga, -1);
        loadingView = getLayoutInflater().inflate(R.layout.loading, null, false);
        chapterList.addHeaderView(loadingView);
        chapterList.setAdapter(chapterAdapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(currentManga.title);
        new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentManga.url);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("MangaInfo", currentManga);
    }

    @Override
    protected void onResume() {
        AppPrefs.currentActivity = this;
        super.onResume();
        setRequestedOrientation(AppPrefs.getOrientationLock(this));
        refreshData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(progressTask);
    }

    // Reloads the manga from the store (reading and download state), its size and the chapter rows
    public void refreshData() {
        currentManga = AppPrefs.mergeSavedManga(currentManga);
        new AppPrefs.StorageSizeLoader(storageText, currentManga.title).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                AppPrefs.downloadPath + "/" + currentManga.title);
        showDownloadState();
        selectLastRead();
        chapterAdapter.notifyDataSetChanged();
    }

    private void showDetails() {
        authorText.setText(currentManga.author);
        genresText.setText(currentManga.genres);
        descText.setText(currentManga.summary);
        updateText.setText(currentManga.lastUpdate);
        chaptersText.setText(getString(R.string.chapter_name) + ": " + currentManga.chapters.size());
        findViewById(R.id.btnSearchByAuthor).setVisibility(currentManga.author.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // the last chapter read is the selected row
    private void selectLastRead() {
        String last = getSharedPreferences("MangaFrenchInfo", MODE_PRIVATE).getString(currentManga.title, "");
        for (int i = 0; i < currentManga.chapters.size(); i++)
            if (currentManga.chapters.get(i).name.equals(last))
                chapterAdapter.setSelectedPosition(i);
    }

    // Download: pause while it runs, queue while it waits; the progress is refreshed meanwhile
    private void showDownloadState() {
        handler.removeCallbacks(progressTask);
        int state = !currentManga.downloading ? 0 : AppPrefs.isQueued(currentManga.title) ? 2 : 1;
        downloadButton.setTag(state);
        downloadButton.setImageResource(state == 0 ? R.drawable.download : state == 1 ? R.drawable.pause : R.drawable.queue);
        new AppPrefs.ProgressLoader(downloadText, percentText).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentManga);
        if (state != 0)
            handler.postDelayed(progressTask, 5000);
    }

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            refreshData();
        }
    };

    // Asks which chapters to download (the unread ones ticked), then queues the title
    private void chooseChapters() {
        final int count = currentManga.chapters.size();
        final String[] names = new String[count];
        final boolean[] chosen = new boolean[count];
        for (int i = 0; i < count; i++) {
            names[i] = currentManga.chapters.get(i).name;
            chosen[i] = !currentManga.chapters.get(i).read;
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
        for (int i = 0; i < chosen.length; i++) {
            MangaInfo.ChapterInfo chapter = currentManga.chapters.get(i);
            if (chosen[i] && chapter.status == 0)
                chapter.status = 1;
            any = any || chapter.status == 1;
        }
        if (!any)
            return;

        currentManga.downloading = true;
        MangaRepository.saveManga(currentManga);
        ArrayList<String> downloads = AppPrefs.getInstance(this).getStringList("DOWNLOAD");
        downloads.remove(currentManga.title);
        downloads.add(0, currentManga.title);
        AppPrefs.getInstance(this).putStringList("DOWNLOAD", downloads);
        AppPrefs.listsChanged = true;
        AppPrefs.addToQueue(currentManga.title);
        showDownloadState();
        chapterAdapter.notifyDataSetChanged();
    }

    public void searchByAuthor(View view) {
        AppPrefs.selectedAuthor = currentManga.author;
        startActivity(new Intent(this, SearchByAuthorActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        if (AppPrefs.getInstance(this).getStringList("FAVORITES").contains(currentManga.title))
            menu.findItem(R.id.action_favorites).setChecked(true).setIcon(R.drawable.favorites_icon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_favorites) {
            ArrayList<String> favorites = AppPrefs.getInstance(this).getStringList("FAVORITES");
            favorites.remove(currentManga.title);
            if (!item.isChecked()) {
                favorites.add(0, currentManga.title);
                MangaRepository.saveManga(currentManga);
            }
            AppPrefs.getInstance(this).putStringList("FAVORITES", favorites);
            AppPrefs.listsChanged = true;
            item.setChecked(!item.isChecked()).setIcon(item.isChecked() ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    // Reads the detail page and stores the manga with its chapters; seen, it is no longer new
    private class DetailTask extends AsyncTask<String, Void, MangaInfo> {
        @Override
        protected MangaInfo doInBackground(String... params) {
            return AppPrefs.fetchDetails(params[0]);
        }

        @Override
        protected void onPostExecute(MangaInfo details) {
            chapterList.removeHeaderView(loadingView);
            if (details == null || isFinishing())
                return;

            AppPrefs.mergeDetails(currentManga, details);
            currentManga.chapters.clear();
            currentManga.chapters.addAll(details.chapters);
            currentManga = AppPrefs.mergeSavedManga(currentManga);
            currentManga.isNew = false;
            MangaRepository.saveManga(currentManga);
            showDetails();
            refreshData();
        }
    }
}
