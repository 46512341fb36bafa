/*
 * Shows every chapter of the manga held in the static currentManga as a checkable list and turns
 * the user's picks into a download request. onCreate pre-marks the chapters that come before the
 * first read one, and the adapter builds its selectedChapters list from those marks. The
 * check-all box and the row clicks then edit that list, and onResume scrolls to the first
 * read chapter. The download menu action writes the selection back into each chapter's
 * status, moves the manga to the front of the saved "DOWNLOAD" list, saves the manga and closes
 * with RESULT_OK. currentManga must be set before this activity starts, because every method reads
 * it.
 */
package com.quavilia.arabic.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.MangaItem;
import com.quavilia.arabic.common.MangaItem.ChapterInfo;
import com.quavilia.arabic.common.MangaStorage;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

public class AddDownloadActivity extends AppCompatActivity {
    
    /**
     * Shared by reference with whoever starts this screen; the chapter status changes made here
     * land on that same object before MangaStorage.saveManga stores it.
     */
    public static MangaItem currentManga;
    
    private CheckBox checkAll;
    private ListView chapterList;
    private ChapterListAdapter chapterAdapter;
    /**
     * Stays -1 in this class, so no row matches it in getView and every row gets the transparent
     * background.
     */
    private int highlightedPosition = -1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Reads the stored source name, lowercased, and hands it to AppExecutors before any view
        // is built; an absent key gives "".
        SharedPreferences settings = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String sourceRoot = settings.getString("MANGA-SOURCE", "");
        sourceRoot = sourceRoot.toLowerCase();
        AppExecutors.setSource(this, sourceRoot);
        
        setContentView(R.layout.activity_adddownload);
        setRequestedOrientation(AppPrefs.getOrientation(this));
        
        initViews();
        
