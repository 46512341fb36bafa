/*
 * Binds the in-memory list of saved manga to swipeable list rows. Each row shows a cover, title,
 * update day, chapter count, rating, storage size and download progress, and offers read/unread,
 * delete, download toggle and tap actions. getView reuses rows through a ViewHolder kept in the
 * row tag. A manga with an empty url starts one DetailLoadTask, which looks the title up and then
 * calls getView again on the same row. Slow work runs on AppExecutors.executor or on a plain
 * thread, and changes are saved through MangaStore.saveManga. selectionMode, selectedTitles and
 * pendingTitles are public state shared with callers.
 */
package com.quavilia.english.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.english.activity.DetailActivity;
import com.quavilia.english.common.ImageDownloadTask;
import com.quavilia.english.common.MangaInfo;
import com.quavilia.english.common.MangaStore;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.english.common.TapListener;
import com.quavilia.manga_reader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends BaseAdapter {
    /**
     * Rows map to this list by index, and the delete button removes entries from it directly, so
     * positions after a deleted row shift down by one.
     */
    private List<MangaInfo> items;
    /**
     * Row shown in light gray outside selection mode; a tap on a row moves it there.
     */
    private int selectedPosition;
    private Context context;
    private LayoutInflater inflater;
    /**
     * While true, rows show checkboxes and a tap toggles the selection instead of opening details;
     * getView reads it on every bind.
     */
    public boolean selectionMode = false;
    /**
     * Titles the user has checked; contains() on this list restores the checkbox state when a
     * recycled row is bound to another manga.
     */
    public List<String> selectedTitles;
    /**
     * Titles whose detail lookup has already started, so a row with an empty url starts only one
     * DetailLoadTask per title however often it is rebound.
     */
    public List<String> pendingTitles;
    /**
     * Reference to this adapter that DetailLoadTask uses to rebind a row once details arrive.
     */
    private DownloadAdapter outer = this;
    public DownloadAdapter(Context context, ArrayList<MangaInfo> items, int selectedPosition) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);
        this.selectedPosition = selectedPosition;
        selectedTitles = new ArrayList<>();
        pendingTitles = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // Every item in the list is a row; an empty list gives an empty view.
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
        ViewHolder viewHolder;
        // Recorded before rowView is replaced by a freshly inflated view, so the swipe listener
        // further down is added only once per row view and not again on each recycle.
        final boolean isNewRow = rowView == null;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.download_cell, null);
            viewHolder = new ViewHolder();
            viewHolder.txtManga = (TextView) rowView.findViewById(R.id.txtManga);
            viewHolder.txtUpdate = (TextView) rowView.findViewById(R.id.txtUpdate);
            viewHolder.txtChapters = (TextView) rowView.findViewById(R.id.txtChapters);
            viewHolder.txtViews = (TextView) rowView.findViewById(R.id.txtViews);
            viewHolder.txtDownload = (TextView) rowView.findViewById(R.id.txtDownload);
            viewHolder.txtStorage = (TextView) rowView.findViewById(R.id.txtStorage);
            viewHolder.txtPercent = (TextView) rowView.findViewById(R.id.txtPercent);
            viewHolder.imgManga = (ImageView) rowView.findViewById(R.id.imgManga);
            viewHolder.imgNew = (ImageView) rowView.findViewById(R.id.imgNew);
            viewHolder.btnDownload = (ImageButton) rowView.findViewById(R.id.btnDownload);
            viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.cbxManga);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // Updated on every bind so that a pending DetailLoadTask rebinds whatever position this
        // row view shows now, not the one it started for.
        viewHolder.position = position;

        // Show mode and drag edges are set again on each bind, while the swipe listener is guarded
        // by isNewRow.
        SwipeLayout swipeLayout = (SwipeLayout) rowView.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.setClickToClose(true);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, rowView.findViewById(R.id.bottom_wrapper));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rowView.findViewById(R.id.bottom_wrapper2));
        final ImageButton btnDelete = (ImageButton) swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton btnRead = (ImageButton) swipeLayout.findViewById(R.id.btnRead);
        if (isNewRow) swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500)
                        .playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500)
                        .playOn(layout.findViewById(R.id.btnRead));
            }
        });

        MangaInfo item = items.get(position);
        // Starts true, so a manga with no chapters at all is shown as read.
        boolean isRead = true;
        for (MangaInfo.ChapterInfo chapter : item.chapters)
            if (!chapter.read) {
                isRead = false;
                break;
            }
        // The read button's tag records its state: 1 means all chapters are read, 0 means at least
        // one is unread; its click handler flips on this tag.
        if (isRead) {
            btnRead.setImageResource(R.drawable.read);
            btnRead.setTag(1);
        } else {
            btnRead.setImageResource(R.drawable.unread);
            btnRead.setTag(0);
        }
        if (selectionMode) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // In selection mode the checkbox is shown, ticked only when this title is already in
            // selectedTitles.
            viewHolder.checkBox.setChecked(selectedTitles.contains(item.title));
        } else
            viewHolder.checkBox.setVisibility(View.GONE);
        // When a recycled row is bound to a different title, clearing the download text makes the
        // empty-text check further down start a fresh progress task for the new manga.
        if (!item.title.replaceAll("&amp;", "&").contentEquals(viewHolder.txtManga.getText()))
            viewHolder.txtDownload.setText("");
        viewHolder.txtManga.setText(item.title.replaceAll("&amp;", "&"));
        if (item.lastUpdate != null && !item.lastUpdate.isEmpty()) {
            viewHolder.txtUpdate.setVisibility(View.VISIBLE);
            // Removes a space followed by an h:m:s time, for example " 12:30:45", so only the day
            // part is shown.
            viewHolder.txtUpdate.setText(item.lastUpdate.replaceAll(" \\d+:\\d+:\\d+", ""));
        } else
            viewHolder.txtUpdate.setVisibility(View.INVISIBLE);
        // Details are fetched once per title; later calls bind whatever is known
        if (item.url.isEmpty() && !pendingTitles.contains(item.title)) {
            new DetailLoadTask(rowView, items.get(position))
                    .executeOnExecutor(AppExecutors.executor, new Void[0]);
            pendingTitles.add(item.title);
        } else {
            viewHolder.txtChapters.setText(context.getString(R.string.chapter_name) + ": " + item.chapters.size());
            viewHolder.txtViews.setText(item.rating);
            String thumbnail = item.title + ".jpg";
            // The cover is cached as title plus ".jpg" in the cache path; on a miss
            // ImageDownloadTask fetches coverUrl into that file name and sets the image.
            Bitmap cachedImage = MangaUtils.loadThumbnail(thumbnail,
                    MangaUtils.cachePath);
            if (cachedImage != null) {
                viewHolder.imgManga.setImageBitmap(cachedImage);
            } else
                new ImageDownloadTask(viewHolder.imgManga).executeOnExecutor(AppExecutors.executor,
                    item.coverUrl, thumbnail, MangaUtils.cachePath);
            // An empty size or "0 bytes" is recomputed in the background from the folder
            // storagePath/title; any other value is shown as stored.
            if (item.storageSize.isEmpty() || item.storageSize.contentEquals("0 bytes")) {
                new MangaUtils.StorageInfoTask(viewHolder.txtStorage, item.title)
                        .executeOnExecutor(AppExecutors.executor, MangaUtils.storagePath + "/" + item.title);
            } else
                viewHolder.txtStorage.setText(item.storageSize);
            // Progress is refreshed while a download is active, or when the label is empty because
            // the row is new or has just switched title.
            if (item.downloading || viewHolder.txtDownload.getText().toString().isEmpty())
                new MangaUtils.DownloadProgressTask(viewHolder.txtDownload, viewHolder.txtPercent)
                        .executeOnExecutor(AppExecutors.executor, item);
            // Download button tag: 0 is idle (play icon), 1 is running (pause icon), 2 is marked
            // downloading but its thread has finished (queue icon).
            if (item.downloading) {
                if (MangaUtils.isThreadFinished(item.title)) {
                    viewHolder.btnDownload.setTag(2);
                    viewHolder.btnDownload.setImageResource(R.drawable.queue);
                } else {
                    viewHolder.btnDownload.setTag(1);
                    viewHolder.btnDownload.setImageResource(R.drawable.pause);
                }
            } else {
                viewHolder.btnDownload.setTag(0);
                viewHolder.btnDownload.setImageResource(R.drawable.play);
            }
        }
        if (item.isNew) viewHolder.imgNew.setVisibility(View.VISIBLE);
        else viewHolder.imgNew.setVisibility(View.INVISIBLE);

        // Outside selection mode the highlight follows selectedPosition; inside it, the highlight
        // follows the checkbox.
        if (!selectionMode) {
            if (position == selectedPosition) rowView.setBackgroundColor(Color.LTGRAY);
            else rowView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // A new click listener is set on each bind, so the checkbox acts on the position this
            // row shows now.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured when the row was bound; after a delete the list may
                    // be shorter, so out-of-range clicks are ignored.
                    if (position < items.size()) {
                        MangaInfo item = items.get(position);
                        // Is the view now checked?
                        if (((CheckBox) v).isChecked()) {
                            selectedTitles.add(item.title);
                            ((View) v.getParent()).setBackgroundColor(Color.LTGRAY);
                        } else {
                            selectedTitles.remove(item.title);
                            ((View) v.getParent()).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            });
            if (viewHolder.checkBox.isChecked())
                rowView.setBackgroundColor(Color.LTGRAY);
            else
                rowView.setBackgroundColor(Color.TRANSPARENT);
        }
        // Effectively final copy so the click handlers below can reach this row's ViewHolder and
        // background.
        final View finalRowView = rowView;
        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipeLayout.close(true);
                if (position < items.size()) {
                    MangaInfo item = items.get(position);
                    ImageButton button = (ImageButton) v;
                    ViewHolder viewHolder = (ViewHolder) finalRowView.getTag();
                    // Tag 0 (unread) marks every chapter read and clears the new badge; tag 1
                    // marks everything unread again.
                    if ((int) button.getTag() == 0) {
                        button.setImageResource(R.drawable.read);
                        button.setTag(1);
                        viewHolder.imgNew.setVisibility(View.INVISIBLE);
                        item.isNew = false;
                        for (MangaInfo.ChapterInfo chapter : item.chapters) {
                            chapter.read = true;
                        }
                        MangaStore.saveManga(item);
                    } else {
                        button.setImageResource(R.drawable.unread);
                        button.setTag(0);
                        viewHolder.imgNew.setVisibility(View.VISIBLE);
                        // The saved copy comes from MangaUtils.updateMangaInfo(item) and is reset
                        // to new and unread, and the in-list item gets the same flags so the row
                        // matches on rebind.
                        MangaInfo newManga = MangaUtils.updateMangaInfo(item);
                        newManga.isNew = true;
                        for (MangaInfo.ChapterInfo chapter : newManga.chapters) {
                            chapter.read = false;
                        }
                        item.isNew = true;
                        for (MangaInfo.ChapterInfo chapter : item.chapters) {
                            chapter.read = false;
                        }
                        MangaStore.saveManga(newManga);
                    }
                }
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);
                swipeLayout.close(true);
                if (position < items.size()) {
                    MangaInfo item = items.get(position);
                    // Cleanup runs on a separate thread while the row is removed from the list at
                    // once on the UI thread; item was taken from the list before the removal.
                    new Thread(new Runnable() {
                        public void run() {
                            if (item != null) {
                                // The download thread for this title is stopped before chapter
                                // counters and page lists are cleared and files are deleted.
                                MangaUtils.stopThread(item.title);
                                item.downloading = false;
                                for (MangaInfo.ChapterInfo chapter : item.chapters) {
                                    chapter.downloadedCount = 0;
                                    chapter.totalCount = 0;
                                    chapter.pages.clear();
                                }
                                item.storageSize = "";
                                String mangaDirName = MangaUtils.storagePath + "/" + item.title;
                                // Removes any run of characters other than word characters,
                                // Cyrillic letters, digits, underscore, slash, dot and hyphen
                                // before the path is used.
                                mangaDirName = mangaDirName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                File mangaDirectory = new File(mangaDirName);
                                try {
                                    // commons-io cleanDirectory deletes the folder's contents but
                                    // keeps the folder; any failure, such as a missing folder, is
                                    // only printed.
                                    org.apache.commons.io.FileUtils.cleanDirectory(mangaDirectory);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The title is removed from the "DOWNLOAD" string list held in
                                // settings, then the list is written back.
                                ArrayList<String> downloads = MangaUtils.getSettings(context).getStringList("DOWNLOAD");
                                downloads.remove(item.title);
                                MangaUtils.getSettings(context).putStringList("DOWNLOAD", downloads);
                                MangaStore.saveManga(item);
                            }
                        }
                    }).start();
                    items.remove(position);
                    notifyDataSetChanged();
                }
            }
        });
        viewHolder.btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Tada).duration(500).playOn(view);
                ImageButton button = (ImageButton) view;
                String mangaName = items.get(position).title;
                // The manga is reloaded from the store by title and the toggle works on that copy;
                // the in-list item only receives the downloading flag at the end.
                final MangaInfo item = MangaStore.loadManga(mangaName);
                // A null tag is treated like 0, so a row bound before details loaded still starts
                // a download.
                if (button.getTag() == null || button.getTag().equals(0)) {
                    item.downloading = true;
                    MangaStore.saveManga(item);
                    MangaUtils.startDownload(item.title);
                    // If the thread for this title has already finished right after startDownload,
                    // the button shows the queue state (tag 2) instead of pause.
                    if (MangaUtils.isThreadFinished(item.title)) {
                        button.setTag(2);
                        button.setImageResource(R.drawable.queue);
                    } else {
                        button.setTag(1);
                        button.setImageResource(R.drawable.pause);
                    }
                } else {
                    // Pausing stops this title's thread, then calls resumeThreads, and saves the
                    // manga as not downloading.
                    MangaUtils.stopThread(item.title);
                    MangaUtils.resumeThreads();
                    item.downloading = false;
                    MangaStore.saveManga(item);
                    button.setTag(0);
                    button.setImageResource(R.drawable.play);
                }
                // Copies the new flag into the list item so the next bind picks the right icon and
                // keeps progress updates running.
                items.get(position).downloading = item.downloading;
            }
        });
        swipeLayout.findViewById(R.id.contentLayout).setOnTouchListener(new TapListener(context) {
            @Override
            public void onTap() {
                YoYo.with(Techniques.Shake).duration(200).playOn(finalRowView);
                MangaInfo item = items.get(position);
                // The chosen manga is handed to DetailActivity through its static mangaInfo field
                // before the activity starts.
                if (!selectionMode) {
                    selectedPosition = position;
                    finalRowView.setBackgroundColor(Color.LTGRAY);
                    DetailActivity.mangaInfo = item;
                    Intent seriesDetails = new Intent(context, DetailActivity.class);
                    context.startActivity(seriesDetails);
                } else {
                    ViewHolder viewHolder = (ViewHolder) finalRowView.getTag();
                    // In selection mode a tap toggles the checkbox, and selectedTitles and the row
                    // highlight follow it.
                    viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
                    if (viewHolder.checkBox.isChecked()) {
                        selectedTitles.add(item.title);
                        finalRowView.setBackgroundColor(Color.LTGRAY);
                    } else {
                        selectedTitles.remove(item.title);
                        finalRowView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });
        return rowView;
    }
    /**
     * Caches the row's child views so recycled rows skip findViewById; it is stored as the row
     * tag.
     */
    private class ViewHolder {
        public CheckBox checkBox;
        public TextView txtManga;
        public TextView txtUpdate;
        public TextView txtChapters;
        public TextView txtViews;
        public TextView txtDownload;
        public TextView txtStorage;
        public TextView txtPercent;
        public ImageView imgManga;
        public ImageView imgNew;
        public ImageButton btnDownload;
        /**
         * Adapter position the row was last bound to, kept current by getView.
         */
        public int position;
    }
    /**
     * Looks up full details for a manga whose url is empty, showing a loading text meanwhile, then
     * rebinds the row or shows a placeholder.
     */
    private class DetailLoadTask extends AsyncTask<Void, Void, MangaInfo> {
        View view;
        ViewHolder viewHolder;
        MangaInfo item;
        public DetailLoadTask(View temp, MangaInfo item) {
            this.view = temp;
            // The holder is read from the row tag at construction, so the row must already hold
            // its ViewHolder, as getView ensures before starting this task.
            this.viewHolder = (ViewHolder) view.getTag();
            this.item = item;
        }
        @Override
        protected void onPreExecute() {
            viewHolder.txtChapters.setText(context.getString(R.string.loading_name));
        }
        @Override
        protected MangaInfo doInBackground(Void... params) {
            // Runs on the executor thread; the lookup is by title only.
            return MangaUtils.findManga(item.title);
        }
        @Override
        protected void onPostExecute(MangaInfo temp) {
            if (!temp.url.isEmpty())
                MangaUtils.copyMangaFields(item, temp); // on the UI thread: the row's manga is shown
            // A non-empty url marks a successful lookup; the stored item keeps its empty url when
            // nothing was found.
            if (!item.url.isEmpty()) {
                if (outer != null) {
                    // Rebinding takes the else path in getView now that the url is set, filling
                    // chapters, cover, storage and download state; the parent argument is not used
                    // by getView.
                    outer.getView(viewHolder.position, view, null);
                }
            } else {
                // The title stays in pendingTitles, so later binds do not start another lookup for
                // it.
                viewHolder.txtChapters.setText(""); //Not Found
                viewHolder.imgManga.setImageResource(R.drawable.placeholder);
            }
        }
    }
}
