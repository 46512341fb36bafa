/*
 * Binds MangaInfo entries to swipeable list rows showing a cover, title, update date, chapter
 * count, rating and description. Swipe-out buttons toggle read state and favorite membership. A
 * row whose entry has an empty url first shows a loading state while a MangaDetailsTask looks the
 * title up; when found, the details are copied into the entry and the hosting fragment is asked to
 * refresh that position. Descriptions come from the entry itself, from the MangaDesc shared
 * preferences, or from a DescriptionLoader. The public flags and lists are read on every bind and
 * tap, so callers change them and then redraw.
 */
package com.quavilia.english.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.quavilia.english.activity.DetailActivity;
import com.quavilia.english.activity.DownloadListFragment;
import com.quavilia.english.activity.FavoritesFragment;
import com.quavilia.english.activity.HomeFragment;
import com.quavilia.english.activity.RecentFragment;
import com.quavilia.english.common.DescriptionLoader;
import com.quavilia.english.common.ImageDownloadTask;
import com.quavilia.english.common.MangaInfo;
import com.quavilia.english.common.MangaInfo.ChapterInfo;
import com.quavilia.english.common.MangaStore;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.english.common.TapListener;
import com.quavilia.manga_reader.R;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MangaAdapter extends BaseAdapter {

	/**
	 * When true, rows show checkboxes and taps toggle a title in selectedTitles instead of opening
	 * the detail screen.
	 */
	public boolean selectionMode = false;
	/**
	 * When true, a click on a row's favorites button removes that row from the list, whichever way
	 * the favorite state changes.
	 */
	public boolean removeOnUnfavorite = false;
	public boolean showTooltips = false;
	
	private Context context;
	private List<MangaInfo> mangas;
	private LayoutInflater inflater;
	private MangaAdapter adapter = this;

	/**
	 * Row drawn gray while not in selection mode. A tap that opens details moves it to the tapped
	 * row.
	 */
	private int selectedPosition;

	/**
	 * Selected rows are kept by title, so a checkbox state is restored correctly when its view is
	 * recycled for another row.
	 */
	public List<String> selectedTitles;
	/**
	 * Titles whose detail lookup has been started. This class adds to it and never removes from
	 * it.
	 */
	public List<String> loadingTitles;
	/**
	 * May be null; each use checks for that before showing or clearing tooltips.
	 */
	private ToolTipRelativeLayout tooltipLayout;

	/**
	 * The list is kept by reference, so removing a row on unfavorite also changes the caller's
	 * list.
	 */
	public MangaAdapter(Context context, ArrayList<MangaInfo> mangas, int selectedPosition, ToolTipRelativeLayout tooltipLayout)
	{
		this.context = context;
		this.mangas = mangas;
		inflater = LayoutInflater.from(this.context);
		this.selectedPosition = selectedPosition;
		this.tooltipLayout = tooltipLayout;
		selectedTitles = new ArrayList<>();
		loadingTitles = new ArrayList<>();
	}

	@Override
	public int getCount() {
		return mangas.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MangaViewHolder holder;

		// Views are cached in a holder on first inflation and reused afterwards. holder.position
		// is rewritten on every bind so a pending MangaDetailsTask can tell whether the row now
		// shows another entry.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.manga_cell, null);
			holder = new MangaViewHolder();

			holder.titleView = (TextView) convertView.findViewById(R.id.txtManga);
			holder.updateView = (TextView) convertView.findViewById(R.id.txtUpdate);
			holder.chaptersView = (TextView) convertView.findViewById(R.id.txtChapters);
			holder.viewsView = (TextView) convertView.findViewById(R.id.txtViews);
			holder.descView = (TextView) convertView.findViewById(R.id.txtDesc);
			holder.coverView = (ImageView) convertView.findViewById(R.id.imgManga);
			holder.newBadge = (ImageView) convertView.findViewById(R.id.imgNew);
			holder.favoriteBadge = (ImageView) convertView.findViewById(R.id.imgFavorites);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbxManga);
			holder.showButton = (ImageButton) convertView.findViewById(R.id.btnShow);
			holder.position = position;
			convertView.setTag(holder);

		} else {

			holder = (MangaViewHolder) convertView.getTag();
			holder.position = position;
		}

		final MangaInfo manga = mangas.get(position);
		// Turns the HTML entity &amp; back into a plain ampersand for display.
		holder.titleView.setText(manga.title.replaceAll("&amp;", "&"));

		// Only the first bind of an entry with an empty url starts a lookup. Once its title is in
		// loadingTitles, later binds take the full branch below even while the url is still empty.
		if(manga.url.isEmpty() && !loadingTitles.contains(manga.title))
		{
			holder.coverView.setImageResource(R.drawable.loading);
			holder.chaptersView.setText("");
			holder.descView.setText(context.getString(R.string.loading_name));
			holder.viewsView.setText("");

			// load manga details
			new MangaDetailsTask(convertView, manga).executeOnExecutor(AppExecutors.executor);
			// Recorded right after starting the task so the next bind of the same title does not
			// queue a second lookup.
			loadingTitles.add(manga.title);
		}
		else {

			final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe);
			swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
			swipeLayout.setClickToClose(true);

			// check chapter list size
			if (manga.chapters.size() > 0) {

				// The left-edge panel is attached only when the entry has at least one chapter.
				// The right-edge panel is always attached.
				swipeLayout.addDrag(SwipeLayout.DragEdge.Left, convertView.findViewById(R.id.bottom_wrapper));
			}
			swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper2));
			final ImageButton favorites = (ImageButton) swipeLayout.findViewById(R.id.btnFavorites);
			final ImageButton read = (ImageButton) swipeLayout.findViewById(R.id.btnRead);

			// The tag marks a swipe layout that already has its listener. Without it, every bind
			// of a recycled row would add another listener and play the animation once more per
			// bind.
			if (swipeLayout.getTag(R.id.swipe) == null) {
			swipeLayout.setTag(R.id.swipe, Boolean.TRUE);
			swipeLayout.addSwipeListener(new SimpleSwipeListener() {
				@Override
				public void onOpen(SwipeLayout layout) {

					YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
					YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
				}
			});
			}

			// A single unread chapter clears allRead. An empty chapter list leaves it true, so the
			// button shows the read icon.
			boolean allRead = true;
			for (ChapterInfo chapter : manga.chapters) {
				allRead = chapter.read ? allRead : false;
			}
			if (allRead) {
				read.setImageResource(R.drawable.read);
				// Tag 1 or 0 records the current state. The click handler reads it to decide which
				// way to toggle.
				read.setTag(1);

			} else {
				read.setImageResource(R.drawable.unread);
				read.setTag(0);
			}

			// Favorite state is re-read from the FAVORITES setting on every bind, and the result
			// is written into manga.isFavorite, which drives the badge further down.
			ArrayList<String> favorites_list = MangaUtils.getSettings(context).getStringList("FAVORITES");
			if (favorites_list.contains(manga.title)) {
				favorites.setImageResource(R.drawable.favorites_icon);
				favorites.setTag(1);
				manga.isFavorite = true;

			} else {
				favorites.setImageResource(R.drawable.unfavorites_icon);
				favorites.setTag(0);
				manga.isFavorite = false;
			}

			if (selectionMode) {

				holder.checkBox.setVisibility(View.VISIBLE);
				// The checkbox state comes from selectedTitles rather than the recycled view,
				// which may still hold another row's state.
				holder.checkBox.setChecked(selectedTitles.contains(manga.title));

			} else {

				holder.checkBox.setVisibility(View.GONE);
			}

			holder.titleView.setText(manga.title.replaceAll("&amp;", "&"));

			// A null or empty lastUpdate hides the date but keeps its space in the layout.
			if (manga.lastUpdate != null && !manga.lastUpdate.isEmpty()) {
				holder.updateView.setVisibility(View.VISIBLE);
				holder.updateView.setText(manga.lastUpdate);
			} else {
				holder.updateView.setVisibility(View.INVISIBLE);
			}

			holder.chaptersView.setText(manga.chapterCount);
			holder.viewsView.setText(manga.rating);

			// The cached cover is looked up as the title plus .jpg under MangaUtils.cachePath. On
			// a miss, ImageDownloadTask is given the cover url together with that same name and
			// path.
			String thumb = manga.title + ".jpg";
			Bitmap bitmap = MangaUtils.loadThumbnail(thumb, MangaUtils.cachePath);

			if (bitmap != null) {

				holder.coverView.setImageBitmap(bitmap);

			} else{

				new ImageDownloadTask(holder.coverView).executeOnExecutor(AppExecutors.executor, manga.coverUrl, thumb, MangaUtils.cachePath);
			}

            // The button shows the description it holds as its tag, set below only when the
            // description is long.
            holder.showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showDescription(v);
                }
            });

			// The description comes from the entry when present, from the MangaDesc preferences
			// otherwise, and from a DescriptionLoader when neither has it.
			if(manga.description != null && !manga.description.isEmpty())
			{
				holder.descView.setText(manga.description);

				if (!manga.lastUpdate.isEmpty()) {

					holder.updateView.setText(manga.lastUpdate);
					holder.updateView.setVisibility(View.VISIBLE);

				} else {

					holder.updateView.setVisibility(View.INVISIBLE);
				}

				// Descriptions under 100 characters hide the button. For example, a 120-character
				// text shows it and stores the text in its tag for showDescription.
				if(manga.description.length() < 100){

					holder.showButton.setVisibility(View.INVISIBLE);

				} else {

					holder.showButton.setVisibility(View.VISIBLE);
					holder.showButton.setTag(manga.description);
				}
			}
			else {
				// MangaDesc preferences map each title to a string set holding the description and
				// the last update.
				SharedPreferences descPrefs = context.getSharedPreferences("MangaDesc", Context.MODE_PRIVATE);
				Set<String> store = descPrefs.getStringSet(manga.title, null);

				if (store == null) {
					
					// Nothing is stored yet, so loading text is shown while DescriptionLoader
					// fetches from manga.url and fills the given views itself.
					holder.descView.setText(context.getString(R.string.loading_name));

					// load manga description
					new DescriptionLoader(context, manga, holder.descView, holder.updateView, holder.showButton).executeOnExecutor(AppExecutors.executor, manga.url);

				} else {

					// A string set has no order, so it is sorted through a TreeSet. For example,
					// {"1-2 days ago", "0-A story"} sorts to "0-A story", "1-2 days ago". At least
					// two entries are required, or reading index 1 throws.
					TreeSet<String> desc_list = new TreeSet<String>(store);

					// stored values carry a numeric order prefix, strip it
					Object[] desc_set = desc_list.toArray();
					// replaceFirst removes the first run of digits followed by a dash, giving "A
					// story" and "2 days ago". Writing them into the entry lets later binds use
					// the first branch.
					manga.description = desc_set[0].toString().replaceFirst("\\d+-", "");
					manga.lastUpdate = desc_set[1].toString().replaceFirst("\\d+-", "");
					holder.descView.setText(manga.description);

					if (!manga.lastUpdate.isEmpty()) {

						holder.updateView.setText(manga.lastUpdate);
						holder.updateView.setVisibility(View.VISIBLE);

					} else {

						holder.updateView.setVisibility(View.INVISIBLE);
					}

					if(manga.description.length() < 100){

						holder.showButton.setVisibility(View.INVISIBLE);

					} else {

						holder.showButton.setVisibility(View.VISIBLE);
						holder.showButton.setTag(manga.description);
					}
				}
			}

			// Outside selection mode, the background follows selectedPosition. In selection mode,
			// it follows the checkbox.
			if (selectionMode == false) {

				if (position == selectedPosition) {
					convertView.setBackgroundColor(Color.LTGRAY);
				}
				else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}

			} else {

				// A new listener is set on every bind so the captured position matches the row's
				// current entry.
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						MangaInfo manga = mangas.get(position);

						if (((CheckBox) v).isChecked()) {
							selectedTitles.add(manga.title);
							((View) v.getParent()).setBackgroundColor(Color.LTGRAY);
						} else {

							selectedTitles.remove(manga.title);
							((View) v.getParent()).setBackgroundColor(Color.TRANSPARENT);
						}
					}
				});

				// Mirrors the checkbox state restored from selectedTitles above.
				if (holder.checkBox.isChecked()) {
					convertView.setBackgroundColor(Color.LTGRAY);
				} else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
			}

			if (manga.isNew) {
				holder.newBadge.setVisibility(View.VISIBLE);

			} else {
				holder.newBadge.setVisibility(View.INVISIBLE);
			}

			if (manga.isFavorite) {
				holder.favoriteBadge.setVisibility(View.VISIBLE);

			} else {
				holder.favoriteBadge.setVisibility(View.INVISIBLE);
			}

			// The listeners below fetch the holder from this row's tag when clicked, not the
			// holder captured at bind time.
			final View row = convertView;

			read.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					// Closes the swipe panel with animation before the state change.
					swipeLayout.close(true);

					// Update Manga
					final MangaInfo manga = MangaUtils.updateMangaInfo(mangas.get(position));
                    ImageButton button = (ImageButton) v;
                    MangaViewHolder holder = (MangaViewHolder) row.getTag();

                    // Tag 0 means at least one chapter was unread: every chapter is marked read,
                    // isNew is cleared and the new badge hidden. Tag 1 does the reverse. Either
                    // way, the entry returned by MangaUtils.updateMangaInfo is saved with
                    // MangaStore.saveManga.
                    if ((int) button.getTag() == 0) {

                        button.setImageResource(R.drawable.read);
                        button.setTag(1);
                        holder.newBadge.setVisibility(View.INVISIBLE);
                        manga.isNew = false;

                        for (ChapterInfo chapter : manga.chapters) {
							chapter.read = true;
						}
                        
                        MangaStore.saveManga(manga);

                    } else {

                        button.setImageResource(R.drawable.unread);
                        button.setTag(0);
                        holder.newBadge.setVisibility(View.VISIBLE);
                        manga.isNew = true;

                        for (ChapterInfo chapter : manga.chapters) {
							chapter.read = false;
						}

                        MangaStore.saveManga(manga);
                    }
                }
            });

			favorites.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					swipeLayout.close(true);

					// Update Favorites
					final MangaInfo manga = mangas.get(position);
                    ImageButton button = (ImageButton) v;
                    MangaViewHolder holder = (MangaViewHolder) row.getTag();

                    // Adding first removes the title, then inserts it at the front, so it never
                    // appears twice. For example, [B, A] becomes [A, B].
                    if ((int) button.getTag() == 0) {

                        ArrayList<String> favorites_list = MangaUtils.getSettings(context).getStringList("FAVORITES");
						favorites_list.remove(manga.title);
						favorites_list.add(0, manga.title);
						MangaUtils.getSettings(context).putStringList("FAVORITES", favorites_list);
                        button.setImageResource(R.drawable.favorites_icon);
                        button.setTag(1);
                        holder.favoriteBadge.setVisibility(View.VISIBLE);

                    } else {

                        ArrayList<String> favorites_list = MangaUtils.getSettings(context).getStringList("FAVORITES");
						favorites_list.remove(manga.title);
						MangaUtils.getSettings(context).putStringList("FAVORITES", favorites_list);
                        button.setImageResource(R.drawable.unfavorites_icon);
                        button.setTag(0);
                        holder.favoriteBadge.setVisibility(View.INVISIBLE);
                    }
                    
                    // Update favorites list
                    if (removeOnUnfavorite) {

						// Removes by the position captured at bind time. notifyDataSetChanged then
						// rebinds rows, so the remaining listeners pick up their new positions.
						mangas.remove(position);
					}
                    
                    notifyDataSetChanged();
                }
            });

			// A tap on the row content opens DetailActivity outside selection mode, and otherwise
			// flips the checkbox and updates selectedTitles and the background. Either way, any
			// open tooltip is cleared.
			swipeLayout.findViewById(R.id.contentLayout).setOnTouchListener(new TapListener(context) {
				@Override
				public void onTap() {

					YoYo.with(Techniques.Shake).duration(200).playOn(row);
                    MangaInfo manga = mangas.get(position);
                    
                    if (selectionMode == false) {

						// Goto Manga Detail
						selectedPosition = position;
						row.setBackgroundColor(Color.LTGRAY);
						// The entry reaches DetailActivity through a static field, which must be
						// set before the activity starts.
						DetailActivity.mangaInfo = manga;
						Intent intent = new Intent(context, DetailActivity.class);
						context.startActivity(intent);

					} else {
                        MangaViewHolder holder = (MangaViewHolder) row.getTag();
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());

                        if (holder.checkBox.isChecked()) {
                            
                            selectedTitles.add(manga.title);
                            row.setBackgroundColor(Color.LTGRAY);

                        } else {
                            
                            selectedTitles.remove(manga.title);
                            row.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }

					if(tooltipLayout != null)
						tooltipLayout.removeAllViews();
				}
			});
        }

        return convertView;
    }

    /**
     * Clears any earlier tooltip so only one shows, then displays the description stored in the
     * button's tag. Nothing is shown when tooltipLayout is null. Exceptions are printed and
     * otherwise ignored.
     */
    private void showDescription(View button){

        try {
            YoYo.with(Techniques.Wave).duration(500).playOn(button);

            if (tooltipLayout != null) {

                tooltipLayout.removeAllViews();
                String desc = (String) button.getTag();

                ToolTip toolTip = new ToolTip()
                        .withText(desc)
                        .withColor(Color.DKGRAY)
                        .withShadow()
                        .withAnimationType(ToolTip.AnimationType.FROM_TOP);
                tooltipLayout.showToolTipForView(toolTip, button);
			}

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	// Async Task to fetch manga details
	private class MangaDetailsTask extends AsyncTask<Void, Void, MangaInfo> {

		View view;
		MangaViewHolder holder;
		MangaInfo manga;
		int position;

		/**
		 * Takes the row's holder and its position at creation. Comparing holder.position with that
		 * saved position later reveals whether the view was recycled meanwhile.
		 */
		public MangaDetailsTask(View view, MangaInfo manga)
		{
			this.view = view;
			this.holder = (MangaViewHolder) view.getTag();
			this.position = holder.position;
			this.manga = manga;
		}

		@Override
		protected void onPreExecute() {

			holder.descView.setText(context.getString(R.string.loading_name));
		}

		/**
		 * Runs off the UI thread and looks the entry up by title only.
		 */
		protected MangaInfo doInBackground(Void... params) {

			return MangaUtils.findManga(manga.title);
		}

		/**
		 * Details are copied into the shown entry only when the lookup found a url. The refresh
		 * runs in both cases.
		 */
		protected void onPostExecute(MangaInfo mangaInfo) {

			if (!mangaInfo.url.isEmpty()) {

				MangaUtils.copyMangaFields(manga, mangaInfo); // on the UI thread: the row's manga is shown
			}

			refreshFragment(null);
		}

		/**
		 * If the entry now has a url, the fragment in the container is asked to refresh the saved
		 * position, with the call chosen by fragment type. Otherwise, if the row still shows that
		 * position, it clears the description and sets the placeholder cover.
		 */
		protected void refreshFragment(Void words) {

			try {
				if(!manga.url.isEmpty())
				{
					// Requires the context to be a FragmentActivity. Any other context fails the
					// cast, and the exception is printed.
					Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);

					if (fragment instanceof HomeFragment) {

						((HomeFragment) fragment).refreshItem(position);

					} else if (fragment instanceof DownloadListFragment) {

						((DownloadListFragment) fragment).refreshItemView(position);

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

	// Holds the views of one manga row
	private class MangaViewHolder {

		TextView titleView;
		TextView updateView;
		TextView chaptersView;
		TextView viewsView;
		TextView descView;
		ImageView coverView;
		ImageView newBadge;
		ImageView favoriteBadge;
		CheckBox checkBox;
        ImageButton showButton;
		/**
		 * Position this holder was last bound to, compared by MangaDetailsTask before it changes
		 * the row.
		 */
		int position;
	}

}
