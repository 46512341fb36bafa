/*
 * Binds each chapter of one MangaInfo to a swipeable list row that shows its title,
 * downloaded-page count and read state, and highlights the selected chapter. Rows are recycled
 * through a ViewHolder kept in the view's tag. Swiping reveals a read toggle and a delete button.
 * The toggle flips the chapter's read flag and saves the manga. Delete wipes the chapter's
 * downloaded files and counts, then asks the hosting DetailActivity to refresh. Tapping a row
 * records the manga in the recent list, saves it and opens ChapterActivity at that chapter.
 */
package com.quavilia.english.adapter;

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
import com.quavilia.english.activity.ChapterActivity;
import com.quavilia.english.activity.DetailActivity;
import com.quavilia.english.common.MangaInfo;
import com.quavilia.english.common.MangaStore;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.english.common.TapListener;
import com.quavilia.manga_reader.R;

import java.io.File;
import java.util.ArrayList;

public class ChapterListAdapter extends BaseAdapter {

    /**
     * Its chapters list supplies both the row count and each row's data. The read toggle and the
     * tap handler save this object.
     */
    private MangaInfo detail;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Index of the row drawn with a light gray background; a tap updates it.
     */
    private int selectedPosition;

    public ChapterListAdapter(
            Context context, MangaInfo manga, int selectedPosition) {
        this.context = context;
        detail = manga;
        inflater = LayoutInflater.from(this.context);
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return detail.chapters.size();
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
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when no recycled view is offered; otherwise the holder from
        // the view's tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.detail_cell, null);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.txtChapterName);
            holder.downloadView = (TextView) convertView.findViewById(R.id.txtDownload);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final View rowView = convertView;

        //Swipe functions
        final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe);

        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.setClickToClose(true);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, convertView.findViewById(R.id.bottom_wrapper));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper2));

        ImageButton btnDelete = (ImageButton)(swipeLayout.findViewById(R.id.btnDelete));
        final ImageButton btnRead = (ImageButton)(swipeLayout.findViewById(R.id.btnRead));

        // The holder stays with its view across recycling. This flag therefore keeps one Tada
        // swipe listener per row view rather than adding another on each bind.
        if (!holder.swipeListenerAdded) {
            holder.swipeListenerAdded = true;
            swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
                }
            });
        }

        final MangaInfo.ChapterInfo chapterInfo = detail.chapters.get(position);

        // The button's tag mirrors the read flag as 1 or 0, and its click handler reads the tag to
        // decide which way to toggle.
        if(chapterInfo.read){
            btnRead.setImageResource(R.drawable.read);
            btnRead.setTag(1);
        }
        else{
            btnRead.setImageResource(R.drawable.unread);
            btnRead.setTag(0);
        }

        holder.titleView.setText(chapterInfo.title);

        // The text shows downloaded/total pages, e.g. 12 of 20 pages gives 12/20. It is blue when
        // downloadState is 2 and gray otherwise. A count of 0 leaves the text empty.
        if(chapterInfo.downloadedCount>0) {
            if (chapterInfo.downloadState == 2)
                holder.downloadView.setTextColor(Color.parseColor("#2F5A87"));
            else
                holder.downloadView.setTextColor(Color.GRAY);
            holder.downloadView.setText(chapterInfo.downloadedCount + "/" + chapterInfo.pages.size());
        }
        else
            holder.downloadView.setText("");

        if (chapterInfo.read) {
            holder.titleView.setAlpha(0.6f);
            holder.downloadView.setAlpha(0.6f);
        } else {
            holder.titleView.setAlpha(1f);
            holder.downloadView.setAlpha(1f);
        }

        // Colors are set in both branches because a recycled row may still carry the highlight
        // from another position.
        if (position == selectedPosition)
            convertView.setBackgroundColor(Color.LTGRAY);
        else
            convertView.setBackgroundColor(Color.TRANSPARENT);

        // toggle the read state of the chapter
        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                YoYo.with(Techniques.Shake).duration(500).playOn(v);

                swipeLayout.close(true);

                ImageButton btn = (ImageButton)v;

                // Tag 0 means unread, so the chapter is marked read on detail and detail is saved.
                // Otherwise the unread flag is set on the MangaInfo returned by
                // MangaUtils.updateMangaInfo, and that object is saved.
                if((int)btn.getTag() == 0){
                    btn.setImageResource(R.drawable.read);
                    btn.setTag(1);
                    detail.chapters.get(position).read = true;
                    MangaStore.saveManga(detail);
                }
                else{
                    btn.setImageResource(R.drawable.unread);
                    btn.setTag(0);
                    MangaInfo newestManga = MangaUtils.updateMangaInfo(detail);
                    newestManga.chapters.get(position).read = false;
                    MangaStore.saveManga(newestManga);
                }
                notifyDataSetChanged();
            }
        });

        // delete the downloaded pages of the chapter
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                YoYo.with(Techniques.Shake).duration(500).playOn(v);

                swipeLayout.close(true);
                try {
                    // Works on a copy freshly loaded from the store by title rather than on
                    // detail. It resets the chapter's state, count and page list, then saves that
                    // copy.
                    MangaInfo manga = MangaStore.loadManga(detail.title);
                    MangaInfo.ChapterInfo chapter = manga.chapters.get(position);
                    chapter.downloadState = 0;
                    chapter.downloadedCount = 0;
                    chapter.pages.clear();
                    // Strips every character that is not a word character, a Cyrillic letter, a
                    // digit, an underscore, a slash, a dot or a hyphen. For example, a chapter
                    // titled Vol 1: Start becomes Vol1Start in the path.
                    String fileName = (MangaUtils.storagePath + "/" + manga.title + "/" + chapter.title)
                            .replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+","");

                    File chDir = new File(fileName);
                    try {
                        // Empties the directory but keeps it. A failure, such as a missing
                        // directory, is printed and the reset still goes on.
                        org.apache.commons.io.FileUtils.cleanDirectory(chDir);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // When no chapter of the manga still has a positive downloadState, the manga's
                    // download thread is stopped and its title is dropped from the DOWNLOAD list.
                    boolean isChaptersNotDownloaded = true;
                    for(MangaInfo.ChapterInfo chapterInfo : manga.chapters){
                        if(chapterInfo.downloadState>0){
                            isChaptersNotDownloaded = false;
                            break;
                        }
                    }
                    if(isChaptersNotDownloaded){
                        MangaUtils.stopThread(manga.title);
                        ArrayList<String> downloads = MangaUtils.getSettings(context).getStringList("DOWNLOAD");
                        downloads.remove(manga.title);
                        MangaUtils.getSettings(context).putStringList("DOWNLOAD", downloads);
                    }

                    // After saving, the host is refreshed through a cast of the context, so this
                    // adapter must sit in a DetailActivity. Any other host makes the cast throw,
                    // and the catch below handles it.
                    MangaStore.saveManga(manga);

                    ((DetailActivity)context).refreshData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        swipeLayout.findViewById(R.id.contentLayout).setOnTouchListener(new TapListener(this.context) {
            @Override
            public void onTap() {
                YoYo.with(Techniques.Shake).duration(200).playOn(rowView);
                selectedPosition = position;
                rowView.setBackgroundColor(Color.LTGRAY);

                ArrayList<String> recent = MangaUtils.getSettings(context).getStringList(
                        "RECENT");

                // Removing before inserting keeps one entry per title, placed at the front:
                // tapping C in [A, B, C] gives [C, A, B].
                recent.remove((detail.title));
                recent.add(0, detail.title);

                MangaUtils.getSettings(context).putStringList(
                        "RECENT", recent);

                MangaStore.saveManga(detail);

                // The manga reaches ChapterActivity through its static field and the chapter index
                // through the iPosChapter extra, so the field is set before the activity starts.
                ChapterActivity.manga = detail;
                Intent intent = new Intent(context,	ChapterActivity.class);
                intent.putExtra("iPosChapter", position);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * The new value takes effect only on the next getView, since nothing is redrawn here.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    private class ViewHolder {

        TextView titleView;
        TextView downloadView;
        boolean swipeListenerAdded;
    }
}
