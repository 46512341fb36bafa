/*
 * Shows a paged catalogue of manga scraped from a web listing, loaded as the user scrolls, with
 * native ads mixed in. onCreateView builds a base URL from the category setting and the
 * "MANGA_SORT" preference, then starts HomePageLoadTask for page 1; the scroll listener requests
 * the next page when the last row comes into view. The loading flag, currentPage and maxPage are
 * shared by the listener and the task, so that one page request runs at a time and requests stop
 * at the last known page. Each task fetches the base URL plus the page number with Jsoup, raises
 * maxPage from the pager, turns each entry block into a MangaItem, and showPage appends the
 * results on the UI thread.
 */
package com.quavilia.thai.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.quavilia.manga_reader.R;
import com.quavilia.thai.adapter.MangaListAdapter2;
import com.quavilia.thai.common.AppSettings;
import com.quavilia.thai.common.MangaItem;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class HomeFragment extends Fragment {
	private ListView listView;
	private ArrayList<MangaItem> items;
	/**
	 * Falls back to AppSettings.currentActivity when getActivity is null; the task uses it for
	 * preferences and toasts.
	 */
	private Activity activity;
	private MangaListAdapter2 adapter;
	private View footerView;
	/**
	 * True while a page request is in flight; while it is set, the scroll listener starts no
	 * further request.
	 */
	private boolean loading;
	/**
	 * Set to 5 in onCreateView and raised to the largest page number found in the pager; it is
	 * never lowered.
	 */
	private int maxPage = 1;
	private int currentPage = 1;
	/**
	 * Ends in the sort segment and a slash, so the page number is appended directly.
	 */
	private String baseUrl = "";
	private MoPubAdAdapter adAdapter;
	
	public HomeFragment() {
		//Empty constructor
	}

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		
		// Reset whenever the view is rebuilt; setting loading to true keeps the scroll listener
		// idle until page 1 arrives.
		currentPage = 1;
		maxPage = 5;
		loading = true;
		
		activity = getActivity();
        if (activity == null) {
            activity = AppSettings.currentActivity;
        }
        
        listView = (ListView) view.findViewById(R.id.mangaList);
		items = new ArrayList<MangaItem>();
		ToolTipRelativeLayout mToolTipFrameLayout =
                (ToolTipRelativeLayout) view.findViewById(R.id.tooltipRelativeLayout);
		adapter = new MangaListAdapter2(activity, items, -1, mToolTipFrameLayout);
		
		footerView = inflater.inflate(R.layout.loading, null, false);
		listView.addFooterView(footerView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() { 
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
 
            }
         
            @Override
            public void onScroll(AbsListView view,
            		int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
 
                // Fires when the last row, counting the footer and ads, is on screen. Example:
                // first 20 + visible 8 == total 28, not loading and currentPage 2 < maxPage 5, so
                // page 3 is requested. currentPage is advanced before the request, and showPage
                // rolls it back on failure.
                if (firstVisibleItem + visibleItemCount == totalItemCount
                        && !loading
                        && maxPage > currentPage) {
                	loading = true;
                	currentPage++;
                	//load
    				new HomePageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(currentPage));
                }
            }
        });
		
		final MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());
		final MoPubNativeAdPositioning.MoPubServerPositioning positioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(activity, adapter, positioning);
        adAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);
		listView.setAdapter(adAdapter);

			//niceoppai.net
			baseUrl = "http://www.niceoppai.net/manga_list/all/any/most-popular/";
			// A non-empty category URL replaces the default listing. In both cases the sort option
			// is appended with a slash: sort "x" gives the base followed by "x/".
			if (!AppSettings.categoryUrl.isEmpty()) {
				baseUrl = AppSettings.categoryUrl;
			}
			String strSort = activity
					.getSharedPreferences("MangaThaiInfo", 0)
					.getString("MANGA_SORT", AppSettings.sortOptions[3]);
			baseUrl = baseUrl + String.format("%s/", strSort);
			//load
			new HomePageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(currentPage));

		return view;
	}
	
	/**
	 * Rebinds one visible row in place through the list adapter, reusing its current child view;
	 * the index is a ListView position, which counts ad rows.
	 */
	public void refreshItemView(int itemIndex) {
	    if (itemIndex <= listView.getLastVisiblePosition() && itemIndex >= listView.getFirstVisiblePosition()) {
	        // first item is index 0
	        View theView = listView.getChildAt(itemIndex - listView.getFirstVisiblePosition());
	        listView.getAdapter().getView(itemIndex, theView, listView);
	    }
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
		
		// Rebinds all visible rows from the current data; no page is fetched again.
		listView.invalidateViews();
		
		super.onResume();
	}
	
	public void resetAds() {
		// Does nothing while ads are enabled, or if adAdapter is still null because onCreateView
		// has not run.
		if (AppSettings.adsDisabled && adAdapter != null) {
	        adAdapter.clearAds();
	        adAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Section 1 is reported only for the default listing, not when a category URL is set.
		if (AppSettings.categoryUrl.isEmpty()) {
			((MainActivity) activity).onSectionAttached(1);
		}
	}
	
	// Description: Fetches HTML content in a background thread
	private class HomePageLoadTask extends AsyncTask<String, Void, List< MangaItem >> {
		@Override
		protected void onPreExecute() {
			loading = true;
		}
		
		@Override
		protected List< MangaItem > doInBackground(String... params) {
			List< MangaItem > items = new ArrayList< MangaItem >();
			// Descriptions are looked up by exact title in the "MangaDesc" preferences, and
			// favorites are matched by exact title.
			SharedPreferences sharedPreferencesDesc = activity.getSharedPreferences("MangaDesc", 0);
			List<String> favoritesList = AppSettings.getInstance(activity).getStringList("FAVORITES");
			try {
				// The page number is appended to the base: a base ending in "x/" with page "3"
				// gives a URL ending in "x/3". The timeout is 60000 ms.
				Document doc = Jsoup.connect(params[0]+params[1]).timeout(60000).get();
				Element body = doc.body();
				// Numeric li texts in the first "pgg" element under "sct_content" raise maxPage;
				// other texts are skipped, and a missing element leaves maxPage unchanged.
				Element sctContent = body.getElementById("sct_content");
				if (sctContent != null) {
					Element sct = sctContent.getElementsByClass("pgg").first();
					if (sct != null) {
						for (Element ele : sct.getElementsByTag("li")) {
							String value = ele.text();
							if (StringUtil.isNumeric(value)) {
								int intValue = Integer.parseInt(value);
								if (maxPage < intValue) {
									maxPage = intValue;
								}
							}
						}
					}
				}
				
				for (Element mangaDiv : body.getElementsByClass("nde")) {
					// Try block per entry: an entry without an img, link or views element throws
					// here and is skipped, and the remaining entries are still read.
					try {
					Element img = mangaDiv.getElementsByTag("img").first();
					Element alink = mangaDiv.getElementsByTag("a").last();
					Element views = mangaDiv.getElementsByClass("vws").first();
					
					String title = alink.text();
					String url = alink.attr("href");
					String image = img.attr("src");
					// Keeps the alt text after the last " - " (the greedy match), e.g. "Title - Ch
					// 10" gives "Ch 10"; text without " - " stays unchanged.
					String latest = img.attr("alt").replaceAll(".* - ", "");
					DecimalFormat df = new DecimalFormat("#,###,###");
					// Keeps only the digits, then regroups them: "12,345 views" becomes "12345",
					// then "12,345 views". Text with no digits makes Long.valueOf throw, and the
					// entry is skipped.
					String viewsNumber = views.text().replaceAll("[^\\d]", "");
					viewsNumber = df.format(Long.valueOf(viewsNumber)) + " views";
					
					MangaItem mangaItem = new MangaItem();
					mangaItem.name = title;
					mangaItem.url = url;
					mangaItem.imageUrl = image;
					mangaItem.latestChapter = latest;
					mangaItem.views = viewsNumber;
					mangaItem.description = sharedPreferencesDesc.getString(title, "");
					mangaItem.favorite = favoritesList.contains(title);
					items.add(mangaItem);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return items;
		}
		
		@Override
		protected void onPostExecute(List< MangaItem > arg0) {
			showPage(arg0);
		}

		protected void showPage(List< MangaItem > arg0) {
			// null undoes the page increment so a later scroll retries the same page; an empty
			// result is treated as the end and removes the footer for good; otherwise the items
			// are appended. loading is cleared in every case.
			if (arg0 == null) {
				currentPage--;
				Toast.makeText(activity, "Unable to load page", Toast.LENGTH_SHORT).show();
			} else if (arg0.isEmpty()) {
				if (footerView != null) {
					listView.removeFooterView(footerView);
					footerView = null;
				}
			} else {
				items.addAll(arg0);
				adapter.notifyDataSetChanged();
				// Only the first page resets the scroll to the top.
				if (currentPage == 1) {
					listView.setSelection(0);
				}
			}
			loading = false;
		}
	}
}
