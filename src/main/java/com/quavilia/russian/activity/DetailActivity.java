/*
 * One manga of the readmanga source: cover, author (with the search for the author's titles),
 * genres, description and the chapter list, newest first, read from its page on the site and kept
 * in MangaStorage with the reading and download state. The menu favourites it; the download
 * button chooses chapters for the download queue (or stops its download), the storage button
 * deletes its downloads. A tapped chapter goes to Recent and opens in ChapterActivity.
 */
package com.quavilia.russian.activity;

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
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.CoverLoader;
import com.quavilia.russian.common.MangaInfo;
import com.quavilia.russian.common.MangaStorage;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class DetailActivity extends AppCompatActivity {

    // the manga that the list hands over; each detail screen keeps its own
    public static MangaInfo currentManga;
    private MangaInfo manga;
    private ListView chapterList;
    private View loadingView;
    private final ChapterAdapter chapterAdapter = new ChapterAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        setContentView(R.layout.activity_detail_ru);
        manga = savedInstanceState != null ? (MangaInfo) savedInstanceState.getSerializable("MangaInfo") : currentManga;
        manga = AppConfig.updateMangaInfo(manga);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(manga.title);

        new CoverLoader((ImageView) findViewById(R.id.imgManga)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                manga.imageUrl, manga.title + ".jpg", AppConfig.coverPath);
        chapterList = (ListView) findViewById(R.id.lstDetail);
        loadingView = getLayoutInflater().inflate(R.layout.loading, null, false);
        chapterList.addHeaderView(loadingView);
        chapterList.setAdapter(chapterAdapter);
        showManga();
        new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        findViewById(R.id.btnDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manga = AppConfig.updateMangaInfo(manga);
                if (manga.isDownloaded) {
                    AppConfig.stopDownload(manga.title);
                    refresh();
                } else
                    chooseChapters();
            }
        });
        findViewById(R.id.btnStorage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(DetailActivity.this).create();
                dialog.setMessage(getString(R.string.delete_manga_msg));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppConfig.deleteDownloads(DetailActivity.this, manga.title);
                        refresh();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg), (DialogInterface.OnClickListener) null);
                dialog.show();
            }
        });
        findViewById(R.id.btnSearchByAuthor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.authorName = manga.author;
                startActivity(new Intent(DetailActivity.this, SearchByAuthorActivity.class).putExtra("AuthorLink", manga.authorUrl));
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("MangaInfo", manga);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(AppConfig.getOrientation(this));
        refresh();
    }

    // Takes up the stored reading and download state and shows it
    private void refresh() {
        manga = AppConfig.updateMangaInfo(manga);
        showManga();
    }

    private void showManga() {
        ((TextView) findViewById(R.id.txtManga)).setText(manga.title);
        ((TextView) findViewById(R.id.txtAuthor)).setText(manga.author);
        ((TextView) findViewById(R.id.txtGenres)).setText(manga.genres);
        ((TextView) findViewById(R.id.txtDesc)).setText(manga.description);
        ((TextView) findViewById(R.id.txtChapters)).setText(getString(R.string.ru_chapters, manga.chapters.size()));
        ((TextView) findViewById(R.id.txtStorage)).setText(manga.checksum);
        findViewById(R.id.btnSearchByAuthor).setVisibility(manga.authorUrl.isEmpty() ? View.GONE : View.VISIBLE);
        ImageButton download = (ImageButton) findViewById(R.id.btnDownload);
        download.setImageResource(!manga.isDownloaded ? R.drawable.download
                : AppConfig.isQueued(manga.title) ? R.drawable.queue : R.drawable.pause);
        download.setTag(!manga.isDownloaded ? 0 : AppConfig.isQueued(manga.title) ? 2 : 1);
        chapterAdapter.notifyDataSetChanged();
    }

    // Asks which chapters to download and queues them
    private void chooseChapters() {
        String[] names = new String[manga.chapters.size()];
        final boolean[] chosen = new boolean[names.length];
        for (int i = 0; i < names.length; i++)
            names[i] = manga.chapters.get(i).name;
        new AlertDialog.Builder(this).setTitle(R.string.add_download_manga)
                .setMultiChoiceItems(names, chosen, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        chosen[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.ru_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        synchronized (MangaStorage.class) {
                            manga = AppConfig.updateMangaInfo(manga);
                            for (int i = 0; i < chosen.length; i++) {
                                if (chosen[i] && manga.chapters.get(i).downloadStatus == 0)
                                    manga.chapters.get(i).downloadStatus = 1;
                            }
                            manga.isDownloaded = true;
                            MangaStorage.save(manga);
                        }
                        ArrayList<String> downloads = AppConfig.getInstance(DetailActivity.this).getList("DOWNLOAD");
                        if (!downloads.contains(manga.title))
                            downloads.add(0, manga.title);
                        AppConfig.getInstance(DetailActivity.this).putList("DOWNLOAD", downloads);
                        AppConfig.downloadsChanged = true;
                        AppConfig.queueDownload(manga.title);
                        showManga();
                    }
                })
                .setNegativeButton(R.string.cancel_msg, null).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        if (AppConfig.getInstance(this).getList("FAVORITES").contains(manga.title))
            menu.findItem(R.id.action_favorites).setIcon(R.drawable.favorites_icon).setChecked(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.action_favorites) {
            ArrayList<String> favorites = AppConfig.getInstance(this).getList("FAVORITES");
            if (favorites.remove(manga.title)) {
                manga.isFavorite = false;
            } else {
                favorites.add(0, manga.title);
                manga.isFavorite = true;
                synchronized (MangaStorage.class) {
                    MangaStorage.save(AppConfig.updateMangaInfo(manga));
                }
            }
            AppConfig.getInstance(this).putList("FAVORITES", favorites);
            AppConfig.favoritesChanged = true;
            supportInvalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class DetailTask extends AsyncTask<Void, Void, MangaInfo> {
        @Override
        protected MangaInfo doInBackground(Void... params) {
            MangaInfo loaded = new MangaInfo();
            loaded.title = manga.title;
            loaded.url = manga.url;
            loaded.imageUrl = manga.imageUrl;
            loaded.views = manga.views;
            return AppConfig.loadDetails(loaded) ? loaded : null;
        }

        @Override
        protected void onPostExecute(MangaInfo loaded) {
            if (loaded != null) {
                // the user has seen the new chapters now
                synchronized (MangaStorage.class) {
                    manga = AppConfig.updateMangaInfo(loaded);
                    manga.hasUpdate = false;
                    MangaStorage.save(manga);
                }
                showManga();
            }
            chapterList.removeHeaderView(loadingView);
        }
    }

    private class ChapterAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return manga.chapters.size();
        }

        @Override
        public Object getItem(int position) {
            return manga.chapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.detail_cell_ru, parent, false);
                SwipeLayout swipe = (SwipeLayout) view.findViewById(R.id.swipe);
                swipe.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottom_wrapper));
                swipe.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper2));
            }
            final MangaInfo.ChapterInfo chapter = manga.chapters.get(position);
            TextView name = (TextView) view.findViewById(R.id.txtChapterName);
            name.setText(chapter.name);
            name.setTextColor(chapter.read ? Color.GRAY : Color.BLACK);
            TextView download = (TextView) view.findViewById(R.id.txtDownload);
            download.setText(chapter.downloadStatus > 0 && chapter.downloadedPages > 0 ? chapter.downloadedPages + "/" + chapter.pages.size() : "");
            ((ImageButton) view.findViewById(R.id.btnRead)).setImageResource(chapter.read ? R.drawable.read : R.drawable.unread);

            view.findViewById(R.id.contentLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> recent = AppConfig.getInstance(DetailActivity.this).getList("RECENT");
                    recent.remove(manga.title);
                    recent.add(0, manga.title);
                    AppConfig.getInstance(DetailActivity.this).putList("RECENT", recent);
                    synchronized (MangaStorage.class) {
                        manga = AppConfig.updateMangaInfo(manga);
                        MangaStorage.save(manga);
                    }
                    ChapterActivity.mangaInfo = manga;
                    startActivity(new Intent(DetailActivity.this, ChapterActivity.class).putExtra("iPosChapter", position));
                }
            });
            view.findViewById(R.id.btnRead).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    synchronized (MangaStorage.class) {
                        manga = AppConfig.updateMangaInfo(manga);
                        manga.chapters.get(position).read = !chapter.read;
                        MangaStorage.save(manga);
                    }
                    showManga();
                }
            });
            view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean anyLeft = false;
                    synchronized (MangaStorage.class) {
                        manga = AppConfig.updateMangaInfo(manga);
                        MangaInfo.ChapterInfo deleted = manga.chapters.get(position);
                        FileUtils.deleteQuietly(new File(AppConfig.joinPath(AppConfig.downloadPath, manga.title, deleted.name)));
                        deleted.downloadStatus = 0;
                        deleted.downloadedPages = 0;
                        for (MangaInfo.ChapterInfo other : manga.chapters)
                            anyLeft = anyLeft || other.downloadStatus > 0;
                        MangaStorage.save(manga);
                    }
                    if (!anyLeft)
                        AppConfig.deleteDownloads(DetailActivity.this, manga.title);
                    refresh();
                }
            });
            return view;
        }
    }
}
