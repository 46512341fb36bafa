/*
 * Shows the detail screen for one manga: its cover, metadata, rating or view count, storage size,
 * download state and chapter list. onCreate fills the views from the static currentManga. A
 * background DetailTask then fetches the detail page with Jsoup and parses the description,
 * author, status, update time and chapter links. Its applyDetails merges these into currentManga,
 * saves the result through MangaStore and redraws the views. While a download runs,
 * refreshRunnable reposts itself every 30 seconds to reload progress and storage size, and the
 * download button's tag records whether it is idle, running or queued.
 */
package com.quavilia.chinese.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.quavilia.AppExecutors;
import com.quavilia.chinese.adapter.ChapterAdapter;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.ButtonTouchListener;
import com.quavilia.chinese.common.CoverLoader;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.chinese.common.MangaStore;
import com.quavilia.manga_reader.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DetailActivity extends AppCompatActivity {

	/**
	 * Static and read directly by onCreate, so the launching screen sets it before starting this
	 * activity; when it is null, onCreate takes it from the saved bundle instead.
	 */
	public static MangaInfo currentManga;
	private View loadingView;
	private MoPubInterstitial adInterstitial;
	/**
	 * Stays null until showDescription or showImageFull first runs; each of them clears the
	 * tooltip it already holds before showing a new one.
	 */
	ToolTipRelativeLayout tooltipLayout;

	private ImageView coverImage, statusImage, rateOnImage, rateOffImage;
	private TextView updateText, titleText, genresText, chaptersText, authorText, viewsText, descText, storageText, percentText;
	private ListView chapterList;
	private ImageButton storageButton, downloadButton, fullDescButton, searchAuthorButton;
	private ChapterAdapter chapterAdapter;

	/**
	 * Passed to ChapterAdapter as the starting selected position; -1 means no row is selected.
	 */
	private int selectedIndex = -1;
	/**
	 * Becomes true on the first real scroll. After that, onChildViewAdded and applyDetails no
	 * longer auto-scroll to the last-read chapter, but onResume still does.
	 */
	private boolean userScrolled = false;
	/**
	 * Written by DetailTask on a background thread and read on the UI thread in applyDetails.
	 * onCreate seeds them from currentManga, so a page section that fails to parse keeps the old
	 * value.
	 */
	private String description, author, updateTime, status;

	/**
	 * Built as a field while the activity is constructed, so it posts to the main thread's looper;
	 * refreshRunnable is scheduled on it.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The manga source name comes from the "RootInfo" preferences, lowercased, and is empty
		// when none is stored.
		AppExecutors.setSource(this,
				this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE)
						.getString("MANGA-SOURCE", "")
						.toLowerCase());

		AppPrefs.currentActivity = this;
		setContentView(R.layout.activity_detail_zh);
		// Inflated with no parent; it becomes the list's header while the detail fetch runs and is
		// removed in applyDetails.
		loadingView = getLayoutInflater().inflate(R.layout.loading, null, false);

		initViews();

		// A null static manga means the process state was lost, so the bundle written by
		// onSaveInstanceState supplies it along with the AppPrefs paths.
		if (currentManga == null) {
			this.restoreState(savedInstanceState);
		}

		// Every later read in onCreate uses the object returned here, not the one set by the
		// caller.
		currentManga = AppPrefs.refreshManga(currentManga);

		// Turns the HTML entity back into a literal ampersand; for example, "A &amp; B" is shown
		// as "A & B".
		titleText.setText(currentManga.title.replaceAll("&amp;", "&"));
		genresText.setText(getString(R.string.genres_string) + currentManga.genres);
		authorText.setText(getString(R.string.author_string) + currentManga.author);
		chaptersText.setText("章节数量: " + currentManga.chapters.size());
		descText.setText(currentManga.description);
		storageText.setText("...KB");
		if (currentManga.updateTime != null && !currentManga.updateTime.isEmpty()) {
			updateText.setVisibility(View.VISIBLE);
			// Keeps only the text before the first space, so "X Y" is shown as "X". The same rule
			// is applied again in applyDetails.
			updateText.setText(currentManga.updateTime.replaceAll(" .*", ""));
		} else
			updateText.setVisibility(View.INVISIBLE);
		updateTime = currentManga.updateTime;
		status = currentManga.status;
		author = currentManga.author;
		description = currentManga.description;

		// A non-empty view count replaces the rating bars; otherwise the "on" bar is scaled to the
		// rating.
		if (currentManga.views != null && !currentManga.views.isEmpty()) {
			rateOnImage.setVisibility(View.INVISIBLE);
			rateOffImage.setVisibility(View.INVISIBLE);
			viewsText.setVisibility(View.VISIBLE);
			viewsText.setText(currentManga.views);
		} else {
			// The rating is read as a percentage of the bar's layout width. A 200 px bar with
			// rating "75" becomes 150 px wide, and an unparsable rating leaves it at 0 px.
			float max_rate_width = rateOnImage.getLayoutParams().width;
			float rate = 0;
			try {
				rate = Float.valueOf(currentManga.rating);
			} catch (Exception ignored) {ignored.printStackTrace();}
			rate = max_rate_width * rate / 100;

			rateOnImage.getLayoutParams().width = (int) rate;
		}

		// The full-description button only appears when the description is 100 characters or
		// longer; applyDetails repeats this check after the fetch.
		if (description.length() < 100)
			fullDescButton.setVisibility(View.INVISIBLE);
		else
			fullDescButton.setVisibility(View.VISIBLE);

		if (currentManga.author.isEmpty())
			searchAuthorButton.setVisibility(View.GONE);
		else
			searchAuthorButton.setVisibility(View.VISIBLE);


		// Loads the cover on the shared thread pool, passing its URL, the file name title + ".jpg"
		// and the cover directory.
		new CoverLoader(coverImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				currentManga.coverUrl, currentManga.title + ".jpg", AppPrefs.coverPath);

		// The status comparison ignores case and uses the localized "completed" string; any other
		// status gets the open-book icon.
		if (this.getString(R.string.status_completed).equalsIgnoreCase(currentManga.status))
			statusImage.setImageResource(R.drawable.book_close);
		else
			statusImage.setImageResource(R.drawable.book_open);

		chapterAdapter = new ChapterAdapter(this, currentManga, selectedIndex);
		// The loading header is only added when the network is up, which matches the only case in
		// which detailTask runs. It is added before setAdapter, which older platform versions
		// require.
		if (AppPrefs.isNetworkAvailable(this))
			this.chapterList.addHeaderView(loadingView);
		this.chapterList.setAdapter(chapterAdapter);
		this.chapterList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int paramInt) {
				// The listener removes itself on the first non-idle state, so userScrolled is set
				// once and stays true.
				if (paramInt != SCROLL_STATE_IDLE) {
					userScrolled = true;
					chapterList.setOnScrollListener(null);
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {}
		});
		// Fires as list rows are attached, so the last-read chapter can be scrolled into view as
		// soon as rows exist.
		this.chapterList.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View arg0, View arg1) {
				if (currentManga.chapters.size() == 0)
					return;

				// "MangaChineseInfo" maps each manga title to the title of its last chosen
				// chapter.
				SharedPreferences prefs = getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
				String selectedChapter = prefs.getString(currentManga.title, "");
				if (!selectedChapter.isEmpty()) {
					// Finds the saved chapter by title, ignoring case. With no match the index
					// ends equal to the list size; for 3 chapters it would be 3, so no scroll
					// happens, but the adapter still gets 3 as its selection.
					int index = 0;
					for (MangaInfo.Chapter chapter : currentManga.chapters) {
						if (chapter.title.equalsIgnoreCase(selectedChapter))
							break;

						index++;
					}

					// Places the row half-way down the list; an 800 px list gives an offset of
					// 400. Before layout the height is 0, so a fixed 200 px is used.
					int pos = chapterList.getHeight() == 0 ? 200 : chapterList.getHeight() / 2;
					if (index < currentManga.chapters.size() && !userScrolled)
						chapterList.smoothScrollToPositionFromTop(index, pos);

					chapterAdapter.setSelectedPosition(index);
					chapterAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onChildViewRemoved(View paramView1, View paramView2) {

			}
		});

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(currentManga.title);

		// The detail fetch needs the network; offline, the screen shows only the stored data.
		if (AppPrefs.isNetworkAvailable(this))
			detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentManga.url);

		// Lets a long description scroll inside its TextView.
		descText.setMovementMethod(new ScrollingMovementMethod());

		// The button tag encodes the download state: 0 means idle, 1 means running (pause icon)
		// and 2 means queued. The click listener starts a download on 0 and cancels it on any
		// other value.
		if (currentManga.downloading) {
			if (AppPrefs.isQueued(currentManga.title)) {
				downloadButton.setTag(2);
				downloadButton.setImageResource(R.drawable.queue);
			} else {
				downloadButton.setImageResource(R.drawable.pause);
				downloadButton.setTag(1);
			}
		} else {
			downloadButton.setImageResource(R.drawable.download);
			downloadButton.setTag(0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Stores the static manga and the AppPrefs paths and ad flag, which restoreState puts back
		// when onCreate finds currentManga null.
		state.putSerializable("MangaInfo", currentManga);
		state.putString("COVER_PATH", AppPrefs.coverPath);
		state.putString("STORE_PATH", AppPrefs.downloadPath);
		state.putBoolean("DisableAds", AppPrefs.removeAdsPurchased);
	}

	/**
	 * Does nothing when the bundle is null, for example on a fresh start.
	 */
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			currentManga = (MangaInfo) savedInstanceState.getSerializable("MangaInfo");
			AppPrefs.coverPath = savedInstanceState.getString("COVER_PATH");
			AppPrefs.downloadPath = savedInstanceState.getString("STORE_PATH");
			AppPrefs.removeAdsPurchased = savedInstanceState.getBoolean("DisableAds", false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the 30-second refresh loop while the screen is hidden; onResume restarts it by
		// running the runnable.
		handler.removeCallbacks(refreshRunnable);
	}

	/**
	 * Reloads the manga, recomputes the on-disk size of its download folder and redraws the
	 * chapter rows.
	 */
	public void refreshData() {
		currentManga = AppPrefs.refreshManga(currentManga);
		new AppPrefs.StorageSizeLoader(this.storageText, currentManga.title).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				AppPrefs.downloadPath + "/" + currentManga.title);
		chapterAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		AppPrefs.currentActivity = this;
		super.onResume();

		// Runs immediately to update progress and storage size; it reschedules itself only while a
		// download is running.
		this.refreshRunnable.run();

		// The first resume comes straight after onCreate, so it is skipped. On later resumes the
		// stored size is shown unless it is empty or "0 bytes", in which case it is recomputed
		// from disk.
		if (!firstResume) {
			currentManga = AppPrefs.refreshManga(currentManga);
			if (currentManga.storageSize.isEmpty() || currentManga.storageSize.contentEquals("0 bytes"))
				new AppPrefs.StorageSizeLoader(this.storageText, currentManga.title).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						AppPrefs.downloadPath + "/" + currentManga.title);
			else
				storageText.setText(currentManga.storageSize);
		}
		firstResume = false;

		setRequestedOrientation(AppPrefs.getScreenOrientation(this));

		// With no chapters there is nothing to select or scroll to.
		if (currentManga.chapters.isEmpty())
			return;

		SharedPreferences prefs = getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
		String selectedChapter = prefs.getString(currentManga.title, "");

		if (!selectedChapter.isEmpty()) {
			int index = 0;
			for (MangaInfo.Chapter chapter : currentManga.chapters) {
				if (chapter.title.equalsIgnoreCase(selectedChapter))
					break;

				index++;
			}

			int pos = chapterList.getHeight() == 0 ? 200 : chapterList.getHeight() / 2;
			// Unlike the other two copies of this lookup, it scrolls even after the user has
			// scrolled.
			if (index < currentManga.chapters.size())
				chapterList.smoothScrollToPositionFromTop(index, pos);

			chapterAdapter.setSelectedPosition(index);
			chapterAdapter.notifyDataSetChanged();
		}
	}

	private void initViews() {
		coverImage = (ImageView) this.findViewById(R.id.imgManga);
		statusImage = (ImageView) this.findViewById(R.id.imgStatus);
		rateOnImage = (ImageView) this.findViewById(R.id.imgRateOn);
		rateOffImage = (ImageView) this.findViewById(R.id.imgRateOff);
		updateText = (TextView) this.findViewById(R.id.txtUpdate);
		titleText = (TextView) this.findViewById(R.id.txtManga);
		genresText = (TextView) this.findViewById(R.id.txtGenres);
		chaptersText = (TextView) this.findViewById(R.id.txtChapters);
		authorText = (TextView) this.findViewById(R.id.txtAuthor);
		viewsText = (TextView) this.findViewById(R.id.txtViews);
		descText = (TextView) this.findViewById(R.id.txtDesc);
		storageText = (TextView) this.findViewById(R.id.txtStorage);
		percentText = (TextView) this.findViewById(R.id.txtPercent);
		chapterList = (ListView) this.findViewById(R.id.lstDetail);
		storageButton = (ImageButton) this.findViewById(R.id.btnStorage);
		downloadButton = (ImageButton) this.findViewById(R.id.btnDownload);
		fullDescButton = (ImageButton) this.findViewById(R.id.btnShowFullDesc);
		searchAuthorButton = (ImageButton) this.findViewById(R.id.btnSearchByAuthor);
		storageButton.setOnTouchListener(new ButtonTouchListener());
		downloadButton.setOnTouchListener(new ButtonTouchListener());
		// Opens a dialog with three choices: delete the whole download, delete only the selected
		// chapters, or cancel.
		storageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YoYo.with(Techniques.Wave).duration(500).playOn(v);

				AlertDialog alertDialog = new AlertDialog.Builder(DetailActivity.this).create();
				alertDialog.setMessage(getString(R.string.delete_manga_msg));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.all_msg), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancels the download and updates the queue first. It then resets each
						// chapter's page counts and page list in the stored copy and clears
						// storageSize so the size is recomputed.
						AppPrefs.cancelDownload(currentManga.title);
						AppPrefs.updateQueue();

						final MangaInfo store_obj = MangaStore.findManga(currentManga.title);
						if (store_obj != null) {
							store_obj.downloading = false;
							for (MangaInfo.Chapter chapter : store_obj.chapters) {
								chapter.downloadedPages = 0;
								chapter.downloadTotal = 0;
								chapter.pages.clear();
							}

							store_obj.storageSize = "";
							MangaStore.saveManga(store_obj);
						}

						String path = AppPrefs.downloadPath + "/" + currentManga.title;
						// Removes every run of characters outside the allowed set: word
						// characters, two letter ranges, one CJK range, digits, "_", "/", "." and
						// "-". For example, "/d/A B!" becomes "/d/AB". The filter covers the whole
						// path, including downloadPath.
						path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u4e00-\u9fff0-9_/.-]+", "");

						File dir = new File(path);
						// Empties the folder but keeps the folder itself; any failure is only
						// logged, and the steps below still run.
						try {org.apache.commons.io.FileUtils.cleanDirectory(dir);}
						catch (Exception e) {
							Log.e("cleanDirectory", e.getMessage());
							e.printStackTrace();
						}

						// Drops the title from the "DOWNLOAD" list and raises listsChanged.
						ArrayList<String> favs = AppPrefs.getAppPreferences(DetailActivity.this).getStringList("DOWNLOAD");
						favs.remove(currentManga.title);
						AppPrefs.getAppPreferences(DetailActivity.this).putStringList("DOWNLOAD", favs);

						AppPrefs.listsChanged = true;
						new AppPrefs.StorageSizeLoader(storageText, currentManga.title).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);

						// The dialog's click already runs on the UI thread, so runOnUiThread runs
						// this block at once.
						DetailActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								currentManga = AppPrefs.refreshManga(currentManga);
								chapterAdapter.notifyDataSetChanged();
							}
						});
					}
				});
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.part_msg), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the folder of each selected chapter, built as title/chapter and
						// passed through the same character filter.
						for (MangaInfo.Chapter chapter : currentManga.chapters) {
							if (!chapter.selected)
								continue;

							String csv_path = AppPrefs.downloadPath + "/" + currentManga.title + "/" + chapter.title;
							csv_path = csv_path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u4e00-\u9fff0-9_/.-]+", "");

							File ch_dir = new File(csv_path);
							try {org.apache.commons.io.FileUtils.deleteDirectory(ch_dir);}
							catch (Exception e) {e.printStackTrace();}
						}

						String man_path = AppPrefs.downloadPath + "/" + currentManga.title;
						String size = "";
						try {
							man_path = man_path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u4e00-\u9fff0-9_/.-]+", "");

							// get size of the directory
							File dir = new File(man_path);

							// A missing folder counts as 0 bytes, and byteCountToDisplaySize turns
							// that into "0 bytes", which the refresh code treats as unknown and
							// recomputes.
							long length = 0;
							if (dir.exists())
								length = org.apache.commons.io.FileUtils.sizeOfDirectory(dir);

							size = org.apache.commons.io.FileUtils.byteCountToDisplaySize(length);
						} catch (Exception ignored) {ignored.printStackTrace();}

						// Reloads the manga before resetting the selected chapters, so both the
						// reset and the selected flags apply to the object that is then saved.
						currentManga = AppPrefs.refreshManga(currentManga);

						for (MangaInfo.Chapter chapter : currentManga.chapters) {
							if (!chapter.selected)
								continue;

							chapter.downloadedPages = 0;
							chapter.downloadTotal = 0;
							chapter.pages.clear();
						}

						currentManga.storageSize = size;
						MangaStore.saveManga(currentManga);

						DetailActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								storageText.setText(currentManga.storageSize);
								chapterAdapter.notifyDataSetChanged();
							}
						});
					}
				});
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				alertDialog.show();
			}
		});
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YoYo.with(Techniques.Wave).duration(500).playOn(v);

				// Tag 0 starts a download. Unless ads were removed, an interstitial starts loading
				// first. AddDownloadActivity then gets the refreshed manga through its static
				// field and returns through onActivityResult.
				if ((Integer) downloadButton.getTag() == 0) {
					if (!AppPrefs.removeAdsPurchased) {
						// load interstitial ad
						if (adInterstitial != null)
							adInterstitial.destroy();
						// Tablets and phones use different ad unit ids.
						if (AppPrefs.isTablet(getApplicationContext()))
							adInterstitial = new MoPubInterstitial(DetailActivity.this, AppPrefs.tabletAdUnitId);
						else
							adInterstitial = new MoPubInterstitial(DetailActivity.this, AppPrefs.phoneAdUnitId);

						adInterstitial.load();
					}

					AddDownloadActivity.currentManga = AppPrefs.refreshManga(currentManga);
					Intent intent = new Intent(DetailActivity.this, AddDownloadActivity.class);
					DetailActivity.this.startActivityForResult(intent, 0);
				} else {
					// Any tag other than 0 cancels the download: the button returns to idle, the
					// queue is updated and the stored copy's downloading flag is cleared.
					downloadButton.setImageResource(R.drawable.download);
					downloadButton.setTag(0);

					AppPrefs.cancelDownload(currentManga.title);
					AppPrefs.updateQueue();

					MangaInfo store_obj = MangaStore.findManga(currentManga.title);
					if (store_obj != null) {
						store_obj.downloading = false;
						MangaStore.saveManga(store_obj);
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from AddDownloadActivity marks a download as started. The button then shows
		// queued or running, and the refresh loop starts.
		if (resultCode == Activity.RESULT_OK)
			currentManga.downloading = true;

		if (currentManga.downloading) {
			if (AppPrefs.isQueued(currentManga.title)) {
				downloadButton.setTag(2);
				downloadButton.setImageResource(R.drawable.queue);
			} else {
				downloadButton.setImageResource(R.drawable.pause);
				downloadButton.setTag(1);
			}

			refreshRunnable.run();
		}

		// The interstitial loaded at the download click is shown now if it is ready; otherwise it
		// is shown as soon as it finishes loading.
		if (adInterstitial != null) {
			if (adInterstitial.isReady())
				adInterstitial.show();
			else {
				adInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
					@Override
					public void onInterstitialLoaded(MoPubInterstitial interstitial) {
						adInterstitial.show();
					}

					@Override
					public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {}

					@Override
					public void onInterstitialShown(MoPubInterstitial interstitial) {}

					@Override
					public void onInterstitialClicked(MoPubInterstitial interstitial) {}

					@Override
					public void onInterstitialDismissed(MoPubInterstitial interstitial) {}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.detail, menu);

		// The favourites icon starts checked when the title is already in the "FAVORITES" list.
		ArrayList<String> favs = AppPrefs.getAppPreferences(this).getStringList("FAVORITES");
		if (favs.contains(currentManga.title)) {
			MenuItem item = menu.findItem(R.id.action_favorites);
			item.setIcon(R.drawable.favorites_icon);
			item.setChecked(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;

		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				this.onBackPressed();
				break;
			case R.id.action_favorites:
				// Unchecking removes the title and raises listsChanged. Checking removes it first,
				// then inserts it at the front, so the title appears once and sits first, and the
				// manga is saved to MangaStore.
				if (item.isChecked()) {
					item.setIcon(R.drawable.unfavorites_icon);
					item.setChecked(false);

					ArrayList<String> favs = AppPrefs.getAppPreferences(this).getStringList("FAVORITES");
					favs.remove(currentManga.title);
					AppPrefs.getAppPreferences(this).putStringList("FAVORITES", favs);
					AppPrefs.listsChanged = true;
				} else {
					item.setIcon(R.drawable.favorites_icon);
					item.setChecked(true);

					ArrayList<String> favs = AppPrefs.getAppPreferences(this).getStringList("FAVORITES");
					favs.remove(currentManga.title);
					favs.add(0, currentManga.title);
					AppPrefs.getAppPreferences(this).putStringList("FAVORITES", favs);

					MangaStore.saveManga(currentManga);
				}
				break;
			default:
				res = super.onOptionsItemSelected(item);
		}

		return res;
	}

	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the fetch; once an AsyncTask is cancelled, onPostExecute is not
		// called, so applyDetails never touches the destroyed views.
		if (detailTask != null)
			detailTask.cancel(true);

		if (adInterstitial != null) {
			adInterstitial.destroy();
			adInterstitial = null;
		}

		super.onDestroy();
	}


	/**
	 * Stays true until the end of the first onResume.
	 */
	private boolean firstResume = true;
	/**
	 * An AsyncTask can run only once, so this single instance is executed only from onCreate.
	 */
	private DetailTask detailTask = new DetailTask();

	/**
	 * Fetches the page on a background thread and returns the parsed chapters, or null after any
	 * exception; applyDetails then applies them on the UI thread.
	 */
	private class DetailTask extends AsyncTask<String, Integer, List<MangaInfo.Chapter>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<MangaInfo.Chapter> doInBackground(String... params) {
			return this.fetchDetails(params);
		}

		@Override
		protected void onPostExecute(List<MangaInfo.Chapter> result) {
			this.applyDetails(result);
		}

		/**
		 * Besides the returned chapters, it sets the description, author, status and updateTime
		 * fields as side effects.
		 */
		protected List<MangaInfo.Chapter> fetchDetails(String... params) {
			List<MangaInfo.Chapter> result_chapters = new ArrayList<>();
			try {
				String url = params[0];

				Document doc;
				// With adult content enabled, the request adds an Accept-Language header and an
				// "isAdult" cookie. Both requests wait at most 60 seconds.
				if (!AppPrefs.isAdultEnabled(getApplicationContext()))
					doc = Jsoup.connect(url).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").timeout(60000).get();
				else
					doc = Jsoup.connect(url).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
							.header("Accept-Language", "en-US,en;q=0.8,vi;q=0.6").cookie("isAdult", "1").timeout(60000).get();

				Element body = doc.body();

				// The first "mhjj" element holds the description. The text up to and including its
				// marker is removed, along with the expand and collapse labels.
				Elements links = body.getElementsByClass("mhjj");
				Element info = links.first();
				if (info != null) {
					description = info.text().replaceAll(".*漫画简介", "");
					description = description.replace("[+展开]", "");
					description = description.replace("[-折叠]", "").trim();
				}

				links = body.getElementsByClass("innr92_m");
				// Each "innr92_m" row is checked for the author label and the status label; a
				// later match overwrites an earlier one.
				for (Element elem : links) {
					String value = elem.text().trim();
					if (value.startsWith(getString(R.string.author_string)))
						author = value.replace(getString(R.string.author_string), "").trim();

					if (value.startsWith("漫画状态："))
						status = value.replace("漫画状态：", "").trim();
				}

				if (currentManga.rating.isEmpty()) {
				}

				links = body.getElementsByClass("innr92_l");
				// The last "innr92_l" element gives the update time, with its label removed.
				Element last = links.last();
				if (last != null)
					updateTime = last.text().replaceAll("更新时间：", "");

				links = body.getElementsByClass("tg");
				for (Element link : links) {
					String linkTitle = link.attr("title");
					String linkHref = link.attr("href");

					if (linkHref.startsWith("//"))
						linkHref = "http:" + linkHref;
					else if (!linkHref.startsWith("http://") && !linkHref.startsWith("https://"))
						linkHref = "http://www.dm5.com" + linkHref;

					MangaInfo.Chapter chapter = new MangaInfo.Chapter();
					chapter.title = linkTitle;
					chapter.url = linkHref;

					// skip chapters whose link is already listed
					boolean match_found = false;
					// Keeps only the first chapter for each URL, comparing without case; this scan
					// grows quadratically with the number of links.
					for (MangaInfo.Chapter chap : result_chapters) {
						if (chap.url.equalsIgnoreCase(chapter.url)) {
							match_found = true;
							break;
						}
					}

					if (!match_found)
						result_chapters.add(chapter);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Null tells applyDetails the fetch failed; it treats null the same as an empty
				// list.
				result_chapters = null;
			}

			return result_chapters;
		}

		protected void applyDetails(List<MangaInfo.Chapter> result) {
			// Goes on when the fetch returned chapters, or when adult content is enabled. In the
			// second case an empty or null result keeps the existing chapters and only the
			// metadata is updated.
			if (AppPrefs.isAdultEnabled(getApplicationContext()) || (result != null && result.size() != 0)) {
				if (result != null && result.size() > 0) {
					// Replaces the chapters in place, so the adapter, which holds the same manga,
					// sees the new list.
					currentManga.chapters.clear();
					currentManga.chapters.addAll(result);
				}

				currentManga = AppPrefs.refreshManga(currentManga);

				chapterAdapter.notifyDataSetChanged();

				if (author != null && !author.isEmpty())
					currentManga.author = author;

				if (description != null && !description.isEmpty())
					currentManga.description = description;

				// Clears hasUpdate, copies the parsed update time and status (or the onCreate
				// copies when the page lacked them), then saves the manga.
				currentManga.hasUpdate = false;
				currentManga.updateTime = updateTime;
				currentManga.status = status;

				MangaStore.saveManga(currentManga);

				if (getString(R.string.status_completed).equalsIgnoreCase(currentManga.status))
					statusImage.setImageResource(R.drawable.book_close);
				else
					statusImage.setImageResource(R.drawable.book_open);

				if (currentManga.updateTime != null && !currentManga.updateTime.isEmpty()) {
					updateText.setVisibility(View.VISIBLE);
					updateText.setText(currentManga.updateTime.replaceAll(" .*", ""));
				} else
					updateText.setVisibility(View.INVISIBLE);

				chaptersText.setText("章节数量: " + currentManga.chapters.size());
				authorText.setText(author);
				descText.setText(description);

				descText.setMovementMethod(new ScrollingMovementMethod());

				if (description.length() < 100)
					fullDescButton.setVisibility(View.INVISIBLE);
				else
					fullDescButton.setVisibility(View.VISIBLE);

				if (currentManga.author.isEmpty())
					searchAuthorButton.setVisibility(View.GONE);
				else
					searchAuthorButton.setVisibility(View.VISIBLE);

				genresText.setSingleLine();
				genresText.setSelected(true);
				authorText.setSingleLine();
				authorText.setSelected(true);

				// The same last-read lookup as in onChildViewAdded, repeated because the chapter
				// list may have just been replaced.
				SharedPreferences prefs = getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
				String selectedChapter = prefs.getString(currentManga.title, "");

				if (!selectedChapter.isEmpty()) {
					int index = 0;
					for (MangaInfo.Chapter chapter : currentManga.chapters) {
						if (chapter.title.equalsIgnoreCase(selectedChapter))
							break;

						index++;
					}

					int pos = chapterList.getHeight() == 0 ? 200 : chapterList.getHeight() / 2;
					if (index < currentManga.chapters.size() && !userScrolled)
						chapterList.smoothScrollToPositionFromTop(index, pos);

					chapterAdapter.setSelectedPosition(index);
				}
			} else {
				// Failure path: removes the loading header, shows the adult-content message and
				// returns before the success code below.
				if (chapterList.getHeaderViewsCount() > 0 && loadingView != null)
					chapterList.removeHeaderView(loadingView);

				Toast.makeText(getApplicationContext(), DetailActivity.this.getString(R.string.adult_msg), Toast.LENGTH_LONG).show();
				return;
			}

			// Success path: removes the loading header once the new data is shown.
			if (chapterList.getHeaderViewsCount() > 0 && loadingView != null)
				chapterList.removeHeaderView(loadingView);
		}
	}

	/**
	 * Removes any tooltip shown before, then shows the current description in a tooltip anchored
	 * to the tapped view.
	 */
	public void showDescription(View view) {
		YoYo.with(Techniques.Wave).duration(500).playOn(view);

		if (tooltipLayout != null)
			tooltipLayout.removeAllViews();

		tooltipLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout);

		com.nhaarman.supertooltips.ToolTip builder = new com.nhaarman.supertooltips.ToolTip()
				.withText(description).withColor(Color.DKGRAY).withShadow()
				.withAnimationType(com.nhaarman.supertooltips.ToolTip.AnimationType.FROM_TOP);

		tooltipLayout.showToolTipForView(builder, view);
	}

	/**
	 * Shows the cover in a tooltip sized at least as large as the chapter list, loading it again
	 * through CoverLoader.
	 */
	public void showImageFull(View view) {
		YoYo.with(Techniques.Wave).duration(500).playOn(view);

		View imageDisplay = getLayoutInflater().inflate(R.layout.fullscreen_image, null);

		if (tooltipLayout != null)
			tooltipLayout.removeAllViews();

		tooltipLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout);

		com.nhaarman.supertooltips.ToolTip builder = new com.nhaarman.supertooltips.ToolTip()
				.withContentView(imageDisplay).withColor(Color.DKGRAY).withShadow()
				.withAnimationType(com.nhaarman.supertooltips.ToolTip.AnimationType.FROM_TOP);

		ImageView imgDisplay = (ImageView) imageDisplay.findViewById(R.id.imgDisplay);
		imgDisplay.setMinimumWidth(chapterList.getWidth());
		imgDisplay.setMinimumHeight(chapterList.getHeight());
		new CoverLoader(imgDisplay).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				currentManga.coverUrl, currentManga.title + ".jpg", AppPrefs.coverPath);

		tooltipLayout.showToolTipForView(builder, view);
	}

	/**
	 * Hands the author to SearchByAuthorActivity through the static AppPrefs.searchAuthor field
	 * rather than the intent.
	 */
	public void searchByAuthor(View view) {
		YoYo.with(Techniques.Wave).duration(500).playOn(view);

		AppPrefs.searchAuthor = author;
		Intent intent = new Intent(DetailActivity.this, SearchByAuthorActivity.class);
		startActivity(intent);
	}

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Removes any pending copy first, so calls from onResume and onActivityResult never
			// leave more than one scheduled run.
			handler.removeCallbacks(refreshRunnable);

			if (currentManga.downloading) {
				// refresh data from store
				currentManga = AppPrefs.refreshManga(currentManga);

				// Computes progress off the UI thread and writes it into percentText.
				new AppPrefs.ProgressUpdateTask(percentText).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentManga);
				handler.postDelayed(refreshRunnable, 30 * 1000); // 30 secs
			} else {
				// Once downloading is false, the percentage is cleared and the button returns to
				// idle, which also resets it after a download finishes.
				percentText.setText("");
				downloadButton.setImageResource(R.drawable.download);
				downloadButton.setTag(0);
			}

			// An empty or "0 bytes" stored size is treated as unknown and recomputed from the
			// download folder; any other value is shown as it is.
			if (currentManga.storageSize.isEmpty() || currentManga.storageSize.contentEquals("0 bytes"))
				new AppPrefs.StorageSizeLoader(storageText, currentManga.title).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						AppPrefs.downloadPath + "/" + currentManga.title);
			else
				storageText.setText(currentManga.storageSize);
		}
	};
}
