/*
 * Shows the user's favorite manga in a ListView, wrapped by a MoPub ad adapter that inserts native
 * ads at positions chosen by the ad server. onCreateView builds the views around an empty items
 * list that is shared with the adapter. onResume requests ads, then either starts
 * FavoritesLoadTask when that list is empty or redraws the visible rows. The task reads the
 * "FAVORITES" string list on a pool thread, resolves each name through MangaStorage and sorts by
 * the "OTHER_SORT" preference; back on the UI thread it refills the shared list and drops the
 * loading footer. The edit menu lets checked titles be removed from the stored list, followed by a
 * reload.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FavoritesFragment extends Fragment {

	private ListView listView;
	/**
	 * Backing list handed to the adapter; it is only ever changed in place (clear, addAll), so the
	 * adapter keeps seeing the same instance.
	 */
	private ArrayList<MangaItem> items;
	private MangaListAdapter2 adapter;
	/**
	 * Loading indicator shown as a footer until the first load completes.
	 */
	private View footerView;
	/**
	 * Wraps adapter and is what the ListView is given, so list positions count ad rows and the
	 * footer as well as manga rows.
	 */
	private MoPubAdAdapter adAdapter;
	
	public FavoritesFragment(){
		//Empty Constructor
	}
	
	public static FavoritesFragment newInstance() {
		return new FavoritesFragment();
	}
	
	/**
	 * Rebinds one row in place if it is on screen, by passing its current child view to the list
	 * adapter's getView as the view to reuse; off-screen rows are left to normal recycling.
	 * Example: first visible position 10 and index 12 reuse child 2.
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
		View view = inflater.inflate(R.layout.fragment_favorites, container, false);
		// Needed so onOptionsItemSelected receives the edit, cancel and ok actions.
		setHasOptionsMenu(true);
		
		listView = (ListView) view.findViewById(R.id.mangaList);
		items = new ArrayList<MangaItem>();
		footerView = inflater.inflate(R.layout.loading, null, false);
		
		adapter = new MangaListAdapter2(getActivity(), items, -1, null);
		adapter.editMode = false;
		adapter.favoritesMode = true;
		
		// Footer is added before setAdapter, which older platform versions require for footer
		// views.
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
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		int id = item.getItemId();
		// The checks are independent, and every selection ends in notifyDataSetChanged so rows
		// redraw in or out of edit mode.
		if (id == R.id.action_edit) {
			adapter.editMode = true;
		}
		if (id == R.id.action_cancel) {
			adapter.editMode = false;
		}
		if (id == R.id.action_ok) {
			// Each checked title is removed by value; List.remove(Object) drops only the first
			// match and ignores titles that are not present. The list is then reloaded from
			// storage rather than edited in memory, so the screen matches what was saved.
			ArrayList<String> list = AppSettings.getInstance(getActivity()).getStringList("FAVORITES");
			for (String name : adapter.checkedTitles) {
				list.remove(name);
			}
			AppSettings.getInstance(getActivity()).putStringList("FAVORITES", list);
			AppSettings.listsChanged = true;
			adapter.editMode = false;
			new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		adapter.notifyDataSetChanged();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		// Any Throwable from ad loading is caught and logged so the favorites still load.
		if (!AppSettings.adsDisabled) {
			try {
				final RequestParameters mRequestParameters = new RequestParameters.Builder().build();
		        adAdapter.loadAds(AppSettings.nativeAdUnitId, mRequestParameters);
			} catch (Throwable e) {
		        e.printStackTrace();
		    }
		}
		
		// An empty list triggers a load, so an empty favorites list is reloaded on every resume;
		// otherwise only on-screen rows are rebound, e.g. positions 4 to 9 give six
		// refreshItemView calls.
		if (items.size() == 0) {
			new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			int start = listView.getFirstVisiblePosition();
		    for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++) {
		    	refreshItemView(i);
		    }
		}
		super.onResume();
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Reports section 2 to the host; the cast throws ClassCastException if the host is not a
		// MainActivity.
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(2);
	}
	
	/**
	 * Acts only once ads are disabled: removes placed ads and refreshes so manga rows close up.
	 */
	public void resetAds() {
		if (AppSettings.adsDisabled) {
	        adAdapter.clearAds();
			adAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Ignores its String params. Each run fills its own items list, which stays separate from the
	 * fragment's list until showFavorites copies it across.
	 */
	private class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList< MangaItem >> {
		ArrayList< MangaItem > items = new ArrayList< MangaItem >();
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected ArrayList< MangaItem > doInBackground(String... params) {
			try {
				ArrayList<String> list = AppSettings.getInstance(getActivity()).getStringList("FAVORITES");
				for (String name : list) {
					MangaItem mangaItem = MangaStorage.getManga(name);
					// A name with no stored entry or an empty url still appears, as a placeholder
					// item holding only the name.
					if (mangaItem == null || mangaItem.url.isEmpty()) {
						mangaItem = new MangaItem();
						mangaItem.name = name;
						items.add(mangaItem);
					} else {
						items.add(mangaItem);
					}
				}
				
				// 1 sorts by name, 2 by last update with the newest first, and 3 (the default) or
				// any other value keeps the stored order.
				int other_sort = getContext().getSharedPreferences("MangaThaiInfo", 0).getInt("OTHER_SORT", 3);
		        switch(other_sort) {
		        case 1:
		            Comparator<MangaItem> comparator = new Comparator<MangaItem>() {
		                @Override
		                public int compare(MangaItem lhs, MangaItem rhs) {
		                    return compareByTitle(lhs, rhs);
		                }
		                public int compareByTitle(MangaItem lhs, MangaItem rhs) {
		                    // String.compareTo is case-sensitive and orders by code unit, so
		                    // "Zeta" sorts before "alpha".
		                    return lhs.name.compareTo(rhs.name);
		                }
		            };
		            Collections.sort(items, comparator);
		            break;
		        case 2:
		            comparator = new Comparator<MangaItem>() {
		                @Override
		                public int compare(MangaItem lhs, MangaItem rhs) {
		                    return compareByDate(lhs, rhs);
		                }
		                final Date now = new Date(); // one time for all unparsable dates, so the order stays consistent
		                public int compareByDate(MangaItem lhs, MangaItem rhs) {
		                    // Expects a month abbreviation, day and year in the default locale;
		                    // values that fail to parse count as the shared "now", so they sort
		                    // ahead of all past dates.
		                    SimpleDateFormat curFormater = new SimpleDateFormat("MMM dd, yyyy");
		                    Date dateObj1 = null;
		                    try {
		                    	dateObj1 = curFormater.parse(lhs.lastUpdate);
		                    } catch (ParseException e) {
		                    	dateObj1 = now;
		                        e.printStackTrace();
		                    }
		                    Date dateObj2 = null;
		                    try {
		                    	dateObj2 = curFormater.parse(rhs.lastUpdate);
		                    } catch (ParseException e) {
		                    	dateObj2 = now;
		                        e.printStackTrace();
		                    }
		                    // Arguments are swapped to sort newest first: if rhs is later than
		                    // lhs, compareTo is positive, so rhs is placed first.
		                    return dateObj2.compareTo(dateObj1);
		                }
		            };
		            Collections.sort(items, comparator);
		            break;
		        case 3:
		        default:
		            break;
		        }
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return items;
		}
		
		@Override
		protected void onPostExecute(ArrayList< MangaItem > arg0) {
			showFavorites(arg0);
		}

		/**
		 * Runs on the UI thread. Contents are replaced rather than the list object, so the
		 * adapter's reference stays valid. The footer is removed only while one is attached, so
		 * this happens on the first completed load.
		 */
		protected void showFavorites(ArrayList< MangaItem > arg0) {
			FavoritesFragment.this.items.clear();
			FavoritesFragment.this.items.addAll(arg0);
			FavoritesFragment.this.adapter.notifyDataSetChanged();
			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(FavoritesFragment.this.footerView);
			}
		}
	}
}
