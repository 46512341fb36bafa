/*
 * Binds MangaInfo items to swipeable rows that show title, update, latest chapter, views,
 * description, cover and new/favorite badges, and wires swipe buttons that toggle read state and
 * favorites plus a tap that opens DetailActivity or toggles a check box. A manga with an empty url
 * gets loading values, and CoverTask is started once per title, tracked in loadingTitles; it loads
 * stored details off the UI thread, copies them into the same MangaInfo and asks the fragment in
 * R.id.container to refresh that position. Favorites are kept in AppStorage's "FAVORITES" string
 * list, and read state is saved with MangaStorage. selectionMode and checkedTitles are public and
 * shared with callers.
 */
package com.quavilia.german.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.daimajia.swipe.SwipeLayout.DragEdge;
import com.daimajia.swipe.SwipeLayout.ShowMode;
import com.quavilia.AppExecutors;
import com.quavilia.german.activity.DetailActivity;
import com.quavilia.german.activity.DownloadListFragment;
import com.quavilia.german.activity.FavoritesFragment;
import com.quavilia.german.activity.HomeFragment;
import com.quavilia.german.activity.RecentFragment;
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.CoverImageTask;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.MangaInfo.ChapterInfo;
import com.quavilia.german.common.MangaStorage;
import com.quavilia.german.common.TapListener;
import com.quavilia.manga_reader.R;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class MangaListAdapter extends BaseAdapter {
	private Context context;
	private List<MangaInfo> items;
	private LayoutInflater inflater;
	/**
	 * Row to highlight outside selection mode; a tap sets it to the tapped position.
	 */
	private int selectedPosition;
	private ToolTipRelativeLayout tooltipLayout;
	
	public boolean selectionMode = false;
	/**
	 * Titles checked in selection mode; checking adds a title and unchecking removes it.
	 */
	public List<String> checkedTitles;
	/**
	 * This class only adds to this list, so getView starts a detail load for a title at most once
	 * unless a caller clears it.
	 */
	public List<String> loadingTitles;
	
	/**
	 * When true, every favorite-button click removes that row's item from items before the
	 * refresh.
	 */
	public boolean removeOnUnfavorite = false;
	
	/**
	 * Lets the anonymous click listener call notifyDataSetChanged on this adapter.
	 */
	private MangaListAdapter self = this;
	
	public MangaListAdapter(Context _context, ArrayList<MangaInfo> _items, int _selectedPosition, ToolTipRelativeLayout _tooltipLayout) {
		this.context = _context;
		this.items = _items;
		this.inflater = LayoutInflater.from(this.context);
		this.selectedPosition = _selectedPosition;
		this.tooltipLayout = _tooltipLayout;
		
		checkedTitles = new ArrayList<String>();
		loadingTitles = new ArrayList<String>();
	}
	@Override
	public int getCount() {
		return this.items.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.manga_cell_de, null);
			
			holder = new ViewHolder();
			
			holder.titleView = (TextView) convertView.findViewById(R.id.txtManga);
			holder.updateView = (TextView) convertView.findViewById(R.id.txtUpdate);
			holder.chaptersView = (TextView) convertView.findViewById(R.id.txtChapters);
			holder.viewsView = (TextView) convertView.findViewById(R.id.txtViews);
			holder.descView = (TextView) convertView.findViewById(R.id.txtDesc);
			holder.coverView = (ImageView) convertView.findViewById(R.id.imgManga);
			holder.newView = (ImageView) convertView.findViewById(R.id.imgNew);
			holder.favoriteView = (ImageView) convertView.findViewById(R.id.imgFavorites);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbxManga);
			holder.showButton = (ImageButton) convertView.findViewById(R.id.btnShow);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Records the row's current position so CoverTask can later tell whether the recycled row
		// now shows another item.
		holder.position = position;
		
		MangaInfo manga = this.items.get(position);
		// Set before the branch so rows that are still loading also show their title, with &amp;
		// turned back into &.
		holder.titleView.setText(manga.title.replaceAll("&amp;", "&"));
		
		// details not loaded yet: load them in the background once per title
		if (manga.url.isEmpty() && !loadingTitles.contains(manga.title)) {
			// An empty url means the details are not loaded yet; a title already in loadingTitles
			// falls to the else branch and is drawn with the fields it has.
			holder.coverView.setImageResource(R.drawable.loading);
			holder.chaptersView.setText("");
			holder.descView.setText(context.getString(R.string.loading_name));
			holder.viewsView.setText("");
			// CoverTask reads the holder from the row tag in its constructor, which works because
			// the tag was set above.
			new CoverTask(convertView, manga).executeOnExecutor(AppExecutors.executor);
			
			loadingTitles.add(manga.title);
		} else {
			final View rowView = convertView;
			
			final SwipeLayout layout = (SwipeLayout) convertView.findViewById(R.id.swipe);
			layout.setShowMode(ShowMode.PullOut);
			layout.setClickToClose(true);
			// A left drag is added only when the manga has chapters; the right drag is always
			// added.
			if (manga.chapters.size() > 0)
				layout.addDrag(DragEdge.Left, convertView.findViewById(R.id.bottom_wrapper));
			layout.addDrag(DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper2));
			
			final ImageButton favoriteButton = (ImageButton) layout.findViewById(R.id.btnFavorites);
			final ImageButton readButton = (ImageButton) layout.findViewById(R.id.btnRead);
			// The holder stays with the recycled row, so this flag keeps one swipe listener per
			// row; the listener finds its buttons through the layout it receives, not through a
			// position.
			if (!holder.swipeListenerAdded) {
			holder.swipeListenerAdded = true;
			layout.addSwipeListener(new SimpleSwipeListener() {
		        @Override
		        public void onOpen(SwipeLayout layout) {
		        	YoYo.with(Techniques.Tada)
					.duration(500)
					.playOn(layout.findViewById(R.id.btnFavorites));
		        	YoYo.with(Techniques.Tada)
					.duration(500)
					.playOn(layout.findViewById(R.id.btnRead));
		        }
		        
		    });
			}
			
			// readAll stays true when every chapter is read, and also when there are no chapters;
			// with 3 chapters and one unread, the unread icon and tag 0 are used.
			boolean readAll = true;
			for (ChapterInfo chapter : manga.chapters) {
				if (!chapter.read) {
					readAll = false;
				}
			}
			if (readAll) {
				readButton.setImageResource(R.drawable.read);
				readButton.setTag(1);
			} else {
				readButton.setImageResource(R.drawable.unread);
				readButton.setTag(0);
			}
			
			// Favorite state is read from storage on each bind and copied into manga.isFavorite,
			// which drives the badge further down.
			ArrayList<String> favorites = AppStorage.getInstance(context).getStringList("FAVORITES");
			if (favorites.contains(manga.title)) {
				favoriteButton.setImageResource(R.drawable.favorites_icon);
				favoriteButton.setTag(1);
				manga.isFavorite = true;
			} else {
				favoriteButton.setImageResource(R.drawable.unfavorites_icon);
				favoriteButton.setTag(0);
				manga.isFavorite = false;
			}
			
			if (selectionMode) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(checkedTitles.contains(manga.title));
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}
			
			// Any field that contains the site name is blanked in the MangaInfo itself, so the
			// change outlasts this bind.
			if (manga.description.contains("niadd.com")) {
				manga.description = "";
			}
			if (manga.latestChapter.contains("niadd.com")) {
				manga.latestChapter = "";
			}
			if (manga.views.contains("niadd.com")) {
				manga.views = "";
			}
			if (manga.title.contains("niadd.com")) {
				manga.title = "";
			}
			
			// Set again because the title may have just been blanked.
			holder.titleView.setText(manga.title.replaceAll("&amp;", "&"));
			if ( !(manga.updated == null || manga.updated.isEmpty()) ) {
				holder.updateView.setVisibility(View.VISIBLE);
				holder.updateView.setText(manga.updated);
			} else {
				// INVISIBLE rather than GONE keeps the row's layout space.
				holder.updateView.setVisibility(View.INVISIBLE);
			}
			holder.chaptersView.setText(manga.latestChapter);
			holder.viewsView.setText(manga.views);
			holder.descView.setText(manga.description);
			
			// The show button appears only when a tooltip layout was given and the description has
			// at least 100 characters; its tag carries the full text for showDescription.
			if (tooltipLayout != null && manga.description.length() >= 100) {
				holder.showButton.setVisibility(View.VISIBLE);
				holder.showButton.setTag(manga.description);
				holder.showButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDescription(v);
					}
				});
			} else {
				holder.showButton.setVisibility(View.INVISIBLE);
			}
			
			// Covers are cached by the file name title + ".jpg" in coverPath; on a cache miss,
			// CoverImageTask gets the url, the file name and the directory.
			String cover = manga.title + ".jpg";
			Bitmap coverBitmap = AppStorage.loadBitmap(cover, AppStorage.coverPath);
			if (coverBitmap != null) {
				holder.coverView.setImageBitmap(coverBitmap);
			} else {
				new CoverImageTask(holder.coverView).executeOnExecutor(AppExecutors.executor, manga.coverUrl, cover, AppStorage.coverPath);
			}
			
			// Outside selection mode the background follows selectedPosition; in selection mode it
			// follows the check box state, which was set from checkedTitles above.
			if (! selectionMode) {
				if (position == selectedPosition) {
					convertView.setBackgroundColor(0xFFCCCCCC);
				} else {
					convertView.setBackgroundColor(0x00000000);
				}
			
			} else {
				// Replaced on every bind; the item is looked up by position when the click
				// happens.
				holder.checkBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MangaInfo manga = items.get(position);
						
						CheckBox cb = (CheckBox) v;
						if (cb.isChecked()) {
							
							checkedTitles.add(manga.title);
							
							((View) cb.getParent()).setBackgroundColor(0xFFCCCCCC);
						} else {
							checkedTitles.remove(manga.title);
							
							((View) cb.getParent()).setBackgroundColor(0x00000000);
						}
					}
				});
				if (holder.checkBox.isChecked()) {
					convertView.setBackgroundColor(0xFFCCCCCC);
				} else {
					convertView.setBackgroundColor(0x00000000);
				}	
			}
			if (manga.isNew) {
				holder.newView.setVisibility(View.VISIBLE);
			} else {
				holder.newView.setVisibility(View.INVISIBLE);
			}
			
			if (manga.isFavorite) {
				holder.favoriteView.setVisibility(View.VISIBLE);
			} else {
				holder.favoriteView.setVisibility(View.INVISIBLE);
			}
			
			// A fresh listener on each bind; layout and rowView are captured so the click closes
			// the swipe and updates this row's badge.
			readButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					YoYo.with(Techniques.Shake)
					.duration(500)
					.playOn(v);
					
					layout.close(true);
					
					// The changes are made to, and saved from, the MangaInfo returned by
					// reloadManga for this item.
					MangaInfo manga = AppStorage.reloadManga(items.get(position));
					
					ImageButton readButton = (ImageButton) v;
					
					ViewHolder holder = (ViewHolder) rowView.getTag();
					
					// Tag 0 means currently unread: every chapter is marked read, isNew is cleared
					// and the badge hidden; tag 1 reverses all three, and both paths save.
					if ((Integer) readButton.getTag() == 0) {
						readButton.setImageResource(R.drawable.read);
						readButton.setTag(1);
						holder.newView.setVisibility(View.INVISIBLE);
						
						manga.isNew = false;
						for (ChapterInfo chapter : manga.chapters) {
							chapter.read = true;
						}
						MangaStorage.saveManga(manga);
					} else {
						readButton.setImageResource(R.drawable.unread);
						readButton.setTag(0);
						holder.newView.setVisibility(View.VISIBLE);
						
						manga.isNew = true;
						for (ChapterInfo chapter : manga.chapters) {
							chapter.read = false;
						}
						MangaStorage.saveManga(manga);
					}
				}
			});
			
			favoriteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					YoYo.with(Techniques.Shake)
					.duration(500)
					.playOn(v);
					
					layout.close(true);
					
					MangaInfo manga = items.get(position);
					
					ImageButton favoriteButton = (ImageButton) v;
					
					ViewHolder holder = (ViewHolder) rowView.getTag();
					
					// Adding first removes any earlier copy, so the title appears once and goes to
					// the front of the list; the other branch only removes it.
					if ((Integer) favoriteButton.getTag() == 0) {
						ArrayList<String> favorites = AppStorage.getInstance(context).getStringList("FAVORITES");
						
						favorites.remove(manga.title);
						favorites.add(0, manga.title);
						AppStorage.getInstance(context).putStringList("FAVORITES", favorites);
						
						favoriteButton.setImageResource(R.drawable.favorites_icon);
						favoriteButton.setTag(1);
						
						holder.favoriteView.setVisibility(View.VISIBLE);
					} else {
						ArrayList<String> favorites = AppStorage.getInstance(context).getStringList("FAVORITES");
						
						favorites.remove(manga.title);
						AppStorage.getInstance(context).putStringList("FAVORITES", favorites);
						
						favoriteButton.setImageResource(R.drawable.unfavorites_icon);
						favoriteButton.setTag(0);
						
						holder.favoriteView.setVisibility(View.INVISIBLE);
					}
					
					if (removeOnUnfavorite) {
						items.remove(position);
					}
					// The redraw reads FAVORITES again, so every row's icon and badge match the
					// stored list.
					self.notifyDataSetChanged();
				}
			});
			
			// Taps are detected on contentLayout by TapListener, apart from the swipe gestures.
			TapListener tapListener = new TapListener(this.context) {
				@Override
				public void onTap() {
					YoYo.with(Techniques.Shake)
					.duration(200)
					.playOn(rowView);
					
					MangaInfo manga = items.get(position);
					if (! selectionMode) {
						selectedPosition = position;
						
						rowView.setBackgroundColor(0xFFCCCCCC);
						// The manga reaches DetailActivity through this static field, not through
						// intent extras.
						DetailActivity.manga = manga;
						Intent intent = new Intent(context, DetailActivity.class);
						context.startActivity(intent);
					} else {
						ViewHolder holder = (ViewHolder) rowView.getTag();
						// In selection mode a tap toggles the check box and keeps checkedTitles
						// and the background in step with it.
						holder.checkBox.setChecked(!holder.checkBox.isChecked());
						
						if (holder.checkBox.isChecked()) {
							checkedTitles.add(manga.title);
							rowView.setBackgroundColor(0xFFCCCCCC);
						} else {
							checkedTitles.remove(manga.title);
							rowView.setBackgroundColor(0x00000000);
						}
					}
					
					// Any tooltip that is showing is removed on every tap.
					if (tooltipLayout != null) {
						tooltipLayout.removeAllViews();
					}
				}
			};
			
			convertView.findViewById(R.id.contentLayout).setOnTouchListener(tapListener);
		}
		return convertView;
	}
	
	private class ViewHolder {
		TextView titleView;
		TextView updateView;
		TextView chaptersView;
		TextView viewsView;
		TextView descView;
		ImageView coverView, newView, favoriteView;
		ImageButton showButton;
		CheckBox checkBox;
		int position;
		/**
		 * Set once the swipe listener has been added to this holder's row.
		 */
		boolean swipeListenerAdded;
	}
	
	/**
	 * Plays an animation, removes any tooltip and shows a new one with the text from the button's
	 * tag; any exception is printed and swallowed.
	 */
	private void showDescription(View v) {
		try {
			YoYo.with(Techniques.Wave)
			.duration(500)
			.playOn(v);
			
			if (tooltipLayout != null) {
				tooltipLayout.removeAllViews();

				String text = (String) v.getTag();
				ToolTip toolTip = new ToolTip()
					.withText(text)
					.withColor(Color.DKGRAY)
					.withShadow()
					.withAnimationType(ToolTip.AnimationType.FROM_TOP);
				tooltipLayout.showToolTipForView(toolTip, v);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills in the details of a manga that was bound with an empty url; the constructor records
	 * the holder and its position at creation.
	 */
	private class CoverTask extends AsyncTask<Void, Void, MangaInfo> {
		private ViewHolder holder;
		private View itemView;
		private MangaInfo manga;
		private int position;
		
		public CoverTask(View itemView, MangaInfo manga) {
			this.itemView = itemView;
			this.holder = (ViewHolder) itemView.getTag();
			this.position = holder.position;
			this.manga = manga;
		}
		
		@Override
		protected void onPreExecute() {
			holder.descView.setText(context.getString(R.string.loading_name));
		}
		@Override
		protected MangaInfo doInBackground(Void... params) {
			// Runs on the executor thread and loads the stored manga by title.
			return AppStorage.loadManga(manga.title);
		}
		protected void onPostExecute(MangaInfo m) {
			// Details are copied only if the loaded copy has a url; otherwise the row's manga
			// keeps its empty url.
			if (! m.url.isEmpty()) {
				AppStorage.copyDetails(manga, m); // on the UI thread: the row's manga is shown
			}
			this.updateFragment(null);
		};
		
		protected void updateFragment(Void result) {
			try {
				
				// With a url, whichever of the four fragment types sits in R.id.container
				// refreshes the recorded position; without one, the row shows the default cover
				// and an empty description only if it still holds that position. A context that is
				// not a FragmentActivity throws, and the exception is caught and printed.
				if (! manga.url.isEmpty()) {
					Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
					if (fragment instanceof HomeFragment) {
						((HomeFragment) fragment).refreshItem(position);
					} else if (fragment instanceof DownloadListFragment) {
						((DownloadListFragment) fragment).refreshItem(position);
					} else if (fragment instanceof RecentFragment) {
						((RecentFragment) fragment).refreshItem(position);
					} else if (fragment instanceof FavoritesFragment) {
						((FavoritesFragment) fragment).refreshItem(position);
					}
				} else if (holder.position == position) {
					holder.descView.setText("");
					holder.coverView.setImageResource(R.drawable.placeholder);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
