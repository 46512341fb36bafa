/*
 * Binds each downloaded manga to a swipeable list row and wires up that row's actions. getView
 * reuses rows through a DownloadViewHolder. When a manga has no description, getView starts a
 * ChapterLoadTask whose result is copied into the item, and then getView runs again for that row;
 * otherwise cover, size and download status are filled in, partly by background tasks. The mangas
 * list, checkedNames, loadingNames, selectionMode and selectedPosition are shared between getView
 * and the click listeners. Each listener captures its row position, so handlers compare it against
 * the list size after deletions. Read, delete and download actions save their changes through
 * MangaStorage and AppPrefs.
 */
package com.quavilia.arabic.adapter;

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
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.arabic.activity.DetailActivity;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.CoverLoadTask;
import com.quavilia.arabic.common.MangaItem;
import com.quavilia.arabic.common.MangaStorage;
import com.quavilia.arabic.common.OnTouchClickListener;
import com.quavilia.manga_reader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadListAdapter extends BaseAdapter {
	/**
	 * When true, rows show checkboxes and taps toggle entries in checkedNames instead of opening
	 * the detail screen.
	 */
	public boolean selectionMode = false;
	public List<String> checkedNames;
	/**
	 * Names whose detail fetch has been started. Names are only ever added in this class, so each
	 * manga is fetched at most once per adapter, even when the fetch returns nothing.
	 */
	public List<String> loadingNames;
	/**
	 * Lets ChapterLoadTask call getView on this adapter again once details arrive.
	 */
	private DownloadListAdapter self = this;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Row highlighted in light gray outside selection mode; updated when a row is tapped.
	 */
	private int selectedPosition;
	private List<MangaItem> mangas;

	public DownloadListAdapter(Context context, ArrayList<MangaItem> mangas, int selectedPosition) {
		this.context = context;
		this.mangas = mangas;
		this.inflater = LayoutInflater.from(this.context);
		this.selectedPosition = selectedPosition;
		this.checkedNames = new ArrayList<String>();
		this.loadingNames = new ArrayList<String>();
	}

	@Override
	public int getCount() {
		return mangas.size();
	}

	/**
	 * Rows are addressed only by position in mangas; no item or stable id is exposed.
	 */
	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		DownloadViewHolder holder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.download_cell, null);
			holder = new DownloadViewHolder();
			holder.title = (TextView) view
					.findViewById(R.id.txtManga);
			holder.updated = (TextView)view.findViewById(R.id.txtUpdate);
			holder.chapters = (TextView) view.findViewById(R.id.txtChapters);
			holder.views = (TextView) view.findViewById(R.id.txtViews);
			holder.downloadStatus = (TextView) view.findViewById(R.id.txtDownload);
			holder.storage = (TextView) view.findViewById(R.id.txtStorage);
			holder.percent = (TextView) view.findViewById(R.id.txtPercent);
			holder.cover = (ImageView) view.findViewById(R.id.imgManga);
			holder.newBadge = (ImageView) view.findViewById(R.id.imgNew);
			holder.downloadButton = (ImageButton) view.findViewById(R.id.btnDownload);
			holder.checkBox = (CheckBox) view.findViewById(R.id.cbxManga);
			
			view.setTag(holder);
		} else {
			holder = (DownloadViewHolder) view.getTag();
			// Clears the recycled row's status so the check further down reloads the status for
			// the manga now bound.
			holder.downloadStatus.setText("");
		}
		// Records the bound position so ChapterLoadTask redraws whichever row this view currently
		// shows.
		holder.position = position;

		final SwipeLayout layout = (SwipeLayout)view.findViewById(R.id.swipe);
	    layout.setShowMode(SwipeLayout.ShowMode.PullOut);
	    layout.setClickToClose(true);
	    layout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottom_wrapper));
	    layout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper2));

	    ImageButton deleteButton = (ImageButton)layout.findViewById(R.id.btnDelete);
	    final ImageButton readButton = (ImageButton)layout.findViewById(R.id.btnRead);
	    
	    // Removing old listeners first keeps a recycled row from collecting one more listener on
	    // every bind.
	    layout.removeAllSwipeListener();
	    layout.addSwipeListener(new SimpleSwipeListener() {
	        @Override
	        public void onOpen(SwipeLayout layout) {
	        	YoYo.with(Techniques.Tada)
	    			.duration(500)
				    .playOn(layout.findViewById(R.id.btnDelete));
	        	YoYo.with(Techniques.Tada)
					.duration(500)
				    .playOn(layout.findViewById(R.id.btnRead));
	        }
	    });
	    
	    MangaItem manga = mangas.get(position);
	    // Stays 1 only when every chapter is read; any unread chapter sets it to 0, and an empty
	    // chapter list leaves it at 1. Example: read, read, unread gives 0, so the unread icon and
	    // tag 0.
	    int hasUnread = 1;
	    for (MangaItem.ChapterInfo chapter : manga.chapters) {
			if (!chapter.read) hasUnread = 0;
		}
	    
	    if (hasUnread == 1) {
	    	readButton.setImageResource(R.drawable.read);
			// The read button's click handler decides what to do from this tag, so it must be set
			// on every bind.
			readButton.setTag(1);
	    } else {
	    	readButton.setImageResource(R.drawable.unread);
			readButton.setTag(0);
	    }

	    if (selectionMode)
		{
		    holder.checkBox.setVisibility(View.VISIBLE);
		    holder.checkBox.setChecked(checkedNames.contains(manga.name));
		}
	    else
	    {
		    holder.checkBox.setVisibility(View.GONE);
	    }
	    
		holder.title.setText(manga.name.replaceAll("&amp;", "&"));
		
		if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
			holder.updated.setVisibility(View.VISIBLE);
			holder.updated.setText(manga.updateDate);
		} else {
			holder.updated.setVisibility(View.INVISIBLE);
		}
		
		// details not loaded yet: fetch them once per manga
		if (manga.description.isEmpty() && !loadingNames.contains(manga.name)) {
			ChapterLoadTask task = new ChapterLoadTask(view, mangas.get(position));
			task.executeOnExecutor(AppExecutors.executor);
			loadingNames.add(manga.name);
		} else {
			holder.chapters.setText(context.getString(R.string.chapter_name) + ": " + manga.chapters.size());
			holder.views.setText(manga.views);
			
			String coverFile = manga.name + ".jpg";
			Bitmap image = AppPrefs.getCachedCover(coverFile, AppPrefs.coverPath);
			if (image != null) {
				holder.cover.setImageBitmap(image);
			} else {
				CoverLoadTask coverTask = new CoverLoadTask(holder.cover);
				coverTask.executeOnExecutor(AppExecutors.executor, manga.coverUrl, coverFile, AppPrefs.coverPath);
			}
			
			// An empty size or "0 bytes" triggers a recount of the manga's folder on the executor.
			if (manga.sizeText.isEmpty() || manga.sizeText.contentEquals("0 bytes")) {
				AppPrefs.SizeLoadTask sizeTask = new AppPrefs.SizeLoadTask(holder.storage, manga.name);
				sizeTask.executeOnExecutor(AppExecutors.executor, AppPrefs.storePath + "/" + manga.name);
			} else {
				holder.storage.setText(manga.sizeText);
			}
			
			if (manga.isDownloading || holder.downloadStatus.getText().toString().isEmpty()) {
				AppPrefs.StatusLoadTask statusTask = new AppPrefs.StatusLoadTask(holder.downloadStatus, holder.percent);
				statusTask.executeOnExecutor(AppExecutors.executor, manga);
			}
			
			// Download button tags: 0 means play, 1 means pause and 2 means queued. Its click
			// handler treats null or 0 as start and any other value as cancel.
			if (manga.isDownloading) {
				if (AppPrefs.isQueued(manga.name)) {
					holder.downloadButton.setTag(2);
					holder.downloadButton.setImageResource(R.drawable.queue);
				} else {
					holder.downloadButton.setTag(1);
					holder.downloadButton.setImageResource(R.drawable.pause);
				}
			} else {
				holder.downloadButton.setTag(0);
				holder.downloadButton.setImageResource(R.drawable.play);
			}
		}
		
		if (manga.isNew) {
			holder.newBadge.setVisibility(View.VISIBLE);
		} else {
			holder.newBadge.setVisibility(View.INVISIBLE);
		}
		
		if (!selectionMode) {
			if (position == selectedPosition)
				view.setBackgroundColor(Color.LTGRAY);
			else
				view.setBackgroundColor(Color.TRANSPARENT);
		} else {
			// A new listener is set on each bind so it captures the current position. The size
			// check guards against rows removed by a delete.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (position >= mangas.size()) {
						return;
					}
					MangaItem manga = mangas.get(position);
					CheckBox cb = (CheckBox)v;
					if (cb.isChecked()) {
						checkedNames.add(manga.name);
						((View)v.getParent()).setBackgroundColor(Color.LTGRAY);
					} else {
						checkedNames.remove(manga.name);
						((View)v.getParent()).setBackgroundColor(Color.TRANSPARENT);
					}
				}
			});
			
			if (holder.checkBox.isChecked())
				view.setBackgroundColor(Color.LTGRAY);
			else
				view.setBackgroundColor(Color.TRANSPARENT);
		}
		
		final View itemView = view;
		readButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	YoYo.with(Techniques.Shake)
				    .duration(500)
				    .playOn(v);
	        	
				layout.close(true);
			
				if (position >= mangas.size()) {
					return;
				}
				
				MangaItem manga = mangas.get(position);
				final ImageButton button = (ImageButton)v;
				final DownloadViewHolder holder = (DownloadViewHolder) itemView.getTag();
	            // Tag 0 marks every chapter read, clears the new flag and saves. Otherwise the
	            // manga is reloaded through AppPrefs, and the reloaded object is marked new and
	            // unread and saved.
	            if ((int)button.getTag() == 0) {
	            	button.setImageResource(R.drawable.read);
	    			button.setTag(1);
	    			
	    			holder.newBadge.setVisibility(View.INVISIBLE);
	    			manga.isNew = false;
	    			
	    			for (MangaItem.ChapterInfo chapter : manga.chapters) {
	    				chapter.read = true;
	    			}
	    			
	    			MangaStorage.updateManga(manga);
				} else {
					button.setImageResource(R.drawable.unread);
	    			button.setTag(0);
	    			
	    			holder.newBadge.setVisibility(View.VISIBLE);
					
					MangaItem reloaded = AppPrefs.reloadManga(manga);
					reloaded.isNew = true;
	    			
	    			for (MangaItem.ChapterInfo chapter : reloaded.chapters) {
	    				chapter.read = false;
	    			}
					
					MangaStorage.updateManga(reloaded);
				}
	        }
	    });
	    
	    deleteButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	YoYo.with(Techniques.Shake)
				    .duration(500)
				    .playOn(v);
	        	
	        	layout.close(true);
	            
				if (position >= mangas.size()) {
					return;
				}
				
				final MangaItem manga = mangas.get(position);
				
	        	// Cleanup runs off the UI thread. The runnable holds its own manga reference, so
	        	// removing the row from mangas below does not affect it.
	        	Thread t = new Thread(new Runnable() {
					@Override
	    			public void run() {
						if (manga != null) {
							AppPrefs.cancelDownload(manga.name);
							
							manga.isDownloading = false;
							for (MangaItem.ChapterInfo info : manga.chapters) {
								info.downloadState = 0;
								info.downloadedCount = 0;
								info.pages.clear();
							}
							manga.sizeText = "";
			    			
			    			// strip characters that are not allowed in the folder name
			    			String destination = (AppPrefs.storePath + "/" + manga.name)
			    				.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0600-\u06ff0-9_/.-]+","");
			    			File destDir = new File(destination);
			    			try {
			    				// Empties the folder but keeps it. Any exception is only printed,
			    				// so the download list and storage are still updated.
			    				org.apache.commons.io.FileUtils.cleanDirectory(destDir);
			    			} catch (Exception e) {
			    				e.printStackTrace();
			    			}
			    			
				        	// Drops the name from the persisted DOWNLOAD list so the manga is no
				        	// longer listed as downloaded.
				        	ArrayList<String> list = AppPrefs.getInstance(context).getList("DOWNLOAD");
				        	list.remove(manga.name);
				    		AppPrefs.getInstance(context).putList("DOWNLOAD", list);
			    			
							MangaStorage.updateManga(manga);
						}
					}
				});
	        	t.start();
				
	            // Later rows shift down by one; notifyDataSetChanged rebinds them so their
	            // listeners capture the new positions.
	            mangas.remove(position);
	    		
	    		notifyDataSetChanged();
	        }
	    });
	    
	    holder.downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YoYo.with(Techniques.Tada)
				    .duration(500)
				    .playOn(v);
				
	        	ImageButton button = (ImageButton)v;
				// Works on a fresh copy loaded from MangaStorage by name, not on the list item,
				// and saves that copy.
				MangaItem manga = MangaStorage.load(mangas.get(position).name);
				
	        	if (button.getTag() == null || button.getTag().equals(0)) {
	        		manga.isDownloading = true;
	        		MangaStorage.updateManga(manga);
	        		
	        		AppPrefs.queueDownload(manga.name);
	        		// queueDownload may queue the request behind others; isQueued then picks the
	        		// queue icon over pause.
	        		if (AppPrefs.isQueued(manga.name)) {
		        		button.setTag(2);
		        		button.setImageResource(R.drawable.queue);
	        		} else {
		            	button.setTag(1);
		            	button.setImageResource(R.drawable.pause);
	        		}
				} else {
					AppPrefs.cancelDownload(manga.name);
					// After the named download, cancelAll stops the remaining downloads as well.
					AppPrefs.cancelAll();
					
					manga.isDownloading = false;
	        		MangaStorage.updateManga(manga);
	        		
	        		button.setTag(0);
					button.setImageResource(R.drawable.play);
				}
			}
	    });
	    
	    final View currentView = view;
	    layout.findViewById(R.id.contentLayout).setOnTouchListener(new OnTouchClickListener(context) 
	    {
			@Override
			public void onSingleClick() {
				YoYo.with(Techniques.Shake)
					.duration(200)
					.playOn(currentView);
				
				MangaItem manga = mangas.get(position);
				if (!selectionMode)
				{
					// Only this row is recolored now; the previously highlighted row keeps its
					// gray until it is rebound.
					selectedPosition = position;
					itemView.setBackgroundColor(Color.LTGRAY);
	
					// The detail screen receives the manga through this static field, so it must
					// be set before startActivity.
					DetailActivity.mangaItem = manga;
					Intent intent = new Intent(context, DetailActivity.class);
					context.startActivity(intent);
				}
				else
				{
	    			DownloadViewHolder holder = (DownloadViewHolder)itemView.getTag();
					// setChecked does not fire the checkbox's click listener, so checkedNames and
					// the background are updated here directly.
					holder.checkBox.setChecked(!holder.checkBox.isChecked());
					if (holder.checkBox.isChecked())
					{
						checkedNames.add(manga.name);
						itemView.setBackgroundColor(Color.LTGRAY);
					}
					else
					{
						checkedNames.remove(manga.name);
						itemView.setBackgroundColor(Color.TRANSPARENT);
					}
					
				}
			}
		});
		
		return view;
	}
	
	/**
	 * Fetches a manga's details in the background. onPreExecute shows a loading label.
	 * onPostExecute copies any non-empty result into the list item and redraws the row through
	 * getView, or clears the row if no description arrived.
	 */
	private class ChapterLoadTask extends AsyncTask<Void, Void, MangaItem> {
		View view;
		DownloadViewHolder holder;
		MangaItem manga;
		
		public ChapterLoadTask(View view, MangaItem manga) {
			this.view = view;
			// The holder is read once, so by completion it may belong to a recycled row;
			// holder.position then points at that row.
			this.holder = (DownloadViewHolder) this.view.getTag();
			this.manga = manga;
		}

		@Override
		protected void onPreExecute() {
			holder.chapters.setText(context.getString(R.string.loading_name));
		}
		
		@Override
		protected MangaItem doInBackground(Void... params) {
			return AppPrefs.fetchManga(manga.name);
		}

		@Override
		protected void onPostExecute(MangaItem info) {
			if (!info.description.isEmpty()) {
				AppPrefs.copyDetails(manga, info); // on the UI thread: the row's manga is shown
			}
			// A description is present now, so the redraw through getView takes the branch that
			// fills chapters, cover, size and status.
			if (!manga.description.isEmpty()) {
				if (self != null) {
					self.getView(holder.position, view, null);
				}
			} else {
				// The name stays in loadingNames, so this row keeps the placeholder and no new
				// fetch is started.
				holder.chapters.setText("");
				holder.cover.setImageResource(R.drawable.placeholder);
			}
		}
	}

	/**
	 * Caches a row's child views in its tag so they are looked up only when the row is first
	 * inflated.
	 */
	private class DownloadViewHolder {
		TextView title;
		TextView updated;
		TextView chapters;
		TextView views;
		TextView downloadStatus;
		TextView storage;
		TextView percent;
		ImageView cover;
		ImageView newBadge;
		ImageButton downloadButton;
		CheckBox checkBox;
		int position;
	}
}