        // The adapter is created inside the try; a failure while walking the chapters (no manga
        // set, e.g. after the process was recreated) closes the screen.
        try {
            // Pre-select every chapter listed before the first read one
            for (ChapterInfo chap : currentManga.chapters) {
                if (chap.read) {
                    break;
                }
                // Status 2 chapters are never overwritten. For chapters [A, B, C(read), D],
                // A and B get status 1 unless they are 2, and C and D keep their status.
                if (chap.downloadState != 2) {
                    chap.downloadState = 1;
                }
            }
            // Must follow the pre-marking loop, since the constructor copies every chapter with
            // status > 0 into selectedChapters.
            chapterAdapter = new ChapterListAdapter(this, highlightedPosition);
            chapterList.setAdapter( chapterAdapter);
            
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.add_download_manga));
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The scroll waits for a layout pass so that the list height is known;
        // notifyDataSetChanged below causes that pass.
        chapterList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removes itself at once so the scroll runs once per onResume, not on every later
                // layout.
                chapterList.removeOnLayoutChangeListener(this);
                int count = 0;
                boolean found = false;
                
                // Find the position of the first read chapter
                for (ChapterInfo chap : currentManga.chapters) {
                    ++count;
                    
                    if (chap.read) {
                        found = true;
                        break;
                    }
                }
                
                // Scrolls only when a read chapter exists. With 10 chapters and the third
                // one read, count is 3 and becomes index 2, and that row scrolls to half the
                // list height from the top; 200 px is used when the height is still 0.
                if (found) {
                    if (count > 0) count--;
                    
                    int height = chapterList.getHeight() == 0 ? 200 : chapterList.getHeight() / 2;
                    chapterList.smoothScrollToPositionFromTop(count, height);
                }
            }
        });
        chapterAdapter.notifyDataSetChanged();
    }
  
    private void initViews() {
        checkAll = (CheckBox) findViewById(R.id.cbxCheckAll);
        chapterList = (ListView) findViewById(R.id.lstChapters);

        // Checked before the listener is attached, so this initial state changes no selection.
        checkAll.setChecked(true);
        checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (ChapterInfo chap : currentManga.chapters) {
                    // Status 2 chapters are skipped, so check-all never selects or clears them.
                    if (chap.downloadState != 2) {
                        if (isChecked) {
                            if (!chapterAdapter.selectedChapters.contains(chap.name)) {
                                chapterAdapter.selectedChapters.add(chap.name);
                            }
                        } else {
                            chapterAdapter.selectedChapters.remove(chap.name);
                        }
                    }
                }
                chapterAdapter.notifyDataSetChanged();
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
        boolean retValue = true;
        
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
            break;
            
            case R.id.action_download:
                // Only chapters with status other than 2 are rewritten: a chapter in
                // selectedChapters gets 1, and every other one gets 0.
                currentManga.isDownloading = true;
                
                for (ChapterInfo chap : currentManga.chapters) {
                    if (chap.downloadState != 2) {
                        if (chapterAdapter.selectedChapters.contains(chap.name)) {
                            chap.downloadState = 1;
                        } else {
                            chap.downloadState = 0;
                        }
                    }
                }
                ArrayList<String> list = AppPrefs.getInstance(this).getList("DOWNLOAD");
                // Removing before inserting at 0 keeps each title in the list once and puts this
                // manga first.
                list.remove(currentManga.name);
                list.add(0, currentManga.name);
                AppPrefs.getInstance(this).putList("DOWNLOAD", list);
                MangaStorage.updateManga(currentManga);
                AppPrefs.queueDownload(currentManga.name);
                
                // Returns an empty intent; the caller only learns RESULT_OK.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }
    
    /**
     * Reads its rows straight from currentManga.chapters. The selection lives in selectedChapters
     * as chapter names, so getItem and getItemId return placeholders.
     */
    private class ChapterListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Read and written by the activity's check-all listener and download action as well as by
         * the row listeners here.
         */
        public List<String> selectedChapters;
        private Context context;
        private int highlightedPosition;
        
        public ChapterListAdapter(Context context, int highlightedPosition) {
            super();
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            this.highlightedPosition = highlightedPosition;
            selectedChapters = new ArrayList<String>();
            for (ChapterInfo chap : currentManga.chapters) {
                if (chap.downloadState > 0) {
                    selectedChapters.add(chap.name);
                }
            }
        }
       
        @Override
        public int getCount() {
            return currentManga.chapters.size();
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        private class ChapterViewHolder {
            TextView title;
            CheckBox checkBox;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ChapterViewHolder holder;
            
            // View holder pattern: a fresh cell gets its holder stored as the view tag, and a
            // recycled cell reuses that holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.detail_download_cell, null);
                holder = new ChapterViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.txtChapterName);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbxChapter);
                convertView.setTag(holder);
            } else {
                holder = (ChapterViewHolder) convertView.getTag();
            }
            
            final ChapterInfo chapter = currentManga.chapters.get(position);
            holder.title.setText(chapter.name);
            // The checkbox state comes from selectedChapters on every bind, so a recycled view
            // never keeps the previous row's check.
            holder.checkBox.setChecked(selectedChapters.contains(chapter.name));
            holder.checkBox.setTag(position);
            
            // Chapters already read show a dimmed title but can still be selected.
            if (chapter.read) {
                holder.title.setAlpha(0.6f);
            } else {
                holder.title.setAlpha(1.0f);
            }
            
            // A status 2 row is dimmed and disabled. Listeners set on this view while it held an
            // earlier row are not removed here.
            if (chapter.downloadState == 2) {
                holder.checkBox.setEnabled(false);
                convertView.setAlpha(0.5f);
                convertView.setEnabled(false);
            } else {
                convertView.setAlpha(1.0f);
                holder.checkBox.setEnabled(true);
                convertView.setEnabled(true);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row view's tag is the ChapterViewHolder set when the cell was
                        // inflated.
                        ChapterViewHolder viewHolder = (ChapterViewHolder) v.getTag();
                        viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
                        if (viewHolder.checkBox.isChecked()) {
                            // The chapter captured at bind time is the one added or removed, not
                            // the position stored in the checkbox tag.
                            selectedChapters.add(chapter.name);
                        } else {
                            selectedChapters.remove(chapter.name);
                        }
                    }
                });
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cbx = (CheckBox) v;
                        // The click has flipped the box; its state goes into selectedChapters.
                        if (cbx.isChecked()) {
                            selectedChapters.add(chapter.name);
                        } else {
                            selectedChapters.remove(chapter.name);
                        }
                    }
                    
                });
            }
            
            if (position == highlightedPosition) {
                convertView.setBackgroundColor(0xFFCCCCCC);
            } else {
                convertView.setBackgroundColor(0x00000000);
            }
            
            return convertView;
        }
    }
        
}
