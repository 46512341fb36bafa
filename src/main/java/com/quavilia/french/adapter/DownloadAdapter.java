/*
 * Backs the list of downloaded or downloading manga: each row shows title, last update, chapter
 * count, views, cover, storage size and progress, with swipe-out buttons to mark all chapters read
 * or unread and to delete the downloads, a play/pause/queue button, and an optional checkbox
 * selection mode. A row whose manga has no url yet gets its details from a MangaLoadTask, which
 * merges them and re-renders the row through getView. Covers, storage size and progress come from
 * loaders run on AppExecutors.executor. Changes are persisted through MangaRepository.saveManga
 * and the AppPrefs queue and string lists.
 */
package com.quavilia.french.adapter;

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
import com.quavilia.french.activity.DetailActivity;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.ClickTouchListener;
import com.quavilia.french.common.CoverLoader;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.french.common.MangaInfo.ChapterInfo;
import com.quavilia.french.common.MangaRepository;
import com.quavilia.manga_reader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends BaseAdapter
{
    private Context context;
    /**
     * When true, rows show checkboxes, taps toggle selection instead of opening details, and the
     * background follows the checkbox instead of selectedPosition; getView reads it, so the list
     * must be redrawn after changing it.
     */
    public boolean selectionMode = false;
    private LayoutInflater inflater;
    private List<MangaInfo> mangas;
    private int selectedPosition;
    /**
     * Titles of rows checked in selection mode, added and removed by the checkbox and tap
     * handlers.
     */
    public List<String> selectedMangas;
    /**
     * Titles whose details fetch has been started, so getView does not start another MangaLoadTask
     * for a title already requested, however often rows are redrawn.
     */
    public List<String> requestedMangas;
    /**
     * Lets MangaLoadTask call back into this adapter's getView to re-render a row.
     */
    private DownloadAdapter self = this;

    public DownloadAdapter(Context context, ArrayList<MangaInfo> mangas, int position)
    {
        this.context = context;
        this.mangas = mangas;
        inflater = LayoutInflater.from(context);
        selectedPosition = position;
        selectedMangas = new ArrayList<>();
        requestedMangas = new ArrayList<>();
    }

    /**
     * Caches the row's views after first inflation; position is rewritten on every getView, so a
     * MangaLoadTask that finishes later redraws whatever position the row shows at that moment.
     */
    private class DownloadViewHolder
    {
        TextView titleView;
        TextView updateView;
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

    @Override
    public int getCount()
    {
        return mangas.size();
    }

    @Override
    public Object getItem(int i)
    {
        return null;
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public View getView(final int position, View vi, ViewGroup parent)
    {
        DownloadViewHolder holder;

        if (vi == null)
        {

            vi = inflater.inflate(R.layout.download_cell, null);
            holder = new DownloadViewHolder();

            holder.titleView = vi.findViewById(R.id.txtManga);
            holder.updateView = vi.findViewById(R.id.txtUpdate);
            holder.chaptersView = vi.findViewById(R.id.txtChapters);
            holder.viewsView = vi.findViewById(R.id.txtViews);
            holder.downloadView = vi.findViewById(R.id.txtDownload);
            holder.storageView = vi.findViewById(R.id.txtStorage);
            holder.percentView = vi.findViewById(R.id.txtPercent);
            holder.coverView = vi.findViewById(R.id.imgManga);
            holder.newBadge = vi.findViewById(R.id.imgNew);
            holder.downloadButton = vi.findViewById(R.id.btnDownload);
            holder.checkBox = vi.findViewById(R.id.cbxManga);
            holder.position = position;

            vi.setTag(holder);
        } else
        {
            holder = (DownloadViewHolder) vi.getTag();
            holder.position = position;
        }

            final SwipeLayout swipe_layout = vi.findViewById(R.id.swipe);
            swipe_layout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipe_layout.setClickToClose(true);
            swipe_layout.addDrag(SwipeLayout.DragEdge.Left, vi.findViewById(R.id.bottom_wrapper));
            swipe_layout.addDrag(SwipeLayout.DragEdge.Right, vi.findViewById(R.id.bottom_wrapper2));
            final ImageButton delete_button = (ImageButton) swipe_layout.findViewById(R.id.btnDelete);
            final ImageButton read_button = (ImageButton) swipe_layout.findViewById(R.id.btnRead);
            // Cleared before adding so a recycled row keeps a single swipe listener instead of
            // gaining one per redraw.
            swipe_layout.removeAllSwipeListener();
            swipe_layout.addSwipeListener(new SimpleSwipeListener()
            {
                @Override
                public void onOpen(SwipeLayout layout)
                {
                    YoYo.with(Techniques.Tada)
                            .duration(500)
                            .playOn(layout.findViewById(R.id.btnDelete));
                    YoYo.with(Techniques.Tada)
                            .duration(500)
                            .playOn(layout.findViewById(R.id.btnRead));
                }
            });

        final MangaInfo manga = mangas.get(position);
        // Stays true only if every chapter is read; one unread chapter makes it false, and a manga
        // with no chapters counts as all read.
        boolean allChaptersRead = true;
        for (ChapterInfo chapterInfo : manga.chapters)
            allChaptersRead = chapterInfo.read ? allChaptersRead : false;

        // Tag 1 means all read, 0 means some unread; the read button's click handler decides by
        // this tag.
        if (allChaptersRead)
        {
            read_button.setImageResource(R.drawable.read);
            read_button.setTag(1);
        } else
        {
            read_button.setImageResource(R.drawable.unread);
            read_button.setTag(0);
        }

        if (selectionMode)
        {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectedMangas.contains(manga.title));
        } else
            holder.checkBox.setVisibility(View.GONE);

        // The title is shown with each "&amp;" turned into "&"; when a recycled row showed a
        // different title, its download text is cleared, which also makes the empty-text check
        // below reload progress for the new manga.
        if (!holder.titleView.getText().toString().equals(manga.title.replaceAll("&amp;", "&")))
            holder.downloadView.setText("");
        holder.titleView.setText(manga.title.replaceAll("&amp;", "&"));

        if (manga.lastUpdate != null && manga.lastUpdate.isEmpty() == false)
        {
            holder.updateView.setVisibility(View.VISIBLE);
            // Keeps only the text before the first ", ", e.g. "Ch. 12, new" becomes "Ch. 12".
            holder.updateView.setText(manga.lastUpdate.replaceAll(", .*", ""));
        } else
            holder.updateView.setVisibility(View.INVISIBLE);

        // An empty url means the details are not loaded; the first time, a MangaLoadTask starts
        // and the title is recorded, and later calls fall to the else branch and show whatever
        // data the manga holds.
        if (manga.url.isEmpty() && !requestedMangas.contains(manga.title))
        {
            new MangaLoadTask(vi, mangas.get(position)).executeOnExecutor(AppExecutors.executor);
            requestedMangas.add(manga.title);
        } else
        {
            holder.chaptersView.setText(context.getString(R.string.chapter_name) + ": " + manga.chapters.size());
            holder.viewsView.setText(manga.views);

            // Check for cached cover image in app dir
            String fileName = manga.title + ".jpg";
            // The cover cache is keyed by title plus ".jpg" under AppPrefs.coverPath; on a miss
            // CoverLoader gets the cover url with that file name and folder.
            Bitmap bitmap = AppPrefs.loadCover(fileName, AppPrefs.coverPath);

            if (bitmap != null)
            {
                holder.coverView.setImageBitmap(bitmap);
            } else
            {
                // Load cover for manga
                new CoverLoader(holder.coverView).executeOnExecutor(AppExecutors.executor, manga.coverUrl, fileName, AppPrefs.coverPath);
            }


            // An empty size or the text "0 bytes" is treated as unknown and recomputed from the
            // manga's folder under downloadPath.
            if (manga.storageSize.isEmpty() || manga.storageSize.contentEquals("0 bytes"))
            {
                new AppPrefs.StorageSizeLoader(holder.storageView, manga.title).executeOnExecutor(AppExecutors.executor, AppPrefs.downloadPath + "/" + manga.title);
            } else
                holder.storageView.setText(manga.storageSize);

            // Progress is reloaded while downloading, or when the text is empty, which covers a
            // fresh row and a row just cleared above for a different title.
            if (manga.downloading || holder.downloadView.getText().toString().isEmpty())
                new AppPrefs.ProgressLoader(holder.downloadView, holder.percentView).executeOnExecutor(AppExecutors.executor, manga);

            // The download button's tag encodes its state: 0 not downloading with the play icon, 1
            // downloading with the pause icon, 2 downloading but queued with the queue icon.
            if (manga.downloading)
            {
                if (AppPrefs.isQueued(manga.title))
                {
                    holder.downloadButton.setTag(2);
                    holder.downloadButton.setImageResource(R.drawable.queue);
                } else
                {
                    holder.downloadButton.setTag(1);
                    holder.downloadButton.setImageResource(R.drawable.pause);
                }
            } else
            {
                holder.downloadButton.setTag(0);
                holder.downloadButton.setImageResource(R.drawable.play);
            }
        }

            if (manga.isNew)
                holder.newBadge.setVisibility(View.VISIBLE);
            else
                holder.newBadge.setVisibility(View.INVISIBLE);

        // Outside selection mode the highlight follows selectedPosition, inside it the checkbox;
        // every branch assigns a color so a recycled row never keeps a stale one.
        if (!selectionMode)
        {
            if (position == selectedPosition)
                vi.setBackgroundColor(Color.LTGRAY);
            else
                vi.setBackgroundColor(Color.TRANSPARENT);
        } else
        {
            holder.checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A delete removes an entry from mangas, so a row's captured position can pass
                    // the end of the list; it is checked against the current size before use.
                    if (position < mangas.size())
                    {
                        MangaInfo manga = mangas.get(position);
                        CheckBox checkbox = (CheckBox) v;
                        if (checkbox.isChecked())
                        {
                            selectedMangas.add(manga.title);
                            ((View) v.getParent()).setBackgroundColor(Color.LTGRAY);
                        } else
                        {
                            selectedMangas.remove(manga.title);
                            ((View) v.getParent()).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            });

            if(holder.checkBox.isChecked())
                vi.setBackgroundColor(Color.LTGRAY);
            else
                vi.setBackgroundColor(Color.TRANSPARENT);
        }

        final View rowView= vi;
        read_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(v);
                swipe_layout.close(true);
                if (position < mangas.size())
                {
                    MangaInfo manga = mangas.get(position);
                    ImageButton read_button = (ImageButton) v;
                    DownloadViewHolder holder = (DownloadViewHolder)rowView.getTag();
                    // Tag 0 marks every chapter read, clears isNew and hides the badge on the
                    // adapter's own manga; otherwise every chapter is set unread and isNew set on
                    // the object returned by AppPrefs.mergeSavedManga, which is what gets saved.
                    // Only this row's icon and badge change; the list is not redrawn.
                    if ((Integer) read_button.getTag() == 0)
                    {
                        read_button.setImageResource(R.drawable.read);
                        read_button.setTag(1);
                        holder.newBadge.setVisibility(View.INVISIBLE);
                        manga.isNew = false;
                        for (ChapterInfo chapterInfo : manga.chapters)
                            chapterInfo.read = true;
                        MangaRepository.saveManga(manga);
                    } else
                    {
                        read_button.setImageResource(R.drawable.unread);
                        read_button.setTag(0);
                        holder.newBadge.setVisibility(View.VISIBLE);
                        MangaInfo tmp = AppPrefs.mergeSavedManga(manga);
                        tmp.isNew = true;

                        for (ChapterInfo chapterInfo : tmp.chapters)
                            chapterInfo.read = false;
                        MangaRepository.saveManga(tmp);
                    }
                }
            }
        });

        delete_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(v);
                swipe_layout.close(true);
                if (position < mangas.size())
                {
                    final MangaInfo manga = mangas.get(position);
                    // Cleanup and saving run on a plain thread off the UI thread; the thread keeps
                    // its own reference to the manga, so removing it from mangas right after does
                    // not affect the cleanup.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (manga == null)
                                return;

                            // Delete downloads
                            AppPrefs.removeFromQueue(manga.title);
                            manga.downloading = false;
                            for (ChapterInfo chapter : manga.chapters)
                            {
                                chapter.status = 0;
                                chapter.downloadedPages = 0;
                                chapter.pages.clear();
                            }
                            manga.storageSize = "";
                            // Same cleaning as the chapter delete: runs of characters outside the
                            // allowed set are removed before the folder is emptied, and a failure
                            // is printed while the reset state is still saved.
                            String dir = (AppPrefs.downloadPath + "/" + manga.title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            File file = new File(dir);
                            try {
                                org.apache.commons.io.FileUtils.cleanDirectory(file);
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            ArrayList<String> list = AppPrefs.getInstance(context).getStringList("DOWNLOAD");
                            list.remove(manga.title);
                            AppPrefs.getInstance(context).putStringList("DOWNLOAD", list);

                            MangaRepository.saveManga(manga);
                        }
                    }).start();

                    // The row disappears at once, before the background thread has finished.
                    mangas.remove(position);
                    notifyDataSetChanged();
                }
            }
        });

        holder.downloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(v);
                ImageButton button = (ImageButton) v;
                if (button.getTag() == null)
                    return; // the row's details are still loading
                // Acts on the repository's record found by title, not on the list entry.
                MangaInfo manga = MangaRepository.findManga(mangas.get(position).title);
                if(button.getTag().equals(0))
                {
                    // Start download
                    manga.downloading = true;
                    MangaRepository.saveManga(manga);
                    // After queuing, the icon depends on isQueued: queued shows the queue icon
                    // with tag 2, otherwise the pause icon with tag 1.
                    AppPrefs.addToQueue(manga.title);

                    if (AppPrefs.isQueued(manga.title))
                    {
                        button.setTag(2);
                        button.setImageResource(R.drawable.queue);
                    } else
                    {
                        button.setTag(1);
                        button.setImageResource(R.drawable.pause);
                    }
                }
                else
                {
                    // Stop download
                    AppPrefs.removeFromQueue(manga.title);
                    // Tags 1 and 2 both stop: the title leaves the queue, processQueue is called,
                    // and the manga is saved as not downloading before the button returns to play
                    // with tag 0.
                    AppPrefs.processQueue();
                    manga.downloading = false;
                    MangaRepository.saveManga(manga);
                    button.setTag(0);
                    button.setImageResource(R.drawable.play);
                }
            }
        });

        swipe_layout.findViewById(R.id.contentLayout).setOnTouchListener(new ClickTouchListener(context)
        {
            @Override
            public void onTap()
            {
                YoYo.with(Techniques.Shake)
                        .duration(200)
                        .playOn(rowView);
                MangaInfo tmpManga = mangas.get(position);

                // Outside selection mode a tap highlights the row and opens DetailActivity, which
                // receives the manga through its static currentManga field; in selection mode it
                // flips the checkbox and updates selectedMangas and the background to match.
                if (selectionMode == false)
                {
                    selectedPosition = position;
                    rowView.setBackgroundColor(Color.LTGRAY);

                    // Open manga in detail view
                    DetailActivity.currentManga = tmpManga;
                    Intent intent = new Intent(context, DetailActivity.class);
                    context.startActivity(intent);
                } else
                {
                    DownloadViewHolder holder = (DownloadViewHolder)rowView.getTag();

                    // Select/deselect manga
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    if(holder.checkBox.isChecked())
                    {
                        selectedMangas.add(tmpManga.title);
                        rowView.setBackgroundColor(Color.LTGRAY);
                    } else
                    {
                        selectedMangas.remove(tmpManga.title);
                        rowView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });
        return vi;
    }

    /**
     * Fetches details for a row whose manga has no url: it shows a loading text first, fetches by
     * title in the background, then updates the row on the UI thread.
     */
    private class MangaLoadTask extends AsyncTask<Void, Void, MangaInfo>
    {
        View view;
        DownloadViewHolder holder;
        MangaInfo manga;

        public MangaLoadTask(View view, MangaInfo manga)
        {
            this.view = view;
            // The holder is taken once here; its position field, rewritten by getView, decides
            // which entry the finished task redraws.
            holder = (DownloadViewHolder) view.getTag();
            this.manga = manga;
        }

        @Override
        protected void onPreExecute()
        {
            holder.chaptersView.setText(context.getString(R.string.loading_name));
        }

        @Override
        protected MangaInfo doInBackground(Void... params)
        {
            // Fetch manga details
            return AppPrefs.fetchManga(manga.title);
        }

        @Override
        protected void onPostExecute(MangaInfo tmp)
        {
            if (tmp.url.isEmpty() == false)
            {
                AppPrefs.mergeDetails(manga, tmp); // on the UI thread: the row's manga is shown
            }
            // Checks the adapter's manga after the merge: with a url it re-runs getView on the
            // same view at holder.position, which now draws the full details; otherwise the row
            // gets an empty chapter text and the placeholder cover, and since the title stays in
            // requestedMangas no new fetch starts.
            if (manga.url.isEmpty() == false)
            {
                if (self != null)
                    self.getView(holder.position, view, null);
            }
            else
            {
                holder.chaptersView.setText("");
                holder.coverView.setImageResource(R.drawable.placeholder);
            }
        }

    }
}
