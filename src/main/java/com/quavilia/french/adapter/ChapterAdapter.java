/*
 * Backs the chapter list of one manga: each row shows a chapter's name and downloaded-page count,
 * and swipe-out buttons toggle its read state or delete its downloaded pages. getView rebinds
 * every listener on each call and captures the row position, so a recycled row acts on the chapter
 * it currently shows. Read toggles and deletes are written through MangaRepository.saveManga. A
 * tap moves the manga to the front of the stored "RECENT" list, hands it to ChapterActivity
 * through a static field and starts that activity with the chapter index.
 */
package com.quavilia.french.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.quavilia.french.activity.ChapterActivity;
import com.quavilia.french.activity.DetailActivity;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.ClickTouchListener;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.french.common.MangaInfo.ChapterInfo;
import com.quavilia.french.common.MangaRepository;
import com.quavilia.manga_reader.R;

import java.io.File;
import java.util.ArrayList;

public class ChapterAdapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater inflater;
    private MangaInfo manga;
    /**
     * Index of the highlighted row, compared in getView and set by taps and setSelectedPosition;
     * changing it repaints nothing until the list is redrawn.
     */
    private int selectedPosition;

    public ChapterAdapter(Context context, MangaInfo manga, int curret_pos)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.manga = manga;
        selectedPosition = curret_pos;
    }

    /**
     * Caches the two text views found on first inflation so recycled rows skip those lookups; the
     * swipe layout and its buttons are still looked up on every getView.
     */
    private class ChapterViewHolder
    {
        TextView titleView;
        TextView downloadView;
    }

    @Override
    public int getCount()
    {
        return manga.chapters.size();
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
        ChapterViewHolder holder;

        if (vi == null)
        {
            vi = inflater.inflate(R.layout.detail_cell_fr, null);
            holder = new ChapterViewHolder();

            holder.titleView = vi.findViewById(R.id.txtChapterName);
            holder.downloadView = vi.findViewById(R.id.txtDownload);

            vi.setTag(holder);
        } else
        {
            holder = (ChapterViewHolder) vi.getTag();
        }

        final SwipeLayout swipe_layout = vi.findViewById(R.id.swipe);
        swipe_layout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipe_layout.setClickToClose(true);
        swipe_layout.addDrag(SwipeLayout.DragEdge.Left, vi.findViewById(R.id.bottom_wrapper));
        swipe_layout.addDrag(SwipeLayout.DragEdge.Right, vi.findViewById(R.id.bottom_wrapper2));
        final ImageButton delete_button = (ImageButton) swipe_layout.findViewById(R.id.btnDelete);
        final ImageButton read_button = (ImageButton) swipe_layout.findViewById(R.id.btnRead);

            // Clearing first keeps one swipe listener per row; without it each rebind of a
            // recycled row would add another, and every open would replay the Tada animation once
            // per listener.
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

        ChapterInfo chapter = manga.chapters.get(position);
            // The read button's tag mirrors the chapter's read flag, 1 for read and 0 for unread;
            // the click handler below decides by this tag, not by chapter.read.
            if (chapter.read)
            {
                read_button.setImageResource(R.drawable.read);
                read_button.setTag(1);
            } else
            {
                read_button.setImageResource(R.drawable.unread);
                read_button.setTag(0);
            }


            holder.titleView.setText(chapter.name);
            // The counter appears only once a page is downloaded, as downloaded over total, e.g.
            // 12 of 30 pages gives "12/30"; status 2 colors it with the fixed blue, any other
            // status gray.
            if (chapter.downloadedPages > 0)
            {
                if (chapter.status == 2)
                {
                    holder.downloadView.setTextColor(Color.parseColor("#2F5A87"));
                } else
                {
                    holder.downloadView.setTextColor(Color.GRAY);
                }

                holder.downloadView.setText(chapter.downloadedPages + "/" + chapter.pages.size());
            } else
                holder.downloadView.setText("");

            // Both branches set alpha and, below, both set the background, so a recycled row never
            // keeps the dimming or highlight of the chapter it showed before.
            if (chapter.read)
            {
                holder.titleView.setAlpha(0.6f);
                holder.downloadView.setAlpha(0.6f);
            }
            else
            {
                holder.titleView.setAlpha(1.0f);
                holder.downloadView.setAlpha(1.0f);
            }

            if (position == selectedPosition)
                vi.setBackgroundColor(Color.LTGRAY);
            else
                vi.setBackgroundColor(Color.TRANSPARENT);

            read_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    swipe_layout.close(true);
                    ImageButton read_button = (ImageButton) v;
                    // Tag 0 marks the chapter read in the adapter's own manga and saves it; tag 1
                    // instead edits and saves the object returned by AppPrefs.mergeSavedManga.
                    if ((Integer) read_button.getTag() == 0)
                    {
                        read_button.setImageResource(R.drawable.read);
                        read_button.setTag(1);
                        manga.chapters.get(position).read = true;
                        MangaRepository.saveManga(manga);
                    } else
                    {
                        read_button.setImageResource(R.drawable.unread);
                        read_button.setTag(0);

                        MangaInfo tmp = AppPrefs.mergeSavedManga(manga);
                        ChapterInfo chapter = tmp.chapters.get(position);
                        chapter.read = false;

                        MangaRepository.saveManga(tmp);
                    }

                    // Redraws the list so dimming and icons are recomputed from the chapter data.
                    notifyDataSetChanged();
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
                    try
                    {
                        // Delete chapter & remove stored settings
                        MangaInfo current = MangaRepository.findManga(manga.title);

                        // Works on the repository's record found by title, not on the adapter's
                        // manga; zero status, zero downloadedPages and an empty page list return
                        // the chapter to the not-downloaded state.
                        ChapterInfo chapter_info = current.chapters.get(position);
                        chapter_info.status = 0;
                        chapter_info.downloadedPages = 0;
                        chapter_info.pages.clear();
                        // The folder is downloadPath/title/name with every run of characters
                        // outside the regex's allowed set removed, so a name containing a colon or
                        // question mark maps to the folder name without it.
                        String dir = (AppPrefs.downloadPath
                                + "/" + current.title
                                + "/" + chapter_info.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File file = new File(dir);
                        // A failure to empty the folder is only printed; the chapter's state is
                        // still reset and saved below.
                        try {
                            org.apache.commons.io.FileUtils.cleanDirectory(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The deleted chapter's status is already 0 here, so it never counts; if
                        // no chapter has status above 0, the title leaves the download queue and
                        // the stored "DOWNLOAD" list.
                        boolean noneDownloaded = true;
                        for(ChapterInfo chapter : current.chapters)
                        {
                            if (chapter.status > 0)
                            {
                                noneDownloaded = false;
                                break;
                            }
                        }

                        if (noneDownloaded)
                        {
                            AppPrefs.removeFromQueue(current.title);
                            ArrayList<String> list =
                                    AppPrefs.getInstance(context).getStringList("DOWNLOAD");
                            list.remove(current.title);
                            AppPrefs.getInstance(context).putStringList("DOWNLOAD", list);
                        }

                        // Saved before refreshData so the activity reloads the reset chapter; the
                        // cast assumes the context is a DetailActivity, and any exception in this
                        // block is printed and the remaining steps skipped.
                        MangaRepository.saveManga(current);

                        ((DetailActivity)context).refreshData();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            final View rowView = vi;
            swipe_layout.findViewById(R.id.contentLayout).setOnTouchListener(new ClickTouchListener(context)
            {
                @Override
                public void onTap()
                {
                    YoYo.with(Techniques.Shake)
                            .duration(200)
                            .playOn(rowView);
                    // Only this row turns gray now; a previously highlighted row keeps its color
                    // until the list redraws against the new selectedPosition.
                    selectedPosition = position;
                    rowView.setBackgroundColor(Color.LTGRAY);
                    // Removing before inserting at 0 keeps the title once, at the front: tapping B
                    // turns [A, B, C] into [B, A, C].
                    ArrayList<String> list = AppPrefs.getInstance(context).getStringList("RECENT");
                    list.remove(manga.title);
                    list.add(0, manga.title);
                    AppPrefs.getInstance(context).putStringList("RECENT", list);

                    MangaRepository.saveManga(manga);

                    // Open manga in ChapterActivity
                    ChapterActivity.manga = manga;
                    // ChapterActivity reads the manga from the static field set just above and the
                    // starting chapter from the "iPosChapter" extra.
                    Intent intent = new Intent(context, ChapterActivity.class);
                    intent.putExtra("iPosChapter", position);
                    context.startActivity(intent);
                }
    });
    return vi;
}

    /**
     * Changes only the stored index; the caller must redraw the list, e.g. with
     * notifyDataSetChanged, for the highlight to move.
     */
    public void setSelectedPosition(int position)
    {
        selectedPosition = position;
    }
}
