/*
 * Binds a list of manga to swipeable rows that show the cover, chapter count, views, stored size,
 * download status and a download button. getView reuses row holders and starts background tasks on
 * AppExecutors.executor for covers, folder sizes and download status. When a manga has no pages
 * yet, it starts a details fetch that merges the result and rebinds the row through getView. Row
 * buttons toggle read state, delete downloaded data on a separate thread, and start or stop
 * downloads, saving each change through MangaStore. The public selectionMode flag makes taps
 * toggle checkboxes, whose titles collect in checkedTitles, instead of opening DetailActivity.
 */
package com.quavilia.viet.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.viet.activity.DetailActivity;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.AppConfig.FolderSizeTask;
import com.quavilia.viet.common.AppConfig.MangaStatusTask;
import com.quavilia.viet.common.ClickGestureListener;
import com.quavilia.viet.common.CoverImageTask;
import com.quavilia.viet.common.Manga;
import com.quavilia.viet.common.Manga.Chapter;
import com.quavilia.viet.common.MangaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends BaseAdapter {
	private List<Manga> mangas;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * When true, rows show checkboxes and single taps toggle selection instead of opening details.
	 */
	public boolean selectionMode = false;
	/**
	 * Position of the row highlighted in light gray outside selection mode; it is updated when a
	 * row is tapped.
	 */
	private int lastPosition;
	/**
	 * Reference to this adapter, used by DetailsLoadTask to call getView again once fetched
	 * details arrive.
	 */
	private DownloadAdapter self;
	/**
	 * Titles of rows checked in selection mode, added and removed by both the checkbox listener
	 * and the row tap handler.
	 */
	public List<String> checkedTitles;
	/**
	 * Titles whose details fetch has been started, so that later binds show the detail branch
	 * instead of starting another fetch.
	 */
	public List<String> pendingTitles;

	public DownloadAdapter(Context context, ArrayList<Manga> mangas, int lastPosition) {
		this.self = this;
		this.context = context;
		this.mangas = mangas;
		this.inflater = LayoutInflater.from(this.context);
		this.lastPosition = lastPosition;
		checkedTitles = new ArrayList<String>();
		pendingTitles = new ArrayList<String>();
	}

	@Override
	public int getCount() {
		return this.mangas.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows read their manga directly from mangas by position inside getView, so this returns
		// null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private class ViewHolder {
		ImageView coverImage, newBadge;
		TextView titleText, chaptersText, viewsText, downloadText, storageText, percentText, updateText;
		CheckBox checkBox;
		ImageButton downloadButton;
		int position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Declare Variables
		final View rowView;
		final ViewHolder holder;
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.download_cell, null);
			holder = new ViewHolder();
			holder.titleText = (TextView) rowView.findViewById(R.id.txtManga);
			holder.updateText = (TextView) rowView.findViewById(R.id.txtUpdate);
			holder.chaptersText = (TextView) rowView.findViewById(R.id.txtChapters);
			holder.viewsText = (TextView) rowView.findViewById(R.id.txtViews);
			holder.downloadText = (TextView) rowView.findViewById(R.id.txtDownload);
			holder.storageText = (TextView) rowView.findViewById(R.id.txtStorage);
			holder.percentText = (TextView) rowView.findViewById(R.id.txtPercent);
			holder.coverImage = (ImageView) rowView.findViewById(R.id.imgManga);
			holder.newBadge = (ImageView) rowView.findViewById(R.id.imgNew);
			holder.downloadButton = (ImageButton) rowView.findViewById(R.id.btnDownload);
			holder.checkBox = (CheckBox) rowView.findViewById(R.id.cbxManga);
			// The position is rewritten on every bind because DetailsLoadTask reads it later to
			// rebind the same row view.
			holder.position = position;
			rowView.setTag(holder);
		} else {
			rowView = convertView;
			holder = (ViewHolder) rowView.getTag();
			holder.position = position;
			// Clearing the status text on a recycled row makes the empty-text check below start a
			// fresh MangaStatusTask for the new manga.
			holder.downloadText.setText("");
		}

		final SwipeLayout layout = (SwipeLayout) rowView.findViewById(R.id.swipe);
		layout.setShowMode(SwipeLayout.ShowMode.PullOut);
		layout.setClickToClose(true);
		layout.addDrag(SwipeLayout.DragEdge.Left, rowView.findViewById(R.id.bottom_wrapper));
		layout.addDrag(SwipeLayout.DragEdge.Right, rowView.findViewById(R.id.bottom_wrapper2));
		final ImageButton deleteBtn = (ImageButton) layout.findViewById(R.id.btnDelete);
		final ImageButton readBtn = (ImageButton) layout.findViewById(R.id.btnRead);
		// The Tada animation listener is added only to freshly inflated rows, so a recycled row
		// does not collect another listener on each bind.
		if (convertView == null) {
			layout.addSwipeListener(new SimpleSwipeListener() {
				@Override
				public void onOpen(SwipeLayout layout) {
					YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
					YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
				}
			});
		}

		// Get the manga at this position
		final Manga manga = mangas.get(position);

		// The manga counts as read only if every chapter is read, and a manga with no chapters
		// also counts as read; with chapters read, unread, read the result is false.
		boolean isRead = true;
		for (Chapter chapter : manga.chapters) {
			isRead = !chapter.isRead ? false : isRead;
		}

		if (isRead) {
			readBtn.setImageResource(R.drawable.read);
			// The tag records the state for the click handler: 1 means read and 0 means unread.
			readBtn.setTag(1);
		} else {
			readBtn.setImageResource(R.drawable.unread);
			readBtn.setTag(0);
		}

		// Set the results into TextViews
		if (selectionMode) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(checkedTitles.contains(manga.title));
		}
		else holder.checkBox.setVisibility(View.GONE);
		// Turns the HTML entity "&amp;" back into "&" for display.
		holder.titleText.setText(manga.title.replaceAll("&amp;", "&"));
		if (manga.updated != null && !manga.updated.isEmpty()) {
			holder.updateText.setVisibility(View.VISIBLE);
			// Keeps only the text before the first space, so "abc def" is shown as "abc".
			holder.updateText.setText(manga.updated.replaceAll(" .*", ""));
		}
		else {
			holder.updateText.setVisibility(View.INVISIBLE);
		}
		// Either the manga already has pages, or its details fetch is pending; in both cases the
		// row is filled from whatever data the manga holds now.
		if (!manga.pages.isEmpty() || pendingTitles.contains(manga.title)) {
			holder.chaptersText
					.setText(context.getString(R.string.chapter_name) + ": " + manga.chapters.size());
			holder.viewsText.setText(manga.views);

			// Load the cover from cache or download it
			String filename = manga.title + ".jpg";
			Bitmap bitmap = AppConfig.loadCover(filename, AppConfig.coverPath);
			if (bitmap != null) {
				holder.coverImage.setImageBitmap(bitmap);
			} else {
				new CoverImageTask(holder.coverImage).executeOnExecutor(AppExecutors.executor,
						manga.coverUrl, filename, AppConfig.coverPath);
			}

			// An empty size or "0 bytes" triggers an on-disk measurement of the manga's download
			// folder instead of showing the stored text.
			if (manga.size.isEmpty() || manga.size.contentEquals("0 bytes")) {
				new FolderSizeTask(holder.storageText, manga.title).executeOnExecutor(AppExecutors.executor,
						AppConfig.downloadPath + "/" + manga.title);
			} else {
				holder.storageText.setText(manga.size);
			}

			// Status is refreshed while downloading, and also when the row has no status text yet,
			// which includes every recycled row.
			if (manga.isDownloading || holder.downloadText.getText().toString().isEmpty()) {
				new MangaStatusTask(holder.downloadText, holder.percentText).executeOnExecutor(
						AppExecutors.executor, manga);
			}

			if (manga.isDownloading) {
				if (AppConfig.isQueued(manga.title)) {
					// Button tags: 0 shows play, 1 shows pause and 2 shows queued; the download
					// click handler treats any tag other than 0 or null as a stop request.
					holder.downloadButton.setTag(2); // 2: Queue, 0: Play
					holder.downloadButton.setImageResource(R.drawable.queue);
				} else {
					holder.downloadButton.setTag(1); // 1: Pause, 0: Play
					holder.downloadButton.setImageResource(R.drawable.pause);
				}
			} else {
				holder.downloadButton.setTag(0); // 1: Pause, 0: Play
				holder.downloadButton.setImageResource(R.drawable.play);
			}
		}
		else {
			// With no pages and no pending fetch, details are fetched in the background and the
			// title is recorded so that rebinds before completion do not start a second fetch.
			new DetailsLoadTask(rowView, mangas.get(position)).executeOnExecutor(AppExecutors.executor);
			this.pendingTitles.add(manga.title);
		}

		// Set bagde visibility
		if (manga.isNew) {
			holder.newBadge.setVisibility(View.VISIBLE);
		} else {
			holder.newBadge.setVisibility(View.INVISIBLE);
		}

		if (!this.selectionMode) {
			if (position == this.lastPosition)
				rowView.setBackgroundColor(Color.LTGRAY);
			else
				rowView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			// The checkbox listener is set only in selection mode; it keeps checkedTitles and the
			// row background in step with the box.
			holder.checkBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The position captured at bind time can exceed the list size after a delete
					// has shrunk it, so the row is ignored in that case.
					if (position < mangas.size()) {
						Manga manga = mangas.get(position);

						if (((CheckBox) v).isChecked()) {
							checkedTitles.add(manga.title);
							((View) v.getParent()).setBackgroundColor(Color.LTGRAY);
						} else {
							checkedTitles.remove(manga.title);
							((View) v.getParent()).setBackgroundColor(Color.TRANSPARENT);
						}
					}
				}
			});
			if (holder.checkBox.isChecked())
				rowView.setBackgroundColor(Color.LTGRAY);
			else
				rowView.setBackgroundColor(Color.TRANSPARENT);
		}

		readBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				YoYo.with(Techniques.Shake).duration(500).playOn(v);
				layout.close(true);
				if (position < mangas.size()) {
					Manga m = mangas.get(position);
					ImageButton button = (ImageButton) v;
					ViewHolder viewHolder = (ViewHolder) rowView.getTag();
					// Tag 0 means unread: the button marks every chapter read and clears the new
					// badge, while the other branch marks every chapter unread and shows the
					// badge; both branches save the manga.
					if ((int) button.getTag() == 0) {
						button.setImageResource(R.drawable.read);
						button.setTag(1);
						viewHolder.newBadge.setVisibility(View.INVISIBLE);
						m.isNew = false;
						for (Chapter c : m.chapters) {
							c.isRead = true;
						}
						MangaStore.saveManga(m);
					} else {
						button.setImageResource(R.drawable.unread);
						button.setTag(0);
						viewHolder.newBadge.setVisibility(View.VISIBLE);
						m.isNew = true;
						for (Chapter c : m.chapters) {
							c.isRead = false;
						}
						MangaStore.saveManga(m);
					}
				}
			}
		});

		deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				YoYo.with(Techniques.Shake).duration(500).playOn(v);
				layout.close(true);
				if (position < mangas.size()) {
					final Manga m = mangas.get(position);
					// Disk and store cleanup runs on its own thread, while the row is removed from
					// the list right away on the UI thread.
					Thread deleteThread = new Thread(new Runnable() {
						@SuppressWarnings("unchecked")
						public void run() {
							Manga manga = m;
							if (manga != null) {
								AppConfig.stopDownload(manga.title);
								manga.isDownloading = false;
								for (Chapter c : manga.chapters) {
									// Resets per-chapter download progress and clears the cached
									// page list, so the manga no longer looks downloaded.
									c.downloadedPages = 0;
									c.totalPages = 0;
									c.pages.clear();
								}
								manga.size = "";

								// Removes every character other than word characters, the Cyrillic
								// ranges, digits, underscore, slash, dot and hyphen, so "One
								// Piece!" under the download path becomes "OnePiece".
								String path = (AppConfig.downloadPath + "/" + manga.title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
								File folder = new File(path);
								try {
									// cleanDirectory empties the folder but keeps the folder
									// itself, and any failure is only printed.
									org.apache.commons.io.FileUtils.cleanDirectory(folder);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Drops the title from the persisted "DOWNLOAD" string list and
								// writes the list back.
								ArrayList<String> downloadList = AppConfig.getInstance(context).getStringList("DOWNLOAD");
								downloadList.remove(manga.title);
								AppConfig.getInstance(context).putStringList("DOWNLOAD", downloadList);
								MangaStore.saveManga(manga);
							}
						}
					});
					deleteThread.start();

					// Removing by position shifts later items up, and notifyDataSetChanged rebinds
					// the rows so they capture the new positions.
					mangas.remove(position);
					notifyDataSetChanged();
				}
			}
		});

		holder.downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				YoYo.with(Techniques.Tada).duration(500).playOn(v);

				ImageButton button = (ImageButton) v;
				// The manga is looked up by title in MangaStore rather than taken from the list,
				// so the saved copy is the one that gets updated.
				Manga m = MangaStore.getManga(mangas.get(position).title);
				// A null tag is treated like 0 (play); after starting, the button shows queued or
				// pause depending on whether the title is queued.
				if (button.getTag() == null || button.getTag().equals(0)) {
					m.isDownloading = true;
					MangaStore.saveManga(m);
					AppConfig.startDownload(m.title);
					if (AppConfig.isQueued(m.title)) {
						button.setTag(2);
						button.setImageResource(R.drawable.queue);
					} else {
						button.setTag(1);
						button.setImageResource(R.drawable.pause);
					}
				} else {
					AppConfig.stopDownload(m.title);
					// Stopping also calls stopService after stopping this title's download.
					AppConfig.stopService();
					m.isDownloading = false;
					MangaStore.saveManga(m);
					button.setTag(0);
					button.setImageResource(R.drawable.play);
				}
			}
		});

		layout.findViewById(R.id.contentLayout).setOnTouchListener(
				new ClickGestureListener(context) {
					@Override
					public void onSingleTap() {
						YoYo.with(Techniques.Shake).duration(200).playOn(rowView);
						final Manga manga = mangas.get(position);
						if (!selectionMode) {
							// Remembers the tapped row as lastPosition and hands the manga to
							// DetailActivity through its static field before starting the
							// activity.
							lastPosition = position;
							rowView.setBackgroundColor(Color.LTGRAY);
							DetailActivity.manga = manga;
							Intent i = new Intent(context, DetailActivity.class);
							context.startActivity(i);
						} else {
							ViewHolder viewHolder = (ViewHolder) rowView.getTag();
							// In selection mode a tap flips the checkbox, then adds or removes the
							// title and sets the background to match.
							viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
							if (viewHolder.checkBox.isChecked()) {
								checkedTitles.add(manga.title);
								rowView.setBackgroundColor(Color.LTGRAY);
							} else {
								checkedTitles.remove(manga.title);
								rowView.setBackgroundColor(Color.TRANSPARENT);
							}
						}
					}
				});

		return rowView;
	}

	/**
	 * Fetches full details for a row whose manga has no pages, showing loading text until the
	 * result arrives on the UI thread.
	 */
	private class DetailsLoadTask extends AsyncTask<Void, Void, Manga> {
		View rowView;
		Manga manga;
		ViewHolder viewHolder;

		public DetailsLoadTask(View rowView, Manga manga) {
			this.rowView = rowView;
			// The holder is captured when the task is built, so the result goes to this row view
			// and to the position its holder holds at completion.
			this.viewHolder = (ViewHolder) this.rowView.getTag();
			this.manga = manga;
		}

		@Override
		protected void onPreExecute() {
			// Show loading text
			viewHolder.chaptersText.setText(context.getString(R.string.loading_name));
		}

		@Override
		protected Manga doInBackground(Void... params) {
			return AppConfig.fetchManga(this.manga.title);
		}

		protected void showDetails(Manga manga) {
			// Data is merged into the row's manga only when the fetched copy has pages.
			if (!manga.pages.isEmpty()) {
				AppConfig.mergeManga(this.manga, manga); // on the UI thread: the row's manga is shown
			}
			// If the row's manga now has pages, getView runs again with this row as convertView,
			// which takes the detail branch; otherwise the chapter text is cleared and the cover
			// reset to the placeholder.
			if (!this.manga.pages.isEmpty()) {
				if (self != null)
					self.getView(viewHolder.position, rowView, null);
				} else {
					// Clean old data
					viewHolder.chaptersText.setText("");
					viewHolder.coverImage.setImageResource(R.drawable.placeholder);
				}
		}

		@Override
		protected void onPostExecute(Manga result) {
			showDetails(result);
		}
	}
}
