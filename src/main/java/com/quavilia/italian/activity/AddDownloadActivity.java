package com.quavilia.italian.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.AppExecutors;
import com.quavilia.italian.common.AppConfig;
import com.quavilia.italian.common.MangaItem;
import com.quavilia.italian.common.MangaStore;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

// The step that starts a download: the chapters of the manga with a check box each (the unread ones up to
// the first read chapter are ticked; saved chapters cannot be chosen), "All", and Download, which stores
// the choice, puts the title first in the downloads list and queues it.
public class AddDownloadActivity extends AppCompatActivity {
    public static MangaItem manga;

    private final List<String> selected = new ArrayList<>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        setContentView(R.layout.activity_adddownload);
        setRequestedOrientation(AppConfig.getOrientation(this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.add_download_manga);

        for (MangaItem.ChapterInfo chapter : manga.chapters) {
            if (chapter.read)
                break;
            if (!chapter.isComplete())
                selected.add(chapter.url);
        }

        adapter = new ChapterAdapter();
        ((ListView) findViewById(R.id.lstChapters)).setAdapter(adapter);
        CheckBox checkAll = (CheckBox) findViewById(R.id.cbxCheckAll);
        checkAll.setChecked(true);
        checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
                selected.clear();
                for (MangaItem.ChapterInfo chapter : manga.chapters) {
                    if (isChecked && !chapter.isComplete())
                        selected.add(chapter.url);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_download, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_download) {
            synchronized (MangaStore.class) {
                manga = AppConfig.reloadManga(manga);
                for (MangaItem.ChapterInfo chapter : manga.chapters) {
                    if (!chapter.isComplete())
                        chapter.state = selected.contains(chapter.url) ? 1 : 0;
                }
                manga.downloaded = !selected.isEmpty();
                MangaStore.saveManga(manga);
            }
            if (!selected.isEmpty()) {
                ArrayList<String> downloads = AppConfig.getInstance(this).getList("DOWNLOAD");
                downloads.remove(manga.title);
                downloads.add(0, manga.title);
                AppConfig.getInstance(this).putList("DOWNLOAD", downloads);
                AppConfig.dataChanged = true;
                AppConfig.startDownload(manga.title);
            }
            setResult(RESULT_OK);
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private class ChapterAdapter extends BaseAdapter {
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
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null)
                view = LayoutInflater.from(AddDownloadActivity.this).inflate(R.layout.detail_download_cell, null);
            final MangaItem.ChapterInfo chapter = manga.chapters.get(position);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbxChapter);
            ((TextView) view.findViewById(R.id.txtChapterName)).setText(chapter.name);
            view.findViewById(R.id.txtChapterName).setAlpha(chapter.read ? 0.6f : 1f);
            checkBox.setChecked(chapter.isComplete() || selected.contains(chapter.url));
            checkBox.setEnabled(!chapter.isComplete());
            view.setAlpha(chapter.isComplete() ? 0.5f : 1f);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selected.remove(chapter.url);
                    if (checkBox.isChecked())
                        selected.add(chapter.url);
                }
            });
            return view;
        }
    }
}
