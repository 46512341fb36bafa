/*
 * Binds each chapter of one manga to a swipeable list row showing its title, downloaded-page count
 * and read state, and turns gestures on the row into storage changes. Swiping reveals read and
 * delete buttons. The read button toggles the chapter's read flag and saves the manga. The delete
 * button wipes the chapter's downloaded files, drops the manga from the download list once no
 * chapter remains downloaded, and asks DetailActivity to refresh. Tapping the row records the
 * manga as most recent and opens ChapterActivity at that chapter.
 */
package com.quavilia.german.adapter;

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
import com.quavilia.german.activity.ChapterActivity;
import com.quavilia.german.activity.DetailActivity;
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.MangaStorage;
import com.quavilia.german.common.TapListener;
import com.quavilia.manga_reader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ChapterListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private MangaInfo manga;
    private Context context;
    /**
     * Index of the row drawn with a light gray background. A tap or setSelectedPosition changes
     * it, and it is applied only when getView binds a row.
     */
    private int selectedPosition;

    public ChapterListAdapter(Context context, MangaInfo manga, int selectedPosition) {
        this.context = context;
        this.manga = manga;
        this.inflater= LayoutInflater.from(context);
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return manga.chapters.size();
    }
    @Override
    public Object getItem(int position) {    return null;}

    @Override
    public long getItemId(int position) {          return 0;   }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        final ViewHolder holder;
        // Rows are recycled, so the ViewHolder is created once per inflated view and reused. Every
        // later step must therefore set each visible property again, which is why each if below
        // has both branches.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.detail_cell_de, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) rowView.findViewById(R.id.txtChapterName);
            holder.downloadView = (TextView) rowView.findViewById(R.id.txtDownload);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        final SwipeLayout swipeLayout = (SwipeLayout)rowView.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.setClickToClose(true);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, rowView.findViewById(R.id.bottom_wrapper));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rowView.findViewById(R.id.bottom_wrapper2));

        ImageButton deleteButton = (ImageButton)swipeLayout.findViewById(R.id.btnDelete);
        ImageButton readButton = (ImageButton)swipeLayout.findViewById(R.id.btnRead);
        // The flag lives in the holder so a recycled row gets the opening-animation listener only
        // once, not one more per bind. The click listeners below need no flag because
        // setOnClickListener replaces the previous listener.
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


        MangaInfo.ChapterInfo ChapterInfo = manga.chapters.get(position);
        if(ChapterInfo.read) {
            readButton.setImageResource(R.drawable.read);
            // The tag mirrors the read state, 1 for read and 0 for unread, and the click handler
            // toggles on this tag rather than on the stored chapter.
            readButton.setTag(1);
        }
        else {
            readButton.setImageResource(R.drawable.unread);
            readButton.setTag(0);
        }

        holder.titleView.setText(ChapterInfo.title);
        // A chapter with pages on disk shows its progress; for example, 5 downloaded of 20 pages
        // gives "5/20". Status 2 gets its own colour and any other status gets gray.
        if(ChapterInfo.downloadedPages > 0) {
            if (ChapterInfo.downloadStatus == 2)
                holder.downloadView.setTextColor(Color.parseColor("#2F5A87"));
            else
                holder.downloadView.setTextColor(Color.GRAY);
            holder.downloadView.setText(ChapterInfo.downloadedPages + "/" + ChapterInfo.pages.size());
        }
        else
            holder.downloadView.setText("");

        if(ChapterInfo.read)  {
            holder.titleView.setAlpha(0.6f);
            holder.downloadView.setAlpha(0.6f);
        }
        else  {
            // Full alpha must be restored here, or a recycled row that last showed a read chapter
            // would stay dimmed.
            holder.titleView.setAlpha(1.0f);
            holder.downloadView.setAlpha(1.f);
        }

        if(position == selectedPosition)
            rowView.setBackgroundColor(Color.LTGRAY);
        else
            rowView.setBackgroundColor(Color.TRANSPARENT);

        // This listener is set on every bind so the handler captures this row's current position,
        // not the position the recycled view first showed.
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipeLayout.close(true);
                ImageButton imgbtnId = (ImageButton)v;
                int imgTag = (Integer)imgbtnId.getTag();
                if(imgTag == 0) {
                    imgbtnId.setImageResource(R.drawable.read);
                    imgbtnId.setTag(1);
                    MangaInfo.ChapterInfo ChapterInfo = manga.chapters.get(position);
                    ChapterInfo.read = true;

                    MangaStorage.saveManga(manga);
                }
                else {
                    imgbtnId.setImageResource(R.drawable.unread);
                    imgbtnId.setTag(0);
                    // Marking unread sets the flag on the copy returned by AppStorage.reloadManga
                    // and saves that copy.
                    MangaInfo mangaInfo = AppStorage.reloadManga(manga);
                    MangaInfo.ChapterInfo ChapterInfo = mangaInfo.chapters.get(position);
                    ChapterInfo.read = false;

                    MangaStorage.saveManga(mangaInfo);
                }
                notifyDataSetChanged();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipeLayout.close(true);
                // Any exception in the deletion is caught by the outer catch and only logged,
                // including the cast failing when context is not a DetailActivity.
                try {

                    // Works on a copy loaded from storage by title, so the reset and the save
                    // below apply to the stored state.
                    MangaInfo mangaInfo = MangaStorage.loadManga(manga.title);
                    MangaInfo.ChapterInfo ChapterInfo = mangaInfo.chapters.get(position);
                    ChapterInfo.downloadStatus    = 0;
                    ChapterInfo.downloadedPages   = 0;
                    ChapterInfo.pages.clear();

                    // The whole path is filtered, store root included. With Java's default \w only
                    // ASCII letters, digits and underscore pass, so a title "A B" with chapter "Ch
                    // 1: Go" maps to .../AB/Ch1Go.
                    String strPath = AppStorage.storePath +  "/" + mangaInfo.title + "/" + ChapterInfo.title;
                    strPath = strPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+",""); //replaceAllowing latin/cyrillic characters & periods
                    File folderPath = new File(strPath);
                    try
                    {
                        // cleanDirectory empties the folder but keeps the folder itself. A missing
                        // folder or a failed delete is only logged, and the stored state is still
                        // reset and saved.
                        org.apache.commons.io.FileUtils.cleanDirectory(folderPath);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    // true when no chapter of this manga is downloaded any more
                    boolean bDeleted = true;
                    // The loop stops at the first chapter with downloadStatus above 0. bDeleted
                    // stays true only when every chapter, including the one just reset, has status
                    // 0.
                    Iterator<MangaInfo.ChapterInfo> iterator = mangaInfo.chapters.iterator();
                    while (iterator.hasNext()) {
                        MangaInfo.ChapterInfo chapterInfo = iterator.next();
                        if (chapterInfo.downloadStatus > 0) {
                            bDeleted = false;
                            break;
                        }
                    }

                    if(bDeleted) {
                        // With nothing left downloaded, any running download for this manga is
                        // cancelled and its title is removed from the stored DOWNLOAD list.
                        AppStorage.cancelDownload(mangaInfo.title);

                        ArrayList<String> dlManga = AppStorage.getInstance(context).getStringList("DOWNLOAD");
                        dlManga.remove(mangaInfo.title);
                        AppStorage.getInstance(context).putStringList("DOWNLOAD", dlManga);
                    }

                    MangaStorage.saveManga(mangaInfo);

                    ((DetailActivity)context).refreshData();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final View cellView = rowView;
        swipeLayout.findViewById(R.id.contentLayout).setOnTouchListener(new TapListener(context){
            @Override
            public void onTap() {
                YoYo.with(Techniques.Shake).duration(200).playOn(cellView);

                // Only this row is highlighted directly; other rows keep their background until
                // the list rebinds them.
                selectedPosition = position;
                cellView.setBackgroundColor(Color.LTGRAY);

                // Removing the title before inserting it at index 0 keeps it in the list once and
                // moves it to the front; for example, [B, A, C] with A tapped becomes [A, B, C].
                ArrayList<String> recentManga = AppStorage.getInstance(context).getStringList("RECENT");
                recentManga.remove(manga.title);
                recentManga.add(0, manga.title);
                AppStorage.getInstance(context).putStringList("RECENT", recentManga);

                MangaStorage.saveManga(manga);

                // The manga is passed to ChapterActivity through its static field, while the
                // intent carries only the chapter index.
                ChapterActivity.mangaInfo = manga;
                Intent i = new Intent(context, ChapterActivity.class);
                i.putExtra("iPosChapter", position);
                context.startActivity(i);
            }
        });

        return rowView;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    private class ViewHolder {
        TextView titleView;
        TextView downloadView;
        boolean swipeListenerAdded;
    }
}
