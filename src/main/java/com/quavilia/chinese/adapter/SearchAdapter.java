/*
 * Shows search results as rows with a title, latest chapter and cover, and opens DetailActivity
 * for a tapped result. A cover comes from the cover cache when present; otherwise a CoverLoader
 * runs on AsyncTask.THREAD_POOL_EXECUTOR and is cancelled if the row view is rebound. A tap
 * records the position as selected, saves the manga to MangaStore if its title is not yet saved,
 * hands it over through DetailActivity.currentManga and starts the activity. The redraw that
 * follows highlights only that row.
 */
package com.quavilia.chinese.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilia.chinese.activity.DetailActivity;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.CoverLoader;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.chinese.common.MangaStore;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter {

    private Context context;
    private List<MangaInfo> mangas;
    private LayoutInflater inflater;

    /**
     * Index of the last tapped result, drawn with a grey background on each bind.
     */
    private int selectedPosition;

    public SearchAdapter(Context c, ArrayList<MangaInfo> mangas, int selectedPosition) {
        this.context = c;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.search_cell_zh, null);

            holder = new SearchViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.txtManga);
            holder.chaptersView = (TextView) view.findViewById(R.id.txtChapters);
            holder.coverView = (ImageView) view.findViewById(R.id.imgManga);

            view.setTag(holder);
        } else {
            holder = (SearchViewHolder) view.getTag();
        }

        MangaInfo manga = mangas.get(position);
        holder.titleView.setText(manga.title.replaceAll("&amp;", "&"));
        holder.chaptersView.setText(manga.latestChapter);

        String imageName = manga.title + ".jpg";
        Bitmap image = AppPrefs.loadBitmap(imageName, AppPrefs.coverPath);
        // A recycled view may still be loading the previous result's cover; cancelling it keeps
        // that image off this row.
        if (holder.coverLoader != null) {
            holder.coverLoader.cancel(true);
            holder.coverLoader = null;
        }
        if (image != null) {
            holder.coverView.setImageBitmap(image);
        } else {
            holder.coverView.setImageDrawable(null);
            CoverLoader coverLoader = new CoverLoader(holder.coverView);
            holder.coverLoader = coverLoader;
            // The loader is kept in the holder so the next bind of this view can cancel it.
            coverLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    manga.coverUrl, imageName, AppPrefs.coverPath);
        }

        // 对这个条目添加点击事件的响应
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                selectedPosition = position;
                MangaInfo manga = mangas.get(position);
                // 若MangaStore中还没有该数据则先存储
                if(!MangaStore.isSaved(manga.title)) MangaStore.saveManga(manga);
                v.setBackgroundColor(Color.LTGRAY);
                // Redraws all rows so the previously selected one goes back to a transparent
                // background.
                SearchAdapter.this.notifyDataSetChanged();
                // Set before startActivity, the same handoff through the static field that
                // MangaAdapter uses.
                DetailActivity.currentManga = manga;
                    Intent intent = new Intent(context, DetailActivity.class);
                    context.startActivity(intent);
            }
        });

        // Applied on every bind because recycled views keep their old background.
        if (position == selectedPosition) {
            view.setBackgroundColor(Color.LTGRAY);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        return view;
    }

    private class SearchViewHolder {
        TextView titleView;
        TextView chaptersView;
        ImageView coverView;
        CoverLoader coverLoader;
    }
}
