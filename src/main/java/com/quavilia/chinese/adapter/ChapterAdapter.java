package com.quavilia.chinese.adapter;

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
import com.quavilia.chinese.activity.ChapterActivity;
import com.quavilia.chinese.activity.DetailActivity;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.ClickTouchListener;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.chinese.common.MangaStore;
import com.quavilia.manga_reader.R;

import java.io.File;
import java.util.ArrayList;

public class ChapterAdapter extends BaseAdapter {

    private int selectedPosition;
    private MangaInfo manga;
    private Context context;
    private LayoutInflater inflater;

    public ChapterAdapter(Context context, MangaInfo manga, int selectedPosition) {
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
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.detail_cell_zh, null);

            // Creates a ViewHolder and store references to the two children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.chapterName = (TextView) convertView.findViewById(R.id.txtChapterName);
            holder.downloadText = (TextView) convertView.findViewById(R.id.txtDownload);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.setClickToClose(true);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, convertView.findViewById(R.id.bottom_wrapper));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper2));

        final ImageButton btnDelete = (ImageButton) swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton btnRead = (ImageButton) swipeLayout.findViewById(R.id.btnRead);
        swipeLayout.removeAllSwipeListener();
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        MangaInfo.Chapter chapter = manga.chapters.get(position);



        if (chapter.read) {
            btnRead.setImageResource(R.drawable.read);
            btnRead.setTag(1);
        } else {
            btnRead.setImageResource(R.drawable.unread);
            btnRead.setTag(0);
        }


        holder.chapterName.setText(chapter.title);

        if (chapter.downloadedPages > 0) {
            if (chapter.downloadState == 2) {
                holder.downloadText.setTextColor(Color.parseColor("#2F5A87"));
            } else {
                holder.downloadText.setTextColor(Color.GRAY);
            }
            holder.downloadText.setText(chapter.downloadedPages + "/" + chapter.pages.size());
        } else {
            holder.downloadText.setText("");
        }

        if (chapter.read) {
            holder.chapterName.setAlpha((float) 0.6);
            holder.downloadText.setAlpha((float) 0.6);
        } else {
            holder.chapterName.setAlpha(1);
            holder.downloadText.setAlpha(1);
        }

        if (position == selectedPosition) {
            convertView.setBackgroundColor(Color.LTGRAY);
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        btnRead.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipeLayout.close(true);
                ImageButton btn = (ImageButton) v;
                if ((int) btn.getTag() == 0) {
                    btn.setImageResource(R.drawable.read);
                    btn.setTag(1);
                    manga.chapters.get(position).read = true;
                    MangaStore.saveManga(manga);
                } else {
                    btn.setImageResource(R.drawable.unread);
                    btn.setTag(0);
                    MangaInfo manga = AppPrefs.refreshManga(ChapterAdapter.this.manga);
                    manga.chapters.get(position).read = false;
                    MangaStore.saveManga(manga);
                }
                notifyDataSetChanged();
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                swipeLayout.close(true);
                try {
                    MangaInfo manga = MangaStore.findManga(ChapterAdapter.this.manga.title);
                    MangaInfo.Chapter info = manga.chapters.get(position);
                    info.downloadState = 0;
                    info.downloadedPages = 0;
                    info.pages.clear();

                    String path = (AppPrefs.downloadPath + "/" + manga.title + "/" + info.title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u4e00-\u9fff0-9_/.-]+", "");
                    File deletePath = new File(path);
                    try {
                        org.apache.commons.io.FileUtils.cleanDirectory(deletePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    boolean isDeleted = true;
                    for (MangaInfo.Chapter i : manga.chapters) {
                        if (i.downloadState > 0) {
                            isDeleted = false;
                            break;
                        }
                    }
                    if (isDeleted) {
                        AppPrefs.removeDownloaded(manga.title);
                        ArrayList<String> recent = AppPrefs.getAppPreferences(context).getStringList("DOWNLOAD");
                        recent.remove(manga.title);
                        AppPrefs.getAppPreferences(context).putStringList("DOWNLOAD", recent);
                    }
                    MangaStore.saveManga(manga);
                    ((DetailActivity) context).refreshData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final View rowView = convertView;
        swipeLayout.findViewById(R.id.contentLayout).setOnTouchListener(new ClickTouchListener(context) {
            @Override
            public void onClicked() {
                YoYo.with(Techniques.Shake).duration(200).playOn(rowView);
                selectedPosition = position;
                rowView.setBackgroundColor(Color.LTGRAY);
                ArrayList<String> recent = AppPrefs.getAppPreferences(context).getStringList("RECENT");
                recent.remove(manga.title);
                recent.add(0, manga.title);
                AppPrefs.getAppPreferences(context).putStringList("RECENT", recent);
                MangaStore.saveManga(manga);
                ChapterActivity.manga = manga;
                Intent intent = new Intent(context, ChapterActivity.class);
                intent.putExtra("iPosChapter", position);
                context.startActivity(intent);
            }
        });
        return convertView;
    }
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    private class ViewHolder {
        TextView chapterName;
        TextView downloadText;
    }
}
