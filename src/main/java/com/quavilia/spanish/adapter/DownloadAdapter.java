package com.quavilia.spanish.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.spanish.activity.DetailActivity;
import com.quavilia.spanish.common.AppSettings;
import com.quavilia.spanish.common.CoverLoader;
import com.quavilia.spanish.common.MangaInfo;
import com.quavilia.spanish.common.MangaStorage;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The rows of the downloads list: cover, title, update time, newest chapter, views, the chosen chapters
 * that are complete and the share of their pages saved, the folder's size and the download button
 * (start, pause, or queued behind another title); swiped, a row offers delete and read/unread. A tap
 * opens the detail screen, or in edit mode selects the title (items).
 */
public class DownloadAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<MangaInfo> mangas;
    private int selectedPosition;

    public boolean editMode = false;
    // the DOWNLOAD entries selected in edit mode
    public Collection<String> items = new ArrayList<>();

    public DownloadAdapter(Context context, ArrayList<MangaInfo> mangas, int selectedPosition) {
        this.context = context;
        this.mangas = mangas;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return mangas.size();
    }

    @Override
    public Object getItem(int position) {
        return mangas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        if (row == null)
            row = LayoutInflater.from(context).inflate(R.layout.download_cell, parent, false);
        // the download worker keeps its progress in the store
        final MangaInfo manga = AppSettings.refreshMangaInfo(mangas.get(position));
        mangas.set(position, manga);
        final SwipeLayout swipe = (SwipeLayout) row.findViewById(R.id.swipe);
        swipe.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipe.setClickToClose(true);
        swipe.addDrag(SwipeLayout.DragEdge.Left, row.findViewById(R.id.bottom_wrapper));
        swipe.addDrag(SwipeLayout.DragEdge.Right, row.findViewById(R.id.bottom_wrapper2));

        int chosen = 0, complete = 0, pages = 0, saved = 0;
        boolean allRead = true;
        for (MangaInfo.ChapterEntry chapter : manga.chapters) {
            allRead &= chapter.read;
            if (chapter.totalPages > 0) {
                chosen++;
                complete += chapter.downloadedPages >= chapter.totalPages ? 1 : 0;
                pages += chapter.totalPages;
                saved += chapter.downloadedPages;
            }
        }
        ((TextView) row.findViewById(R.id.txtManga)).setText(manga.title);
        ((TextView) row.findViewById(R.id.txtUpdate)).setText(manga.lastUpdate);
        ((TextView) row.findViewById(R.id.txtChapters)).setText(manga.chapters.isEmpty() ? "" : manga.chapters.get(0).title);
        ((TextView) row.findViewById(R.id.txtViews)).setText(manga.views);
        ((TextView) row.findViewById(R.id.txtDownload)).setText(chosen > 0 ? complete + "/" + chosen : "");
        ((TextView) row.findViewById(R.id.txtPercent)).setText(pages > 0 ? saved * 100 / pages + "%" : "");
        row.findViewById(R.id.imgNew).setVisibility(manga.hasNew ? View.VISIBLE : View.INVISIBLE);
        ImageView cover = (ImageView) row.findViewById(R.id.imgManga);
        if (cover.getTag() instanceof CoverLoader)
            ((CoverLoader) cover.getTag()).cancel(true); // a recycled row: the earlier title's cover must not land here
        CoverLoader coverLoader = new CoverLoader(cover);
        cover.setTag(coverLoader);
        coverLoader.executeOnExecutor(AppExecutors.executor, manga.imageUrl, manga.title + ".jpg", AppSettings.coverDir);
        final TextView size = (TextView) row.findViewById(R.id.txtStorage);
        size.setText(manga.cacheSignature);
        if (manga.cacheSignature.isEmpty() && !manga.downloaded)
            new SizeTask(size).executeOnExecutor(AppExecutors.executor, manga.title);

        final CheckBox check = (CheckBox) row.findViewById(R.id.cbxManga);
        check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        check.setChecked(items.contains(manga.title));
        check.setClickable(false);
        row.setBackgroundColor(editMode ? Color.TRANSPARENT : position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT);

        final ImageButton download = (ImageButton) row.findViewById(R.id.btnDownload);
        showDownloadState(download, manga);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manga.downloaded = (int) v.getTag() == 0;
                if (manga.downloaded) {
                    synchronized (MangaStorage.class) {
                        MangaInfo stored = AppSettings.refreshMangaInfo(manga);
                        stored.downloaded = true;
                        MangaStorage.save(stored);
                    }
                    AppSettings.queueDownload(manga.title);
                } else {
                    AppSettings.removeDownload(manga.title);
                }
                showDownloadState(download, manga);
                notifyDataSetChanged();
            }
        });

        final ImageButton read = (ImageButton) row.findViewById(R.id.btnRead);
        read.setImageResource(allRead ? R.drawable.read : R.drawable.unread);
        read.setTag(allRead);
        read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipe.close(true);
                synchronized (MangaStorage.class) {
                    MangaInfo stored = AppSettings.refreshMangaInfo(manga);
                    for (MangaInfo.ChapterEntry chapter : stored.chapters)
                        chapter.read = !(boolean) v.getTag();
                    MangaStorage.save(stored);
                }
                // the row is drawn from the list's copy
                for (MangaInfo.ChapterEntry chapter : manga.chapters)
                    chapter.read = !(boolean) v.getTag();
                notifyDataSetChanged();
            }
        });

        row.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipe.close(true);
                delete(manga.title);
                mangas.remove(manga);
                notifyDataSetChanged();
            }
        });

        row.findViewById(R.id.contentLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    if (!items.remove(manga.title))
                        items.add(manga.title);
                    check.setChecked(items.contains(manga.title));
                } else {
                    selectedPosition = position;
                    DetailActivity.mangaInfo = manga;
                    context.startActivity(new Intent(context, DetailActivity.class));
                }
            }
        });
        return row;
    }

    // 0 start, 1 pause (running), 2 queued behind another title
    private static void showDownloadState(ImageButton button, MangaInfo manga) {
        int state = !manga.downloaded ? 0 : AppSettings.isQueued(manga.title) ? 2 : 1;
        button.setTag(state);
        button.setImageResource(state == 0 ? R.drawable.download : state == 1 ? R.drawable.pause : R.drawable.queue);
    }

    // Takes the title off the downloads: its download stops, its chapters are no longer chosen and its folder is emptied
    private void delete(final String title) {
        AppSettings.removeDownload(title);
        ArrayList<String> downloads = AppSettings.getInstance(context).getStringList("DOWNLOAD");
        downloads.remove(title);
        AppSettings.getInstance(context).putStringList("DOWNLOAD", downloads);
        AppSettings.downloadsChanged = true;
        synchronized (MangaStorage.class) {
            MangaInfo stored = MangaStorage.load(title);
            if (stored != null) {
                for (MangaInfo.ChapterEntry chapter : stored.chapters) {
                    chapter.downloadedPages = 0;
                    chapter.totalPages = 0;
                    chapter.pages.clear();
                }
                stored.cacheSignature = "";
                MangaStorage.save(stored);
            }
        }
        AppExecutors.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtils.deleteDirectory(new File(AppSettings.joinPath(new String[]{AppSettings.downloadDir, title})));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // The size of the title's download folder, shown and kept in the stored manga
    private static class SizeTask extends AsyncTask<String, Void, String> {
        private final TextView sizeText;

        SizeTask(TextView sizeText) {
            this.sizeText = sizeText;
        }

        @Override
        protected String doInBackground(String... params) {
            String size = AppSettings.folderSize(AppSettings.downloadDir + "/" + params[0]);
            synchronized (MangaStorage.class) {
                MangaInfo manga = MangaStorage.load(params[0]);
                if (manga != null) {
                    manga.cacheSignature = size;
                    MangaStorage.save(manga);
                }
            }
            return size;
        }

        @Override
        protected void onPostExecute(String size) {
            sizeText.setText(size);
        }
    }
}
