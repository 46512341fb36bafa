/*
 * Rows of the downloads list: cover, title, downloaded of chosen chapters, progress in percent and
 * the size on the device, as the download worker stores them, with a button that pauses, resumes or
 * shows the queued download. A tap opens the detail screen, or in edit mode ticks the row; the
 * row's swipe buttons delete its downloads and mark it read or unread.
 */
package com.quavilia.russian.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.quavilia.russian.activity.DetailActivity;
import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.CoverLoader;
import com.quavilia.russian.common.MangaInfo;
import com.quavilia.russian.common.MangaStorage;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.Collection;

public class DownloadListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<MangaInfo> items;
    public boolean editMode = false;
    // titles of the ticked rows
    public Collection<String> selectedTitles = new ArrayList<>();

    public DownloadListAdapter(Context context, ArrayList<MangaInfo> items, int selectedPosition) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.download_cell_ru, parent, false);
            SwipeLayout swipe = (SwipeLayout) view.findViewById(R.id.swipe);
            swipe.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottom_wrapper));
            swipe.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper2));
        }
        // the download worker keeps its progress in the store
        final MangaInfo manga = AppConfig.updateMangaInfo(items.get(position));
        int chosen = 0, done = 0;
        float progress = 0;
        boolean allRead = true;
        for (MangaInfo.ChapterInfo chapter : manga.chapters) {
            allRead = allRead && chapter.read;
            if (chapter.downloadStatus > 0) {
                chosen++;
                done += chapter.downloadStatus == 2 ? 1 : 0;
                progress += chapter.pages.isEmpty() ? 0 : (float) chapter.downloadedPages / chapter.pages.size();
            }
        }
        ((TextView) view.findViewById(R.id.txtManga)).setText(manga.title);
        ((TextView) view.findViewById(R.id.txtDownload)).setText(chosen > 0 ? done + "/" + chosen : "");
        ((TextView) view.findViewById(R.id.txtPercent)).setText(chosen > 0 ? (int) (100 * progress / chosen) + "%" : "");
        ((TextView) view.findViewById(R.id.txtStorage)).setText(manga.checksum);
        ((ImageButton) view.findViewById(R.id.btnRead)).setImageResource(allRead ? R.drawable.read : R.drawable.unread);
        ImageButton download = (ImageButton) view.findViewById(R.id.btnDownload);
        download.setImageResource(!manga.isDownloaded ? R.drawable.download : AppConfig.isQueued(manga.title) ? R.drawable.queue : R.drawable.pause);
        ImageView cover = (ImageView) view.findViewById(R.id.imgManga);
        new CoverLoader(cover).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.imageUrl, manga.title + ".jpg", AppConfig.coverPath);
        final CheckBox check = (CheckBox) view.findViewById(R.id.cbxManga);
        check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        check.setChecked(selectedTitles.contains(manga.title));

        view.findViewById(R.id.contentLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    check.setChecked(!check.isChecked());
                    if (check.isChecked())
                        selectedTitles.add(manga.title);
                    else
                        selectedTitles.remove(manga.title);
                } else {
                    DetailActivity.currentManga = manga;
                    context.startActivity(new Intent(context, DetailActivity.class));
                }
            }
        });
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (manga.isDownloaded) {
                    AppConfig.stopDownload(manga.title);
                } else {
                    synchronized (MangaStorage.class) {
                        MangaInfo stored = AppConfig.updateMangaInfo(manga);
                        stored.isDownloaded = true;
                        MangaStorage.save(stored);
                    }
                    AppConfig.queueDownload(manga.title);
                }
                notifyDataSetChanged();
            }
        });
        view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.deleteDownloads(context, manga.title);
                items.remove(manga);
                notifyDataSetChanged();
            }
        });
        final boolean read = !allRead;
        view.findViewById(R.id.btnRead).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (MangaStorage.class) {
                    MangaInfo stored = AppConfig.updateMangaInfo(manga);
                    for (MangaInfo.ChapterInfo chapter : stored.chapters)
                        chapter.read = read;
                    MangaStorage.save(stored);
                }
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
