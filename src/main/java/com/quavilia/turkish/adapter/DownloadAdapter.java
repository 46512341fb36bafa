/*
 * Binds a list of Manga records to swipeable rows of a download list, showing title, update text,
 * chapter count, views, cover, storage size and download progress. getView inflates or recycles a
 * row through ViewHolder, fills it from the record and starts background tasks for the cover, the
 * folder size and the progress. A record with no chapter links starts a DetailsLoader once per
 * title, which fetches details and redraws the row by calling getView again. Swipe buttons toggle
 * read state or delete files, the row button starts, queues or cancels a download, and taps open
 * DetailActivity or toggle membership in selectedNames.
 */
package com.quavilia.turkish.adapter;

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
import com.quavilia.manga_reader.R;
import com.quavilia.turkish.activity.DetailActivity;
import com.quavilia.turkish.common.AppSettings;
import com.quavilia.turkish.common.GestureTapListener;
import com.quavilia.turkish.common.ImageLoader;
import com.quavilia.turkish.common.Manga;
import com.quavilia.turkish.common.MangaStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    /**
     * Titles the user has checked while selectionMode is on; checkbox state is rebuilt from this
     * list on every bind, so rows keep their selection when recycled.
     */
    public List<String> selectedNames;
    /**
     * Titles whose DetailsLoader has already been started; such a row is drawn in full even while
     * its chapter links are still empty, and no second loader is started for it.
     */
    public List<String> pendingNames;

    private List<Manga> items;
    /**
     * Row drawn with a light gray background outside selection mode; it is updated when a row is
     * tapped.
     */
    private int selectedPosition;

    /**
     * Same object as this; DetailsLoader checks it before calling getView again.
     */
    private DownloadAdapter self = this;

    public boolean selectionMode = false;

    public DownloadAdapter(
            Context context,
            ArrayList<Manga> items,
            int selectedPosition
    ) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(this.context);
        this.selectedPosition = selectedPosition;
        selectedNames = new ArrayList<>();
        pendingNames = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null; rows are read from items by position and selections are tracked by title
        // instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        ViewHolder holder = null;

        if (rowView == null) {

            rowView = inflater.inflate(R.layout.download_cell, null);
            holder = new ViewHolder();
            holder.titleText = (TextView) rowView.findViewById(R.id.txtManga);
            holder.updateText = (TextView) rowView.findViewById(R.id.txtUpdate);
            holder.chaptersText = (TextView) rowView.findViewById(R.id.txtChapters);
            holder.viewsText = (TextView) rowView.findViewById(R.id.txtViews);
            holder.downloadText = (TextView) rowView.findViewById(R.id.txtDownload);
            holder.storageText = (TextView) rowView.findViewById(R.id.txtStorage);
            holder.percentText = (TextView) rowView.findViewById(R.id.txtPercent);
            holder.mangaImage = (ImageView) rowView.findViewById(R.id.imgManga);
            holder.newImage = (ImageView) rowView.findViewById(R.id.imgNew);
            holder.downloadButton = (ImageButton) rowView.findViewById(R.id.btnDownload);
            holder.selectBox = (CheckBox) rowView.findViewById(R.id.cbxManga);
            holder.position = position;

            rowView.setTag(holder);

        } else {

            // A recycled row gets the new position so that a DetailsLoader still running for it
            // redraws the position the row now shows.
            holder = (ViewHolder) rowView.getTag();
            holder.position = position;
            // Clearing the progress text makes the check further down treat the recycled row as
            // empty, so its progress is loaded again for the new record.
            holder.downloadText.setText("");
        }

        final SwipeLayout layout = (SwipeLayout) rowView.findViewById(R.id.swipe);
        layout.setShowMode(SwipeLayout.ShowMode.PullOut);
        layout.setClickToClose(true);
        layout.addDrag(SwipeLayout.DragEdge.Left, rowView.findViewById(R.id.bottom_wrapper));
        layout.addDrag(SwipeLayout.DragEdge.Right, rowView.findViewById(R.id.bottom_wrapper2));

        final ImageButton deleteButton = (ImageButton) layout.findViewById(R.id.btnDelete);
        final ImageButton readButton = (ImageButton) layout.findViewById(R.id.btnRead);

        // Old listeners are dropped first because the same SwipeLayout is reused for many
        // positions and would otherwise collect one listener per bind.
        layout.removeAllSwipeListener();
        layout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        Manga manga = items.get(position);

        // isRead ends true only if every chapter is read; a manga with no chapters also counts as
        // read.
        boolean isRead = true;

        for (Manga.ChapterInfo chapter : manga.chapters) {
            isRead = (!chapter.read) ? false : isRead;
        }

        if (isRead == true) {
            readButton.setImageResource(R.drawable.read);
            // The tag records the icon state for the click handler: 1 means read, 0 means unread.
            readButton.setTag(1);
        } else {
            readButton.setImageResource(R.drawable.unread);
            readButton.setTag(0);
        }

        if (selectionMode) {
            holder.selectBox.setVisibility(View.VISIBLE);
            holder.selectBox.setChecked(selectedNames.contains(manga.title));
        } else {
            holder.selectBox.setVisibility(View.GONE);
        }

        // Titles may hold the HTML entity for an ampersand, which is turned back into a plain
        // ampersand for display.
        holder.titleText.setText(manga.title.replaceAll("&amp;", "&"));

        if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
            holder.updateText.setVisibility(View.VISIBLE);
            // Everything from the first comma and space onward is cut, so "abc, def" is shown as
            // "abc".
            holder.updateText.setText(manga.updateDate.replaceAll(", .*", ""));
        } else {
            holder.updateText.setVisibility(View.INVISIBLE);
        }

        // A row is filled either when details are present or when a details load for its title is
        // already under way.
        if (!manga.chapterLinks.isEmpty() || pendingNames.contains(manga.title)) {

            holder.chaptersText.setText(context.getString(R.string.chapter_name) + ": " + manga.chapters.size());

            holder.viewsText.setText(manga.views);

            String fileName = manga.title + ".jpg";
            Bitmap bitmap = AppSettings.cachedBitmap(fileName, AppSettings.coverPath);

            if (bitmap != null) {
                holder.mangaImage.setImageBitmap(bitmap);
            } else {
                new ImageLoader(holder.mangaImage).executeOnExecutor(AppExecutors.executor,
                        manga.imageUrl, fileName, AppSettings.coverPath
                );
            }

            // A stored size of "" or "0 bytes" is not shown; the size is measured again from the
            // manga's download folder instead.
            if (!manga.storageSize.isEmpty() && !manga.storageSize.contentEquals("0 bytes")) {
                holder.storageText.setText(manga.storageSize);
            } else {
                new AppSettings.SizeLoader(holder.storageText, manga.title).executeOnExecutor(AppExecutors.executor,
                        AppSettings.downloadPath + "/" + manga.title
                );
            }

            if (manga.downloading || holder.downloadText.getText().toString().isEmpty()) {
                new AppSettings.ProgressLoader(holder.downloadText, holder.percentText).executeOnExecutor(AppExecutors.executor, manga);
            }

            // Button tags: 0 is stopped (play icon), 1 is downloading (pause icon), 2 is waiting
            // in the queue (queue icon).
            if (manga.downloading) {
                if (AppSettings.isQueued(manga.title)) {
                    holder.downloadButton.setTag(2); // QUEUED
                    holder.downloadButton.setImageResource(R.drawable.queue);
                } else {
                    holder.downloadButton.setTag(1); // DOWNLOADING
                    holder.downloadButton.setImageResource(R.drawable.pause);
                }
            } else {
                holder.downloadButton.setTag(0);
                holder.downloadButton.setImageResource(R.drawable.play);
            }
        } else {

            // First time a title without chapter links is seen: details are fetched in the
            // background and the title is marked pending so the loader is not started again.
            new DetailsLoader(rowView, items.get(position)).executeOnExecutor(AppExecutors.executor);

            pendingNames.add(manga.title);
        }

        if (manga.hasNew) {
            holder.newImage.setVisibility(View.VISIBLE);
        } else {
            holder.newImage.setVisibility(View.INVISIBLE);
        }

        // Outside selection mode only the selectedPosition row is highlighted; in selection mode
        // the highlight follows the checkbox.
        if (!selectionMode) {
            if (position == selectedPosition) {
                rowView.setBackgroundColor(Color.LTGRAY);
            } else {
                rowView.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {

            holder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener keeps the position from bind time; the check skips clicks after
                    // the list has shrunk, for example after a delete.
                    if (position < items.size()) {

                        Manga manga = items.get(position);

                        if (((CheckBox) v).isChecked()) {
                            selectedNames.add(manga.title);
                            ((View) v.getParent()).setBackgroundColor(Color.LTGRAY);
                        } else {
                            selectedNames.remove(manga.title);
                            ((View) v.getParent()).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            });

            if (holder.selectBox.isChecked()) {
                rowView.setBackgroundColor(Color.LTGRAY);
            } else {
                rowView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        final View finalView = rowView;

        readButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                YoYo.with(Techniques.Shake).duration(500).playOn(view);

                layout.close(true);

                if (position < items.size()) {

                    Manga manga = items.get(position);

                    ImageButton btnRead = (ImageButton) view;
                    ViewHolder holder = (ViewHolder) finalView.getTag();

                    // Tag 0 (unread) marks every chapter read, hides the new badge and saves; tag
                    // 1 does the reverse on the record returned by copyAsUnread.
                    if (((int) btnRead.getTag()) == 0) {

                        btnRead.setImageResource(R.drawable.read);
                        btnRead.setTag(1);
                        holder.newImage.setVisibility(View.INVISIBLE);
                        manga.hasNew = false;

                        for (Manga.ChapterInfo chapter : manga.chapters) {
                            chapter.read = true;
                        }

                        MangaStorage.save(manga);
                    } else {

                        btnRead.setImageResource(R.drawable.unread);
                        btnRead.setTag(0);
                        holder.newImage.setVisibility(View.VISIBLE);
                        manga = AppSettings.copyAsUnread(manga);
                        manga.hasNew = true;

                        for (Manga.ChapterInfo chapter : manga.chapters) {
                            chapter.read = false;
                        }

                        MangaStorage.save(manga);
                    }
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                YoYo.with(Techniques.Shake).duration(500).playOn(view);

                layout.close(true);

                if (position < items.size()) {

                    // The record is captured as final so the background thread can still reset and
                    // save it after it is removed from items below.
                    final Manga manga = items.get(position);

                    // delete manga files
                    new Thread(new Runnable() {
                        public void run() {

                            if (manga != null) {

                                // cancel it in case it is being downloaded
                                AppSettings.cancelDownload(manga.title);

                                // reset all stuff related to files
                                manga.downloading = false;

                                // Download counters and page lists are reset on every chapter so
                                // the saved record no longer claims any downloaded pages.
                                for (Manga.ChapterInfo chapter : manga.chapters) {

                                    chapter.downloadedCount = 0;
                                    chapter.totalPages = 0;
                                    chapter.pages.clear();
                                }

                                manga.storageSize = "";

                                // delete the files
                                String folderName = AppSettings.downloadPath + "/" + manga.title;
                                // Every run of characters outside the allowed class (word
                                // characters, the two listed Unicode ranges, digits, underscore,
                                // slash, dot and hyphen) is removed from the path before it is
                                // used.
                                folderName = folderName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                File folder = new File(folderName);

                                try {
                                    // cleanDirectory empties the folder but keeps it; any failure,
                                    // such as a missing folder, is printed and the rest of the
                                    // cleanup still runs.
                                    org.apache.commons.io.FileUtils.cleanDirectory(folder);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // take out of the download list
                                ArrayList<String> downloadNames = AppSettings.database(context).getStringList("DOWNLOAD");
                                // ArrayList.remove(Object) removes only the first matching title
                                // from the stored "DOWNLOAD" list before it is written back.
                                downloadNames.remove(manga.title);
                                AppSettings.database(context).putStringList("DOWNLOAD", downloadNames);

                                // persist it
                                MangaStorage.save(manga);
                            }
                        }
                    }).start();

                    // The row is removed on the UI thread right away, without waiting for the file
                    // cleanup thread, and the list is redrawn.
                    items.remove(position);

                    notifyDataSetChanged();
                }
            }
        });

        holder.downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                YoYo.with(Techniques.Tada).duration(500).playOn(view);

                ImageButton btnDownload = (ImageButton) view;

                // The record is reloaded from storage by title, and the download state is changed
                // and saved on that loaded record.
                Manga manga = items.get(position);

                manga = MangaStorage.load(manga.title);

                // A missing tag or 0 starts a download: the record is marked downloading and
                // saved, then queued; isQueued decides whether it shows as queued or running.
                if (btnDownload.getTag() == null || btnDownload.getTag().equals(0)) {
                    manga.downloading = true;

                    MangaStorage.save(manga);

                    AppSettings.queueDownload(manga.title);

                    if (AppSettings.isQueued(manga.title)) {
                        btnDownload.setTag(2);
                        btnDownload.setImageResource(R.drawable.queue);
                    } else {
                        btnDownload.setTag(1);
                        btnDownload.setImageResource(R.drawable.pause);
                    }
                } else {
                    // Any other tag (1 or 2) cancels the download, calls processQueue, then saves
                    // the record as not downloading and shows the play icon.
                    AppSettings.cancelDownload(manga.title);

                    AppSettings.processQueue();

                    manga.downloading = false;

                    MangaStorage.save(manga);

                    btnDownload.setTag(0);
                    btnDownload.setImageResource(R.drawable.play);
                }
            }
        });

        layout.findViewById(R.id.contentLayout).setOnTouchListener(
                new GestureTapListener(context) {
                    @Override
                    public void onTap() {

                        YoYo.with(Techniques.Shake).duration(200).playOn(finalView);

                        Manga manga = items.get(position);

                        // outside selection mode, open the detail screen; otherwise toggle the selection
                        if (!selectionMode) {
                            // single tap
                            selectedPosition = position;
                            finalView.setBackgroundColor(Color.LTGRAY);

                            // The chosen record is handed over through a static field on
                            // DetailActivity before the activity is started.
                            DetailActivity.manga = manga;

                            // show manga detail
                            Intent intent = new Intent(context, DetailActivity.class);

                            context.startActivity(intent);
                        } else {

                            ViewHolder holder = (ViewHolder) finalView.getTag();

                            // setChecked on the checkbox does not fire its OnClickListener, so
                            // selectedNames and the background are updated here directly.
                            holder.selectBox.setChecked(!holder.selectBox.isChecked());

                            if (holder.selectBox.isChecked()) {
                                selectedNames.add(manga.title);
                                finalView.setBackgroundColor(Color.LTGRAY);
                            } else {
                                selectedNames.remove(manga.title);
                                finalView.setBackgroundColor(Color.TRANSPARENT);
                            }
                        }
                    }
                }
        );

        return rowView;
    }

    /**
     * Caches a row's child views in the row's tag; position is the item the row was last bound to.
     */
    private class ViewHolder {
        TextView titleText;
        TextView chaptersText;
        TextView updateText;
        TextView viewsText;
        TextView downloadText;
        TextView storageText;
        TextView percentText;
        CheckBox selectBox;
        ImageView mangaImage;
        ImageView newImage;
        ImageButton downloadButton;
        int position;
    }

    /**
     * Fetches full details for a record that has no chapter links, merges them into that record
     * and redraws the row it was started for.
     */
    private class DetailsLoader extends AsyncTask<Void, Void, Manga> {

        View rowView;
        ViewHolder holder;
        Manga manga;

        public DetailsLoader(View rowView, Manga manga) {
            this.rowView = rowView;
            this.holder = (ViewHolder) this.rowView.getTag();
            this.manga = manga;
        }

        @Override
        protected void onPreExecute() {
            // The chapter count field shows a loading text until the fetch finishes.
            holder.chaptersText.setText(context.getString(R.string.loading_name));
        }

        @Override
        protected Manga doInBackground(Void... params) {

            return this.loadDetails(params);
        }

        protected void onPostExecute(Manga more) {

            // Details are merged only if the fetched record has chapter links; otherwise the list
            // record stays as it was.
            if (!more.chapterLinks.isEmpty()) {
                AppSettings.mergeDetails(manga, more); // on the UI thread: the row's manga is shown
            }

            this.refreshRow(null);
        }

        protected Manga loadDetails(Void... params) {

            return AppSettings.fetchManga(manga.title);
        }

        protected void refreshRow(Void v) {

            // With links present the row is rebound through getView at the holder's current
            // position; with none, chapter text is cleared and a placeholder cover is shown.
            if (!manga.chapterLinks.isEmpty()) {
                if (DownloadAdapter.this.self != null) {
                    DownloadAdapter.this.self.getView(this.holder.position, rowView, null);
                }
            } else {
                holder.chaptersText.setText("");
                holder.mangaImage.setImageResource(R.drawable.placeholder);
            }
        }
    }
}
