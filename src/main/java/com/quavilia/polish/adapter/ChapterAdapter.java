/*
 * Binds each chapter of one Manga to a swipeable list row that shows its title, downloaded-page
 * count, read state and selection highlight. getView reuses rows through a ChapterViewHolder
 * stored in the row tag. It re-attaches the click and tap handlers on every bind, so they capture
 * the position the row shows now. Swiping reveals a read toggle that saves through
 * MangaRepository, and a delete button that wipes one chapter's downloaded files; once no chapter
 * has downloads left, delete also drops the title from the stored DOWNLOAD list. Tapping a row
 * marks it selected, moves the title to the front of the RECENT list and opens ChapterActivity.
 */
package com.quavilia.polish.adapter;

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
import com.quavilia.manga_reader.R;
import com.quavilia.polish.activity.ChapterActivity;
import com.quavilia.polish.activity.DetailActivity;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.Manga;
import com.quavilia.polish.common.Manga.Chapter;
import com.quavilia.polish.common.MangaRepository;
import com.quavilia.polish.common.TapListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ChapterAdapter extends BaseAdapter {
    private Context context;
    private Manga manga;
    private LayoutInflater inflater;
    /**
     * Index of the row drawn with a light gray background; updated by setSelectedPosition and by
     * taps.
     */
    private int selectedPosition;

    public ChapterAdapter(Context context, Manga manga, int selectedPosition) {
        this.context = context;
        this.manga = manga;
        this.inflater = LayoutInflater.from(this.context);
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return this.manga.chapters.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    /**
     * Caches the two text views found when a row is first inflated, so recycled rows skip the
     * lookups.
     */
    private class ChapterViewHolder {
        TextView titleView;
        TextView downloadView;

        ChapterViewHolder() {
        }
    }

    public void setSelectedPosition(int pos) {
        this.selectedPosition = pos;
    }

    /**
     * Canonicalizes both paths, which resolves "." and ".." segments, then requires the target to
     * start with the root plus a trailing separator and to be longer than it. For a root of /d,
     * the path /d/a/b passes, /d itself fails the length test, and /d/a/../../e resolves to /e and
     * fails the prefix test. The added separator also stops a sibling such as /dx from matching
     * /d.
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
        ChapterViewHolder holder;
        View row = convertView;
        if (row == null) {
            row = this.inflater.inflate(R.layout.detail_cell_pl, null);
            holder = new ChapterViewHolder();
            holder.titleView = (TextView) row.findViewById(R.id.txtChapterName);
            holder.downloadView = (TextView) row.findViewById(R.id.txtDownload);
            row.setTag(holder);
        } else {
            holder = (ChapterViewHolder) row.getTag();
        }

        final SwipeLayout swipe = (SwipeLayout) row.findViewById(R.id.swipe);
        swipe.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipe.setClickToClose(true);
        swipe.addDrag(SwipeLayout.DragEdge.Left, row.findViewById(R.id.bottom_wrapper));
        swipe.addDrag(SwipeLayout.DragEdge.Right, row.findViewById(R.id.bottom_wrapper2));

        final ImageButton delete = (ImageButton) swipe.findViewById(R.id.btnDelete);
        final ImageButton unread = (ImageButton) swipe.findViewById(R.id.btnRead);
        
        // The open animation listener is added only when the row is freshly inflated; a recycled
        // row already carries one, and adding it again would stack duplicate listeners.
        if (convertView == null) {
            swipe.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout swipeLayout) {
                    YoYo.with(Techniques.Tada).duration(500).playOn(swipeLayout.findViewById(R.id.btnDelete));
                    YoYo.with(Techniques.Tada).duration(500).playOn(swipeLayout.findViewById(R.id.btnRead));
                }
            });
        }

        final Chapter chapter = this.manga.chapters.get(position);
        // The button's tag mirrors the chapter's read flag (1 read, 0 unread); the click handler
        // reads this tag, not the model, to decide which way to toggle.
        if (chapter.read) {
            unread.setImageResource(R.drawable.read);
            unread.setTag(Integer.valueOf(1));
        } else {
            unread.setImageResource(R.drawable.unread);
            unread.setTag(Integer.valueOf(0));
        }

        holder.titleView.setText(chapter.title);
        // With downloadState 2 the count is drawn in a fixed custom color, otherwise in gray. The
        // text is downloaded pages over total pages, so 12 of 30 shows "12/30". The text is
        // cleared explicitly so a recycled row does not keep a previous chapter's count.
        if (chapter.downloadedCount > 0) {
            if (chapter.downloadState == 2) {
                holder.downloadView.setTextColor(Color.parseColor("#2F5A87"));
            } else {
                holder.downloadView.setTextColor(Color.GRAY);
            }
            holder.downloadView.setText(chapter.downloadedCount + "/" + chapter.pages.size());
        } else {
            holder.downloadView.setText("");
        }

        // Read chapters are dimmed to 60% opacity on both texts.
        if (chapter.read) {
            holder.titleView.setAlpha(0.6f);
            holder.downloadView.setAlpha(0.6f);
        } else {
            holder.titleView.setAlpha(1.0f);
            holder.downloadView.setAlpha(1.0f);
        }
        if (position == this.selectedPosition) {
            row.setBackgroundColor(Color.LTGRAY);
        } else {
            row.setBackgroundColor(Color.TRANSPARENT);
        }

        final View rowView = row;

        // Listeners are replaced on every bind, so they always refer to the position this row
        // currently shows.
        unread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipe.close(true);
                ImageButton b = (ImageButton) v;
                // Marking read changes and saves the adapter's own manga. Marking unread instead
                // applies the change to the Manga returned by AppConfig.refreshManga and saves
                // that object. notifyDataSetChanged then redraws the list so the dimming matches.
                if (((Integer) b.getTag()).intValue() == 0) {
                    b.setImageResource(R.drawable.read);
                    b.setTag(Integer.valueOf(1));
                    ChapterAdapter.this.manga.chapters.get(position).read = true;
                    MangaRepository.saveManga(ChapterAdapter.this.manga);
                } else {
                    b.setImageResource(R.drawable.unread);
                    b.setTag(Integer.valueOf(0));
                    Manga m = AppConfig.refreshManga(ChapterAdapter.this.manga);
                    m.chapters.get(position).read = false;
                    MangaRepository.saveManga(m);
                }
                ChapterAdapter.this.notifyDataSetChanged();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipe.close(true);
                try {
                    // Works on a copy loaded from MangaRepository by title, not on the adapter's
                    // manga. Only the chapter at this position is reset to no pages and download
                    // state 0.
                    Manga newManga = MangaRepository.getManga(ChapterAdapter.this.manga.title);
                    Chapter chapter = newManga.chapters.get(position);
                    chapter.downloadState = 0;
                    chapter.downloadedCount = 0;
                    chapter.pages.clear();
                    String dir = AppConfig.downloadPath + "/" + newManga.title + "/" + chapter.title;
                    // keep only characters allowed in the download path
                    dir = dir.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    File d = new File(dir);
                    try {
                        // Files are removed only when the resolved directory lies strictly inside
                        // the download root. Any failure there is printed, and the model reset
                        // still goes on.
                        if (isInsideDownloadRoot(d)) {
                            org.apache.commons.io.FileUtils.cleanDirectory(d);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Scans every chapter; a single chapter with a downloaded page keeps the title
                    // in the download list.
                    boolean allRemoved = true;
                    Iterator it = newManga.chapters.iterator();
                    while (it.hasNext()) {
                        if (((Chapter) it.next()).downloadedCount > 0) {
                            allRemoved = false;
                            break;
                        }
                    }
                    if (allRemoved) {
                        AppConfig.cancelDownload(newManga.title);
                        ArrayList<String> downloads = AppConfig.getInstance(ChapterAdapter.this.context).getList("DOWNLOAD");
                        downloads.remove(newManga.title);
                        AppConfig.getInstance(ChapterAdapter.this.context).putList("DOWNLOAD", downloads);
                    }
                    // Saving comes before the refresh so DetailActivity reloads the updated
                    // chapters. The context must be a DetailActivity, or the cast throws and the
                    // outer catch prints the error.
                    MangaRepository.saveManga(newManga);
                    ((DetailActivity) ChapterAdapter.this.context).refreshData();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });

        swipe.findViewById(R.id.contentLayout).setOnTouchListener(new TapListener(this.context) {
            @Override
            public void onTap() {
                YoYo.with(Techniques.Shake).duration(200).playOn(rowView);
                // Updates the stored selection and paints this row directly instead of redrawing
                // the whole list.
                ChapterAdapter.this.selectedPosition = position;
                rowView.setBackgroundColor(Color.LTGRAY);
                ArrayList<String> recent = AppConfig.getInstance(ChapterAdapter.this.context).getList("RECENT");
                // Removing the title before inserting it at index 0 keeps it in RECENT only once,
                // with the most recent first.
                recent.remove(ChapterAdapter.this.manga.title);
                recent.add(0, ChapterAdapter.this.manga.title);
                AppConfig.getInstance(ChapterAdapter.this.context).putList("RECENT", recent);
                MangaRepository.saveManga(ChapterAdapter.this.manga);
                // The manga is handed over through a static field, set before startActivity so
                // ChapterActivity can read it; only the chapter index travels as the intent extra.
                ChapterActivity.manga = ChapterAdapter.this.manga;
                Intent intent = new Intent(ChapterAdapter.this.context, ChapterActivity.class);
                intent.putExtra("iPosChapter", position);
                ChapterAdapter.this.context.startActivity(intent);
            }
        });

        return row;
    }
}
