/*
 * Shows the recently viewed titles from the stored "RECENT" list in a MoPub-wrapped list. onResume
 * requests ads, then either starts RecentLoadTask when items is empty or rebinds the visible rows.
 * The task resolves each stored title through MangaStore off the UI thread, and showRecent
 * replaces the contents of items and removes the loading footer. The clear action empties the
 * stored list and the shown list together.
 */
package com.quavilia.chinese.activity;

import android.app.Activity;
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

import java.util.ArrayList;

public class RecentFragment extends Fragment {

	private ListView listView;

	private MangaAdapter adapter;
	private ArrayList<MangaInfo> items;
	private MoPubAdAdapter adAdapter;
	private View footerView;

	public RecentFragment() {
	}

	public static RecentFragment newInstance() {
		RecentFragment fragment = new RecentFragment();
		return fragment;
	}

	/**
	 * Rebinds a visible row in place. id minus the first visible position gives the child index,
	 * so id 4 with first visible 2 uses child 2; ids off screen are ignored.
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
				.inflate(R.layout.fragment_recent, container, false);
		setHasOptionsMenu(true);

		listView = (ListView) view.findViewById(R.id.mangaList);
		items = new ArrayList<MangaInfo>();

		// Shows a loading row until showRecent removes it.
		footerView = inflater.inflate(R.layout.loading, null, false);
		adapter = new MangaAdapter(getActivity(), items, -1, null);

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

		final MoPubNativeAdPositioning.MoPubServerPositioning mPositioning = MoPubNativeAdPositioning
				.serverPositioning();

		// The list uses the ad adapter, which wraps the manga adapter, so positions include ad
		// rows.
		adAdapter = new MoPubAdAdapter(getActivity(), adapter, mPositioning);
		adAdapter.registerAdRenderer(mRenderer);

		listView.setAdapter(adAdapter);

		return view;
	}

	@Override
	public void onResume() {
		// Ad request errors are caught so that they don't block loading the list.
		if (!AppPrefs.removeAdsPurchased) {
			try {
				final RequestParameters mRequestParameters = new RequestParameters.Builder()
						.build();
				adAdapter.loadAds(AppPrefs.nativeAdUnitId, mRequestParameters);
			} catch (final Throwable t) {
				t.printStackTrace();
			}
		}

		// An empty list, including one just cleared, reloads from storage. Otherwise only the
		// visible rows are rebound.
		if (items.size() == 0) {
			new RecentLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
		// Does nothing unless removeAdsPurchased is set.
		if (AppPrefs.removeAdsPurchased) {
			adAdapter.clearAds();
			adAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// Empties the stored list and the shown items together, so no reload is needed, and sets
		// AppPrefs.listsChanged.
		if (id == R.id.action_clear) {
			AppPrefs.getAppPreferences(getActivity()).putStringList("RECENT",
					new ArrayList<String>());
			AppPrefs.listsChanged = true;
			items.clear();
			adapter.notifyDataSetChanged();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).setSectionTitle(4);
	}

	private class RecentLoadTask extends
			AsyncTask<String, Void, ArrayList<MangaInfo>> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<MangaInfo> doInBackground(final String... urls) {
			return loadRecent(urls);
		}

		@Override
		protected void onPostExecute(final ArrayList<MangaInfo> result) {
			showRecent(result);
		}

		/**
		 * Keeps the stored order. An exception stops the loop and returns the entries collected up
		 * to that point.
		 */
		protected ArrayList<MangaInfo> loadRecent(final String... urls) {
			final ArrayList<MangaInfo> mylist = new ArrayList<MangaInfo>();
			try {
				ArrayList<String> recent;
				recent = AppPrefs.getAppPreferences(getActivity()).getStringList("RECENT");
				for (final String t : recent) {
					MangaInfo item = MangaStore.findManga(t);

					// fall back to a title-only entry when no stored details exist
					if (item == null || item.url.isEmpty()) {
						item = new MangaInfo();
						item.title = t;
					}

					mylist.add(item);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}

			return mylist;
		}

		/**
		 * Runs on the UI thread. It replaces the contents because each load returns the whole
		 * list, and the footer count check avoids a second removal.
		 */
		protected void showRecent(final ArrayList<MangaInfo> result) {
			items.clear();
			items.addAll(result);
			adapter.notifyDataSetChanged();
			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(footerView);
			}
		}
	}

}
