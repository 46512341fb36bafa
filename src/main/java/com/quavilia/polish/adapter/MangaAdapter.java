/*
 * Binds a list of Manga to swipeable rows that show cover, title, update text, chapter and view
 * counts, storage size, download progress and a play/pause/queue button. getView reuses rows
 * through a MangaViewHolder kept in the row tag and starts background work on
 * AppExecutors.executor. That work is a MangaInfoTask when a manga has no info yet, and otherwise
 * the cover, storage-size and download-percent tasks. A MangaInfoTask later calls getView again on
 * the same row, so the details appear once the info arrives. In edit mode rows show checkboxes
 * whose checked titles collect in selectedTitles; otherwise a tap opens DetailActivity.
 */
package com.quavilia.polish.adapter;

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
import com.quavilia.polish.activity.DetailActivity;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.CoverLoadTask;
import com.quavilia.polish.common.Manga;
import com.quavilia.polish.common.Manga.Chapter;
import com.quavilia.polish.common.MangaRepository;
import com.quavilia.polish.common.TapListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MangaAdapter extends BaseAdapter {
    private Context context;
    private List<Manga> mangas;
    private LayoutInflater inflater;
    /**
     * When true, rows show checkboxes, and taps toggle selection instead of opening details.
     */
    public boolean editMode;
    private int selectedPosition;
    /**
     * Points to this adapter; MangaInfoTask uses it to redraw a row after loading.
     */
    private MangaAdapter self;
    /**
     * Titles checked in edit mode; checkbox clicks and row taps add and remove entries.
     */
    public List<String> selectedTitles;
    /**
     * Titles whose info fetch has been started; a title already here does not start another
     * MangaInfoTask.
     */
    public List<String> pendingTitles;

    public MangaAdapter(Context context, ArrayList<Manga> mangas, int selectedPosition) {
        this.editMode = false;
        this.self = this;
        this.context = context;
        this.mangas = mangas;
        this.inflater = LayoutInflater.from(this.context);
        this.selectedPosition = selectedPosition;
        this.selectedTitles = new ArrayList<>();
        this.pendingTitles = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return this.mangas.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    private class MangaViewHolder {
        /**
         * Position the row currently shows. It is rewritten on every bind, so a finishing
         * MangaInfoTask redraws the item the recycled row holds now rather than the one it was
         * started for.
         */
        int position;
        TextView title;
        TextView updated;
        TextView chapterCount;
        TextView viewCount;
        TextView downloadInfo;
        TextView storageSize;
        TextView percent;
        ImageView cover;
        ImageView newBadge;
        ImageButton downloadButton;
        CheckBox checkBox;

        MangaViewHolder() {
        }
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before checking. A target is
     * accepted only when it sits strictly below the download root. The root itself fails the
     * length test, and a path that escapes through ".." fails the prefix test. Appending the
     * separator stops a sibling folder whose name merely begins with the root's name from
     * matching.
     */
    private static boolean isInsideDownloadRoot(File target) throws IOException {
        String root = (AppConfig.downloadPath + "/").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
        String base = new File(root).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String path = target.getCanonicalPath();
        return path.startsWith(prefix) && path.length() > prefix.length();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup accessoryView) {
        MangaViewHolder holder;
        View row = convertView;
        if (row == null) {
            row = this.inflater.inflate(R.layout.download_cell, null);
            holder = new MangaViewHolder();
            holder.title = (TextView) row.findViewById(R.id.txtManga);
            holder.updated = (TextView) row.findViewById(R.id.txtUpdate);
            holder.chapterCount = (TextView) row.findViewById(R.id.txtChapters);
            holder.viewCount = (TextView) row.findViewById(R.id.txtViews);
            holder.downloadInfo = (TextView) row.findViewById(R.id.txtDownload);
            holder.storageSize = (TextView) row.findViewById(R.id.txtStorage);
            holder.percent = (TextView) row.findViewById(R.id.txtPercent);
            holder.cover = (ImageView) row.findViewById(R.id.imgManga);
            holder.newBadge = (ImageView) row.findViewById(R.id.imgNew);
            holder.downloadButton = (ImageButton) row.findViewById(R.id.btnDownload);
            holder.checkBox = (CheckBox) row.findViewById(R.id.cbxManga);
            holder.position = position;
            row.setTag(holder);
        } else {
            holder = (MangaViewHolder) row.getTag();
            holder.position = position;
        }

        final SwipeLayout swipe = (SwipeLayout) row.findViewById(R.id.swipe);
        swipe.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipe.setClickToClose(true);
        swipe.addDrag(SwipeLayout.DragEdge.Left, row.findViewById(R.id.bottom_wrapper));
        swipe.addDrag(SwipeLayout.DragEdge.Right, row.findViewById(R.id.bottom_wrapper2));

        final ImageButton delete = (ImageButton) swipe.findViewById(R.id.btnDelete);
        final ImageButton unread = (ImageButton) swipe.findViewById(R.id.btnRead);
        
        // Adding the open animation only at inflation keeps recycled rows from stacking a second
        // listener.
        if (convertView == null) {
            swipe.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout swipeLayout) {
                    YoYo.with(Techniques.Tada).duration(500).playOn(swipeLayout.findViewById(R.id.btnDelete));
                    YoYo.with(Techniques.Tada).duration(500).playOn(swipeLayout.findViewById(R.id.btnRead));
                }
            });
        }

        final Manga manga = this.mangas.get(position);
        // Starts true and turns false at the first unread chapter, so the button shows read only
        // when every chapter is read. A manga with no chapters counts as read.
        boolean isRead = true;
        Iterator it = manga.chapters.iterator();
        while (it.hasNext()) {
            isRead = !((Chapter) it.next()).read ? false : isRead;
        }
        // The tag (1 read, 0 unread) is what the click handler checks to choose the direction of
        // the toggle.
        if (isRead) {
            unread.setImageResource(R.drawable.read);
            unread.setTag(Integer.valueOf(1));
        } else {
            unread.setImageResource(R.drawable.unread);
            unread.setTag(Integer.valueOf(0));
        }
        if (this.editMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(this.selectedTitles.contains(manga.title));
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // A recycled row whose displayed title differs from this manga's gets its download text
        // cleared. That makes the progress check below start a fresh task instead of showing the
        // previous manga's progress. Titles are compared after "&amp;" becomes "&", the same form
        // that is displayed.
        if (!holder.title.getText().toString().equals(manga.title.replaceAll("&amp;", "&"))) {
            holder.downloadInfo.setText("");
        }
        holder.title.setText(manga.title.replaceAll("&amp;", "&"));
        if (manga.lastUpdate != null && !manga.lastUpdate.isEmpty()) {
            holder.updated.setVisibility(View.VISIBLE);
            // Keeps only the part before the first comma followed by a space, so "Ab, cd" shows as
            // "Ab"; an empty or null value hides the view but keeps its space.
            holder.updated.setText(manga.lastUpdate.replaceAll(", .*", ""));
        } else {
            holder.updated.setVisibility(View.INVISIBLE);
        }

        // Details are filled only once info exists. A manga without info that is not yet pending
        // starts a fetch and is recorded in pendingTitles, so later binds of the same title do not
        // start another.
        if (manga.info.isEmpty() && !this.pendingTitles.contains(manga.title)) {
            // Passes the row itself, so the task can show a loading label on it now and redraw it
            // later.
            MangaInfoTask task = new MangaInfoTask(row, this.mangas.get(position));
            task.executeOnExecutor(AppExecutors.executor, new Void[0]);
            this.pendingTitles.add(manga.title);
        } else {
            holder.chapterCount.setText(this.context.getString(R.string.chapter_name) + ": " + manga.chapters.size());
            holder.viewCount.setText(manga.views);
            // Covers are cached under the title plus ".jpg" in AppConfig.coverPath. On a miss,
            // CoverLoadTask gets the URL, the file name and the directory.
            String cover = manga.title + ".jpg";
            Bitmap cached = AppConfig.loadCachedCover(cover, AppConfig.coverPath);
            if (cached != null) {
                holder.cover.setImageBitmap(cached);
            } else {
                new CoverLoadTask(holder.cover).executeOnExecutor(AppExecutors.executor, manga.coverUrl, cover, AppConfig.coverPath);
            }

            // The size is recomputed from the manga's download folder when it is unset or reads "0
            // bytes"; otherwise the stored text is shown.
            if (manga.storageSize.isEmpty() || manga.storageSize.contentEquals("0 bytes")) {
                AppConfig.StorageSizeTask storageTask = new AppConfig.StorageSizeTask(holder.storageSize, manga.title);
                storageTask.executeOnExecutor(AppExecutors.executor, new String[]{AppConfig.downloadPath + "/" + manga.title});
            } else {
                holder.storageSize.setText(manga.storageSize);
            }

            // Progress is refreshed on every bind while the manga is downloading. Otherwise it is
            // refreshed only when the text is empty, as after a different manga landed in this
            // row.
            if (manga.downloading || holder.downloadInfo.getText().toString().isEmpty()) {
                new AppConfig.DownloadPercentTask(holder.downloadInfo, holder.percent).executeOnExecutor(AppExecutors.executor, manga);
            }

            // The button tag encodes the state: 0 is idle with a play icon, 1 is downloading with
            // a pause icon, and 2 is waiting in the queue with a queue icon.
            if (manga.downloading) {
                if (AppConfig.isQueued(manga.title)) {
                    holder.downloadButton.setTag(Integer.valueOf(2));
                    holder.downloadButton.setImageResource(R.drawable.queue);
                } else {
                    holder.downloadButton.setTag(Integer.valueOf(1));
                    holder.downloadButton.setImageResource(R.drawable.pause);
                }
            } else {
                holder.downloadButton.setTag(Integer.valueOf(0));
                holder.downloadButton.setImageResource(R.drawable.play);
            }
        }

        if (manga.isNew) {
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.INVISIBLE);
        }

        // Outside edit mode the background marks the selected position; in edit mode it follows
        // the checkbox instead.
        if (!this.editMode) {
            if (position == this.selectedPosition) {
                row.setBackgroundColor(Color.LTGRAY);
            } else {
                row.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips the click when the captured position is past the end of the list, as
                    // it can be after rows were removed.
                    if (position < MangaAdapter.this.mangas.size()) {
                        Manga manga = MangaAdapter.this.mangas.get(position);
                        // The box has already toggled when onClick runs, so isChecked gives its
                        // new state; the parent view's background is set to match.
                        if (((CheckBox) v).isChecked()) {
                            MangaAdapter.this.selectedTitles.add(manga.title);
                            ((View) v.getParent()).setBackgroundColor(Color.LTGRAY);
                        } else {
                            MangaAdapter.this.selectedTitles.remove(manga.title);
                            ((View) v.getParent()).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            });
            if (holder.checkBox.isChecked()) {
                row.setBackgroundColor(Color.LTGRAY);
            } else {
                row.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        final View rowView = row;

        unread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipe.close(true);
                // Marking read clears the new badge and isNew and sets every chapter read on the
                // adapter's own manga. Marking unread instead works on the Manga returned by
                // AppConfig.refreshManga, sets isNew and clears every chapter's read flag. The
                // badge is changed through the row's holder, without notifyDataSetChanged.
                if (position < MangaAdapter.this.mangas.size()) {
                    Manga manga = MangaAdapter.this.mangas.get(position);
                    ImageButton b = (ImageButton) v;
                    MangaViewHolder holder = (MangaViewHolder) rowView.getTag();
                    if (((Integer) b.getTag()).intValue() == 0) {
                        b.setImageResource(R.drawable.read);
                        b.setTag(Integer.valueOf(1));
                        holder.newBadge.setVisibility(View.INVISIBLE);
                        manga.isNew = false;
                        Iterator it = manga.chapters.iterator();
                        while (it.hasNext()) {
                            ((Chapter) it.next()).read = true;
                        }
                        MangaRepository.saveManga(manga);
                    } else {
                        b.setImageResource(R.drawable.unread);
                        b.setTag(Integer.valueOf(0));
                        holder.newBadge.setVisibility(View.VISIBLE);
                        Manga m = AppConfig.refreshManga(manga);
                        m.isNew = true;
                        Iterator it = m.chapters.iterator();
                        while (it.hasNext()) {
                            ((Chapter) it.next()).read = false;
                        }
                        MangaRepository.saveManga(m);
                    }
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipe.close(true);
                // The manga is captured before its row is removed, so the background thread still
                // holds it after the list shifts.
                if (position < MangaAdapter.this.mangas.size()) {
                    final Manga manga = MangaAdapter.this.mangas.get(position);
                    // Cleanup runs off the UI thread in this order. It cancels the download,
                    // resets every chapter's pages and state, clears the cached storage size,
                    // empties the folder if it lies inside the root, removes the title from the
                    // DOWNLOAD list and saves.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (manga != null) {
                                AppConfig.cancelDownload(manga.title);
                                manga.downloading = false;
                                Iterator it = manga.chapters.iterator();
                                while (it.hasNext()) {
                                    Chapter chapter = (Chapter) it.next();
                                    chapter.downloadState = 0;
                                    chapter.downloadedCount = 0;
                                    chapter.pages.clear();
                                }
                                manga.storageSize = "";
                                String dir = AppConfig.downloadPath + "/" + manga.title;
                                // keep only characters allowed in the download path
                                dir = dir.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                File d = new File(dir);
                                try {
                                    // A refused or failed cleanup is only printed; the list and
                                    // model updates still happen.
                                    if (isInsideDownloadRoot(d)) {
                                        org.apache.commons.io.FileUtils.cleanDirectory(d);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ArrayList<String> downloads = AppConfig.getInstance(MangaAdapter.this.context).getList("DOWNLOAD");
                                downloads.remove(manga.title);
                                AppConfig.getInstance(MangaAdapter.this.context).putList("DOWNLOAD", downloads);
                                MangaRepository.saveManga(manga);
                            }
                        }
                    }).start();
                    // The row disappears at once, before the background work finishes.
                    MangaAdapter.this.mangas.remove(position);
                    MangaAdapter.this.notifyDataSetChanged();
                }
            }
        });

        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Tada).duration(500).playOn(v);
                ImageButton b = (ImageButton) v;
                // A null tag means this button's state was never set, so the tap is ignored.
                if (b.getTag() == null) {
                    return;
                }
                Manga manga = MangaAdapter.this.mangas.get(position);
                // The copy loaded from MangaRepository by title is the one changed and saved.
                Manga m = MangaRepository.getManga(manga.title);
                if (b.getTag().equals(0)) {
                    m.downloading = true;
                    MangaRepository.saveManga(m);
                    // After enqueue, isQueued decides whether the manga shows as waiting (tag 2)
                    // or running (tag 1).
                    AppConfig.enqueue(m.title);
                    if (AppConfig.isQueued(m.title)) {
                        b.setTag(Integer.valueOf(2));
                        b.setImageResource(R.drawable.queue);
                    } else {
                        b.setTag(Integer.valueOf(1));
                        b.setImageResource(R.drawable.pause);
                    }
                } else {
                    // Both the pause and the queued state stop this title and let the next queued
                    // title start.
                    AppConfig.cancelDownload(m.title);
                    AppConfig.startNextInQueue();
                    m.downloading = false;
                    MangaRepository.saveManga(m);
                    b.setTag(Integer.valueOf(0));
                    b.setImageResource(R.drawable.play);
                }
            }
        });

        swipe.findViewById(R.id.contentLayout).setOnTouchListener(new TapListener(this.context) {
            @Override
            public void onTap() {
                YoYo.with(Techniques.Shake).duration(200).playOn(rowView);
                Manga manga = MangaAdapter.this.mangas.get(position);
                // Outside edit mode the manga reaches DetailActivity through a static field, set
                // before startActivity.
                if (!MangaAdapter.this.editMode) {
                    MangaAdapter.this.selectedPosition = position;
                    rowView.setBackgroundColor(Color.LTGRAY);
                    DetailActivity.manga = manga;
                    Intent intent = new Intent(MangaAdapter.this.context, DetailActivity.class);
                    MangaAdapter.this.context.startActivity(intent);
                } else {
                    MangaViewHolder holder = (MangaViewHolder) rowView.getTag();
                    // setChecked does not fire the checkbox's OnClickListener, so the selection
                    // list and background are updated here as well.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    if (holder.checkBox.isChecked()) {
                        MangaAdapter.this.selectedTitles.add(manga.title);
                        rowView.setBackgroundColor(Color.LTGRAY);
                    } else {
                        MangaAdapter.this.selectedTitles.remove(manga.title);
                        rowView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });
        return row;
    }

    /**
     * Loads a manga's details off the UI thread. It shows a loading label first, fetches by title
     * in the background, copies a non-empty result into the row's manga, then redraws the row or
     * clears it.
     */
    private class MangaInfoTask extends AsyncTask<Void, Void, Manga> {
        MangaViewHolder holder;
        View view;
        Manga manga;

        MangaInfoTask(View view, Manga manga) {
            this.view = view;
            this.holder = (MangaViewHolder) view.getTag();
            this.manga = manga;
        }

        @Override
        protected Manga doInBackground(Void... params) {
            return fetchInfo(params);
        }

        @Override
        protected void onPostExecute(Manga fetched) {
            // An empty fetched info leaves the manga unchanged, so applyInfo takes its clearing
            // branch.
            if (!fetched.info.isEmpty()) {
                AppConfig.copyInfo(manga, fetched); // on the UI thread: the row's manga is shown
            }
            applyInfo(null);
        }

        @Override
        protected void onPreExecute() {
            holder.chapterCount.setText(MangaAdapter.this.context.getString(R.string.loading_name));
        }

        protected Manga fetchInfo(Void... params) {
            return AppConfig.fetchManga(manga.title);
        }

        protected void applyInfo(Void result) {
            // With info present, getView runs again on this row and now takes the branch that
            // fills counts, cover, size and button state.
            if (!manga.info.isEmpty()) {
                // redraw the row now that the details are loaded
                if (MangaAdapter.this.self != null) {
                    MangaAdapter.this.self.getView(holder.position, view, null);
                }
            } else {
                // Without info, the count is blanked and the cover is reset to the placeholder.
                holder.chapterCount.setText("");
                holder.cover.setImageResource(R.drawable.placeholder);
            }
        }
    }
}
