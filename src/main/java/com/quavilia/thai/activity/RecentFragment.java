/*
 * Shows recently opened manga in their stored "RECENT" order, wrapped by a MoPub ad adapter that
 * inserts native ads. onCreateView sets up the list around an empty items list shared with the
 * adapter. onResume requests ads, then either starts RecentLoadTask when that list is empty or
 * rebinds the visible rows. The task resolves each stored name through MangaStorage on a pool
 * thread and refills the shared list on the UI thread. The clear action empties both the stored
 * list and the shown list.
 */
package com.quavilia.thai.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.thai.adapter.MangaListAdapter2;
import com.quavilia.thai.common.AppSettings;
import com.quavilia.thai.common.MangaItem;
import com.quavilia.thai.common.MangaStorage;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;

public class RecentFragment extends Fragment {

	private ListView listView;
	/**
	 * Shared with the adapter and only changed in place, so the adapter's reference stays valid.
	 */
	private ArrayList<MangaItem> items;
	private MangaListAdapter2 adapter;
	/**
	 * Loading footer, shown until the first load completes.
	 */
	private View footerView;
	private MoPubAdAdapter adAdapter;
	
	public RecentFragment(){
		//Empty Constructor
	}
	
	public static RecentFragment newInstance() {
		return new RecentFragment();
	}
	
	/**
	 * Rebinds one on-screen row by passing its current child view to getView for reuse; positions
	 * count ad rows, and rows off screen are skipped.
	 */
	public void refreshItemView(int itemIndex) {
	    if (itemIndex <= listView.getLastVisiblePosition() && itemIndex >= listView.getFirstVisiblePosition()) {
	        // first item is index 0
	        View theView = listView.getChildAt(itemIndex - listView.getFirstVisiblePosition());
	        listView.getAdapter().getView(itemIndex, theView, listView);
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recent, container, false);
		// Needed so the clear action reaches onOptionsItemSelected.
		setHasOptionsMenu(true);
		
		listView = (ListView) view.findViewById(R.id.mangaList);
		items = new ArrayList<MangaItem>();
		footerView = inflater.inflate(R.layout.loading, null, false);
		
		adapter = new MangaListAdapter2(getActivity(), items, -1, null);
		
		listView.addFooterView(footerView);
		
		final MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());
		final MoPubNativeAdPositioning.MoPubServerPositioning positioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, positioning);
        adAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);
		listView.setAdapter(adAdapter);
		
		return view;
	}
	
	@Override
	public void onResume() {
		if (!AppSettings.adsDisabled) {
			try {
		        final RequestParameters mRequestParameters = new RequestParameters.Builder().build();
		        adAdapter.loadAds(AppSettings.nativeAdUnitId, mRequestParameters);
			} catch (Throwable e) {
		        e.printStackTrace();
		    }
		}
		
		// An empty list, including a cleared one, triggers a fresh load on each resume; otherwise
		// only the visible rows are rebound.
		if (items.size() == 0) {
			new RecentLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			int start = listView.getFirstVisiblePosition();
		    for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++) {
		    	refreshItemView(i);
		    }
		}
		super.onResume();
	}
	
	public void resetAds() {
		if (AppSettings.adsDisabled) {
	        adAdapter.clearAds();
			adAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		int id = item.getItemId();
		// Stores an empty list and empties items in place, so no reload is needed to show the
		// cleared state.
		if (id == R.id.action_clear) {
			AppSettings.getInstance(getActivity()).putStringList("RECENT", new ArrayList<String>());
			AppSettings.listsChanged = true;
			items.clear();
			adapter.notifyDataSetChanged();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Reports section 4 to the host; the cast throws ClassCastException if the host is not a
		// MainActivity.
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(4);
	}

	/**
	 * Applies no sorting, so rows follow the stored list order.
	 */
	private class RecentLoadTask extends AsyncTask< String, Void, ArrayList< MangaItem > > {
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected ArrayList< MangaItem > doInBackground(String... params) {
			ArrayList< MangaItem > items = new ArrayList< MangaItem >();
			try {
				ArrayList<String> list = AppSettings.getInstance(getActivity()).getStringList("RECENT");
				for (String name : list) {
					MangaItem mangaItem = MangaStorage.getManga(name);
					// Names with no stored entry or an empty url become placeholder items that
					// carry only the name.
					if (mangaItem == null || mangaItem.url.isEmpty()) {
						mangaItem = new MangaItem();
						mangaItem.name = name;
						items.add(mangaItem);
					} else {
						items.add(mangaItem);
					}
				}
			} catch (Exception e) {
				// On failure, the items collected so far are still returned and shown.
				e.printStackTrace();
			}
			return items;
		}
		
		@Override
		protected void onPostExecute(ArrayList< MangaItem > arg0) {
			showRecent(arg0);
		}

		/**
		 * Runs on the UI thread: copies results into the shared list and removes the footer only
		 * while one is attached.
		 */
		protected void showRecent(ArrayList< MangaItem > arg0) {
			RecentFragment.this.items.clear();
			RecentFragment.this.items.addAll(arg0);
			RecentFragment.this.adapter.notifyDataSetChanged();
			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(RecentFragment.this.footerView);
			}
		}
	}
}
