/*
 * Lets the user pick which chapters of one manga to queue for download, then starts that download.
 * The manga arrives through the static mangaData field, which must be set before the activity
 * starts. onCreate marks the chapters to preselect, and the adapter turns those marks into a list
 * of selected titles. The check-all box and row clicks edit that list, and the download menu
 * action writes it back into each chapter's downloadState before saving the manga and starting the
 * download. None of these steps change a chapter whose downloadState is 2.
 */
package com.quavilia.english.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import com.quavilia.english.common.MangaInfo;
import com.quavilia.english.common.MangaStore;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

public class AddDownloadActivity extends AppCompatActivity {
    /**
     * Shared input set by the caller before launch. Every method here reads it and changes its
     * chapters in place, so anything holding the same object sees the new states.
     */
    public static MangaInfo mangaData;
    private ChapterAdapter adapter;
    private ListView chapterList;
    private CheckBox checkAll;
    /**
     * Passed to the adapter as the row to highlight; -1 matches no list position.
     */
    private int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the stored source name and lowercases it; an unset preference gives an empty
        // string, which is still passed to setSource.
        final String mangaSource = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
        AppExecutors.setSource(this, mangaSource);
        setContentView(R.layout.activity_adddownload);
        setRequestedOrientation(MangaUtils.getScreenOrientation(this));
        this.bindViews();

