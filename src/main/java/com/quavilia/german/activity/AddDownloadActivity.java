/*
 * Lets the user pick which chapters of one manga to download, then queues that manga. The chapters
 * come from the static manga field, which the caller sets before starting the activity. onCreate
 * preselects chapters by setting downloadStatus, and the adapter turns every status above 0 into a
 * checked title in checkedNames. The check boxes, the check-all box and the download action all
 * read or edit that set. Choosing download writes 1 or 0 back to each status that is not 2, saves
 * the manga, moves its title to the front of the stored download list and enqueues it.
 */
package com.quavilia.german.activity;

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
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.MangaStorage;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

public class AddDownloadActivity extends AppCompatActivity
{
	/**
	 * Input shared by the calling screen; onCreate reads it at once, and if it is null the
	 * exception is caught and the activity finishes.
	 */
	public static MangaInfo manga;

	private int highlightedPosition = -1;
	private CheckBox checkAllBox;
	private ListView chapterList;

	private DownloadAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppExecutors.setSource(this,getSharedPreferences("RootInfo",Context.MODE_PRIVATE).getString("MANGA-SOURCE","").toLowerCase());
		setContentView(R.layout.activity_adddownload);
		setRequestedOrientation(AppStorage.getOrientationLock(this));

		initViews();

		try
		{
			// Preselect every chapter up to the first read one, except those already downloaded (state 2)
			for (MangaInfo.ChapterInfo chap:manga.chapters)
			{
				// Only chapters before the first read one are preselected; e.g. A (unread, 0), B
				// (unread, 2), C (read, 0) become statuses 1, 2, 0.
				if (chap.read)
					break;
				if (chap.downloadStatus == 2)
					continue;
				chap.downloadStatus = 1;
			}

			// Must follow the loop: the adapter's constructor turns the chosen statuses into
			// checkedNames.
			adapter = new DownloadAdapter(this, highlightedPosition);
			chapterList.setAdapter(adapter);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			finish();
			return;
		}

		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(getString(R.string.add_download_manga));
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Waits for the next layout so the list has a height before scrolling; the listener
		// removes itself, so it runs once per resume.
		chapterList.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				chapterList.removeOnLayoutChangeListener(this);

				int count = 0;
				for (MangaInfo.ChapterInfo chap:manga.chapters)
				{
					count++;
					if (chap.read)
						break;
				}

				// count ends at the first read chapter's index plus one, or at the list size when
				// none is read, and then nothing scrolls; e.g. with the third chapter read, count
				// is 3 and position 2 is placed half the list's height from the top, or 200 px if
				// the height is still 0.
				if (count < manga.chapters.size())
					chapterList.smoothScrollToPositionFromTop(count > 0 ? count - 1:count,(chapterList.getHeight() == 0 ? 200:(chapterList.getHeight() / 2)));
			}
		});

		adapter.notifyDataSetChanged();
	}

	private void initViews()
	{
		 checkAllBox = (CheckBox)findViewById(R.id.cbxCheckAll);
		 chapterList = (ListView)findViewById(R.id.lstChapters);

		// Checked before the listener is attached, so this initial state does not change
		// checkedNames.
		checkAllBox.setChecked(true);
		checkAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				// Downloaded chapters (status 2) are skipped, so their entries in checkedNames
				// stay as they are; the contains test keeps a title from being added twice.
				for (MangaInfo.ChapterInfo chap:manga.chapters)
				{
					if (chap.downloadStatus == 2)
						continue;
					if (b)
					{
						if (!adapter.checkedNames.contains(chap.title))
							adapter.checkedNames.add(chap.title);
					}
					else
						adapter.checkedNames.remove(chap.title);
				}

				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_download, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		switch (id)
		{
			case R.id.action_download:
				// Chapters with status 2 keep it; every other chapter gets 1 if its title is
				// checked, else 0.
				manga.downloading = true;
				for (MangaInfo.ChapterInfo chap:manga.chapters)
				{
					if (chap.downloadStatus == 2)
						continue;
					chap.downloadStatus = adapter.checkedNames.contains(chap.title) ? 1:0;
				}

				ArrayList<String> mangaInfo = AppStorage.getInstance(this).getStringList("DOWNLOAD");
				// Removing before inserting at index 0 keeps the title once in the stored list,
				// now at its head.
				mangaInfo.remove(manga.title);
				mangaInfo.add(0,manga.title);
				AppStorage.getInstance(this).putStringList("DOWNLOAD",mangaInfo);
				// The manga is saved with its new statuses and downloading flag, then its title is
				// queued.
				MangaStorage.saveManga(manga);

				AppStorage.enqueue(manga.title);

				setResult(RESULT_OK,new Intent());
				finish();
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
	/**
	 * Binds rows by position straight from manga.chapters; checkedNames, keyed by chapter title,
	 * is the selection, so chapters sharing a title share one check state.
	 */
	private class DownloadAdapter extends BaseAdapter
	{
		public List<String> checkedNames;
		private LayoutInflater inflater;
		private Context context;
		private int highlightedPosition;

		public DownloadAdapter(Context context, int highlightPos)
		{
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			highlightedPosition = highlightPos;

			checkedNames = new ArrayList<>();
			// Statuses 1 and 2 both start checked, so downloaded chapters show a ticked, disabled
			// box.
			for (MangaInfo.ChapterInfo chap:manga.chapters)
			{
				if (chap.downloadStatus > 0)
					checkedNames.add(chap.title);
			}
		}

		@Override
		public int getCount()
		{
			return manga.chapters.size();
		}

		@Override
		public Object getItem(int i)
		{
			return null;
		}

		@Override
		public long getItemId(int i)
		{
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.detail_download_cell,null);
				holder = new ViewHolder();

				holder.titleView = (TextView)convertView.findViewById(R.id.txtChapterName);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.cbxChapter);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			// Recycled rows keep their earlier alpha, enabled state and listeners, so each branch
			// below sets them again.
			final MangaInfo.ChapterInfo chapter = manga.chapters.get(pos);

			holder.titleView.setText(chapter.title);
			holder.checkBox.setChecked(checkedNames.contains(chapter.title));
			holder.checkBox.setTag(pos);

			if (chapter.read)
				holder.titleView.setAlpha(0.6f);
			else
				holder.titleView.setAlpha(1f);

			if (chapter.downloadStatus == 2)
			{
				holder.checkBox.setEnabled(false);
				convertView.setAlpha(0.5f);
				convertView.setEnabled(false);
			}
			else
			{
				convertView.setAlpha(1f);
				holder.checkBox.setEnabled(true);
				convertView.setEnabled(true);
				// A row click toggles the box itself, because setChecked does not fire the box's
				// click listener; view here is the row, whose tag is its holder. The listeners are
				// made on every bind because they capture this position's chapter.
				convertView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						ViewHolder holder = (ViewHolder)view.getTag();
						holder.checkBox.setChecked(!holder.checkBox.isChecked());

						if (holder.checkBox.isChecked())
							checkedNames.add(chapter.title);
						else
							checkedNames.remove(chapter.title);
					}
				});

				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// The check box has already toggled itself at this point
						CheckBox cbx = (CheckBox)view;

						if (cbx.isChecked())
							checkedNames.add(chapter.title);
						else
							checkedNames.remove(chapter.title);
					}
				});
			}

			if (pos == highlightedPosition)
			{
				convertView.setBackgroundColor(Color.LTGRAY);
			}
			else
			{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			return convertView;
		}

		private class ViewHolder
		{
			CheckBox checkBox;
			TextView titleView;
		}
	}
}
