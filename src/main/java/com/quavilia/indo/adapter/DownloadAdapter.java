/*
 * Lists stored manga entries in swipeable rows showing title, update date, chapter count, views,
 * cover, storage size and download progress, and maps row gestures to download and read-state
 * actions. A row whose entry has no description first starts an InfoLoadTask to fetch details, and
 * when that fills the description the task calls getView again on the same row. Cover, storage
 * size and progress are filled by background tasks on AppExecutors.executor. In selection mode,
 * checkboxes appear and checkedTitles collects the chosen titles; otherwise a tap opens
 * DetailActivity. Swipe actions mark every chapter read or unread or clear a manga's downloads,
 * and the download button starts or stops its queue entry.
 */
package com.quavilia.indo.adapter;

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
import com.quavilia.indo.activity.DetailActivity;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.indo.common.CoverLoadTask;
import com.quavilia.indo.common.MangaEntry;
import com.quavilia.indo.common.MangaStorage;
import com.quavilia.indo.common.SingleTapListener;
import com.quavilia.manga_reader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends BaseAdapter {

    /**
     * Public state read by getView: callers switch selectionMode and then call
     * notifyDataSetChanged to show or hide the checkboxes. checkedTitles holds titles rather than
     * positions, so a check stays with its manga when rows are reused or removed.
     */
    public boolean selectionMode = false;
    public List<String> checkedTitles;
    /**
     * Titles whose InfoLoadTask has been started. This class only adds to the list, so while the
     * list is kept, each title is fetched at most once.
     */
    public List<String> loadingTitles;

    private LayoutInflater inflater;
    private Context context;

    private List<MangaEntry> mangas;
    private int selectedPosition;

    /**
     * Reference to this adapter, used by InfoLoadTask to call getView again when a fetch
     * completes.
     */
    private DownloadAdapter self;

    public DownloadAdapter(Context context, ArrayList<MangaEntry> mangas, int selectedPosition) {
        self = this;

        this.context = context;
        this.mangas = mangas;
        this.inflater = LayoutInflater.from(this.context);
        this.selectedPosition = selectedPosition;

        this.checkedTitles = new ArrayList<>();
        this.loadingTitles = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return (mangas.size());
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        DownloadViewHolder holder;
        // Recorded before convertView is replaced, so the swipe listener below is added once per
        // inflated row and not again each time the row is reused.
        final boolean isNew = convertView == null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.download_cell, null);
            holder = new DownloadViewHolder();
            holder.titleView = convertView.findViewById(R.id.txtManga);
            holder.updatedView = convertView.findViewById(R.id.txtUpdate);
            holder.chaptersView = convertView.findViewById(R.id.txtChapters);
            holder.viewsView = convertView.findViewById(R.id.txtViews);
            holder.downloadView = convertView.findViewById(R.id.txtDownload);
            holder.storageView = convertView.findViewById(R.id.txtStorage);
            holder.percentView = convertView.findViewById(R.id.txtPercent);
            holder.coverView = convertView.findViewById(R.id.imgManga);
            holder.newBadge = convertView.findViewById(R.id.imgNew);
            holder.downloadButton = convertView.findViewById(R.id.btnDownload);
            holder.checkBox = convertView.findViewById(R.id.cbxManga);
            convertView.setTag(holder);
        } else {
            holder = (DownloadViewHolder)convertView.getTag();
        }
        // Records which index the row now shows. InfoLoadTask reads it when its fetch completes,
        // so a row reused in the meantime is redrawn for the entry it currently shows.
        holder.position = position;
        final SwipeLayout swipeLayout = convertView.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.setClickToClose(true);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, convertView.findViewById(R.id.bottom_wrapper));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper2));

        final ImageButton btnDelete = swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton btnRead = swipeLayout.findViewById(R.id.btnRead);

        if (isNew) swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        MangaEntry manga = mangas.get(position);

        // True only when every chapter is read. One unread chapter among three gives false, and a
        // manga with no chapters counts as read. The button's tag mirrors the result, 1 or 0, for
        // the click handler.
        boolean hasRead = true;
        for (MangaEntry.ChapterEntry chapter : manga.chapters){
            hasRead = (chapter.read?hasRead:false);
        }

        if (hasRead) {
            btnRead.setImageResource(R.drawable.read);
            btnRead.setTag(1);
        } else {
            btnRead.setImageResource(R.drawable.unread);
            btnRead.setTag(0);
        }

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(checkedTitles.contains(manga.title));
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // The displayed title is compared with the decoded one, where "A &amp; B" is shown as "A &
        // B". When a reused row now shows a different manga, the old progress text is cleared,
        // which makes the progress task below run for the new one.
        if (!manga.title.replaceAll("&amp;", "&").contentEquals(holder.titleView.getText())) {
            holder.downloadView.setText("");
        }
        holder.titleView.setText(manga.title.replaceAll("&amp;", "&"));
        // Only the text before the first space is shown, so "abc def" displays as "abc". An empty
        // or null value hides the view but keeps its space in the layout.
        if (manga.updated != null && !manga.updated.isEmpty()) {
            holder.updatedView.setVisibility(View.VISIBLE);
            holder.updatedView.setText(manga.updated.replaceAll(" .*", ""));
        } else {
            holder.updatedView.setVisibility(View.INVISIBLE);
        }

        // An empty description with no fetch under way starts one InfoLoadTask and skips the rest
        // of this block; the task rebinds the row once the details arrive. Every other bind,
        // including ones made while that fetch is still running, fills the fields below from the
        // entry as it stands.
        if (manga.description.isEmpty() && !loadingTitles.contains(manga.title)){
            new InfoLoadTask(convertView, mangas.get(position)).executeOnExecutor(AppExecutors.executor);
            loadingTitles.add(manga.title);
        } else {

            holder.chaptersView.setText(context.getString(R.string.chapter_name) + ": " + manga.chapters.size());

            holder.viewsView.setText(manga.views);

            String coverName = manga.title + ".jpg";
            // Covers are cached as "<title>.jpg" in AppSettings.coverDir. On a miss, CoverLoadTask
            // is given the URL, file name and folder so it can fill the image view.
            Bitmap cover = AppSettings.loadCover(coverName, AppSettings.coverDir);
            if (cover != null) {
                holder.coverView.setImageBitmap(cover);
            } else {
                new CoverLoadTask(holder.coverView).executeOnExecutor(AppExecutors.executor, manga.coverUrl, coverName, AppSettings.coverDir);
            }

            // The size is measured again in the background when it has never been set or reads "0
            // bytes"; otherwise the stored text is shown.
            if (manga.storageSize.isEmpty() || manga.storageSize.contentEquals("0 bytes")) {
                new AppSettings.StorageSizeTask(holder.storageView, manga.title)
                        .executeOnExecutor(AppExecutors.executor, AppSettings.downloadDir + "/" + manga.title);
            } else {
                holder.storageView.setText(manga.storageSize);
            }

            // Progress is refreshed while the manga downloads, or when the label is empty: on a
            // newly inflated row, or after the title check above cleared it. An idle row keeps its
            // last text.
            if (manga.downloading || holder.downloadView.getText().toString().isEmpty()) {
                new AppSettings.DownloadProgressTask(holder.downloadView, holder.percentView)
                        .executeOnExecutor(AppExecutors.executor, manga);
            }

            // Tag codes read by the download click handler: 0 is idle with the play icon, 1 is
            // downloading with the pause icon, and 2 is waiting in the queue.
            if (manga.downloading) {
                if (AppSettings.isQueued(manga.title)) {
                    holder.downloadButton.setTag(2);
                    holder.downloadButton.setImageResource(R.drawable.queue);
                } else {
                    holder.downloadButton.setTag(1);
                    holder.downloadButton.setImageResource(R.drawable.pause);
                }
            } else {
                holder.downloadButton.setTag(0);
                holder.downloadButton.setImageResource(R.drawable.play);
            }
        }

        if (manga.hasNew) {
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.INVISIBLE);
        }

        // Outside selection mode, the gray row is selectedPosition. In selection mode, the color
        // follows the checkbox, which was set from checkedTitles above.
        if (!selectionMode) {
            if (position == selectedPosition) {
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Handlers capture the position they were bound with, and a delete can shrink
                    // the list before this row is rebound, so the index is checked against the
                    // current size first.
                    if (position < mangas.size()) {
                        MangaEntry theManga = mangas.get(position);
                        if (((CheckBox) view).isChecked()){
                            checkedTitles.add(theManga.title);
                            ((View) view.getParent()).setBackgroundColor(Color.LTGRAY);
                        } else{
                            checkedTitles.remove(theManga.title);
                            ((View) view.getParent()).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            });
            if (holder.checkBox.isChecked()) {
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        final View row = convertView;
        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);
                swipeLayout.close(true);
                // Marking read edits the listed entry: every chapter becomes read, hasNew is
                // cleared, the badge is hidden and the entry is saved. Marking unread works on the
                // entry returned by AppSettings.reload instead, setting hasNew and clearing every
                // read flag before saving it. The list is not rebound, so only this row's button
                // and badge change on screen.
                if (position < mangas.size()) {
                    MangaEntry theManga = mangas.get(position);
                    ImageButton theButton = (ImageButton) view;
                    DownloadViewHolder holder = (DownloadViewHolder) row.getTag();
                    if ((int) theButton.getTag() == 0) {
                        theButton.setImageResource(R.drawable.read);
                        theButton.setTag(1);
                        holder.newBadge.setVisibility(View.INVISIBLE);
                        theManga.hasNew = false;
                        for (MangaEntry.ChapterEntry chapter : theManga.chapters)
                            chapter.read = true;
                        MangaStorage.saveManga(theManga);
                    } else {
                        theButton.setImageResource(R.drawable.unread);
                        theButton.setTag(0);
                        holder.newBadge.setVisibility(View.VISIBLE);
                        theManga = AppSettings.reload(theManga);
                        theManga.hasNew = true;
                        for (MangaEntry.ChapterEntry chapter : theManga.chapters)
                            chapter.read = false;
                        MangaStorage.saveManga(theManga);
                    }
                }
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);
                swipeLayout.close(true);
                if (position < mangas.size()) {
                    final MangaEntry theManga = mangas.get(position);

                    // File and storage work runs on a new thread, while the entry is removed from
                    // the list at once. The thread holds its own reference to the entry, so
                    // removing it from mangas does not affect the thread. Resetting storageSize to
                    // empty makes a later bind measure the folder again.
                    Thread clearThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (theManga != null) {
                                AppSettings.clearDownload(theManga.title);
                                theManga.downloading = false;
                                for (MangaEntry.ChapterEntry chapter : theManga.chapters) {
                                    chapter.status = 0;
                                    chapter.downloaded = 0;
                                    chapter.pages.clear();
                                }
                                theManga.storageSize = "";

                                // keep only word characters, Cyrillic letters and path symbols
                                String path = (AppSettings.downloadDir + "/" + theManga.title)
                                        .replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                                File dir = new File(path);
                                // The manga folder is emptied only when its cleaned name has no
                                // ".." segment. Cleanup errors are printed, and the reset entry is
                                // still saved.
                                if (!leavesFolder(theManga.title)) {
                                    try {
                                        org.apache.commons.io.FileUtils.cleanDirectory(dir);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The title is removed from the stored "DOWNLOAD" list by reading
                                // the list, editing it and writing it back.
                                ArrayList<String> downloads = AppSettings.getInstance(context).getStringList("DOWNLOAD");
                                downloads.remove(theManga.title);
                                AppSettings.getInstance(context).putStringList("DOWNLOAD", downloads);

                                MangaStorage.saveManga(theManga);
                            }
                        }
                    });
                    clearThread.start();

                    // Removing by index and calling notifyDataSetChanged rebinds the remaining
                    // rows, so their handlers capture the shifted positions.
                    mangas.remove(position);
                    notifyDataSetChanged();
                }
            }
        });

        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Tada).duration(500).playOn(view);
                ImageButton theButton = (ImageButton) view;
                // Works on a fresh copy loaded by title. A tag of null or 0 starts a download: the
                // copy is marked downloading, saved and enqueued. The icon then shows the queue
                // image (tag 2) if AppSettings.isQueued reports it waiting, or pause (tag 1)
                // otherwise. Any other tag stops it: the download is cleared, the queue is
                // stopped, and the copy is saved as not downloading with tag 0. The last line
                // copies the flag to the listed entry, so the next bind draws the same state.
                MangaEntry mangaRef = MangaStorage.loadManga(mangas.get(position).title);
                if (theButton.getTag() == null || theButton.getTag().equals(0)) {
                    mangaRef.downloading = true;
                    MangaStorage.saveManga(mangaRef);
                    AppSettings.enqueue(mangaRef.title);
                    if (AppSettings.isQueued(mangaRef.title)) {
                        theButton.setTag(2);
                        theButton.setImageResource(R.drawable.queue);
                    } else {
                        theButton.setTag(1);
                        theButton.setImageResource(R.drawable.pause);
                    }
                } else {
                    AppSettings.clearDownload(mangaRef.title);
                    AppSettings.stopQueue();
                    mangaRef.downloading = false;
                    MangaStorage.saveManga(mangaRef);
                    theButton.setTag(0);
                    theButton.setImageResource(R.drawable.play);
                }
                mangas.get(position).downloading = mangaRef.downloading;
            }
        });

        // Outside selection mode, a tap highlights the row and opens DetailActivity, handing over
        // the entry through its static field before startActivity. In selection mode, it flips the
        // checkbox and keeps checkedTitles and the row color in step, as the checkbox listener
        // does.
        swipeLayout.findViewById(R.id.contentLayout).setOnTouchListener(new SingleTapListener(context){
            @Override
            public void onTap() {
                YoYo.with(Techniques.Shake).duration(200).playOn(row);
                final MangaEntry theManga = mangas.get(position);
                if (!selectionMode){
                    selectedPosition = position;
                    row.setBackgroundColor(Color.LTGRAY);

                    DetailActivity.manga = theManga;
                    Intent intent = new Intent(context, DetailActivity.class);
                    context.startActivity(intent);
                } else {
                    DownloadViewHolder viewHolder = (DownloadViewHolder)row.getTag();
                    viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
                    if (viewHolder.checkBox.isChecked()){
                        checkedTitles.add(theManga.title);
                        row.setBackgroundColor(Color.LTGRAY);
                    } else {
                        checkedTitles.remove(theManga.title);
                        row.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * Reports whether the name, after the same character filter used for deletion paths, has a
     * segment that is exactly "..". For example, "x/../y" gives true and "a..b" gives false.
     */
    private static boolean leavesFolder(String name) {
        String cleaned = name.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
        for (String part : cleaned.split("/")) {
            if (part.equals("..")) return true;
        }
        return false;
    }

    /**
     * Keeps the row view and the holder from its tag, so it must be built after getView has set
     * that tag. onPreExecute shows the loading text, doInBackground fetches details by title, and
     * onPostExecute copies them in only when the fetched description is non-empty. If the entry
     * then has a description, getView runs again for holder.position on the same view, which now
     * takes the filling branch. Otherwise, the row gets empty chapter text and the placeholder
     * cover.
     */
    private class InfoLoadTask extends AsyncTask<Void, Void, MangaEntry> {
        View view;
        MangaEntry manga;
        DownloadViewHolder holder;

        public InfoLoadTask(View view, MangaEntry manga) {
            this.view = view;
            this.holder = (DownloadViewHolder)view.getTag();
            this.manga = manga;
        }

        @Override
        protected void onPreExecute() {
            holder.chaptersView.setText(context.getString(R.string.loading_name));
        }

        @Override
        protected MangaEntry doInBackground(Void... params) {
            return AppSettings.fetchManga(manga.title);
        }

        @Override
        protected void onPostExecute(MangaEntry info) {
            if (!info.description.isEmpty())
                AppSettings.copyInfo(manga, info); // on the UI thread: the row's manga is shown
            if (!manga.description.isEmpty()){
                if (self != null) self.getView(holder.position, view, null);
            } else {
                holder.chaptersView.setText("");
                holder.coverView.setImageResource(R.drawable.placeholder);
            }
        }
    }

    /**
     * Views of one row, looked up once when it is inflated; position is reset on every bind.
     */
    private class DownloadViewHolder {
        TextView titleView;
        TextView updatedView;
        TextView chaptersView;
        TextView viewsView;
        TextView downloadView;
        TextView storageView;
        TextView percentView;
        ImageView coverView;
        ImageView newBadge;
        ImageButton downloadButton;
        CheckBox checkBox;
        int position;
    }
}
