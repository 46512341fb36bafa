/*
 * Backs the manga list, where each row is a swipe layout with read and delete buttons, a download
 * toggle and, in selection mode, a checkbox. getView binds the manga at the row's position from
 * the shared list. While that manga has no author, its details are fetched once by MangaBindTask,
 * which merges the result and rebinds the same row; otherwise background tasks load the cover,
 * storage size and chapter counts. Handlers write changes through MangaStorage and AppSettings.
 * checkedNames, fetchedNames and selectionMode are public state that callers read and set between
 * redraws.
 */
package com.quavilia.thai.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.quavilia.thai.activity.DetailActivity;
import com.quavilia.thai.common.AppSettings;
import com.quavilia.thai.common.MangaItem;
import com.quavilia.thai.common.MangaStorage;
import com.quavilia.thai.common.TapListener;
import com.quavilia.thai.common.ThumbnailLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MangaListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<MangaItem> mangas;
    /**
     * Highlighted row index, used only outside selection mode.
     */
    private int selectedPosition;

    /**
     * Reference to this adapter kept for MangaBindTask, which calls getView on it to rebind a row
     * once its details arrive.
     */
    private MangaListAdapter self = this;
    /**
     * fetchedNames holds each manga name whose detail fetch has started, so the fetch runs at most
     * once per name for this adapter. checkedNames holds the names ticked in selection mode.
     */
    public List<String> fetchedNames, checkedNames;
    /**
     * When true, rows show checkboxes and their backgrounds follow the tick state instead of
     * selectedPosition.
     */
    public boolean selectionMode = false;

    public MangaListAdapter(Context context, ArrayList<MangaItem> list, int selected) {
        this.context = context;
        this.mangas = list;
        this.inflater = LayoutInflater.from(this.context);
        this.selectedPosition = selected;
        checkedNames = new ArrayList<>();
        fetchedNames = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mangas.size();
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

        MangaViewHolder holder;
        final View rowView;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.download_cell, null);
            holder = new MangaViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.txtManga);
            holder.update = (TextView) convertView.findViewById(R.id.txtUpdate);
            holder.chapters = (TextView) convertView.findViewById(R.id.txtChapters);
            holder.views = (TextView) convertView.findViewById(R.id.txtViews);
            holder.download = (TextView) convertView.findViewById(R.id.txtDownload);
            holder.storage = (TextView) convertView.findViewById(R.id.txtStorage);
            holder.percent = (TextView) convertView.findViewById(R.id.txtPercent);
            holder.mangaImage = (ImageView) convertView.findViewById(R.id.imgManga);
            holder.newBadge = (ImageView) convertView.findViewById(R.id.imgNew);
            holder.downloadButton = (ImageButton) convertView.findViewById(R.id.btnDownload);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbxManga);
            convertView.setTag(holder);
        }
        else {
            holder = (MangaViewHolder) convertView.getTag();
        }
        // The holder records the latest position bound to this view. A detail fetch started for an
        // earlier bind therefore redraws whatever the row shows now.
        holder.position = position;
        rowView = convertView;

        final SwipeLayout swipeLayout = (SwipeLayout) rowView.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.setClickToClose(true);

        // add drag edges
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, rowView.findViewById(R.id.bottom_wrapper));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rowView.findViewById(R.id.bottom_wrapper2));

        final ImageButton delButton = (ImageButton) swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton readButton = (ImageButton) swipeLayout.findViewById(R.id.btnRead);

        // Listeners are cleared before one is added because this method runs on every bind of a
        // recycled row; without this they would stack.
        swipeLayout.removeAllSwipeListener();
        swipeLayout.addSwipeListener(new SimpleSwipeListener()
        {
            @Override
            public void onOpen(SwipeLayout layout)
            {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }

        });

        MangaItem manga = mangas.get(position);

        // isRead stays true only if every chapter is read, so a manga with no chapters counts as
        // read.
        boolean isRead = true;
        for (MangaItem.Chapter chapter : manga.chapters) {
            isRead = isRead && chapter.read;
        }
        if (isRead) {
            readButton.setImageResource(R.drawable.read);
            readButton.setTag(1);
        }
        else {
            readButton.setImageResource(R.drawable.unread);
            readButton.setTag(0);
        }

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(checkedNames.contains(manga.name));
        }
        else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // A recycled row that last showed another title has its count text cleared, which forces
        // the count loader below to run for this manga. Titles are compared with "&amp;" turned
        // into "&".
        if (!holder.title.getText().toString().equals(manga.name.replaceAll("&amp;", "&"))) { // NON-NLS
            holder.download.setText("");
        }
        holder.title.setText(manga.name.replaceAll("&amp;", "&")); // NON-NLS
        if (manga.lastUpdate != null && !manga.lastUpdate.isEmpty()) {
            holder.update.setVisibility(View.VISIBLE);
            holder.update.setText(manga.lastUpdate);
        }
        else {
            holder.update.setVisibility(View.INVISIBLE);
        }

        // An empty author marks details not yet fetched. The first such bind starts MangaBindTask
        // and skips the detail fields, leaving the download button's tag unset on a new row. Later
        // binds, or a name already in fetchedNames, fill the fields from what is stored.
        if (manga.author.isEmpty() && !fetchedNames.contains(manga.name)) {
            new MangaBindTask(convertView, mangas.get(position)).executeOnExecutor(AppExecutors.executor);
            fetchedNames.add(manga.name);
        }
        else {
            holder.chapters.setText(context.getString(R.string.chapter_name) + ": " + manga.chapters.size());
            holder.views.setText(manga.views);

            // Covers are cached as the manga name plus ".jpg" under coverPath. When none loads
            // from disk, ThumbnailLoader is given the image URL, that file name and the folder.
            String imagePath = manga.name + ".jpg"; // NON-NLS
            Bitmap bitmap = AppSettings.loadBitmap(imagePath, AppSettings.coverPath);
            if (bitmap != null) {
                holder.mangaImage.setImageBitmap(bitmap);
            }
            else {
                new ThumbnailLoader(holder.mangaImage).executeOnExecutor(AppExecutors.executor,
                        manga.imageUrl, imagePath, AppSettings.coverPath);
            }

            // An empty size or the text "0 bytes" is recomputed in the background from the manga's
            // folder under storePath.
            if (manga.storageSize.isEmpty() || manga.storageSize.contentEquals("0 bytes")) { // NON-NLS
                new AppSettings.StorageSizeLoader(holder.storage, manga.name)
                        .executeOnExecutor(AppExecutors.executor, AppSettings.storePath + "/" + manga.name); // NON-NLS
            }
            else {
                holder.storage.setText(manga.storageSize);
            }

            // Chapter counts reload on every bind while downloading, and otherwise only when the
            // text is empty.
            if (manga.downloading || holder.download.getText().toString().isEmpty()) {
                new AppSettings.ChapterCountLoader(holder.download, holder.percent).executeOnExecutor(AppExecutors.executor, manga);
            }

            // The download button's tag encodes its state for the click handler: 0 is idle with a
            // play icon, 1 is downloading with pause, and 2 is waiting in the queue.
            if (manga.downloading) {
                if (AppSettings.isInQueue(manga.name)) {
                    holder.downloadButton.setTag(2);
                    holder.downloadButton.setImageResource(R.drawable.queue);
                }
                else {
                    holder.downloadButton.setTag(1);
                    holder.downloadButton.setImageResource(R.drawable.pause);
                }
            }
            else {
                holder.downloadButton.setTag(0);
                holder.downloadButton.setImageResource(R.drawable.play);
            }
        }
        if (manga.isNew) {
            holder.newBadge.setVisibility(View.VISIBLE);
        }
        else {
            holder.newBadge.setVisibility(View.INVISIBLE);
        }

        // In selection mode the tick decides the background, so a ticked row stays gray wherever
        // selectedPosition points.
        if (!selectionMode) {
            if (position == selectedPosition) {
                rowView.setBackgroundColor(Color.LTGRAY);
            }
            else {
                rowView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        else {
            ((CheckBox) rowView.findViewById(R.id.cbxManga)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured at bind time and the list can shrink through
                    // deletion, so the handlers check it is still in range before use.
                    if (position < mangas.size()) {
                        MangaItem manga = mangas.get(position);
                        if (((CheckBox) v).isChecked()) {
                            checkedNames.add(manga.name);
                            ((View) v.getParent()).setBackgroundColor(Color.LTGRAY);
                        }
                        else {
                            checkedNames.remove(manga.name);
                            ((View) v.getParent()).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            });
            // This is the holder's checkbox, already set from checkedNames above.
            CheckBox cbx = rowView.findViewById(R.id.cbxManga);
            if (cbx.isChecked()) {
                rowView.setBackgroundColor(Color.LTGRAY);
            }
            else {
                rowView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        readButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipeLayout.close(true);
                if (position < mangas.size()) {
                    MangaItem manga = mangas.get(position);
                    ImageButton b = (ImageButton) v;
                    MangaViewHolder hld = (MangaViewHolder) rowView.getTag();
                    // Toggles by the tag set during binding. Tag 0 marks every chapter read and
                    // clears isNew and the badge. Otherwise every chapter is marked unread and
                    // isNew set on the copy from AppSettings.reloadManga, which is then saved.
                    int isRead = (int) b.getTag();
                    if (isRead == 0) {
                        b.setImageResource(R.drawable.read);
                        b.setTag(1);
                        hld.newBadge.setVisibility(View.INVISIBLE);
                        manga.isNew = false;
                        for (MangaItem.Chapter chapter : manga.chapters) {
                            chapter.read = true;
                        }
                        MangaStorage.saveManga(manga);
                    }
                    else {
                        b.setImageResource(R.drawable.unread);
                        b.setTag(0);
                        hld.newBadge.setVisibility(View.VISIBLE);
                        MangaItem m = AppSettings.reloadManga(manga);
                        m.isNew = true;
                        for (MangaItem.Chapter chapter : m.chapters) {
                            chapter.read = false;
                        }
                        MangaStorage.saveManga(m);
                    }
                }
            }
        });

        delButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipeLayout.close(true);
                if (position < mangas.size()) {
                    final MangaItem manga = mangas.get(position);
                    // Stopping the download, resetting chapters and emptying the folder run on a
                    // new thread, while the row leaves the list at once. The thread holds the
                    // manga object itself, so its reset goes ahead after the removal.
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (manga != null) {
                                // stop downloading
                                AppSettings.stopDownload(manga.name);
                                manga.downloading = false;
                                for (MangaItem.Chapter ch : manga.chapters) {
                                    ch.status = 0;
                                    ch.downloadedCount = 0;
                                    ch.pages.clear();
                                }
                                manga.storageSize = "";
                                // delete download folder
                                String path = AppSettings.storePath + "/" + manga.name;
                                // Same character filter as chapter deletion: anything outside the
                                // allowed class is stripped from the path.
                                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0e00-\u0e7f0-9_/.-]+", ""); // NON-NLS
                                File f = new File(path);
                                try {
                                    // cleanDirectory removes the folder's contents but not the
                                    // folder. Failures are printed, and the DOWNLOAD list and
                                    // stored manga are still updated.
                                    org.apache.commons.io.FileUtils.cleanDirectory(f);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ArrayList<String> downList = AppSettings.getInstance(context).getStringList("DOWNLOAD"); // NON-NLS
                                downList.remove(manga.name);
                                AppSettings.getInstance(context).putStringList("DOWNLOAD", downList); // NON-NLS
                                MangaStorage.saveManga(manga);
                            }
                        }
                    });
                    th.start();
                    // Removal uses the captured position and then rebinds, so later rows shift up
                    // by one. Deleting position 2 of 5, for example, leaves four rows, with the
                    // former position 3 now at 2.
                    mangas.remove(position);
                    notifyDataSetChanged();
                }
            }
        });

        holder.downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Tada).duration(500).playOn(v);
                ImageButton b = (ImageButton) v;
                if (b.getTag() == null) {
                    return; // the row's details are still loading
                }
                // Download changes go to the stored copy fetched by name, not to the list item.
                MangaItem m = MangaStorage.getManga(mangas.get(position).name);
                // Only tag 0 starts a download; tags 1 and 2 both stop it, refresh the queue and
                // return the button to play. After a start, AppSettings.isInQueue picks between
                // queued (2) and downloading (1).
                if (b.getTag().equals(0)) {
                    m.downloading = true;
                    MangaStorage.saveManga(m);
                    AppSettings.startDownload(m.name);
                    if (AppSettings.isInQueue(m.name)) {
                        b.setTag(2);
                        b.setImageResource(R.drawable.queue);
                    }
                    else {
                        b.setTag(1);
                        b.setImageResource(R.drawable.pause);
                    }
                }
                else {
                    AppSettings.stopDownload(m.name);
                    AppSettings.refreshQueue();
                    m.downloading = false;
                    MangaStorage.saveManga(m);
                    b.setTag(0);
                    b.setImageResource(R.drawable.play);
                }
            }
        });

        View contentLayout = swipeLayout.findViewById(R.id.contentLayout);
        contentLayout.setOnTouchListener(new TapListener(context) {
            @Override
            public void onTap() {
                YoYo.with(Techniques.Shake).duration(200).playOn(rowView);
                MangaItem manga = mangas.get(position);
                // Outside selection mode a tap highlights the row and opens DetailActivity, which
                // gets the manga through its static field set just before startActivity. In
                // selection mode the tap flips the checkbox and keeps checkedNames and the
                // background in step.
                if (!selectionMode) {
                    selectedPosition = position;
                    rowView.setBackgroundColor(Color.LTGRAY);
                    DetailActivity.mangaInfo = manga;
                    Intent intent = new Intent(context, DetailActivity.class);
                    context.startActivity(intent);
                }
                else {
                    MangaViewHolder cbxHolder = (MangaViewHolder) rowView.getTag();
                    cbxHolder.checkBox.setChecked(!cbxHolder.checkBox.isChecked());
                    if (cbxHolder.checkBox.isChecked()) {
                        checkedNames.add(manga.name);
                        rowView.setBackgroundColor(Color.LTGRAY);
                    }
                    else {
                        checkedNames.remove(manga.name);
                        rowView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });

        return rowView;
    }

    /**
     * Fetches a manga's full details by name off the UI thread for a row whose author was empty.
     * It captures the row view and its holder when created. Because each bind updates the holder's
     * position, onPostExecute redraws the row at its current position rather than the one it
     * started for.
     */
    private class MangaBindTask extends AsyncTask<Void, Void, MangaItem> {
        View view;
        MangaItem manga;
        MangaViewHolder holder;

        public MangaBindTask(View v, MangaItem manga) {
            this.view = v;
            this.holder = (MangaViewHolder) view.getTag();
            this.manga = manga;
        }

        @Override
        protected void onPreExecute() {
            holder.chapters.setText(context.getString(R.string.loading_name));
        }

        @Override
        protected MangaItem doInBackground(Void... params) {
            // Runs on AppExecutors.executor as passed to executeOnExecutor, and only the name is
            // used for the lookup.
            return AppSettings.fetchManga(manga.name);
        }

        @Override
        protected void onPostExecute(MangaItem m) {
            // Details are merged into the list's own manga only when the fetch returned an author,
            // the same field getView checks to decide whether details exist.
            if (!m.author.isEmpty()) {
                AppSettings.mergeManga(manga, m); // on the UI thread: the row's manga is shown
            }
            if (!manga.author.isEmpty()) {
                if (self != null) {
                    // Passing the row's view as convertView reuses its holder. Since author is no
                    // longer empty, the detail branch runs and fills the row.
                    self.getView(holder.position, view, null);
                }
            }
            else if (holder.position < mangas.size() && mangas.get(holder.position) == manga) { // the view may show another manga now
                // With no details, the chapters line is cleared and a placeholder cover is shown,
                // but only while the row still holds this same manga. fetchedNames keeps later
                // binds from retrying.
                holder.chapters.setText("");
                holder.mangaImage.setImageResource(R.drawable.placeholder);
            }
        }
    }

    /**
     * Caches the row's views so rebinds skip lookups. position is the last index this row was
     * bound to, and MangaBindTask reads it.
     */
    private class MangaViewHolder {
        TextView title, update, chapters, views, download, storage, percent;
        ImageView mangaImage, newBadge;
        ImageButton downloadButton;
        CheckBox checkBox;
        int position;
    }

}
