package com.quavilia.chinese.adapter;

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
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.chinese.activity.DetailActivity;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.ClickTouchListener;
import com.quavilia.chinese.common.CoverLoader;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.chinese.common.MangaStore;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

// Row adapter of the downloads list (DownloadListFragment)
public class DownloadAdapter extends BaseAdapter {
    private List<MangaInfo> items;
    private int selectedPosition;
    private Context context;
    private LayoutInflater inflater;
    public boolean selectionMode = false;
    public List<String> selectedTitles;

    public DownloadAdapter(Context context, ArrayList<MangaInfo> items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(this.context);
        this.selectedPosition = selectedPosition;
        this.selectedTitles = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        ViewHolder holder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.download_cell, null);
            holder = new ViewHolder();
            holder.txtManga = (TextView) rowView.findViewById(R.id.txtManga);
            holder.txtUpdate = (TextView) rowView.findViewById(R.id.txtUpdate);
            holder.txtChapters = (TextView) rowView.findViewById(R.id.txtChapters);
            holder.txtViews = (TextView) rowView.findViewById(R.id.txtViews);
            holder.txtDownload = (TextView) rowView.findViewById(R.id.txtDownload);
            holder.txtStorage = (TextView) rowView.findViewById(R.id.txtStorage);
            holder.txtPercent = (TextView) rowView.findViewById(R.id.txtPercent);
            holder.imgManga = (ImageView) rowView.findViewById(R.id.imgManga);
            holder.imgNew = (ImageView) rowView.findViewById(R.id.imgNew);
            holder.btnDownload = (ImageButton) rowView.findViewById(R.id.btnDownload);
            holder.checkBox = (CheckBox) rowView.findViewById(R.id.cbxManga);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        final SwipeLayout swipeLayout = (SwipeLayout) rowView.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.setClickToClose(true);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, rowView.findViewById(R.id.bottom_wrapper));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rowView.findViewById(R.id.bottom_wrapper2));
        final ImageButton btnDelete = (ImageButton) swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton btnRead = (ImageButton) swipeLayout.findViewById(R.id.btnRead);
        swipeLayout.removeAllSwipeListener();
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        final MangaInfo manga = items.get(position);
        final View finalRowView = rowView;
        if (manga.downloading) {
            AppPrefs.refreshManga(manga); // the download engine saves its progress in the store
        }

        boolean allRead = true;
        int downloadedChapters = 0, queuedChapters = 0;
        for (MangaInfo.Chapter chapter : manga.chapters) {
            allRead = chapter.read && allRead;
            downloadedChapters += chapter.downloadState == 2 ? 1 : 0;
            queuedChapters += chapter.downloadState > 0 ? 1 : 0;
        }
        btnRead.setImageResource(allRead ? R.drawable.read : R.drawable.unread);
        btnRead.setTag(allRead ? 1 : 0);

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectedTitles.contains(manga.title));
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        holder.txtManga.setText(manga.title.replaceAll("&amp;", "&"));
        if (manga.updateTime == null || manga.updateTime.isEmpty()) {
            holder.txtUpdate.setVisibility(View.INVISIBLE);
        } else {
            holder.txtUpdate.setVisibility(View.VISIBLE);
            holder.txtUpdate.setText(manga.updateTime.replaceAll(" .*", ""));
        }
        holder.txtChapters.setText(manga.chapters.isEmpty() ? manga.latestChapter : manga.chapters.get(0).title);
        holder.txtViews.setText(manga.views);
        holder.txtDownload.setText(queuedChapters > 0 ? downloadedChapters + "/" + queuedChapters : "");

        String imageName = manga.title + ".jpg";
        Bitmap image = AppPrefs.loadBitmap(imageName, AppPrefs.coverPath);
        if (holder.coverLoader != null) {
            holder.coverLoader.cancel(true);
            holder.coverLoader = null;
        }
        if (image != null) {
            holder.imgManga.setImageBitmap(image);
        } else if (manga.coverUrl.isEmpty()) {
            holder.imgManga.setImageResource(R.drawable.placeholder);
        } else {
            holder.imgManga.setImageDrawable(null);
            holder.coverLoader = new CoverLoader(holder.imgManga);
            holder.coverLoader.executeOnExecutor(AppExecutors.executor, manga.coverUrl, imageName, AppPrefs.coverPath);
        }

        if (manga.storageSize.isEmpty() || manga.storageSize.contentEquals("0 bytes")) {
            new AppPrefs.StorageSizeLoader(holder.txtStorage, manga.title).executeOnExecutor(AppExecutors.executor,
                    AppPrefs.downloadPath + "/" + manga.title);
        } else {
            holder.txtStorage.setText(manga.storageSize);
        }

        if (manga.downloading) {
            new AppPrefs.ProgressUpdateTask(holder.txtPercent).executeOnExecutor(AppExecutors.executor, manga);
            if (AppPrefs.isQueued(manga.title)) {
                holder.btnDownload.setTag(2);
                holder.btnDownload.setImageResource(R.drawable.queue);
            } else {
                holder.btnDownload.setTag(1);
                holder.btnDownload.setImageResource(R.drawable.pause);
            }
        } else {
            holder.txtPercent.setText("");
            holder.btnDownload.setTag(0);
            holder.btnDownload.setImageResource(R.drawable.download);
        }

        holder.imgNew.setVisibility(manga.isNew ? View.VISIBLE : View.INVISIBLE);

        if (!selectionMode) {
            rowView.setBackgroundColor(position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT);
        } else {
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        selectedTitles.add(manga.title);
                        finalRowView.setBackgroundColor(Color.LTGRAY);
                    } else {
                        selectedTitles.remove(manga.title);
                        finalRowView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            });
            rowView.setBackgroundColor(holder.checkBox.isChecked() ? Color.LTGRAY : Color.TRANSPARENT);
        }

        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipeLayout.close(true);
                boolean read = (int) v.getTag() == 0;
                MangaInfo stored = AppPrefs.refreshManga(manga);
                stored.isNew = !read;
                for (MangaInfo.Chapter chapter : stored.chapters) {
                    chapter.read = read;
                }
                MangaStore.saveManga(stored);
                notifyDataSetChanged();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipeLayout.close(true);
                AppPrefs.deleteDownload(manga.title);
                AppPrefs.updateQueue();
                AppPrefs.listsChanged = true;
                items.remove(manga);
                notifyDataSetChanged();
            }
        });

        holder.btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Tada).duration(500).playOn(v);
                if ((int) v.getTag() == 0) {
                    MangaInfo stored = AppPrefs.refreshManga(manga);
                    stored.downloading = true;
                    MangaStore.saveManga(stored);
                    AppPrefs.setLastDownloadedManga(manga.title);
                } else {
                    AppPrefs.cancelDownload(manga.title);
                    AppPrefs.updateQueue();
                    AppPrefs.refreshManga(manga);
                }
                notifyDataSetChanged();
            }
        });

        swipeLayout.findViewById(R.id.contentLayout).setOnTouchListener(new ClickTouchListener(context) {
            @Override
            public void onClicked() {
                YoYo.with(Techniques.Shake).duration(200).playOn(finalRowView);
                if (!selectionMode) {
                    selectedPosition = position;
                    finalRowView.setBackgroundColor(Color.LTGRAY);
                    DetailActivity.currentManga = manga;
                    context.startActivity(new Intent(context, DetailActivity.class));
                } else {
                    ViewHolder holder = (ViewHolder) finalRowView.getTag();
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    if (holder.checkBox.isChecked()) {
                        selectedTitles.add(manga.title);
                        finalRowView.setBackgroundColor(Color.LTGRAY);
                    } else {
                        selectedTitles.remove(manga.title);
                        finalRowView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });
        return rowView;
    }

    private class ViewHolder {
        CheckBox checkBox;
        TextView txtManga;
        TextView txtUpdate;
        TextView txtChapters;
        TextView txtViews;
        TextView txtDownload;
        TextView txtStorage;
        TextView txtPercent;
        ImageView imgManga;
        ImageView imgNew;
        ImageButton btnDownload;
        CoverLoader coverLoader;
    }
}
