package com.quavilia.brasil.adapter;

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
import com.daimajia.swipe.SwipeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.brasil.activity.DetailActivity;
import com.quavilia.brasil.common.CoverLoader;
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// The downloads list: cover, title, chapters, the downloaded chapters and their size on the device, the
// download button (play, pause while it runs, queued while it waits); swiped, a title is marked read or
// unread or its downloads are deleted; tapped, its detail screen opens (in edit mode it is selected).
public class MangaAdapter extends BaseAdapter {
    private Context context;
    private List<Manga> mangas;
    private LayoutInflater inflater;
    private int selectedPosition;

    public boolean editMode = false;
    public List<String> selectedItems = new ArrayList<>();
    private List<String> loadingTitles = new ArrayList<>();

    public MangaAdapter(Context context, ArrayList<Manga> mangas, int selectedPosition) {
        this.context = context;
        this.mangas = mangas;
        inflater = LayoutInflater.from(context);
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return mangas.size();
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
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(R.layout.download_cell, null);
        final View rowView = view;
        final Manga manga = mangas.get(position);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbxManga);
        final ImageButton downloadButton = (ImageButton) view.findViewById(R.id.btnDownload);
        ImageView cover = (ImageView) view.findViewById(R.id.imgManga);
        TextView downloadText = (TextView) view.findViewById(R.id.txtDownload);
        ((TextView) view.findViewById(R.id.txtManga)).setText(manga.title.replaceAll("&amp;", "&"));
        ((TextView) view.findViewById(R.id.txtUpdate)).setText(manga.date);
        ((TextView) view.findViewById(R.id.txtViews)).setText(manga.info);
        view.findViewById(R.id.imgNew).setVisibility(manga.isNew ? View.VISIBLE : View.INVISIBLE);

        if (manga.url.isEmpty() && !loadingTitles.contains(manga.title)) {
            loadingTitles.add(manga.title);
            new MangaLoadTask(manga).executeOnExecutor(AppExecutors.executor);
        } else {
            ((TextView) view.findViewById(R.id.txtChapters)).setText(context.getString(R.string.chapter_name) + ": " + manga.chapters.size());
            String fileName = manga.title + ".jpg";
            Bitmap bitmap = MangaUtils.loadCover(fileName, MangaUtils.lastError);
            if (bitmap != null)
                cover.setImageBitmap(bitmap);
            else
                new CoverLoader(cover).executeOnExecutor(AppExecutors.executor, manga.imageUrl, fileName, MangaUtils.lastError);
            new MangaUtils.StorageSizeLoader((TextView) view.findViewById(R.id.txtStorage), manga.title).executeOnExecutor(AppExecutors.executor);
            new MangaUtils.ProgressLoader(downloadText, (TextView) view.findViewById(R.id.txtPercent)).executeOnExecutor(AppExecutors.executor, manga);
        }
        Manga stored = MangaRepository.getManga(manga.title);
        int state = stored == null || !stored.downloaded ? 0 : MangaUtils.isQueued(manga.title) ? 2 : 1;
        downloadButton.setTag(state);
        downloadButton.setImageResource(state == 0 ? R.drawable.play : state == 1 ? R.drawable.pause : R.drawable.queue);

        checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        checkBox.setChecked(selectedItems.contains(manga.title));
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(manga, rowView, checkBox.isChecked());
            }
        });
        view.setBackgroundColor((editMode ? checkBox.isChecked() : position == selectedPosition) ? Color.LTGRAY : Color.TRANSPARENT);

        final SwipeLayout layout = (SwipeLayout) view.findViewById(R.id.swipe);
        layout.setShowMode(SwipeLayout.ShowMode.PullOut);
        layout.setClickToClose(true);
        layout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottom_wrapper));
        layout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper2));
        final ImageButton readButton = (ImageButton) view.findViewById(R.id.btnRead);
        boolean allRead = true;
        for (Manga.Chapter chapter : manga.chapters)
            allRead = allRead && chapter.read;
        final boolean markRead = !allRead;
        readButton.setImageResource(allRead ? R.drawable.read : R.drawable.unread);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                YoYo.with(Techniques.Shake).duration(500).playOn(button);
                layout.close(true);
                Manga stored = MangaUtils.mergeSavedManga(manga);
                stored.isNew = !markRead;
                for (Manga.Chapter chapter : stored.chapters)
                    chapter.read = markRead;
                MangaRepository.saveManga(stored);
                notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                YoYo.with(Techniques.Shake).duration(500).playOn(button);
                layout.close(true);
                mangas.remove(manga);
                notifyDataSetChanged();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deleteDownloads(manga.title);
                    }
                }).start();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                YoYo.with(Techniques.Tada).duration(500).playOn(button);
                if ((Integer) downloadButton.getTag() == 0) {
                    synchronized (MangaRepository.class) {
                        Manga stored = MangaRepository.getManga(manga.title);
                        stored.downloaded = true;
                        MangaRepository.saveManga(stored);
                    }
                    MangaUtils.addToQueue(manga.title);
                } else {
                    MangaUtils.removeDownload(manga.title);
                    MangaUtils.processQueue();
                }
                notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.contentLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(200).playOn(rowView);
                if (editMode) {
                    checkBox.setChecked(!checkBox.isChecked());
                    select(manga, rowView, checkBox.isChecked());
                } else {
                    selectedPosition = position;
                    rowView.setBackgroundColor(Color.LTGRAY);
                    DetailActivity.currentManga = manga;
                    context.startActivity(new Intent(context, DetailActivity.class));
                }
            }
        });
        return view;
    }

    // Stops the title's download, deletes its pages and takes it off the DOWNLOAD list
    private void deleteDownloads(String title) {
        MangaUtils.removeDownload(title);
        synchronized (MangaRepository.class) {
            Manga stored = MangaRepository.getManga(title);
            if (stored != null) {
                for (Manga.Chapter chapter : stored.chapters) {
                    chapter.selected = false;
                    chapter.downloadedPages = 0;
                    chapter.totalPages = 0;
                    chapter.pageFiles.clear();
                }
                stored.downloadStatus = "";
                MangaRepository.saveManga(stored);
            }
        }
        try {
            FileUtils.deleteDirectory(new File(MangaUtils.sanitizePath(MangaUtils.downloadPath + "/" + title)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<String> downloads = MangaUtils.getInstance(context).getStringList("DOWNLOAD");
        downloads.remove(title);
        MangaUtils.getInstance(context).putStringList("DOWNLOAD", downloads);
        MangaUtils.dataChanged = true;
    }

    private void select(Manga manga, View row, boolean selected) {
        selectedItems.remove(manga.title);
        if (selected)
            selectedItems.add(manga.title);
        row.setBackgroundColor(selected ? Color.LTGRAY : Color.TRANSPARENT);
    }

    // Takes the stored details of a title in and redraws the list
    private class MangaLoadTask extends AsyncTask<Void, Void, Manga> {
        private final Manga manga;

        MangaLoadTask(Manga manga) {
            this.manga = manga;
        }

        @Override
        protected Manga doInBackground(Void... params) {
            return MangaRepository.getManga(manga.title);
        }

        // the row's manga changes on the UI thread only, as the list shows it
        @Override
        protected void onPostExecute(Manga stored) {
            if (stored != null)
                MangaUtils.mergeSavedManga(manga, stored);
            notifyDataSetChanged();
        }
    }
}
