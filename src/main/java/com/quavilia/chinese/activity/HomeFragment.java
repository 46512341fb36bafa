/*
 * Shows a paged catalogue scraped from a web listing and loads the next page when the user scrolls
 * to the bottom. onCreateView builds the MoPub-wrapped adapter over items, builds the base URL
 * from the list filter and the stored sort, and starts HomeLoadTask for page 1; the scroll
 * listener starts later pages. loading, currentPage and maxPage are shared between the listener
 * and the task: the listener sets loading and increments currentPage before it starts a task.
 * showPage clears loading, rolls the page back on failure and removes the footer once no pages
 * remain. fetchPage uses Jsoup to parse the page count and the entries, skipping any entry whose
 * URL is already listed.
 */
package com.quavilia.chinese.activity;

import android.app.Activity;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {

	/**
	 * Upper page bound; fetchPage raises it whenever the pagination links show a higher number.
	 */
	private int maxPage = 1;
	private int currentPage = 1;
	private String url = "";
	/**
	 * Blocks a second load while one is running; set before each task starts and cleared in
	 * showPage.
	 */
	private boolean loading;

	/**
	 * Falls back to AppPrefs.currentActivity when getActivity returns null at view creation.
	 */
	private Activity activity;

	private ListView listView;

	private MangaAdapter adapter;
	private ArrayList<MangaInfo> items;

	private View footerView;
	private MoPubAdAdapter adAdapter;

	public HomeFragment() {
		// Required empty public constructor
	}

	public static HomeFragment newInstance() {
		HomeFragment fragment = new HomeFragment();
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_home, container,
				false);

		currentPage = 1;
		// A seed value that fetchPage can only raise, never lower: if the pagination shows at most
		// 3, maxPage stays 5.
		maxPage = 5;
		// Stays true until the first page arrives, so scroll events during the initial load don't
		// start page 2.
		loading = true;

		activity = getActivity();
		if (activity == null) {
			activity = AppPrefs.currentActivity;
		}

		listView = (ListView) view.findViewById(R.id.mangaList);
		items = new ArrayList<MangaInfo>();

		ToolTipRelativeLayout tooltipRelativeLayout = (ToolTipRelativeLayout)view.findViewById(R.id.tooltipRelativeLayout);

		adapter = new MangaAdapter(activity, items, -1, tooltipRelativeLayout);

		footerView = inflater.inflate(R.layout.loading, null, false);
		listView.addFooterView(footerView);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView view,
					final int scrollState) {

			}

			@Override
			public void onScroll(final AbsListView view,
					final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
				// totalItemCount includes the footer and ad rows. Example: first visible 10 plus 8
				// visible gives lastInScreen 18; with a total of 18 the bottom has been reached.
				if (totalItemCount > 0) {
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if (lastInScreen == totalItemCount && !loading) {// this
																		// means
																		// the
																		// user
																		// is
																		// at
																		// the
																		// bottom
																		// of
																		// the
																		// page
						// load more list items:
						if (maxPage > currentPage) {
							// Set on the UI thread before the task starts, so later scroll
							// callbacks already see a load in progress.
							loading = true;
							currentPage++;
							new HomeLoadTask().executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, url,
									String.valueOf(currentPage));
						}
					}
				}
			}
		});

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

		adAdapter = new MoPubAdAdapter(activity, adapter, mPositioning);
		adAdapter.registerAdRenderer(mRenderer);

		listView.setAdapter(adAdapter);

		/* load data */

		final String sort = getContext()
				.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE).getString(
						"MANGA_SORT", AppPrefs.sortValues[0]);

		// fetchPage appends the page number and then "?app=1" to this base for each request. The
		// sort defaults to the first of AppPrefs.sortValues.
		url = String.format("http://www.dm5.com/manhua-list%s-lm2-%s-size20-p",
				AppPrefs.listFilter, sort);
		new HomeLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				url, String.valueOf(currentPage));

		return view;
	}

	/**
	 * Rebinds a visible row in place. id minus the first visible position is the child index; ids
	 * off screen are ignored.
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
	public void onResume() {
		if (!AppPrefs.removeAdsPurchased) {
			try {
				final RequestParameters mRequestParameters = new RequestParameters.Builder()
						.build();
				adAdapter.loadAds(AppPrefs.nativeAdUnitId,
						mRequestParameters);
			} catch (final Throwable t) {
				t.printStackTrace();
			}
		}

		// Makes every visible row rebind when the fragment comes back.
		listView.invalidateViews();
		super.onResume();
	}

	public void resetAds() {
		if (AppPrefs.removeAdsPurchased) {
			// adAdapter is still null if onCreateView has not run yet.
			if (adAdapter != null) {
				adAdapter.clearAds();
				adAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The section title is set only for the unfiltered list.
		if (AppPrefs.listFilter.isEmpty()) {
			((MainActivity) activity).setSectionTitle(1);
		}
	}

	private class HomeLoadTask extends
			AsyncTask<String, Void, List<MangaInfo>> {
		@Override
		protected void onPreExecute() {
			loading = true;
		}

		@Override
		protected List<MangaInfo> doInBackground(final String... urls) {
			return fetchPage(urls);
		}

		@Override
		protected void onPostExecute(final List<MangaInfo> result) {
			showPage(result);
		}

		/**
		 * Runs on a pool thread; urls[0] is the base URL and urls[1] the page number. A failed
		 * fetch or parse returns null so showPage can roll the page back, while an entry that
		 * fails to parse is only skipped.
		 */
		protected List<MangaInfo> fetchPage(final String... urls) {
			final List<MangaInfo> mylist = new ArrayList<MangaInfo>();
			List<String> favorites = AppPrefs.getAppPreferences(activity)
					.getStringList("FAVORITES");
			try {
				final String urlstr = urls[0] + urls[1] + "?app=1";
				Document doc = null;
				// The two requests differ only in the Accept-Language header, which is sent when
				// the adult setting is on.
				if (!AppPrefs.isAdultEnabled(getContext())) {
					doc = Jsoup
							.connect(urlstr)
							.userAgent(
									"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36")
							.timeout(60 * 1000).get();
				} else {
					doc = Jsoup
							.connect(urlstr)
							.userAgent(
									"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36")
							.header("Accept-Language", "en-US,en;q=0.8,vi;q=0.6")
							.timeout(60 * 1000).get();
				}

				final Element body = doc.body();

				// Every numeric link text in the pagination block is treated as a page number, and
				// the highest one raises maxPage.
				final Element page = body.getElementById("search_fy");

				if (page != null) {
					final Elements a = page.getElementsByTag("a");

					for (final Element link : a) {
						final String text = link.text();
						if (StringUtil.isNumeric(text)) {
							final int newPage = Integer.parseInt(text);
							if (maxPage < newPage) {
								maxPage = newPage;
							}
						}
					}
				}

				final Elements items = body.getElementsByClass("list_nr");

				for (final Element item : items) {
					try {
					final Element img = item.getElementsByTag("img").first();
					final Element a = item.getElementsByTag("a").first();
					final Element list_about = item
							.getElementsByClass("list_about").first();

					final Element redzi = item.getElementsByClass("redzi")
							.first();
					final Element list_xx = item.getElementsByClass("list_xx")
							.first();
					// Takes the fifth list_xxx element. An entry with fewer throws, and the inner
					// catch skips it.
					final Element list_xxx = list_xx.getElementsByClass(
							"list_xxx").get(4);
					final Element b = list_xxx.getElementsByTag("a").first();
					final Element author = list_xx.getElementsByTag("a")
							.first();

					final String name = a.attr("title");
					String link = a.attr("href");

					// Relative links get the site host put in front.
					if (!link.startsWith("http://")) {
						link = "http://www.dm5.com" + link; 
					}

					final String team = author.text().trim();
					final String teamlink = "http://www.dm5.com" + author.attr("href");

					final String thumbnail = img.attr("src");
					// Strips the fixed label from the description text.
					final String description = list_about.text().replaceAll(
							"简介：", "");
					final String status = redzi.text().trim();
					String type = "";
					if (b != null) {
						type = b.text().trim();
					}

					final MangaInfo m = new MangaInfo();
					m.title = name;
					m.url = link;
					m.description = description;
					m.genres = type;
					m.author = team;
					m.authorUrl = teamlink;
					m.coverUrl = thumbnail;
					m.status = status;
					// Favorite status is matched by title, the same key the stored favorites list
					// holds.
					m.isFavorite = favorites.contains(name);
					boolean existed = false;
					// Dedupes by URL against the entries already shown and against those collected
					// from this page, so overlapping pages don't repeat entries.
					for (final MangaInfo i : HomeFragment.this.items) {
						if (i.url.contentEquals(m.url)) {
							existed = true;
							break;
						}
					}
					if (!existed) {
						for (final MangaInfo i : mylist) {
							if (i.url.contentEquals(m.url)) {
								existed = true;
								break;
							}
						}
					}

					if (!existed) {
						mylist.add(m);
					}
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
				return null;
			}

			return mylist;
		}

		protected void showPage(final List<MangaInfo> result) {
			// null means the fetch failed. Undoing the increment makes the next scroll retry the
			// same page, and the toast is shown only while a context is attached.
			if (result == null) {
				currentPage--;
				loading = false;
				if (getContext() != null)
					Toast.makeText(getContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
				return;
			}
			// An empty page ends paging. The footer is nulled so that it is removed only once.
			if (result.isEmpty()) {
				if (footerView != null) {
					listView.removeFooterView(footerView);
					footerView = null;
				}
			} else {

				items.addAll(result);
				adapter.notifyDataSetChanged();
				// Jumps back to the top only for the first page.
				if (currentPage == 1) {
					listView.setSelection(0);
				}
			}

			// Once currentPage reaches maxPage the scroll listener starts no more loads, so the
			// footer is no longer needed.
			if (currentPage >= maxPage) {
				if (footerView != null) {
					listView.removeFooterView(footerView);
					footerView = null;
				}
			}

			loading = false;
		}
	}
}
