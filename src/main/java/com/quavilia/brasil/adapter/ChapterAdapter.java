package com.quavilia.brasil.adapter;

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
import com.quavilia.brasil.activity.ChapterActivity;
import com.quavilia.brasil.activity.DetailActivity;
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;

// The detail screen's chapter rows: name and downloaded pages ("3/5"); swiped, a chapter is marked read or
// unread or its download is deleted; tapped, the title goes to the front of Recent and the chapter opens.
public class ChapterAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private Manga manga;
    private int selectedPosition;

    public ChapterAdapter(Context context, Manga manga, int selectedPosition) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.manga = manga;
        this.selectedPosition = selectedPosition;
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

    public void setManga(Manga manga) {
        this.manga = manga;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(R.layout.detail_cell_pt, null);
        final View rowView = view;
        Manga.Chapter chapter = manga.chapters.get(position);
        TextView name = (TextView) view.findViewById(R.id.txtChapterName);
        TextView download = (TextView) view.findViewById(R.id.txtDownload);
        name.setText(chapter.name);
        download.setText(chapter.downloadedPages > 0 ? chapter.downloadedPages + "/" + chapter.totalPages : "");
        download.setTextColor(chapter.isComplete() ? Color.parseColor("#2F5A87") : Color.GRAY);
        name.setAlpha(chapter.read ? 0.6f : 1.0f);
        download.setAlpha(chapter.read ? 0.6f : 1.0f);
        view.setBackgroundColor(position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT);

        final SwipeLayout layout = (SwipeLayout) view.findViewById(R.id.swipe);
        layout.setShowMode(SwipeLayout.ShowMode.PullOut);
        layout.setClickToClose(true);
        layout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottom_wrapper));
        layout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper2));
        ImageButton readButton = (ImageButton) view.findViewById(R.id.btnRead);
        readButton.setImageResource(chapter.read ? R.drawable.read : R.drawable.unread);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                YoYo.with(Techniques.Shake).duration(500).playOn(button);
                layout.close(true);
                synchronized (MangaRepository.class) {
                    Manga stored = MangaUtils.mergeSavedManga(manga);
                    stored.chapters.get(position).read = !stored.chapters.get(position).read;
                    MangaRepository.saveManga(stored);
                }
                notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                YoYo.with(Techniques.Shake).duration(500).playOn(button);
                layout.close(true);
                deleteChapter(position);
                ((DetailActivity) context).refreshData();
            }
        });

        view.findViewById(R.id.contentLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(200).playOn(rowView);
                selectedPosition = position;
                rowView.setBackgroundColor(Color.LTGRAY);
                ArrayList<String> recent = MangaUtils.getInstance(context).getStringList("RECENT");
                recent.remove(manga.title);
                recent.add(0, manga.title);
                MangaUtils.getInstance(context).putStringList("RECENT", recent);
                MangaUtils.dataChanged = true;
                synchronized (MangaRepository.class) {
                    MangaRepository.saveManga(MangaUtils.mergeSavedManga(manga));
                }
                ChapterActivity.manga = manga;
                context.startActivity(new Intent(context, ChapterActivity.class).putExtra("iPosChapter", position));
            }
        });
        return view;
    }

    // Deletes the chapter's pages; a title with no chapter left to download leaves the downloads
    private void deleteChapter(int position) {
        boolean noneLeft = true;
        synchronized (MangaRepository.class) {
            Manga stored = MangaUtils.mergeSavedManga(manga);
            Manga.Chapter chapter = stored.chapters.get(position);
            chapter.selected = false;
            chapter.downloadedPages = 0;
            chapter.totalPages = 0;
            chapter.pageFiles.clear();
            try {
                FileUtils.deleteDirectory(new File(MangaUtils.sanitizePath(MangaUtils.downloadPath + "/" + stored.title + "/" + chapter.name)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (Manga.Chapter other : stored.chapters)
                noneLeft = noneLeft && !other.selected && other.downloadedPages == 0;
            MangaRepository.saveManga(stored);
        }
        if (noneLeft) {
            MangaUtils.removeDownload(manga.title);
            ArrayList<String> downloads = MangaUtils.getInstance(context).getStringList("DOWNLOAD");
            downloads.remove(manga.title);
            MangaUtils.getInstance(context).putStringList("DOWNLOAD", downloads);
            MangaUtils.dataChanged = true;
        }
    }
}
