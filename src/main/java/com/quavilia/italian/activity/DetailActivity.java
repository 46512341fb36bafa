package com.quavilia.italian.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.italian.adapter.ChapterListAdapter;
import com.quavilia.italian.common.AppConfig;
import com.quavilia.italian.common.CoverLoader;
import com.quavilia.italian.common.MangaItem;
import com.quavilia.italian.common.MangaStore;
import com.quavilia.italian.common.TouchFeedbackListener;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

// One manga: cover, author (with the search by author), genres, status, summary and the chapter list
// read from its page on the site, the favourite star, the download button (choose chapters; pause while
// the download runs) and the deletion of its downloads.
public class DetailActivity extends AppCompatActivity {
    public static MangaItem manga;

    private ImageView coverImage, statusImage;
    private TextView updateText, genresText, chaptersText, authorText, descText, storageText, percentText;
    private ListView chapterList;
    private ImageButton downloadButton;
    private View loadingView;
    private ChapterListAdapter chapterAdapter;
    private final Handler handler = new Handler();

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(refreshRunnable);
            manga = AppConfig.reloadManga(manga);
            chapterAdapter.notifyDataSetChanged();
            showDownloadState();
            if (manga.downloaded)
                handler.postDelayed(refreshRunnable, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppConfig.currentActivity = this;
        setContentView(R.layout.activity_detail_it);
        if (manga == null && savedInstanceState != null)
            manga = (MangaItem) savedInstanceState.getSerializable("MangaInfo");
        manga = AppConfig.reloadManga(manga);

        coverImage = (ImageView) findViewById(R.id.imgManga);
        statusImage = (ImageView) findViewById(R.id.imgStatus);
        updateText = (TextView) findViewById(R.id.txtUpdate);
        genresText = (TextView) findViewById(R.id.txtGenres);
        chaptersText = (TextView) findViewById(R.id.txtChapters);
        authorText = (TextView) findViewById(R.id.txtAuthor);
        descText = (TextView) findViewById(R.id.txtDesc);
        storageText = (TextView) findViewById(R.id.txtStorage);
        percentText = (TextView) findViewById(R.id.txtPercent);
        chapterList = (ListView) findViewById(R.id.lstDetail);
        downloadButton = (ImageButton) findViewById(R.id.btnDownload);
        ((TextView) findViewById(R.id.txtManga)).setText(manga.title);
        ((TextView) findViewById(R.id.txtViews)).setText(manga.views);
        showDetails();

        chapterAdapter = new ChapterListAdapter(this, manga, -1);
        loadingView = getLayoutInflater().inflate(R.layout.loading, null, false);
        chapterList.addHeaderView(loadingView);
        chapterList.setAdapter(chapterAdapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(manga.title);

        downloadButton.setOnTouchListener(new TouchFeedbackListener());
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Wave).duration(500).playOn(v);
                if ((Integer) downloadButton.getTag() == 0) {
                    AddDownloadActivity.manga = AppConfig.reloadManga(manga);
                    startActivityForResult(new Intent(DetailActivity.this, AddDownloadActivity.class), 0);
                } else {
                    AppConfig.clearDownloadCache(manga.title);
                    AppConfig.updateQueue();
                    refreshRunnable.run();
                }
            }
        });
        findViewById(R.id.btnStorage).setOnTouchListener(new TouchFeedbackListener());
        findViewById(R.id.btnStorage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Wave).duration(500).playOn(v);
                AlertDialog dialog = new AlertDialog.Builder(DetailActivity.this).create();
                dialog.setMessage(getString(R.string.delete_manga_msg));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.all_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppConfig.deleteDownload(manga.title);
                        AppConfig.dataChanged = true;
                        refreshData();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg), (DialogInterface.OnClickListener) null);
                dialog.show();
            }
        });

        new DetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showDetails() {
        genresText.setText(manga.genres);
        authorText.setText(manga.author);
        descText.setText(manga.description);
        chaptersText.setText(getString(R.string.chapter_name) + ": " + manga.chapters.size());
        updateText.setText(manga.date);
        statusImage.setImageResource(getString(R.string.status_completed).equals(manga.status) ? R.drawable.book_close : R.drawable.book_open);
        findViewById(R.id.btnSearchByAuthor).setVisibility(manga.author.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnShowFullDesc).setVisibility(manga.description.length() < 100 ? View.INVISIBLE : View.VISIBLE);
        new CoverLoader(coverImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.coverUrl, manga.title + ".jpg", AppConfig.coverPath);
    }

    private void showDownloadState() {
        int state = !manga.downloaded ? 0 : AppConfig.isQueued(manga.title) ? 2 : 1;
        downloadButton.setTag(state);
        downloadButton.setImageResource(state == 0 ? R.drawable.download : state == 1 ? R.drawable.pause : R.drawable.queue);
        percentText.setText(manga.downloaded ? AppConfig.getProgress(manga) : "");
        new AppConfig.FolderSizeTask(storageText, manga.title).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // After a chapter's or the title's downloads were deleted
    public void refreshData() {
        refreshRunnable.run();
    }

    @Override
    protected void onResume() {
        AppConfig.currentActivity = this;
        super.onResume();
        setRequestedOrientation(AppConfig.getOrientation(this));
        refreshRunnable.run();
        highlightLastRead();
    }

    private void highlightLastRead() {
        String last = getSharedPreferences("MangaItalianoInfo", MODE_PRIVATE).getString(manga.title, "");
        for (int i = 0; i < manga.chapters.size(); i++) {
            if (manga.chapters.get(i).name.equals(last))
                chapterAdapter.setSelectedPosition(i);
        }
        chapterAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("MangaInfo", manga);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refreshRunnable.run();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        if (AppConfig.getInstance(this).getList("FAVORITES").contains(manga.title)) {
            menu.findItem(R.id.action_favorites).setIcon(R.drawable.favorites_icon).setChecked(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_favorites) {
            ArrayList<String> favorites = AppConfig.getInstance(this).getList("FAVORITES");
            favorites.remove(manga.title);
            item.setChecked(!item.isChecked());
            item.setIcon(item.isChecked() ? R.drawable.favorites_icon : R.drawable.unfavorites_icon);
            if (item.isChecked()) {
                favorites.add(0, manga.title);
                MangaStore.saveManga(AppConfig.reloadManga(manga));
            }
            AppConfig.getInstance(this).putList("FAVORITES", favorites);
            AppConfig.dataChanged = true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void showDescription(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        ToolTipRelativeLayout tooltipLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout);
        tooltipLayout.removeAllViews();
        tooltipLayout.showToolTipForView(new ToolTip().withText(manga.description).withColor(Color.DKGRAY).withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP), view);
    }

    public void searchByAuthor(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        AppConfig.author = manga.author;
        startActivity(new Intent(this, SearchByAuthorActivity.class));
    }

    // Reads the manga page: the details and the chapters, which are stored with the reading and download state
    private class DetailsTask extends AsyncTask<Void, Void, MangaItem> {
        @Override
        protected MangaItem doInBackground(Void... params) {
            MangaItem fetched = new MangaItem();
            fetched.title = manga.title;
            fetched.url = manga.url;
            try {
                fetched.chapters = AppConfig.fetchDetails(fetched);
                return fetched;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(MangaItem fetched) {
            if (isFinishing())
                return;
            chapterList.removeHeaderView(loadingView);
            if (fetched == null)
                return;
            synchronized (MangaStore.class) { // the download worker writes the same stored manga
                List<MangaItem.ChapterInfo> chapters = AppConfig.reloadManga(fetched).chapters;
                manga.chapters.clear();
                manga.chapters.addAll(chapters);
                manga.coverUrl = fetched.coverUrl;
                manga.author = fetched.author;
                manga.genres = fetched.genres;
                manga.status = fetched.status;
                manga.description = fetched.description;
                manga.date = fetched.date;
                manga.downloaded = fetched.downloaded;
                manga.isNew = false;
                MangaStore.saveManga(manga);
            }
            showDetails();
            highlightLastRead();
        }
    }
}
