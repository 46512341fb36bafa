/*
 * Binds the chapters of one MangaEntry to swipeable list rows that show each chapter's title,
 * download count and read state, and turns row gestures into storage changes. Rows are reused
 * through a ChapterViewHolder kept in the view's tag, and the click handlers are rebound on every
 * getView call so they capture the row's current position. The read button saves the toggled flag
 * and redraws the list. The delete button resets one chapter's download state on disk and in
 * MangaStorage, then asks the hosting DetailActivity to refresh. A tap opens ChapterActivity at
 * that chapter, and selectedPosition decides which row is drawn gray.
 */
package com.quavilia.indo.adapter;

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
import com.quavilia.indo.activity.ChapterActivity;
import com.quavilia.indo.activity.DetailActivity;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.indo.common.MangaEntry;
import com.quavilia.indo.common.MangaStorage;
import com.quavilia.indo.common.SingleTapListener;
import com.quavilia.manga_reader.R;

import java.io.File;
import java.util.ArrayList;

public class ChapterAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    private MangaEntry manga;
    /**
     * Index of the highlighted row, shared by getView, the tap handler and setSelectedPosition. A
     * value outside 0 to getCount()-1 leaves every row transparent.
     */
    private int selectedPosition;

    public ChapterAdapter(Context context, MangaEntry manga, int selectedPosition) {
        this.context = context;
        this.manga = manga;
        this.inflater = LayoutInflater.from(this.context);
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return (manga.chapters.size());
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
        ChapterViewHolder holder;
        // Captured before convertView is replaced, so the swipe listener below is registered only
        // when the row is first inflated. Registering it on each rebind would add one more
        // listener every time the row is reused.
        final boolean isNewRow = convertView == null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.detail_cell_id, null);
            holder = new ChapterViewHolder();
            holder.titleView = convertView.findViewById(R.id.txtChapterName);
            holder.downloadView = convertView.findViewById(R.id.txtDownload);
            convertView.setTag(holder);
        } else {
            holder = (ChapterViewHolder)convertView.getTag();
        }
        final SwipeLayout swipeLayout = convertView.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.setClickToClose(true);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, convertView.findViewById(R.id.bottom_wrapper));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper2));

        final ImageButton btnDelete = swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton btnRead = swipeLayout.findViewById(R.id.btnRead);

        if (isNewRow) swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        MangaEntry.ChapterEntry chapter = manga.chapters.get(position);
        // The button's tag mirrors the chapter's read flag, 1 for read and 0 for unread. The click
        // handler chooses which way to toggle from this tag, so both branches must set it.
        if (chapter.read) {
            btnRead.setImageResource(R.drawable.read);
            btnRead.setTag(1);
        } else {
            btnRead.setImageResource(R.drawable.unread);
            btnRead.setTag(0);
        }

        holder.titleView.setText(chapter.title);
        // Shows downloaded pages over total pages, in blue when status is 2 and gray otherwise;
        // for example, 12 downloaded of 30 gives "12/30". Clearing the text in the else branch
        // keeps a reused row from showing another chapter's count.
        if (chapter.downloaded > 0) {
            if (chapter.status == 2)
                holder.downloadView.setTextColor(Color.parseColor("#2F5A87"));
            else
                holder.downloadView.setTextColor(Color.GRAY);
            holder.downloadView.setText(chapter.downloaded + "/" + chapter.pages.size());
        } else {
            holder.downloadView.setText("");
        }
        // Read chapters are drawn at 60% opacity. The else branch restores full opacity because a
        // reused row may have been dimmed.
        if (chapter.read){
            holder.titleView.setAlpha((float)0.6);
            holder.downloadView.setAlpha((float)0.6);
        }else{
            holder.titleView.setAlpha((float)1.0);
            holder.downloadView.setAlpha((float)1.0);
        }

        final View row = convertView;
        if (position == selectedPosition) {
            convertView.setBackgroundColor(Color.LTGRAY);
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);
                swipeLayout.close(true);
                ImageButton theButton = (ImageButton) view;
                // Marking read changes the adapter's own manga and saves it. Marking unread
                // instead saves the entry returned by AppSettings.reload, with this chapter's flag
                // cleared. notifyDataSetChanged then rebinds every row from the adapter's manga.
                if ((int)theButton.getTag() == 0) {
                    theButton.setImageResource(R.drawable.read);
                    theButton.setTag(1);
                    manga.chapters.get(position).read = true;
                    MangaStorage.saveManga(manga);
                } else {
                    theButton.setImageResource(R.drawable.unread);
                    theButton.setTag(0);
                    MangaEntry theManga = AppSettings.reload(manga);
                    theManga.chapters.get(position).read = false;
                    MangaStorage.saveManga(theManga);
                }
                ChapterAdapter.this.notifyDataSetChanged();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Shake).duration(500).playOn(view);
                swipeLayout.close(true);
                try {
                    // Works on the entry loaded from MangaStorage by title rather than on the
                    // adapter's manga. Any exception in the steps below is printed, and the rest
                    // of the handler is skipped.
                    MangaEntry theManga = MangaStorage.loadManga(manga.title);

                    MangaEntry.ChapterEntry chapter = theManga.chapters.get(position);
                    chapter.status = 0;
                    chapter.downloaded = 0;
                    chapter.pages.clear();

                    // keep only word characters, Cyrillic letters and path symbols
                    String path = (AppSettings.downloadDir + "/" + theManga.title + "/" + chapter.title)
                            .replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                    File dir = new File(path);
                    // The chapter folder is emptied only when its relative path has no ".."
                    // segment after cleaning. For example, manga "A" with chapter ".." gives
                    // "A/..", and that folder is left alone. A failure inside cleanDirectory is
                    // printed and ignored, so the reset chapter is still saved.
                    if (!leavesFolder(theManga.title + "/" + chapter.title)) {
                        try {
                            org.apache.commons.io.FileUtils.cleanDirectory(dir);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Once no chapter has a status above 0, the manga leaves the download
                    // bookkeeping. AppSettings.clearDownload is called, and the title is removed
                    // from the stored "DOWNLOAD" list by reading the list, editing it and writing
                    // it back.
                    boolean isClear = true;
                    for (MangaEntry.ChapterEntry ch : theManga.chapters){
                        if (ch.status > 0){
                            isClear = false;
                            break;
                        }
                    }

                    if (isClear){
                        AppSettings.clearDownload(theManga.title);
                        ArrayList<String> downloads = AppSettings.getInstance(context).getStringList("DOWNLOAD");
                        downloads.remove(theManga.title);
                        AppSettings.getInstance(context).putStringList("DOWNLOAD", downloads);
                    }

                    // The context must be the DetailActivity hosting this list. Any other type
                    // makes the cast throw, and the outer catch prints that after the save has
                    // already happened.
                    MangaStorage.saveManga(theManga);

                    ((DetailActivity)context).refreshData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Only this row is repainted; other rows pick up the new selectedPosition when they are
        // next bound. The manga is saved and handed to ChapterActivity through its static field,
        // which must be set before startActivity, with the chapter index passed as "iPosChapter".
        swipeLayout.findViewById(R.id.contentLayout).setOnTouchListener(new SingleTapListener(context) {
            @Override
            public void onTap() {
                YoYo.with(Techniques.Shake).duration(200).playOn(row);
                selectedPosition = position;
                row.setBackgroundColor(Color.LTGRAY);

                // Removing before inserting at index 0 keeps each title once, at the front. For
                // example, [B, A, C] becomes [A, B, C] after a chapter of A is tapped.
                ArrayList<String> recent = AppSettings.getInstance(context).getStringList("RECENT");
                recent.remove(manga.title);
                recent.add(0, manga.title);
                AppSettings.getInstance(context).putStringList("RECENT", recent);

                MangaStorage.saveManga(manga);

                ChapterActivity.manga = manga;
                Intent intent = new Intent(context, ChapterActivity.class);
                intent.putExtra("iPosChapter", position);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Only stores the index; the caller must call notifyDataSetChanged for the rows to repaint.
     */
    public void setSelectedPosition(int position){
        selectedPosition = position;
    }

    /**
     * Applies the same character filter as the path built for deletion, then reports whether any
     * slash-separated segment is exactly "..". Dots and slashes survive the filter, so "x/../y"
     * returns true, while "a..b" returns false because its only segment is not "..".
     */
    private static boolean leavesFolder(String name) {
        String cleaned = name.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
        for (String part : cleaned.split("/")) {
            if (part.equals("..")) return true;
        }
        return false;
    }

    private class ChapterViewHolder {
        TextView titleView;
        TextView downloadView;
    }
}