        // Any exception while marking chapters or building the adapter, such as mangaData being
        // null, closes the activity instead of showing a partial list.
        try {
            // Preselect every chapter up to the first one already read, except those already downloaded (state 2)
            for (final MangaInfo.ChapterInfo info : mangaData.chapters) {
                // For chapters [A unread, B unread with state 2, C read, D unread], A becomes 1, B
                // stays 2, and the loop stops at C, so D keeps its old state.
                if (info.read) {
                    break;
                }
                if (info.downloadState != 2) {
                    info.downloadState = 1;
                }
            }
            // The adapter copies the marks into selectedUrls when it is built, so this must come
            // after the loop above.
            this.adapter = new ChapterAdapter(this, this.selectedPosition);
            this.chapterList.setAdapter(this.adapter);
        } catch (Exception e) {
            e.printStackTrace();
            this.finish();
            return;
        }
        final ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(this.getString(R.string.add_download_manga));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the list is laid out, scroll near the first read chapter
        this.chapterList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                AddDownloadActivity.this.chapterList.removeOnLayoutChangeListener(this);
                int index = 0;
                boolean found = false;
                // index counts chapters up to and including the first read one, so it is
                // one-based: with the third chapter the first read, index ends at 3 and the
                // decrement below gives position 2.
                for (final MangaInfo.ChapterInfo info : AddDownloadActivity.mangaData.chapters) {
                    ++index;
                    if (info.read) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    if (index > 0) {
                        --index;
                    }
                    // Half the list height puts the read chapter near the middle of the visible
                    // area; a height of 0 falls back to a fixed offset of 200 pixels.
                    int middleOfScreen = AddDownloadActivity.this.chapterList.getHeight() / 2;
                    if (AddDownloadActivity.this.chapterList.getHeight() == 0) {
                        middleOfScreen = 200;
                    }
                    AddDownloadActivity.this.chapterList.smoothScrollToPositionFromTop(index, middleOfScreen);
                }
            }
        });
        // Redraws the rows so the check boxes match selectedUrls after returning to the activity.
        this.adapter.notifyDataSetChanged();
    }

    private void bindViews() {
        this.checkAll = (CheckBox) this.findViewById(R.id.cbxCheckAll);
        this.chapterList = (ListView) this.findViewById(R.id.lstChapters);
        // The box is checked before its listener is attached, so this initial state does not
        // trigger a select-all pass.
        this.checkAll.setChecked(true);
        this.checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Checking adds the title of every chapter not in state 2, without duplicates;
                // unchecking removes them all. Chapters in state 2 keep whatever selection entry
                // they have.
                for (final MangaInfo.ChapterInfo info : AddDownloadActivity.mangaData.chapters) {
                    if (info.downloadState != 2) {
                        if (isChecked) {
                            if (!AddDownloadActivity.this.adapter.selectedUrls.contains(info.title)) {
                                AddDownloadActivity.this.adapter.selectedUrls.add(info.title);
                            }
                        } else {
                            AddDownloadActivity.this.adapter.selectedUrls.remove(info.title);
                        }
                    }
                }
                AddDownloadActivity.this.adapter.notifyDataSetChanged();
            }
        });
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.add_download, menu);
        return true;
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                result = true;
                this.onBackPressed();
                break;
            // Only here do selections become downloadState values: a selected chapter gets 1 and
            // every other chapter not in state 2 gets 0.
            case R.id.action_download:
                result = true;
                AddDownloadActivity.mangaData.downloading = true;
                for (final MangaInfo.ChapterInfo info : AddDownloadActivity.mangaData.chapters) {
                    if (info.downloadState != 2) {
                        info.downloadState = (this.adapter.selectedUrls.contains(info.title) ? 1 : 0);
                    }
                }
                // Moves this title to the front of the DOWNLOAD list, removing it first so it
                // appears only once; for manga A, [B, A, C] becomes [A, B, C].
                final ArrayList<String> list = MangaUtils.getSettings(this).getStringList("DOWNLOAD");
                list.remove(AddDownloadActivity.mangaData.title);
                list.add(0, AddDownloadActivity.mangaData.title);
                MangaUtils.getSettings(this).putStringList("DOWNLOAD", list);
                MangaStore.saveManga(AddDownloadActivity.mangaData);
                MangaUtils.startDownload(AddDownloadActivity.mangaData.title);
                // -1 is Activity.RESULT_OK, which tells the caller the download was queued.
                this.setResult(-1, new Intent());
                this.finish();
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Tracks the selection as a list of chapter titles, so chapters are matched by title and
     * chapters that share a title share one check state.
     */
    private class ChapterAdapter extends BaseAdapter {
        private Context context;
        private int highlightedPosition;
        private LayoutInflater inflater;
        public List<String> selectedUrls;

        public ChapterAdapter(final Context context, final int highlightPosition) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.highlightedPosition = highlightPosition;
            this.selectedUrls = new ArrayList<String>();
            for (final MangaInfo.ChapterInfo info : AddDownloadActivity.mangaData.chapters) {
                // Both preselected (1) and downloaded (2) chapters start out selected, so
                // downloaded rows show as checked.
                if (info.downloadState > 0) {
                    this.selectedUrls.add(info.title);
                }
            }
        }

        public int getCount() {
            return AddDownloadActivity.mangaData.chapters.size();
        }

        /**
         * getItem and getItemId return fixed placeholders; rows are looked up by position directly
         * in mangaData.chapters.
         */
        public Object getItem(final int position) {
            return null;
        }

        public long getItemId(final int position) {
            return 0L;
        }

        public View getView(final int position, View v, final ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled, and the holder kept in the tag avoids repeated findViewById
            // calls. Each property below is set on both branches, so a reused row never keeps an
            // earlier chapter's look.
            if (v == null) {
                v = this.inflater.inflate(R.layout.detail_download_cell, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) v.findViewById(R.id.txtChapterName);
                holder.checkBox = (CheckBox) v.findViewById(R.id.cbxChapter);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            final MangaInfo.ChapterInfo info = AddDownloadActivity.mangaData.chapters.get(position);
            holder.nameView.setText(info.title);
            holder.checkBox.setChecked(this.selectedUrls.contains(info.title));
            holder.checkBox.setTag(position);

            if (info.read) {
                holder.nameView.setAlpha(0.6f);
            } else {
                holder.nameView.setAlpha(1.0f);
            }

            // Chapters in state 2 are dimmed and disabled; every other row gets new listeners
            // bound to this position's chapter.
            if (info.downloadState == 2) {
                holder.checkBox.setEnabled(false);
                v.setAlpha(0.5f);
                v.setEnabled(false);
            } else {
                v.setAlpha(1.0f);
                holder.checkBox.setEnabled(true);
                v.setEnabled(true);
                // A row click flips the check box itself, because calling setChecked does not fire
                // the box's own click listener, and then updates the selection.
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        final ViewHolder holder = (ViewHolder) view.getTag();
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                        if (holder.checkBox.isChecked()) {
                            ChapterAdapter.this.selectedUrls.add(info.title);
                        } else {
                            ChapterAdapter.this.selectedUrls.remove(info.title);
                        }
                    }
                });
                // Tapping the box directly has already toggled it, so only the selection list
                // needs updating.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        final CheckBox cbxCheck = (CheckBox) view;
                        if (cbxCheck.isChecked()) {
                            ChapterAdapter.this.selectedUrls.add(info.title);
                        } else {
                            ChapterAdapter.this.selectedUrls.remove(info.title);
                        }
                    }
                });
            }

            // Only the row at highlightedPosition gets the highlight colour; every other row is
            // reset to transparent.
            if (position == this.highlightedPosition) {
                v.setBackgroundColor(-3355444);
            } else {
                v.setBackgroundColor(0);
            }
            return v;
        }

        private class ViewHolder {
            CheckBox checkBox;
            TextView nameView;
        }
    }
}
