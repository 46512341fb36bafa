/*
 * Shows paged search results for the title and category saved in AppPrefs as an endless list, with
 * native ads mixed into the rows. onCreateView builds the query URL and requests page 1, the
 * scroll listener requests each later page, and SearchPageLoader parses each page off the UI
 * thread and appends new items in showResults. The loading flag, currentPage and maxPage keep one
 * request running at a time and stop paging at the last page.
 */
package com.quavilia.chinese.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.quavilia.chinese.adapter.MangaAdapter;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchResultFragment extends Fragment {

	public static SearchResultFragment newInstance() {
		SearchResultFragment fragment = new SearchResultFragment();
		return fragment;
	}

	private ListView listView;
	private ArrayList<MangaInfo> results;
	private MangaAdapter adapter;
	private MoPubAdAdapter adAdapter;

	/**
	 * maxPage only grows while the pager is parsed, except that an empty page caps it at
	 * currentPage; paging continues while maxPage > currentPage.
	 */
	private int maxPage = 1;
	private int currentPage = 1;
	private String baseUrl = "";
	private View footerView;
	/**
	 * True while a page request is in flight; set before each request and cleared in showResults,
	 * it stops the scroll listener from starting overlapping loads.
	 */
	private boolean loading;

	public SearchResultFragment() {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_search, container, false);

		// Reset because onCreateView can run again on the same instance; loading starts true since
		// page 1 is requested at the end of this method.
		currentPage = 1;
		maxPage = 1;
		loading = true;

		listView = (ListView) view.findViewById(R.id.lstDetail);
		results = new ArrayList<>();
		ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout)view.findViewById(R.id.tooltipRelativeLayout);
		adapter = new MangaAdapter(getActivity(), results, -1, toolTipRelativeLayout);
		// Loading row under the items; showResults removes it once the last page is reached.
		footerView = inflater.inflate(R.layout.loading, null, false);
		listView.addFooterView(footerView);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last visible row is the last row, footer and ad rows included,
				// e.g. 10 first + 5 visible == 15 total. currentPage is advanced before the task
				// starts, so the task is given the new page number.
				if (firstVisibleItem + visibleItemCount == totalItemCount && !loading && maxPage > currentPage) {
					loading = true;
					currentPage++;
					new SearchPageLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{baseUrl, String.valueOf(currentPage)});
				}
			}
		});
		ViewBinder binder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
				.titleId(R.id.native_title)
				.textId(R.id.native_text)
				.iconImageId(R.id.native_icon_image)
				.callToActionId(R.id.native_cta)
				.privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
				.build();
		MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(binder);
		// Ad slots come from the ad server; the ListView sees the wrapping adapter, so its row
		// count includes ads.
		MoPubNativeAdPositioning.MoPubServerPositioning positioning = MoPubNativeAdPositioning.serverPositioning();
		adAdapter = new MoPubAdAdapter(getActivity(), adapter, positioning);
		adAdapter.registerAdRenderer(renderer);
		listView.setAdapter(adAdapter);

		// The URL ends with the page parameter so the loader only appends the page number; spaces
		// in the title become + and a -cg suffix is dropped from the category.
		baseUrl = String.format("http://www.dm5.com/search?title=%s&language=1&t=0&ft=0&time=0&cg=%s&by=0&page=",
				Uri.encode(AppPrefs.searchTitle, " ").replaceAll(" ", "+"),
				AppPrefs.searchCategory.replace("-cg", ""));

		new SearchPageLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{baseUrl, String.valueOf(currentPage)});

		return view;
	}

	@Override
	public void onResume() {
		// Ads are requested on every resume unless removed; any failure is only logged, so
		// resuming always continues to super.onResume.
		if (!AppPrefs.removeAdsPurchased) {
			try {
				RequestParameters requestParameters = new RequestParameters.Builder()
						.build();

				adAdapter.loadAds(AppPrefs.adUnitId, requestParameters);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private class SearchPageLoader extends AsyncTask {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchPage((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResults((List) result);
		}

		protected List<MangaInfo> fetchPage(String... params) {
			List<MangaInfo> list = new ArrayList<>();
			// Entries are marked favorite by title, not by URL.
			List favorites = AppPrefs.getAppPreferences(getActivity()).getStringList("FAVORITES");
			try {
				String url = params[0] + params[1];
				Document document;
				// Adult mode adds a cookie and a language header; both paths use a 60-second
				// timeout.
				if (!AppPrefs.isAdultEnabled(getContext())) {
					document = Jsoup
						.connect(url)
						.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
						.timeout(60000)
						.get();
				} else {
					document = Jsoup
						.connect(url)
						.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
						.header("Accept-Language", "en-US,en;q=0.8,vi;q=0.6")
						.cookie("isAdult", "1")
						.timeout(60000)
						.get();
				}
				Element body = document.body();
				// Every numeric link text in the pager can raise maxPage: links 1, 2, 3 and a
				// non-numeric next link leave it at 3. Without a pager the current value stays.
				Element pager = body.getElementsByClass("pager").first();
				if (pager != null) {
					Elements pageLinks = pager.getElementsByTag("a");
					for (Element elem : pageLinks) {
						String pageNumber = elem.text();
						if (StringUtil.isNumeric(pageNumber)) {
							int maxPage = Integer.parseInt(pageNumber);
							if (SearchResultFragment.this.maxPage < maxPage) {
								SearchResultFragment.this.maxPage = maxPage;
							}
						}
					}
				}
				// Fields are picked by position among each item's value elements, the third as
				// author and the fourth as view count. Any exception ends the parse, and the items
				// collected so far are still returned.
				Elements mangaElements = body.getElementsByClass("midBar").first().getElementsByClass("item");
				for (Element elem : mangaElements) {
					Element detailUrl = elem.getElementsByClass("title").first();
					Element image = elem.getElementsByTag("img").first();
					Element view = elem.getElementsByClass("value").get(3);
					Element descElem = elem.getElementsByClass("info").first();
					Element authorElem = elem.getElementsByClass("value").get(2);
					Element tagElements = elem.select("a.value.red").first();
					String title = detailUrl.text().trim();
					String mangaUrl = detailUrl.attr("href");
					if (!mangaUrl.startsWith("http://"))
						mangaUrl = "http://www.dm5.com" + mangaUrl;
					String latestTitle = tagElements.text().trim();
					String latestUrl = tagElements.attr("href");
					latestUrl = "http://www.dm5.com" + latestUrl;
					String imageUrl = image.attr("src");
					String desc = descElem.text().replaceAll("内容简介：", "");
					String viewNumber = view.text().trim();
					String author = "";
					if (authorElem != null) {
						author = authorElem.text().trim();
					}
					MangaInfo manga = new MangaInfo();
					manga.title = title;
					manga.url = mangaUrl;
					manga.description = desc;
					manga.author = author;
					manga.latestChapter = latestTitle;
					manga.latestChapterUrl = latestUrl;
					manga.coverUrl = imageUrl;
					manga.views = viewNumber;
					manga.isFavorite = favorites.contains(title);
					// An item is skipped if its URL is already shown or appeared earlier on this
					// page, so paging never adds a duplicate row.
					boolean found = false;
					for (MangaInfo manga2 : results) {
						if (manga2.url.contentEquals(manga.url)) {
							found = true;
							break;
						}
					}
					if (!found) {
						for (MangaInfo manga2 : list) {
							if (manga2.url.contentEquals(manga.url)) {
								found = true;
								break;
							}
						}
						if (!found) {
							list.add(manga);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		protected void showResults(List<MangaInfo> result) {
			// A failed request steps currentPage back so scrolling can request it again. An empty
			// page is taken as the end: maxPage drops to currentPage so scrolling requests
			// nothing more. The toast is skipped once the fragment has no context.
			if (result == null) {
				if (currentPage > 1)
					currentPage--;
				if (getContext() != null)
					Toast.makeText(getContext(), "Failed to load results!", Toast.LENGTH_SHORT).show();
			} else if (result.isEmpty()) {
				maxPage = currentPage;
				if (getContext() != null)
					Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
			} else {
				results.addAll(result);
				adapter.notifyDataSetChanged();
				// Only the first page scrolls the list back to the top.
				if (currentPage == 1) {
					listView.setSelection(0);
				}
			}
			loading = false;
			// footerView is set to null after removal, so the footer is removed at most once.
			if (currentPage >= maxPage && footerView != null) {
				listView.removeFooterView(footerView);
				footerView = null;
			}
		}
	}
}
