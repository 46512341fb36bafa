/*
 * Shows the user's favorite titles in a list wrapped by a MoPub ad adapter, with a loading footer
 * that stays until the first load finishes. onCreateView builds the views and the adapter chain
 * over mangaItems. onResume requests ads, then either starts FavoritesLoadTask when mangaItems is
 * empty or rebinds the visible rows. The task reads the "FAVORITES" string list, resolves each
 * title through MangaStore, sorts by a stored preference and hands the result back on the UI
 * thread, where it replaces the contents of mangaItems. The options menu toggles the adapter's
 * selection mode; on confirm it removes the selected titles from the stored list and reloads.
 */
package com.quavilia.chinese.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavilia.chinese.adapter.MangaAdapter;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.chinese.common.MangaStore;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FavoritesFragment extends Fragment {

	private ListView listView;

	private MangaAdapter adapter;
	/**
	 * Filled in place by showResults, which then notifies the adapter built over it.
	 */
	private ArrayList<MangaInfo> mangaItems;
	private MoPubAdAdapter adAdapter;
	private View footerView;

	public FavoritesFragment() {
	}

	public static FavoritesFragment newInstance() {
		FavoritesFragment fragment = new FavoritesFragment();
		return fragment;
	}

	/**
	 * Rebinds one row in place when it is on screen. id is a list position, and subtracting the
	 * first visible position turns it into a child index: id 7 with first visible 5 uses child 2.
	 * Positions outside the visible range are ignored because no child view exists for them.
	 */
	public void refreshItem(final int id) {
		if (id > listView.getLastVisiblePosition()
				|| id < listView.getFirstVisiblePosition()) {
			return;
		}
		final int pos = id - listView.getFirstVisiblePosition();
		final View view = listView.getChildAt(pos);
		listView.getAdapter().getView(id, view, listView);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater
				.inflate(R.layout.fragment_favorites, container, false);

		// Needed so onOptionsItemSelected receives the edit, cancel and ok actions.
		setHasOptionsMenu(true);

		listView = (ListView) view.findViewById(R.id.mangaList);
		mangaItems = new ArrayList<MangaInfo>();

		// Shows a loading row until showResults removes it after the first load.
		footerView = inflater.inflate(R.layout.loading, null, false);
		adapter = new MangaAdapter(getActivity(), mangaItems, -1, null);
		adapter.selectionMode = false;
		adapter.removeOnUnfavorite = true;

		// Added before setAdapter, which older platform versions require for footers.
		listView.addFooterView(footerView);
		final MoPubStaticNativeAdRenderer mRenderer = new MoPubStaticNativeAdRenderer(
				new ViewBinder.Builder(R.layout.short_native_ad_list_item)
						.titleId(R.id.native_title)
						.textId(R.id.native_text)
						.iconImageId(R.id.native_icon_image)
						.callToActionId(R.id.native_cta)
						.privacyInformationIconImageId(
								R.id.native_privacy_information_icon_image)
						.build());

		// Ad slot positions come from the server rather than from fixed indexes.
		final MoPubNativeAdPositioning.MoPubServerPositioning mPositioning = MoPubNativeAdPositioning
				.serverPositioning();

		// The list uses the ad adapter, which wraps the manga adapter, so list positions include
		// ad rows.
		adAdapter = new MoPubAdAdapter(getActivity(), adapter, mPositioning);
		adAdapter.registerAdRenderer(mRenderer);

		listView.setAdapter(adAdapter);

		return view;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.action_edit) {
			adapter.selectionMode = true;
		}
		if (id == R.id.action_cancel) {
			adapter.selectionMode = false;
		}

		// List.remove drops only the first match of each selected title. After saving, the task
		// reloads from storage so the rows match what was stored.
		if (id == R.id.action_ok) {
			ArrayList<String> items;
			items = AppPrefs.getAppPreferences(getActivity()).getStringList("FAVORITES");
			for (final String t : adapter.selectedTitles) {
				items.remove(t);
			}

			AppPrefs.getAppPreferences(getActivity()).putStringList("FAVORITES", items);
			AppPrefs.listsChanged = true;

			adapter.selectionMode = false;
			new FavoritesLoadTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Runs for every menu item, so toggling selection mode also redraws the rows.
		adapter.notifyDataSetChanged();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {

		// Ad request errors are caught and printed so that they don't stop the list from loading.
		if (!AppPrefs.removeAdsPurchased) {
			try {
				final RequestParameters mRequestParameters = new RequestParameters.Builder()
						.build();
				adAdapter.loadAds(
						AppPrefs.nativeAdUnitId,
						mRequestParameters);
			} catch (final Throwable t) {
				t.printStackTrace();
			}
		}

		// An empty list means nothing has loaded yet, or there are no favorites, so the task runs
		// again. Otherwise only the visible rows are rebound, to pick up changes made while the
		// fragment was away.
		if (mangaItems.size() == 0) {
			new FavoritesLoadTask()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			final int maxVisibleId = listView.getLastVisiblePosition();
			final int minVisibleId = listView.getFirstVisiblePosition();
			for (int i = minVisibleId; i <= maxVisibleId; i++) {
				refreshItem(i);
			}
		}
		super.onResume();
	}

	public void resetAds() {
		// Clears ads already placed, but only once removeAdsPurchased is set; otherwise does
		// nothing.
		if (AppPrefs.removeAdsPurchased) {
			adAdapter.clearAds();
			adAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).setSectionTitle(2);
	}

	/**
	 * loadFavorites appends to this task's items field, so each run needs a new task instance, as
	 * every call site creates.
	 */
	private class FavoritesLoadTask extends
			AsyncTask<String, Void, ArrayList<MangaInfo>> {
		ArrayList<MangaInfo> items = new ArrayList<MangaInfo>();

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<MangaInfo> doInBackground(final String... urls) {
			return loadFavorites(urls);
		}

		@Override
		protected void onPostExecute(final ArrayList<MangaInfo> result) {
			showResults(result);
		}

		/**
		 * Runs on a pool thread. Any exception stops the loop or the sort and returns whatever was
		 * collected so far.
		 */
		protected ArrayList<MangaInfo> loadFavorites(final String... urls) {
			try {
				ArrayList<String> favorites;
				favorites = AppPrefs.getAppPreferences(getActivity()).getStringList("FAVORITES");
				for (final String t : favorites) {
					MangaInfo item = MangaStore.findManga(t);

					// fall back to a title-only entry when no stored details exist
					if (item == null || item.url.isEmpty()) {
						item = new MangaInfo();
						item.title = t;
					}

					items.add(item);
				}

				final SharedPreferences prefs = getContext()
						.getSharedPreferences("MangaChineseInfo",
								Context.MODE_PRIVATE);
				// Sort key 1 sorts by title and 2 by update time, newest first. Any other value,
				// including the default 3, keeps the stored order.
				final int sort = prefs.getInt("OTHER_SORT", 3);

				switch (sort) {
				case 1:
					final Comparator<MangaInfo> compTitle = new Comparator() {

						@Override
						public int compare(final Object obj1, final Object obj2) {
							return compareByTitle((MangaInfo) obj1,
									(MangaInfo) obj2);
						}

						public int compareByTitle(final MangaInfo a,
								final MangaInfo b) {
							// String.compareTo orders by UTF-16 code units, not by locale
							// collation.
							return a.title.compareTo(b.title);
						}
					};
					Collections.sort(items, compTitle);
					break;
				case 2:
					// Taken once so that every unparseable update time compares as the same
					// instant.
					final Date now = new Date();
					final Comparator<MangaInfo> compDate = new Comparator() {
						@Override
						public int compare(final Object obj1, final Object obj2) {
							return compareByDate((MangaInfo) obj1,
									(MangaInfo) obj2);
						}

						public int compareByDate(final MangaInfo a,
								final MangaInfo b) {
							Date dateA;
							final SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							try {
								// A missing or malformed time falls back to now, which is later
								// than any past time, so such entries sort to the top.
								dateA = sdf.parse(a.updateTime);
							} catch (final Exception e) {
								dateA = now;
								e.printStackTrace();
							}

							Date dateB;
							try {
								dateB = sdf.parse(b.updateTime);
							} catch (final Exception e) {
								dateB = now;
								e.printStackTrace();
							}
							// Comparing B to A reverses the natural order, so later times come
							// first.
							return dateB.compareTo(dateA);
						}
					};

					Collections.sort(items, compDate);
					break;
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}

			return items;
		}

		/**
		 * Replaces the contents instead of appending, since every load returns the full favorites
		 * list. The footer count check stops a second load from removing the footer again.
		 */
		protected void showResults(final ArrayList<MangaInfo> result) {
			mangaItems.clear();
			mangaItems.addAll(result);
			adapter.notifyDataSetChanged();

			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(footerView);
			}
		}
	}

}
