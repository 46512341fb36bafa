/*
 * Backs a list of stored manga where each row shows the cover, chapter count, views, storage size
 * and download progress, with swipe actions to mark all chapters read or unread and to delete the
 * downloaded files. A row button starts, queues or cancels that manga's download. Tapping a row
 * opens the detail screen, or toggles its checkbox in selection mode. Rows whose manga has an
 * empty url are first filled by ChapterLoadTask, which loads the stored record in the background,
 * copies its details into the list item and then calls getView again on the same cell. The items
 * list, selectedTitles, loadingTitles, highlightedPosition and selectionMode are shared between
 * getView, the click listeners bound in it and that task.
 */
package com.quavilia.german.adapter;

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
import com.quavilia.german.activity.DetailActivity;
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.AppStorage.ChapterProgressTask;
import com.quavilia.german.common.AppStorage.StorageSizeTask;
import com.quavilia.german.common.CoverImageTask;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.MangaInfo.ChapterInfo;
import com.quavilia.german.common.MangaStorage;
import com.quavilia.german.common.TapListener;
import com.quavilia.manga_reader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    private List<MangaInfo> items;

    /**
     * Row drawn light gray while not in selection mode; set by the constructor and changed when a
     * row is tapped.
     */
    private int highlightedPosition;

    /**
     * When true, rows show checkboxes and taps toggle selection instead of opening details;
     * callers must refresh the list after changing it.
     */
    public boolean selectionMode = false;

    /**
     * Titles of checked rows, added on check and removed on uncheck by both the checkbox listener
     * and the row tap handler.
     */
    public List<String> selectedTitles;

    /**
     * Titles whose ChapterLoadTask has been started; once a title is here, later getView calls
     * take the filled branch even if its url is still empty, so a second load task is not started
     * for it.
     */
    public List<String> loadingTitles;

    /**
     * Lets ChapterLoadTask call getView on this adapter when its load finishes.
     */
    private DownloadAdapter adapter = this;

    /**
     * The list is held by reference, so deleting a row removes it from the caller's list too;
     * position is the row highlighted at start.
     */
    public DownloadAdapter(Context context, ArrayList<MangaInfo> items, int position) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);
        highlightedPosition = position;
        selectedTitles = new ArrayList<String>();
        loadingTitles = new ArrayList<String>();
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

    /**
     * Reuses a recycled cell through the ViewHolder stored in its tag, then rebinds every value
     * and listener, because a recycled cell still carries the previous row's state.
     */
    @Override
    public View getView(final int position, View cell, ViewGroup parent) {
        ViewHolder holder = null;
        if (cell == null) {
            cell = inflater.inflate(R.layout.download_cell, null);
            holder = new ViewHolder();
            holder.titleText = ((TextView) cell.findViewById(R.id.txtManga));
            holder.updatedText = ((TextView) cell.findViewById(R.id.txtUpdate));
            holder.chaptersText = ((TextView) cell.findViewById(R.id.txtChapters));
            holder.viewsText = ((TextView) cell.findViewById(R.id.txtViews));
            holder.downloadText = ((TextView) cell.findViewById(R.id.txtDownload));
            holder.storageText = ((TextView) cell.findViewById(R.id.txtStorage));
            holder.percentText = ((TextView) cell.findViewById(R.id.txtPercent));
            holder.coverImage = ((ImageView) cell.findViewById(R.id.imgManga));
            holder.newBadge = ((ImageView) cell.findViewById(R.id.imgNew));
            holder.downloadButton = ((ImageButton) cell.findViewById(R.id.btnDownload));
            holder.checkBox = ((CheckBox) cell.findViewById(R.id.cbxManga));
            cell.setTag(holder);
        } else {
            holder = (ViewHolder) cell.getTag();
        }
        // Stored so ChapterLoadTask can redraw whichever row owns this cell when the load
        // completes.
        holder.position = position;

        final SwipeLayout layout = (SwipeLayout) cell.findViewById(R.id.swipe);
        layout.setShowMode(SwipeLayout.ShowMode.PullOut);
        layout.setClickToClose(true);
        layout.addDrag(SwipeLayout.DragEdge.Left, cell.findViewById(R.id.bottom_wrapper));
        layout.addDrag(SwipeLayout.DragEdge.Right, cell.findViewById(R.id.bottom_wrapper2));

        final ImageButton btnDelete = (ImageButton) layout.findViewById(R.id.btnDelete);
        final ImageButton btnRead = (ImageButton) layout.findViewById(R.id.btnRead);

        // Cells are reused, so old listeners are dropped first; otherwise each rebind would add
        // another listener and the open animation would play several times.
        layout.removeAllSwipeListener();
        layout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        MangaInfo manga = items.get(position);
        // read stays true only if every chapter is read, and is true for a manga with no chapters;
        // three chapters with one unread give false.
        boolean read = true;
        for (ChapterInfo chapter : manga.chapters) {
            read = chapter.read ? read : false;
        }
        if (read) {
            btnRead.setImageResource(R.drawable.read);
            // Tag 1 means all read and 0 means some unread; the read button's listener reads this
            // tag to decide which way to toggle.
            btnRead.setTag(1);
        } else {
            btnRead.setImageResource(R.drawable.unread);
            btnRead.setTag(0);
        }

        // Checkbox
        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectedTitles.contains(manga.title));
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // When a recycled cell last showed a different title, its progress texts are cleared so
        // the empty-text check below fetches progress for the new manga.
        if (!manga.title.replaceAll("&amp;", "&").contentEquals(holder.titleText.getText())) {
            holder.downloadText.setText("");
            holder.percentText.setText("");
        }
        holder.titleText.setText(manga.title.replaceAll("&amp;", "&"));
        if (manga.lastUpdate != null && !manga.lastUpdate.isEmpty()) {
            holder.updatedText.setVisibility(View.VISIBLE);
            holder.updatedText.setText(manga.lastUpdate);
        } else {
            holder.updatedText.setVisibility(View.INVISIBLE);
        }

        // A non-empty url means the stored details are already present in the list item.
        if (!manga.url.isEmpty() || loadingTitles.contains(manga.title)) {
            holder.chaptersText.setText(context.getString(R.string.chapter_name) + ": " + manga.chapters.size());
            holder.viewsText.setText(manga.views);

            // Covers are cached under the title plus ".jpg"; on a miss CoverImageTask is given the
            // cover url, that name and the cover folder, and fills the image view itself.
            String coverName = manga.title + ".jpg";
            Bitmap bmp = AppStorage.loadBitmap(coverName, AppStorage.coverPath);
            if (bmp != null) {
                holder.coverImage.setImageBitmap(bmp);
            } else {
                new CoverImageTask(holder.coverImage).executeOnExecutor(AppExecutors.executor, manga.coverUrl, coverName, AppStorage.coverPath);
            }

            // An empty size or "0 bytes" counts as unknown, so the size of the manga's folder is
            // computed again in the background.
            if (!manga.storageSize.isEmpty() && !manga.storageSize.contentEquals("0 bytes")) {
                holder.storageText.setText(manga.storageSize);
            } else {
                new StorageSizeTask(holder.storageText, manga.title).executeOnExecutor(AppExecutors.executor, AppStorage.storePath + "/" + manga.title);
            }

            // Progress is re-queried on every bind while downloading, and otherwise only when the
            // text is still blank.
            if (manga.downloading || holder.downloadText.getText().toString().isEmpty()) {
                new ChapterProgressTask(holder.downloadText, holder.percentText).executeOnExecutor(AppExecutors.executor, manga);
            }

            // Download button tag encodes state: 0 idle with the play icon, 1 downloading with
            // pause, 2 waiting in the queue.
            if (manga.downloading) {
                boolean queued = AppStorage.isQueued(manga.title);
                if (queued) {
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
        } else {
            // The title is recorded right after the task starts so that rebinds during the load do
            // not start another task for it.
            new ChapterLoadTask(cell, items.get(position)).executeOnExecutor(AppExecutors.executor);
            loadingTitles.add(manga.title);
        }

        if (manga.isNew) {
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.INVISIBLE);
        }

        // Selection
        if (!selectionMode) {
            if (position == highlightedPosition) {
                cell.setBackgroundColor(Color.LTGRAY);
            } else {
                cell.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            // position was captured when this listener was bound; the size check skips clicks
            // after deletions have shortened the list.
            holder.checkBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (position < items.size()) {
                        MangaInfo manga = items.get(position);
                        CheckBox cbxManga = (CheckBox) view;
                        if (cbxManga.isChecked()) {
                            selectedTitles.add(manga.title);
                            ((View) view.getParent()).setBackgroundColor(Color.LTGRAY);
                        } else {
                            selectedTitles.remove(manga.title);
                            ((View) view.getParent()).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            });
            // Background follows the checkbox state set from selectedTitles above.
            if (holder.checkBox.isChecked()) {
                cell.setBackgroundColor(Color.LTGRAY);
            } else {
                cell.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Mark manga as read
        final View cell_ = cell;
        btnRead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);
                layout.close(true);
                if (position < items.size()) {
                    MangaInfo manga = items.get(position);
                    ViewHolder rowHolder = (ViewHolder) cell_.getTag();
                    // Tag 0 means the manga currently has unread chapters, so this click marks
                    // everything read; otherwise everything is marked unread.
                    boolean isRead = ((Integer) ((ImageButton) view).getTag()).intValue() == 0;
                    if (isRead) {
                        ((ImageButton) view).setImageResource(R.drawable.read);
                        ((ImageButton) view).setTag(1);
                        rowHolder.newBadge.setVisibility(View.INVISIBLE);
                        manga.isNew = false;
                        for (ChapterInfo chapter : manga.chapters) {
                            chapter.read = true;
                        }
                        // Persists the read flags so they survive reloads.
                        MangaStorage.saveManga(manga);
                    } else {
                        ((ImageButton) view).setImageResource(R.drawable.unread);
                        ((ImageButton) view).setTag(0);
                        rowHolder.newBadge.setVisibility(View.VISIBLE);
                        // The unread branch saves a copy of the manga with the flags reset, and
                        // resets the in-memory item the same way so the list agrees with what was
                        // saved.
                        MangaInfo updated = AppStorage.copyManga(manga);
                        updated.isNew = true;
                        for (ChapterInfo chapter : updated.chapters) {
                            chapter.read = false;
                        }
                        manga.isNew = true;
                        for (ChapterInfo chapter : manga.chapters) {
                            chapter.read = false;
                        }
                        MangaStorage.saveManga(updated);
                    }
                }
            }
        });

        // Delete manga
        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);
                layout.close(true);
                if (position < items.size()) {
                    final MangaInfo manga = items.get(position);
                    // File and preference work runs on a separate thread; manga is captured here,
                    // so removing the row below does not affect what gets cleared.
                    final Runnable r = new Runnable() {
                        public void run() {
                            if (manga != null) {
                                // Any running download is cancelled first so it does not write
                                // pages into the folder being cleared.
                                AppStorage.cancelDownload(manga.title);
                                manga.downloading = false;
                                for (ChapterInfo c : manga.chapters) {
                                    c.downloadedPages = 0;
                                    c.totalPages = 0;
                                    c.pages.clear();
                                }
                                manga.storageSize = "";
                                String dirPath = AppStorage.storePath + "/" + manga.title;
                                // Keep only word, Cyrillic, digit and path characters
                                String validPath = dirPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                // Characters outside the allowed set are stripped from the whole
                                // path, so a title such as "One Piece!" maps to a folder ending in
                                // "OnePiece".
                                File dir = new File(validPath);
                                try {
                                    // Empties the folder but keeps the folder itself; if it is
                                    // missing this throws, which is caught so the queue update and
                                    // save below still run.
                                    org.apache.commons.io.FileUtils.cleanDirectory(dir);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The persisted download queue is read, the title removed and the
                                // list written back.
                                ArrayList<String> queue = AppStorage.getInstance(context).getStringList("DOWNLOAD");
                                queue.remove(manga.title);
                                AppStorage.getInstance(context).putStringList("DOWNLOAD", queue);
                                MangaStorage.saveManga(manga);
                            }
                        }
                    };
                    Thread deleteThread = new Thread(r);
                    deleteThread.start();
                    // The row is removed at once without waiting for the thread;
                    // notifyDataSetChanged rebinds the remaining rows so their listeners capture
                    // the shifted positions.
                    items.remove(position);
                    notifyDataSetChanged();
                }
            }
        });

        // Download toggled
        holder.downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Tada).duration(500).playOn(view);
                ImageButton imgPlay = (ImageButton) view;
                // Works on a fresh copy loaded from storage, saves it, then mirrors only the
                // downloading flag back into the list item.
                MangaInfo manga = MangaStorage.loadManga(items.get(position).title);
                // A missing tag or tag 0 means idle, so the click starts the download; tags 1 and
                // 2 cancel it.
                if (imgPlay.getTag() == null || imgPlay.getTag().equals(0)) {
                    manga.downloading = true;
                    MangaStorage.saveManga(manga);
                    AppStorage.enqueue(manga.title);
                    // After enqueuing, the icon shows queue or pause depending on whether the
                    // title is still waiting.
                    boolean queued = AppStorage.isQueued(manga.title);
                    if (queued) {
                        imgPlay.setTag(2);
                        imgPlay.setImageResource(R.drawable.queue);
                    } else {
                        imgPlay.setTag(1);
                        imgPlay.setImageResource(R.drawable.pause);
                    }
                } else {
                    AppStorage.cancelDownload(manga.title);
                    // After cancelling, processQueue runs the queue again.
                    AppStorage.processQueue();
                    manga.downloading = false;
                    MangaStorage.saveManga(manga);
                    imgPlay.setTag(0);
                    imgPlay.setImageResource(R.drawable.play);
                }
                items.get(position).downloading = manga.downloading;
            }
        });

        // Open manga detail
        final View cellView = cell;
        // TapListener reports taps on the row content.
        layout.findViewById(R.id.contentLayout).setOnTouchListener(new TapListener(context) {
            @Override
            public void onTap() {
                YoYo.with(Techniques.Shake).duration(200).playOn(cellView);

                MangaInfo manga = items.get(position);
                if (!selectionMode) {
                    highlightedPosition = position;
                    cellView.setBackgroundColor(Color.LTGRAY);
                    // The selected manga is handed to DetailActivity through its static field
                    // before the activity starts.
                    DetailActivity.manga = manga;

                    Intent newIntent = new Intent(context, DetailActivity.class);
                    context.startActivity(newIntent);
                } else {
                    ViewHolder vHolder = (ViewHolder) cellView.getTag();
                    // setChecked does not fire the checkbox's click listener, so selectedTitles
                    // and the background are updated here.
                    vHolder.checkBox.setChecked(!vHolder.checkBox.isChecked());
                    if (vHolder.checkBox.isChecked()) {
                        selectedTitles.add(manga.title);
                        cellView.setBackgroundColor(Color.LTGRAY);
                    } else {
                        selectedTitles.remove(manga.title);
                        cellView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });

        return cell;
    }

    /**
     * Caches the row's views so rebinding a recycled cell skips findViewById for them.
     */
    private class ViewHolder {

        int position;
        TextView titleText;
        TextView updatedText;
        TextView chaptersText;
        TextView viewsText;
        TextView downloadText;
        TextView storageText;
        TextView percentText;
        ImageView coverImage;
        ImageView newBadge;
        ImageButton downloadButton;
        CheckBox checkBox;

    }

    /**
     * Loads the stored record for a row whose manga has no details yet and redraws the cell when
     * done.
     */
    private class ChapterLoadTask extends AsyncTask<Void, Void, MangaInfo> {

        View cellView;
        ViewHolder holder;
        MangaInfo manga;

        public ChapterLoadTask(View cell, MangaInfo manga) {
            cellView = cell;
            // The holder is taken from the cell's tag, so the cell must already have been set up
            // by getView.
            holder = (ViewHolder) cellView.getTag();
            this.manga = manga;
        }

        @Override
        protected void onPreExecute() {
            // Shows the loading label on the UI thread until the background load returns.
            holder.chaptersText.setText(context.getString(R.string.loading_name));
        }

        @Override
        protected MangaInfo doInBackground(Void... params) {
            // Reads the full record by title off the UI thread.
            return AppStorage.loadManga(manga.title);
        }

        @Override
        protected void onPostExecute(MangaInfo parsed) {
            // A loaded record with an empty url is not copied, so the row's manga keeps its empty
            // url and the else branch below clears the row.
            if (!parsed.url.isEmpty()) {
                AppStorage.copyDetails(manga, parsed); // on the UI thread: the row's manga is shown
            }
            if (!manga.url.isEmpty()) {
                if (adapter != null) {
                    // holder.position is read when the load finishes, so if the cell was rebound
                    // meanwhile it redraws the row that now owns the cell.
                    adapter.getView(holder.position, cellView, null);
                }
            } else {
                // Without details the row keeps an empty chapter text and the placeholder cover.
                holder.chaptersText.setText("");
                holder.coverImage.setImageResource(R.drawable.placeholder);
            }
        }
    }
}
