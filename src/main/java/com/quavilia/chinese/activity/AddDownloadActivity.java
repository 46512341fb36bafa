/*
 * Lets the user pick which chapters of the manga held in the static currentManga field to
 * download, then records the choice and hands control back to the caller. onCreate pre-marks the
 * unread chapters ahead of the first read one, the adapter turns every chapter with a nonzero
 * downloadState into an entry of its title-based selection list, and the rows and the check-all
 * box edit that list. Choosing the download action writes the list back into each chapter's
 * downloadState, moves the manga to the front of the stored download queue, saves it and finishes
 * with RESULT_OK. Chapters whose downloadState is 2 are never changed here.
 */
package com.quavilia.chinese.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.chinese.common.MangaStore;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

public class AddDownloadActivity extends AppCompatActivity {

	// Manga whose chapters are offered for download
	public static MangaInfo currentManga;

	// Position of the highlighted chapter
	private int selectedPosition = -1;

	private CheckBox checkAll;
	private ListView chapterList;
	private ChapterAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppExecutors.setSource(this, getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
		setContentView(R.layout.activity_adddownload);
		setRequestedOrientation(AppPrefs.getScreenOrientation(this));

		initViews();

		// Load chapters
		try {
			// Walks from the start of the list up to the first read chapter, marking each earlier
			// chapter with state 1 so the adapter's constructor puts it in the selection; for
			// chapters [unread, unread, read, unread] only the first two are marked.
			for (MangaInfo.Chapter c : currentManga.chapters) {
				// Stop at first read chapter
				if (c.read) {
					break;
				}

				if (c.downloadState != 2) {
					c.downloadState = 1;
				}
			}

			// Built only after the marking loop, since its constructor takes the selection from
			// the current downloadState values.
			adapter = new ChapterAdapter(this, selectedPosition);
			chapterList.setAdapter(adapter);

		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(getString(R.string.add_download_manga));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener removes itself on its first call, so the scroll below runs once, after the
		// next layout pass following each resume, when the list height is known.
		chapterList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				chapterList.removeOnLayoutChangeListener(this);

				// Count chapters up to and including the first read one
				int firstNonUpdatePos = 0;
				boolean found = false;
				// The count includes the read chapter itself: for [unread, unread, read] the loop
				// ends at 3, and the decrement below turns it into index 2.
				for (MangaInfo.Chapter chapter : currentManga.chapters) {
					++firstNonUpdatePos;
					if (chapter.read) {
						found = true;
						break;
					}
				}

				// If a read chapter is found
				if (found) {
					// Scroll to the first read chapter
					if (firstNonUpdatePos > 0) {
						--firstNonUpdatePos;
					}

					// Offset so that it is not the first item
					int offset = chapterList.getHeight() == 0 ? 200 : chapterList.getHeight() / 2;
					chapterList.smoothScrollToPositionFromTop(firstNonUpdatePos, offset);
				}
			}
		});
		// Rebinds the rows so their checkboxes match selectedChapters again on return to this
		// screen.
		adapter.notifyDataSetChanged();
	}

	private void initViews() {
		checkAll = (CheckBox) findViewById(R.id.cbxCheckAll);
		chapterList = (ListView) findViewById(R.id.lstChapters);

		// Checked before the listener is attached, so this does not fire it; the listener
		// dereferences adapter, which is still null while initViews runs.
		checkAll.setChecked(true);
		checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
				// Only check/uncheck chapters that are not in state 2
				for (MangaInfo.Chapter chapter : currentManga.chapters) {
					if (chapter.downloadState != 2) {
						if (isChecked) {
							// selectedChapters is a list, so the contains test keeps a title from
							// being added twice.
							if (!adapter.selectedChapters.contains(chapter.title)) {
								adapter.selectedChapters.add(chapter.title);
							}
						} else {
							adapter.selectedChapters.remove(chapter.title);
						}
					}
				}

				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_download, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.action_download:
			currentManga.downloading = true;

			// Update download information
			for (MangaInfo.Chapter chapter : currentManga.chapters) {
				if (chapter.downloadState != 2) {
					// Selected chapters become 1 and the rest 0, so unticking a pre-marked chapter
					// clears its mark.
					chapter.downloadState = adapter.selectedChapters.contains(chapter.title) ? 1 : 0;
				}
			}

			// Move this manga to the front of the download list
			ArrayList<String> requestList = AppPrefs.getAppPreferences(this).getStringList("DOWNLOAD");
			// Removing before inserting at index 0 moves an existing entry instead of duplicating
			// it: ["A", "B"] with B becomes ["B", "A"].
			requestList.remove(currentManga.title);
			requestList.add(0, currentManga.title);
			AppPrefs.getAppPreferences(this).putStringList("DOWNLOAD", requestList);

			// Save manga
			MangaStore.saveManga(currentManga);
			AppPrefs.setLastDownloadedManga(currentManga.title);

			// Notify result
			setResult(RESULT_OK, new Intent());
			finish();

			break;

		default:
			return super.onOptionsItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Shows every chapter of currentManga in list order with a checkbox; selection is kept by
	 * title, so chapters sharing a title are checked and unchecked together.
	 */
	private class ChapterAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private int highlightedPosition;
		public List<String> selectedChapters;

		public ChapterAdapter(Context context, int highlightedPosition) {
			super();
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			this.highlightedPosition = highlightedPosition;
			selectedChapters = new ArrayList<>();
			for (MangaInfo.Chapter chapter : currentManga.chapters) {
				if (chapter.downloadState > 0) {
					selectedChapters.add(chapter.title);
				}
			}
		}

		@Override
		public int getCount() {
			return currentManga.chapters.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChapterViewHolder holder;
			if (convertView == null) {
				// A fresh row gets a holder cached in its tag; recycled rows reuse it, so
				// findViewById runs once per row view.
				convertView = inflater.inflate(R.layout.detail_download_cell, null);
				holder = new ChapterViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.txtChapterName);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbxChapter);

				// Put the holder in the Tag view
				convertView.setTag(holder);
			} else {
				holder = (ChapterViewHolder) convertView.getTag();
			}

			final MangaInfo.Chapter chapter = currentManga.chapters.get(position);
			holder.titleView.setText(chapter.title);
			// Check state is always taken from selectedChapters, since a recycled row's checkbox
			// still shows the previous chapter's state.
			holder.checkBox.setChecked(selectedChapters.contains(chapter.title));

			// Tag the checkbox with its position
			holder.checkBox.setTag(position);

			// Dim read chapters
			if (chapter.read) {
				holder.titleView.setAlpha(0.6f);
			} else {
				holder.titleView.setAlpha(1.0f);
			}

			// Gray out chapters in state 2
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
					public void onClick(View row) {
						ChapterViewHolder holder = (ChapterViewHolder) row.getTag();
						// A row click toggles the checkbox by hand and then mirrors the new state
						// into the selection.
						holder.checkBox.setChecked(!holder.checkBox.isChecked());
						if (holder.checkBox.isChecked()) {
							selectedChapters.add(chapter.title);
						} else {
							selectedChapters.remove(chapter.title);
						}
					}
				});

				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View checkbox) {
						// The checkbox has already toggled itself at this point
						if (((CheckBox) checkbox).isChecked()) {
							selectedChapters.add(chapter.title);
						} else {
							selectedChapters.remove(chapter.title);
						}
					}
				});
			}

			// Highlight the selected cell
			if (position == highlightedPosition) {
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			return convertView;
		}

		private class ChapterViewHolder {
			TextView titleView;
			CheckBox checkBox;
		}
	}
}
