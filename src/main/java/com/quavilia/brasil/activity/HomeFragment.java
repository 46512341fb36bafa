/*
 * Shows a paged, endlessly scrolling list of manga scraped from a listing page, with native ads
 * placed among the rows by a MoPub adapter that wraps the list adapter. onCreateView picks the
 * listing URL from shared preferences or MangaUtils.listUrl and starts a MangaListLoader for page
 * 1. The scroll listener starts the next page whenever the last row is visible and no load is
 * running. Each loader fetches and parses its page off the UI thread, then addResults appends new
 * items to mangaItems, updates maxPage and the loading flag, and drops the loading footer once no
 * pages remain. If the fetched page is a captcha, a hidden WebView is shown so the user can solve
 * it, and the resulting cookies are stored before the activity is recreated.
 */
package com.quavilia.brasil.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ListView;

import com.quavilia.brasil.adapter.FavoritesAdapter;
import com.quavilia.brasil.common.HttpFetcher;
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class HomeFragment extends Fragment {
    private Activity activity;
    private ListView listView;
    private WebView webView;
    private View footerView;
    /**
     * Keeps page loads from overlapping. It is set in onCreateView and in each onPreExecute, and
     * cleared at the end of addResults; the scroll listener starts a load only while it is false.
     */
    private boolean loading;
    private FavoritesAdapter adapter;
    private MoPubAdAdapter adAdapter;
    private ArrayList<Manga> mangaItems;
    /**
     * Highest page number known to exist. fetchMangas raises it from the pager links, addResults
     * may lower it to currentPage for some listings, and scrolling stops loading once currentPage
     * reaches it.
     */
    private int maxPage = 1;
    /**
     * 1-based page of the last load started. It is incremented before each scroll-triggered load
     * and decremented again when that load fails.
     */
    private int currentPage = 1;
    private String baseUrl = "";

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Set defaults
        currentPage = 1;
        // maxPage starts at 5, so scrolling can request pages 2 to 5 before any pager has been
        // parsed.
        maxPage = 5;
        loading = true;
        activity = getActivity();
        // getActivity() can return null here, so MangaUtils.currentActivity is the fallback. The
        // adapter, the preferences read and the UI-thread posts made during fetches all use this
        // field.
        if (activity == null) {
            activity = MangaUtils.currentActivity;
        }

        listView = (ListView) rootView.findViewById(R.id.mangaList);
        webView = (WebView) rootView.findViewById(R.id.webView);
        // The WebView stays hidden unless fetchMangas finds a captcha page. It runs JavaScript and
        // sends a desktop browser user agent when it is shown.
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");
        mangaItems = new ArrayList<>();
        ToolTipRelativeLayout tooltipRelativeLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.tooltipRelativeLayout);
        // mangaItems is passed to the adapter here and grown later by addResults, which then calls
        // notifyDataSetChanged.
        adapter = new FavoritesAdapter(activity, mangaItems, -1, tooltipRelativeLayout);
        // The footer marks that more pages may follow. addResults removes it and nulls the field,
        // and the null keeps it from being removed twice.
        footerView = inflater.inflate(R.layout.loading, null, false);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last visible row is the last row the list holds, counting ad rows and the
                // footer. For example, firstVisibleItem 12 and visibleItemCount 9 with
                // totalItemCount 21 gives 12 + 9 = 21, so a load may start.
                if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                    // At the bottom of the list
                    if (!loading && maxPage > currentPage) {
                        loading = true;
                        // The counter advances before the load starts, and addResults reverts it
                        // if the fetch fails.
                        currentPage++;
                        new MangaListLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(currentPage));
                    }
                }
            }
        });

        // Set ads
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());
        // Ad slots come from the ad server instead of fixed positions, and the ad adapter wrapping
        // the manga adapter is what the list sees.
        final MoPubNativeAdPositioning.MoPubServerPositioning positioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(activity, adapter, positioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        // Get last set manga url
        baseUrl = activity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE).getString("MANGA_SORT", MangaUtils.sortUrls[0]);
        if (!MangaUtils.listUrl.isEmpty()) {
            baseUrl = MangaUtils.listUrl;
        }

        // Fetch
        new MangaListLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(currentPage));

        return rootView;
    }

    /**
     * Rebinds one row in place by passing its existing child view back to the list adapter's
     * getView. The adapter position is turned into a child index; for example, index 13 with first
     * visible position 10 gives child 3. Rows outside the visible range have no child view and are
     * skipped.
     */
    public void refreshItem(int index) {
        // Only reload if it's not off-screen
        if (index <= listView.getLastVisiblePosition() && index >= listView.getFirstVisiblePosition()) {
            final View view = (View) listView.getChildAt(index - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(index, view, listView);
        }
    }

    @Override
    public void onResume() {
        // Ads are requested on every resume unless they were removed. Any error from the ad
        // library is only printed, so the resume goes on. invalidateViews then redraws the visible
        // rows.
        if (!MangaUtils.adsRemoved) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(MangaUtils.nativeAdUnitId, requestParameters);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        listView.invalidateViews();
        super.onResume();
    }

    public void refreshAds() {
        // Acts only after ads have been removed: it clears the loaded ads and notifies the adapter
        // so the ad rows go away. The null check covers calls made before onCreateView.
        if (MangaUtils.adsRemoved && adAdapter != null) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads one listing page. params[0] is the base URL and params[1] the page number as a string.
     * A null result means the fetch or the parse threw.
     */
    private class MangaListLoader extends AsyncTask<String, Integer, List<Manga>> {

        @Override
        protected void onPreExecute() {
            // Callers have already set the flag; it is set here again so that every started load
            // holds it.
            loading = true;
        }

        @Override
        protected List<Manga> doInBackground(String... params) {
            return fetchMangas(params);
        }

        @Override
        protected void onPostExecute(List<Manga> result) {
            addResults(result);
        }

        protected List<Manga> fetchMangas(String... params) {
            final List<Manga> mangas = new ArrayList<>();
            // The favorite titles are read once per page and used to flag each parsed entry.
            final List<String> favorites = MangaUtils.getInstance(activity).getStringList("FAVORITES");
            try {
                String link = params[0];
                // The page path goes before any query string. For example, a base of
                // /list?order=new with page 3 becomes /list/page/3?order=new, and page 1 also gets
                // /page/1 in this branch. Without a query, page 1 keeps the plain base and page 3
                // appends /page/3. A '?' at index 0 counts as no query.
                if (link.indexOf("?") > 0) {
                    link = link.substring(0, link.indexOf("?")) + String.format(Locale.US, "/page/%d", Integer.valueOf(params[1])) + link.substring(link.indexOf("?"));
                } else {
                    if (Integer.valueOf(params[1]) > 1) {
                        link = params[0] + String.format(Locale.US, "/page/%d", Integer.valueOf(params[1]));
                    } else {
                        link = params[0];
                    }
                }
                final HttpFetcher fetcher = new HttpFetcher(link);
                final Document web = fetcher.fetch(true);
                // A captcha page is recognized by a reCAPTCHA fallback address in the raw HTML. No
                // items are parsed then, so the empty list makes addResults drop the footer while
                // the WebView handles the captcha.
                if (web.root().outerHtml().contains("www.google.com/recaptcha/api/fallback?k=")) {
                    // We might have to fill in a recaptcha
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.setVisibility(View.VISIBLE);
                            webView.setWebViewClient(new WebViewClient() {
                                // This overload is for API 24 and later. It forwards to the String
                                // version, so both paths share one check.
                                @TargetApi(Build.VERSION_CODES.N)
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Reaching a URL that contains baseUrl (ignoring case) counts
                                    // as the captcha being passed. Cookies are flushed (synced
                                    // before Lollipop), copied into MangaUtils.cookies and set on
                                    // the site root. The WebView is then hidden and the activity
                                    // recreated, which builds this fragment again and starts from
                                    // page 1.
                                    if (url.toLowerCase().contains(baseUrl.toLowerCase())) {
                                        // Pass cookies here if we've got it
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            CookieManager.getInstance().flush();
                                        } else {
                                            CookieSyncManager.getInstance().sync();
                                        }
                                        MangaUtils.cookies = CookieManager.getInstance().getCookie(baseUrl);
                                        if (MangaUtils.cookies != null && !MangaUtils.cookies.isEmpty()) {
                                            CookieManager.getInstance().setCookie("http://mangahost.net", MangaUtils.cookies);
                                        }
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.setVisibility(View.INVISIBLE);
                                                webView.stopLoading();
                                                activity.recreate();
                                            }
                                        });
                                    }
                                    // Returning false lets the WebView load every URL itself,
                                    // including the one that matched.
                                    return false;
                                }
                            });
                            // The captcha flow loads baseUrl itself, not the paged link that was
                            // fetched.
                            webView.loadUrl(baseUrl);
                        }
                    });
                } else {
                    Element body = web.body();
                    // Numeric pager links raise maxPage to the highest page number listed; other
                    // links fail isNumeric and are ignored. maxPage is never lowered here.
                    Element pager = body.getElementsByClass("wp-pagenavi").first();
                    if (pager != null) {
                        for (Element page : pager.getElementsByTag("a")) {
                            String tmp = page.text();
                            if (StringUtil.isNumeric(tmp)) {
                                int page_num = Integer.parseInt(tmp);
                                if (maxPage < page_num) {
                                    maxPage = page_num;
                                }
                            }
                        }
                    }
                    // Each thumbnail block is one entry. A block is skipped if it lacks an image,
                    // a link inside its h3, the muted info line or any link at all. Its last link
                    // is taken as the newest chapter.
                    for (Element item : body.getElementsByClass("thumbnail")) {
                        Element thumb = item.getElementsByTag("img").first();
                        Element head = item.getElementsByTag("h3").first();
                        Element secondary = item.getElementsByClass("muted").first();
                        Element chapter = item.getElementsByTag("a").last();
                        Element headLink = head == null ? null : head.getElementsByTag("a").first();
                        if (thumb == null || headLink == null || secondary == null || chapter == null) {
                            continue;
                        }

                        String title = headLink.text();
                        String url = headLink.attr("href");
                        // Relative hrefs are made absolute by prefixing the site root.
                        if (!url.startsWith("http")) {
                            url = "http://mangahost.net/" + url;
                        }
                        String newest = chapter.text();
                        String image = thumb.attr("src");
                        String description = secondary.text();

                        boolean blacklisted = false;
                        // Titles in MangaUtils.ignoredTitles are dropped; the match ignores case.
                        for (String ignored : MangaUtils.ignoredTitles) {
                            if (ignored.equalsIgnoreCase(title)) {
                                blacklisted = true;
                                break;
                            }
                        }

                        if (!blacklisted) {
                            Manga manga = new Manga();
                            manga.title = title;
                            manga.url = url;
                            manga.summary = "";
                            manga.extraInfo = "";
                            manga.latestChapter = newest;
                            manga.imageUrl = image;
                            manga.info = description;
                            manga.favorite = favorites.contains(title);

                            // How to catch duplicates..
                            blacklisted = false;
                            // If already in the main list
                            for (Manga toCheck : mangaItems) {
                                // Duplicates are matched by exact URL, first against rows already
                                // shown from earlier pages and then against entries parsed from
                                // this page. Only the first occurrence is kept.
                                if (toCheck.url.contentEquals(manga.url)) {
                                    blacklisted = true;
                                    break;
                                }
                            }

                            if (!blacklisted) {
                                // If already in the fetched items
                                for (Manga toCheck : mangas) {
                                    if (toCheck.url.contentEquals(manga.url)) {
                                        blacklisted = true;
                                        break;
                                    }
                                }

                                if (!blacklisted) {
                                    mangas.add(manga);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, network or parse, yields null instead of a partial list, and
                // addResults reads null as a failed fetch.
                e.printStackTrace();
                return null;
            }
            return mangas;
        }

        /**
         * Runs on the UI thread with the loader's result. Null rolls the page counter back, so the
         * next bottom-of-list scroll retries the same page. An empty list drops the footer, and
         * anything else is appended.
         */
        protected void addResults(List<Manga> mangas) {
            if (mangas == null) {
                // Fetch failed; keep the footer so this page can be requested again
                currentPage--;
                loading = false;
                return;
            }
            if (mangas.isEmpty()) {
                // Remove here
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                    footerView = null;
                }
            } else {
                // Process as normal
                mangaItems.addAll(mangas);
                adapter.notifyDataSetChanged();
                // The list is scrolled to the top only after the first page.
                if (currentPage == 1) {
                    listView.setSelection(0);
                }
            }
            // For a listing other than the first sort URL, with no listUrl override, maxPage is
            // clamped to the current page. For example, sortUrls[1] on page 1 sets maxPage to 1,
            // so the footer goes and scrolling stops.
            if (!baseUrl.equals(MangaUtils.sortUrls[0]) && MangaUtils.listUrl.isEmpty()) {
                maxPage = currentPage;
            }
            // The footer also goes once the last known page is reached, for example currentPage 5
            // with maxPage 5.
            if (currentPage >= maxPage && footerView != null) {
                listView.removeFooterView(footerView);
                footerView = null;
            }
            // The flag is cleared last, so the next scroll to the bottom can start another page.
            loading = false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Section 1 is reported only for the default listing. The cast requires the host activity
        // to be MainActivity.
        if (MangaUtils.listUrl.isEmpty()) {
            ((MainActivity) activity).onSectionAttached(1);
        }
    }
}
