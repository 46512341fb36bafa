/*
 * Binds one manga's chapter list to a ListView. Each row is a swipe layout with read and delete
 * buttons behind it and a tappable content area. getView reads the chapter at the row's position
 * from the shared MangaItem and sets the title, download progress, fading and highlight. Its
 * handlers write back through MangaStorage: marking read changes the adapter's manga, while
 * deleting works on a copy loaded by name and then asks the hosting DetailActivity to refresh. A
 * tap opens ChapterActivity for that chapter index.
 */
package com.quavilia.thai.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.quavilia.manga_reader.R;
import com.quavilia.thai.activity.ChapterActivity;
import com.quavilia.thai.activity.DetailActivity;
import com.quavilia.thai.common.AppSettings;
import com.quavilia.thai.common.MangaItem;
import com.quavilia.thai.common.MangaStorage;
import com.quavilia.thai.common.TapListener;

import java.io.File;
import java.util.ArrayList;

public class ChapterListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private MangaItem manga;
    /**
     * Index of the highlighted row. It is set by the constructor, by setSelectedPosition or by a
     * tap, and each bind compares it with the row's position.
     */
    private int selectedPosition;

    public ChapterListAdapter(Context context, MangaItem manga, int selected) {
        this.context = context;
        this.manga = manga;
        this.inflater = LayoutInflater.from(this.context);
        this.selectedPosition = selected;
    }

    @Override
    public int getCount() {
        // Rows map one to one onto manga.chapters by index, so position N shows chapters.get(N).
        return manga.chapters.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object or stable id is exposed; every handler finds its chapter by position
        // instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ChapterViewHolder holder;
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.detail_cell_th, null);
            holder = new ChapterViewHolder();
            holder.title = (TextView) rowView.findViewById(R.id.txtChapterName);
            holder.download = (TextView) rowView.findViewById(R.id.txtDownload);
            rowView.setTag(holder);
        }
        else {
            holder = (ChapterViewHolder) rowView.getTag();
        }

        final SwipeLayout swipeLayout = (SwipeLayout) rowView.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.setClickToClose(true);

        // add drag edges
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, rowView.findViewById(R.id.bottom_wrapper));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rowView.findViewById(R.id.bottom_wrapper2));

        final ImageButton delButton = (ImageButton) swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton readButton = (ImageButton) swipeLayout.findViewById(R.id.btnRead);

        // The test is on convertView rather than rowView, so the open animation listener is added
        // only when the row was just inflated. A recycled row keeps its single listener instead of
        // gaining another on each bind.
        if (convertView == null) {
        swipeLayout.addSwipeListener(new SimpleSwipeListener()
        {
            @Override
            public void onOpen(SwipeLayout layout)
            {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }

        });
        }

        MangaItem.Chapter chapter = manga.chapters.get(position);

        // The read button's tag mirrors the chapter's read flag as 1 or 0, and the click handler
        // reads the tag, not the chapter, to decide which way to toggle.
        if (chapter.read) {
            readButton.setImageResource(R.drawable.read);
            readButton.setTag(1);
        }
        else {
            readButton.setImageResource(R.drawable.unread);
            readButton.setTag(0);
        }

        holder.title.setText(chapter.name);

        // Progress shows as downloaded over total pages: 12 of 30 pages gives "12/30". Status 2
        // draws it in blue and any other status in gray, while no downloaded pages leaves it
        // blank.
        if (chapter.downloadedCount > 0) {
            if (chapter.status == 2) {
                holder.download.setTextColor(Color.parseColor("#2F5A87"));
            }
            else {
                holder.download.setTextColor(Color.GRAY);
            }
            holder.download.setText(chapter.downloadedCount + "/" + chapter.pages.size());
        }
        else {
            holder.download.setText("");
        }

        // Read chapters are dimmed to 60% opacity. Both branches set alpha because a recycled row
        // may carry the other state.
        if (chapter.read) {
            holder.title.setAlpha(0.6f);
            holder.download.setAlpha(0.6f);
        }
        else {
            holder.title.setAlpha(1f);
            holder.download.setAlpha(1f);
        }

        // Only the selected position is gray, and every other row is reset to transparent so
        // recycled rows lose an old highlight.
        if (position == selectedPosition) {
            rowView.setBackgroundColor(Color.LTGRAY);
        }
        else {
            rowView.setBackgroundColor(Color.TRANSPARENT);
        }

        readButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipeLayout.close(true);
                ImageButton b = (ImageButton) v;
                // The tag was stored as an Integer and is unboxed here; 0 means the chapter is
                // currently shown unread.
                int isRead = (int) b.getTag();
                if (isRead == 0) {
                    b.setImageResource(R.drawable.read);
                    b.setTag(1);
                    manga.chapters.get(position).read = true;
                    MangaStorage.saveManga(manga);
                }
                else {
                    b.setImageResource(R.drawable.unread);
                    b.setTag(0);
                    // The unread path sets read to false on the object returned by
                    // AppSettings.reloadManga and saves that object, not the adapter's own manga.
                    MangaItem m = AppSettings.reloadManga(manga);
                    m.chapters.get(position).read = false;
                    MangaStorage.saveManga(m);
                }
                // Rebinding the rows reapplies icons and fading from the chapter flags.
                notifyDataSetChanged();
            }
        });

        delButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipeLayout.close(true);
                try {
                    // Works on the stored copy looked up by name, clearing this chapter's status,
                    // count and page list before its files are removed.
                    MangaItem m = MangaStorage.getManga(manga.name);
                    MangaItem.Chapter chapter = m.chapters.get(position);
                    chapter.status = 0;
                    chapter.downloadedCount = 0;
                    chapter.pages.clear();
                    // delete download folder
                    String path = AppSettings.storePath + "/" + m.name + "/" + chapter.name;
                    // Characters outside the allowed class (word characters, the listed Unicode
                    // ranges, digits, underscore, slash, dot and hyphen) are stripped, so a name
                    // like "Vol: 1?" becomes "Vol1".
                    path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0e00-\u0e7f0-9_/.-]+", ""); // NON-NLS
                    File f = new File(path);
                    try {
                        // Commons IO cleanDirectory empties the folder but keeps it. A missing
                        // folder throws, and that is only printed, so the reset is still saved.
                        org.apache.commons.io.FileUtils.cleanDirectory(f);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Any chapter with status above zero counts as still downloaded. Only when
                    // none is left is the manga's download stopped and its name dropped from the
                    // stored DOWNLOAD list.
                    boolean isNotDownloaded = true;
                    for (MangaItem.Chapter ch : m.chapters) {
                        if (ch.status > 0) {
                            isNotDownloaded = false;
                            break;
                        }
                    }
                    if (isNotDownloaded) {
                        AppSettings.stopDownload(m.name);
                        ArrayList<String> downList = AppSettings.getInstance(context).getStringList("DOWNLOAD"); // NON-NLS
                        downList.remove(m.name);
                        AppSettings.getInstance(context).putStringList("DOWNLOAD", downList); // NON-NLS
                    }
                    // Saving comes before the cast to DetailActivity, so the reset persists even
                    // if that cast throws into the outer catch.
                    MangaStorage.saveManga(m);
                    ((DetailActivity) context).refreshData();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final View tappedView = rowView;
        View contentLayout = swipeLayout.findViewById(R.id.contentLayout);
        contentLayout.setOnTouchListener(new TapListener(context) {
            @Override
            public void onTap() {
                YoYo.with(Techniques.Shake).duration(200).playOn(tappedView);
                // Recording the tapped index keeps the highlight on this row when the list is
                // redrawn.
                selectedPosition = position;
                tappedView.setBackgroundColor(Color.LTGRAY);
                // Moves the manga to the front of the RECENT list without duplicating it: with [A,
                // B, C], tapping C gives [C, A, B].
                ArrayList<String> recentList = AppSettings.getInstance(context).getStringList("RECENT"); // NON-NLS
                recentList.remove(manga.name);
                recentList.add(0, manga.name);
                AppSettings.getInstance(context).putStringList("RECENT", recentList); // NON-NLS
                MangaStorage.saveManga(manga);
                // ChapterActivity receives the manga through this static field, which is set
                // before startActivity; the intent carries only the chapter index.
                ChapterActivity.mangaInfo = manga;
                Intent intent = new Intent(context, ChapterActivity.class);
                intent.putExtra("iPosChapter", position); // NON-NLS
                context.startActivity(intent);
            }
        });

        return rowView;
    }

    public void setSelectedPosition(int selected) {
        selectedPosition = selected;
    }


    /**
     * Caches the two text views each bind rewrites, so recycled rows skip findViewById.
     */
    private class ChapterViewHolder {
        TextView title;
        TextView download;
    }

}
