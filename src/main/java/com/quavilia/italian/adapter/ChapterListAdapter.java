package com.quavilia.italian.adapter;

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
import com.daimajia.swipe.SwipeLayout;
import com.quavilia.italian.activity.ChapterActivity;
import com.quavilia.italian.activity.DetailActivity;
import com.quavilia.italian.common.AppConfig;
import com.quavilia.italian.common.MangaItem;
import com.quavilia.italian.common.MangaStore;
import com.quavilia.italian.common.TapListener;
import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;

// The chapter rows of the detail screen: a tap opens the reader (and puts the title first in Recent),
// the swipe buttons delete the chapter's download and mark it read or unread.
public class ChapterListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private MangaItem manga;
    private int selectedPosition;

    public ChapterListAdapter(Context context, MangaItem manga, int selectedPosition) {
        this.context = context;
        this.manga = manga;
        this.inflater = LayoutInflater.from(context);
        this.selectedPosition = selectedPosition;
    }

    public void setManga(MangaItem manga) {
        this.manga = manga;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return manga.chapters.size();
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
        if (convertView == null)
            convertView = inflater.inflate(R.layout.detail_cell, null);
        final View rowView = convertView;
        MangaItem.ChapterInfo chapter = manga.chapters.get(position);

        TextView nameText = (TextView) convertView.findViewById(R.id.txtChapterName);
        TextView downloadText = (TextView) convertView.findViewById(R.id.txtDownload);
        nameText.setText(chapter.name);
        if (chapter.downloadedPages > 0) {
            downloadText.setTextColor(chapter.isComplete() ? Color.parseColor("#2F5A87") : Color.GRAY);
            downloadText.setText(chapter.downloadedPages + "/" + chapter.totalPages);
        } else {
            downloadText.setText("");
        }
        nameText.setAlpha(chapter.read ? 0.6f : 1f);
        downloadText.setAlpha(chapter.read ? 0.6f : 1f);
        convertView.setBackgroundColor(position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT);

        final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.setClickToClose(true);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, convertView.findViewById(R.id.bottom_wrapper));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper2));

        ImageButton readButton = (ImageButton) convertView.findViewById(R.id.btnRead);
        readButton.setImageResource(chapter.read ? R.drawable.read : R.drawable.unread);
        readButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipeLayout.close(true);
                MangaItem.ChapterInfo chapter = AppConfig.reloadManga(manga).chapters.get(position);
                chapter.read = !chapter.read;
                MangaStore.saveManga(manga);
                notifyDataSetChanged();
            }
        });

        convertView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipeLayout.close(true);
                MangaItem stored = MangaStore.getManga(manga.title);
                if (stored == null)
                    return;
                MangaItem.ChapterInfo chapter = stored.chapters.get(position);
                chapter.state = 0;
                chapter.downloadedPages = 0;
                chapter.totalPages = 0;
                chapter.pages.clear();
                FileUtils.deleteQuietly(new File(AppConfig.sanitizePath(AppConfig.storePath + "/" + manga.title + "/" + chapter.name)));

                boolean anyLeft = false;
                for (MangaItem.ChapterInfo other : stored.chapters)
                    anyLeft = anyLeft || other.state > 0;
                MangaStore.saveManga(stored);
                if (!anyLeft)
                    AppConfig.deleteDownload(manga.title);
                ((DetailActivity) context).refreshData();
            }
        });

        convertView.findViewById(R.id.contentLayout).setOnTouchListener(new TapListener(context) {
            @Override
            public void onTap() {
                YoYo.with(Techniques.Shake).duration(200).playOn(rowView);
                selectedPosition = position;
                rowView.setBackgroundColor(Color.LTGRAY);
                ArrayList<String> recent = AppConfig.getInstance(context).getList("RECENT");
                recent.remove(manga.title);
                recent.add(0, manga.title);
                AppConfig.getInstance(context).putList("RECENT", recent);
                AppConfig.dataChanged = true;
                MangaStore.saveManga(AppConfig.reloadManga(manga));
                ChapterActivity.manga = manga;
                context.startActivity(new Intent(context, ChapterActivity.class).putExtra("iPosChapter", position));
            }
        });
        return convertView;
    }
}
