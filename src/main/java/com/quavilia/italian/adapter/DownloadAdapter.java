package com.quavilia.italian.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SwipeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.italian.activity.DetailActivity;
import com.quavilia.italian.common.AppConfig;
import com.quavilia.italian.common.CoverLoader;
import com.quavilia.italian.common.MangaItem;
import com.quavilia.italian.common.MangaStore;
import com.quavilia.italian.common.TapListener;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

// Rows of the downloads list (DownloadsFragment): downloaded/chosen chapters, percent and folder size, the
// download button (download, pause while it runs, queued while another runs), swipe delete and read.
public class DownloadAdapter extends BaseAdapter {
    private final Context context;
    private final List<MangaItem> items;
    private final LayoutInflater inflater;
    private int selectedPosition;
    public boolean editMode = false;
    public List<String> selectedItems = new ArrayList<>();

    public DownloadAdapter(Context context, ArrayList<MangaItem> items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        if (rowView == null)
            rowView = inflater.inflate(R.layout.download_cell, null);
        final View row = rowView;
        // the download worker keeps its progress in the store
        final MangaItem manga = AppConfig.reloadManga(items.get(position));

        boolean allRead = true;
        int done = 0, chosen = 0;
        for (MangaItem.ChapterInfo chapter : manga.chapters) {
            allRead = allRead && chapter.read;
            done += chapter.isComplete() ? 1 : 0;
            chosen += chapter.state > 0 || chapter.downloadedPages > 0 ? 1 : 0;
        }

        text(row, R.id.txtManga, manga.title);
        text(row, R.id.txtUpdate, manga.status);
        text(row, R.id.txtChapters, manga.chapters.isEmpty() ? manga.latestChapter : manga.chapters.get(0).name);
        text(row, R.id.txtViews, manga.views);
        text(row, R.id.txtDownload, chosen > 0 ? done + "/" + chosen : "");
        text(row, R.id.txtPercent, manga.downloaded ? AppConfig.getProgress(manga) : "");
        row.findViewById(R.id.imgNew).setVisibility(manga.isNew ? View.VISIBLE : View.INVISIBLE);
        TextView storage = (TextView) row.findViewById(R.id.txtStorage);
        if (manga.folderSize.isEmpty() || manga.downloaded)
            new AppConfig.FolderSizeTask(storage, manga.title).executeOnExecutor(AppExecutors.executor);
        else
            storage.setText(manga.folderSize);

        ImageView cover = (ImageView) row.findViewById(R.id.imgManga);
        String coverName = manga.title + ".jpg";
        Bitmap bitmap = AppConfig.loadBitmap(AppConfig.sanitizePath(coverName), AppConfig.coverPath);
        if (bitmap != null)
            cover.setImageBitmap(bitmap);
        else
            new CoverLoader(cover).executeOnExecutor(AppExecutors.executor, manga.coverUrl, coverName, AppConfig.coverPath);

        ImageButton downloadButton = (ImageButton) row.findViewById(R.id.btnDownload);
        int state = !manga.downloaded ? 0 : AppConfig.isQueued(manga.title) ? 2 : 1;
        downloadButton.setTag(state);
        downloadButton.setImageResource(state == 0 ? R.drawable.download : state == 1 ? R.drawable.pause : R.drawable.queue);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Tada).duration(500).playOn(v);
                if ((Integer) v.getTag() == 0) {
                    MangaItem stored = AppConfig.reloadManga(manga);
                    stored.downloaded = true;
                    MangaStore.saveManga(stored);
                    AppConfig.startDownload(manga.title);
                } else {
                    AppConfig.clearDownloadCache(manga.title);
                    AppConfig.updateQueue();
                }
                notifyDataSetChanged();
            }
        });

        final SwipeLayout swipeLayout = (SwipeLayout) row.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.setClickToClose(true);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, row.findViewById(R.id.bottom_wrapper));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, row.findViewById(R.id.bottom_wrapper2));
        ImageButton readButton = (ImageButton) row.findViewById(R.id.btnRead);
        readButton.setImageResource(allRead ? R.drawable.read : R.drawable.unread);
        readButton.setTag(allRead ? 1 : 0);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipeLayout.close(true);
                boolean read = (Integer) v.getTag() == 0;
                synchronized (MangaStore.class) {
                    MangaItem stored = AppConfig.reloadManga(manga);
                    stored.isNew = false;
                    for (MangaItem.ChapterInfo chapter : stored.chapters)
                        chapter.read = read;
                    MangaStore.saveManga(stored);
                }
                notifyDataSetChanged();
            }
        });
        row.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipeLayout.close(true);
                AppConfig.deleteDownload(manga.title);
                AppConfig.dataChanged = true;
                items.remove(position);
                notifyDataSetChanged();
            }
        });

        final CheckBox checkBox = (CheckBox) row.findViewById(R.id.cbxManga);
        checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        checkBox.setChecked(selectedItems.contains(manga.title));
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(manga.title, checkBox.isChecked());
            }
        });
        row.setBackgroundColor(editMode ? (checkBox.isChecked() ? Color.LTGRAY : Color.TRANSPARENT)
                : (position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT));
        row.findViewById(R.id.contentLayout).setOnTouchListener(new TapListener(context) {
            @Override
            public void onTap() {
                YoYo.with(Techniques.Shake).duration(200).playOn(row);
                if (editMode) {
                    checkBox.setChecked(!checkBox.isChecked());
                    select(manga.title, checkBox.isChecked());
                    row.setBackgroundColor(checkBox.isChecked() ? Color.LTGRAY : Color.TRANSPARENT);
                } else {
                    selectedPosition = position;
                    row.setBackgroundColor(Color.LTGRAY);
                    DetailActivity.manga = manga;
                    context.startActivity(new Intent(context, DetailActivity.class));
                }
            }
        });
        return rowView;
    }

    private void select(String title, boolean selected) {
        selectedItems.remove(title);
        if (selected)
            selectedItems.add(title);
    }

    private static void text(View row, int id, String value) {
        ((TextView) row.findViewById(id)).setText(value);
    }
}
