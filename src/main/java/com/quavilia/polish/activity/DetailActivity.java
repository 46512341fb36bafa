package com.quavilia.polish.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.quavilia.manga_reader.R;
import com.quavilia.polish.adapter.ChapterAdapter;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.CoverLoadTask;
import com.quavilia.polish.common.Manga;
import com.quavilia.polish.common.MangaRepository;

import java.util.ArrayList;

/**
 * One manga (set in the static field by the list that opens it): cover, author, genres, status,
 * summary and chapters, read from its page on the site. Its menu favourites it; the author button
 * lists the author's titles; the download button chooses chapters to download.
 */
public class DetailActivity extends AppCompatActivity {
    public static Manga manga;
    private ListView chapterList;
    private ChapterAdapter chapterAdapter;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppConfig.currentActivity = this;
        setContentView(R.layout.activity_detail_pl);
        if (savedInstanceState != null && savedInstanceState.containsKey("MangaInfo"))
            manga = (Manga) savedInstanceState.getSerializable("MangaInfo");
        manga = AppConfig.refreshManga(manga);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(manga.title);
        showDetails();

        chapterList = (ListView) findViewById(R.id.lstDetail);
        chapterAdapter = new ChapterAdapter(this, manga, -1);
        loadingView = getLayoutInflater().inflate(R.layout.loading, null, false);
        chapterList.addHeaderView(loadingView);
        chapterList.setAdapter(chapterAdapter);
        new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.url);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("MangaInfo", manga);
    }

    @Override
    protected void onResume() {
        AppConfig.currentActivity = this;
        super.onResume();
        setRequestedOrientation(AppConfig.getOrientation(this));
        refreshData();
    }

    private void showDetails() {
        ((TextView) findViewById(R.id.txtAuthor)).setText(manga.author);
        findViewById(R.id.btnSearchByAuthor).setVisibility(manga.author.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.txtGenres)).setText(manga.genres);
        ((TextView) findViewById(R.id.txtUpdate)).setText(manga.status);
        ((TextView) findViewById(R.id.txtChapters)).setText(getString(R.string.chapter_name) + ": " + manga.chapters.size());
        ((TextView) findViewById(R.id.txtDesc)).setText(manga.description);
        new CoverLoadTask((ImageView) findViewById(R.id.imgManga)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                manga.coverUrl, manga.title + ".jpg", AppConfig.coverPath);
    }

    // Shows the stored reading and download state of the chapters and the size of the downloads
    public void refreshData() {
        manga = AppConfig.refreshManga(manga);
        new AppConfig.StorageSizeTask((TextView) findViewById(R.id.txtStorage), manga.title)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppConfig.downloadPath + "/" + manga.title);
        chapterAdapter.notifyDataSetChanged();
    }

    private class DetailTask extends AsyncTask<String, Void, Manga> {
        @Override
        protected Manga doInBackground(String... params) {
            Manga site = new Manga();
            site.url = params[0];
            return AppConfig.loadDetails(site) ? site : null;
        }

        @Override
        protected void onPostExecute(Manga site) {
            chapterList.removeHeaderView(loadingView);
            if (site == null)
                return;
            manga.chapters = site.chapters;
            AppConfig.copyInfo(manga, site);
            synchronized (MangaRepository.class) {
                manga = AppConfig.refreshManga(manga);
                manga.isNew = false;
                MangaRepository.saveManga(manga);
            }
            showDetails();
            chapterAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        if (AppConfig.getInstance(this).getList("FAVORITES").contains(manga.title)) {
            MenuItem item = menu.findItem(R.id.action_favorites);
            item.setIcon(R.drawable.favorites_icon);
            item.setChecked(true);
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
                MangaRepository.saveManga(AppConfig.refreshManga(manga));
            }
            AppConfig.getInstance(this).putList("FAVORITES", favorites);
            AppConfig.listsChanged = true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void searchByAuthor(View view) {
        AppConfig.selectedAuthor = manga.author;
        startActivity(new Intent(this, SearchByAuthorActivity.class));
    }

    // Asks which chapters to download; the chosen ones are queued and the title joins the downloads
    public void chooseChapters(View view) {
        String[] titles = new String[manga.chapters.size()];
        final boolean[] chosen = new boolean[titles.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = manga.chapters.get(i).title;
            chosen[i] = manga.chapters.get(i).downloadState > 0;
        }
        new AlertDialog.Builder(this).setTitle(R.string.title_section3)
                .setMultiChoiceItems(titles, chosen, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        chosen[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.yes_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean any = false;
                        for (boolean c : chosen)
                            any |= c;
                        if (!any)
                            return;
                        synchronized (MangaRepository.class) {
                            manga = AppConfig.refreshManga(manga);
                            for (int i = 0; i < chosen.length; i++) {
                                if (chosen[i] && manga.chapters.get(i).downloadState == 0)
                                    manga.chapters.get(i).downloadState = 1;
                            }
                            manga.downloading = true;
                            MangaRepository.saveManga(manga);
                        }
                        ArrayList<String> downloads = AppConfig.getInstance(DetailActivity.this).getList("DOWNLOAD");
                        downloads.remove(manga.title);
                        downloads.add(0, manga.title);
                        AppConfig.getInstance(DetailActivity.this).putList("DOWNLOAD", downloads);
                        AppConfig.downloadsChanged = true;
                        AppConfig.enqueue(manga.title);
                        refreshData();
                    }
                })
                .setNegativeButton(R.string.no_msg, null).show();
    }
}
