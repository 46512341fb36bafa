/*
 * Shows a paged manga listing scraped from the site's list or search pages, with MoPub native ads
 * mixed in, and loads further pages as the user scrolls to the bottom. onCreateView takes the base
 * address from the saved MANGA_SORT preference, or from the global search query, and starts
 * MangaListLoadTask for page 1. The scroll listener then starts one task per further page while
 * loading is false and currentPage is below lastPage. Each task fetches and parses a page on a
 * worker thread, raises lastPage from the page navigator, skips manga already listed and appends
 * the rest on the UI thread. If the site answers with a captcha page, a WebView is shown to the
 * user, and once it reaches the base address the cookie is saved and the activity recreated.
 */
package com.quavilia.german.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.quavilia.german.adapter.MangaListAdapter;
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.PageFetcher;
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

    private View loadingFooter;
    /**
     * True while a page task is pending. It keeps the scroll listener from starting a second one.
     */
    private boolean loading;
    private ListView listView;
    /**
     * Number of the page most recently requested, starting at 1.
     */
    private int currentPage = 1;
    /**
     * Highest page number known so far. Page navigators only ever raise it, and showResults pins
     * it to currentPage for the non-default sort options.
     */
    private int lastPage = 1;
    private MangaListAdapter adapter;
    private ArrayList<MangaInfo> items;
    /**
     * Address that page numbers are appended to: the saved sort option, or the search query when
     * one is set.
     */
    private String baseUrl = "";
    private Activity activity;
    /**
     * Kept invisible except while a captcha page is being shown.
     */
    private WebView webView;
    private MoPubAdAdapter adAdapter;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Paging is reset. lastPage starts at 5 so scrolling can request more pages before any
        // navigator is parsed, and loading stays true until page 1 is shown.
        currentPage = 1;
        lastPage = 5;
        loading = true;

        activity = getActivity();

        // When getActivity returns null, the globally stored current activity is used instead,
        // because the task and WebView callbacks rely on this field.
        if (activity == null)
            activity = AppStorage.currentActivity;

        listView = (ListView) rootView.findViewById(R.id.mangaList);
        webView = (WebView) rootView.findViewById(R.id.webView);

        // JavaScript is enabled and a desktop browser user agent is sent for the pages this
        // WebView loads.
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) "
                + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");

        items = new ArrayList<MangaInfo>();

        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.tooltipRelativeLayout);
        adapter = new MangaListAdapter(activity, items, -1, toolTipRelativeLayout);
        loadingFooter = inflater.inflate(R.layout.loading, null, false);

        listView.addFooterView(loadingFooter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Fires when the last row, counting the footer, is on screen. With first visible
                // 10, 8 visible and 18 in total, page currentPage+1 is requested if lastPage is
                // higher. loading is set before the task starts, so further scroll callbacks
                // cannot start a duplicate.
                if ((totalItemCount > 0) && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                    if (!loading) {
                        if (lastPage > currentPage) {
                            loading = true;
                            currentPage++;
                            new MangaListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(currentPage));
                        }
                    }
                }
            }
        });

        MoPubStaticNativeAdRenderer adRenderer = new
                MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        MoPubNativeAdPositioning.MoPubServerPositioning adPosition = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(activity, adapter, adPosition);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        SharedPreferences prefs = activity.getSharedPreferences(
                "MangaDeutschInfo", Context.MODE_PRIVATE);
        // The first sort option is the default. A non-empty global search query overrides the sort
        // choice.
        baseUrl = prefs.getString("MANGA_SORT", AppStorage.sortOptions[0]);

        if (!AppStorage.searchQuery.isEmpty()) {
            baseUrl = AppStorage.searchQuery;
        }

        // The page 1 load starts here, once per view creation, rather than in onResume.
        new MangaListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(currentPage));

        return rootView;
    }

    private class MangaListLoadTask extends AsyncTask<String, Void, List<MangaInfo>> {

        @Override
        protected void onPreExecute() {
            loading = true;
        }

        @Override
        protected List<MangaInfo> doInBackground(String... params) {
            return loadPage(params);
        }

        @Override
        protected void onPostExecute(List<MangaInfo> pageResults) {
            showResults(pageResults);
        }

        /**
         * params[0] is the base address and params[1] the page number. It returns null only when
         * no HTML was obtained. A captcha page yields an empty list, and a parse failure returns
         * the manga collected before it.
         */
        protected List<MangaInfo> loadPage(String... params) {

            List<MangaInfo> pageResults = new ArrayList<>();

            List<String> favorites = AppStorage.getInstance(activity).getStringList("FAVORITES");

            String pageHtml = null;
            try {
                // List pages are addressed as base, underscore, page and ".html", so a base ending
                // in /list with page 3 becomes /list_3.html. Search addresses instead get
                // "&page=3.html".
                String nextPageUrl = params[0] + "_" + params[1] + ".html";

                if (params[0].startsWith("http://de.ninemanga.com/search/?name_sel=begin&wd=")) {
                   nextPageUrl = params[0] + "&page=" + params[1] + ".html";
                }

                PageFetcher pageFetcher = new PageFetcher(nextPageUrl);
                pageHtml = pageFetcher.fetch(true);

                // The captcha is recognised by a fallback marker in the HTML. Nothing is parsed
                // from such a page, so the result stays empty and showResults treats it as the end
                // of the list.
                if (pageHtml.contains("www.google.com/recaptcha/api/fallback?k=")) {

                    // The site asks for a captcha: show it and reload once the cookie is set
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // WebView calls must run on the UI thread, hence the runOnUiThread
                            // wrapper around this whole block.
                            webView.setVisibility(View.VISIBLE);
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                    // Any navigation to an address containing the base address,
                                    // compared case-insensitively, counts as the captcha being
                                    // passed. Cookies are flushed first (flush on API 21 and up,
                                    // CookieSyncManager below). The cookie for the base address is
                                    // then stored globally and, if non-empty, set on the site's
                                    // root address.
                                    if (url.toLowerCase().contains(baseUrl.toLowerCase())) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            CookieManager.getInstance().flush();
                                        } else {
                                            CookieSyncManager.getInstance().sync();
                                        }
                                        AppStorage.cookie = CookieManager.getInstance().getCookie(baseUrl);
                                        if (AppStorage.cookie != null && !AppStorage.cookie.isEmpty()) {
                                            CookieManager.getInstance().setCookie("http://de.ninemanga.com", AppStorage.cookie);
                                        }

                                        // Hides and stops the WebView and recreates the activity,
                                        // which rebuilds the screen so the listing loads again.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.setVisibility(View.INVISIBLE);
                                                webView.stopLoading();
                                                activity.recreate();
                                            }
                                        });
                                    }

                                    // Returning false lets the WebView load the address itself.
                                    return false;
                                }

                                @Override
                                @TargetApi(Build.VERSION_CODES.N)
                                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                    // The API 24 overload forwards to the string version, so both
                                    // Android versions go through the same check.
                                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                                }

                            });
                            webView.loadUrl(baseUrl);
                        }
                    });
                } else {
                    Document nextPageDoc = Jsoup.parse(pageHtml);
                    Element body = nextPageDoc.body();

                    // lastPage only grows here. It becomes the largest numeric entry in the page
                    // navigator: entries up to 42 set it to 42 if it was lower. Entries that are
                    // not numbers are skipped.
                    Element navigator = body.getElementsByClass("pagelist").first();

                    if (navigator != null) {

                        Elements pages = navigator.getElementsByTag("li");

                        for (Element selectedPage : pages) {

                            String pageNumStr = selectedPage.text();

                            if (StringUtil.isNumeric(pageNumStr)) {
                                int pageNum = Integer.parseInt(pageNumStr);
                                if (lastPage < pageNum) {
                                    lastPage = pageNum;
                                }
                            }
                        }
                    }

                    // Each bookinfo block becomes one manga. If the list container or any expected
                    // child element is missing, an exception is thrown, and the outer catch
                    // returns the manga parsed so far.
                    Element mangaList = body.getElementsByClass("direlist").first();
                    Elements mangas = mangaList.getElementsByClass("bookinfo");
                    for (Element selectedManga : mangas) {

                        Element img = selectedManga.getElementsByTag("img").first();
                        Element mangaTitle = selectedManga.getElementsByClass("bookname").first();
                        Element mangaInfo = selectedManga.getElementsByTag("p").first();
                        Element mangaChapter = selectedManga.getElementsByClass("chaptername").first();
                        Element mangaUpdated = selectedManga.getElementsByTag("span").first();

                        String title = mangaTitle.text();
                        // Site-relative links are made absolute with the site root, and the cover
                        // src is kept as given. extraInfo is always set to an empty string here.
                        String url = "http://de.ninemanga.com" + mangaTitle.attr("href");
                        String mangaAuthor = mangaInfo.text();
                        String mangaAuthors = "";
                        String chapTitle = mangaChapter.text();
                        String chapUrl = "http://de.ninemanga.com" + mangaChapter.attr("href");
                        String imgUrl = img.attr("src");
                        String updateTitle = mangaUpdated.text();

                        MangaInfo thisManga = new MangaInfo();
                        thisManga.title = title;
                        thisManga.url = url;
                        thisManga.description = mangaAuthor;
                        thisManga.extraInfo = mangaAuthors;
                        thisManga.latestChapter = chapTitle;
                        thisManga.latestChapterUrl = chapUrl;
                        thisManga.coverUrl = imgUrl;
                        thisManga.updated = updateTitle;

                        // The favorite flag is a title match against the FAVORITES list read at
                        // the start of this load.
                        thisManga.isFavorite = favorites.contains(title);

                        // Skip manga already shown or already found on this page
                        boolean found = false;

                        // A manga is identified by its url. One already in items (earlier pages)
                        // or already in this page's results is dropped, so a manga that appears on
                        // two fetched pages shows only once.
                        for (MangaInfo item : items) {
                            if (item.url.contentEquals(thisManga.url)) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            for (MangaInfo item : pageResults) {
                                if (item.url.contentEquals(thisManga.url)) {
                                    found = true;
                                    break;
                                }
                            }
                        }

                        if (!found) {
                            pageResults.add(thisManga);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (pageHtml == null) {
                    return null;
                }
            }

            return pageResults;
        }

        protected void showResults(List<MangaInfo> pageResults) {

            // null means no HTML was fetched. currentPage steps back, so the next scroll to the
            // bottom retries the same page.
            if (pageResults == null) {
                currentPage--;
                loading = false;
                return;
            }

            // An empty page is taken as the end of the listing and the footer is removed for good.
            // Setting loadingFooter to null prevents a second removal.
            if (pageResults.isEmpty()) {
                if (loadingFooter != null) {
                    listView.removeFooterView(loadingFooter);
                    loadingFooter = null;
                }
            } else {
                items.addAll(pageResults);
                adapter.notifyDataSetChanged();
                // The list jumps back to its top only when page 1 is shown.
                if (currentPage == 1) {
                    listView.setSelection(0);
                }
            }

            // For any base address other than the first sort option, when no search is active,
            // paging stops after this page: lastPage is pinned to currentPage and the footer
            // removed.
            if (!baseUrl.equals(AppStorage.sortOptions[0]) && AppStorage.searchQuery.isEmpty()) {
                lastPage = currentPage;

                if (loadingFooter != null) {
                    listView.removeFooterView(loadingFooter);
                    loadingFooter = null;
                }
            }

            // Cleared last, so the scroll listener can request the next page only after this
            // page's rows have been added.
            loading = false;
        }
    }

    /**
     * Rebinds one on-screen row through the ListView's adapter, which counts ad rows. The child
     * index is location minus the first visible position. Positions off screen are skipped.
     */
    public void refreshItem(int location) {

        if (location > listView.getLastVisiblePosition() || location < listView.getFirstVisiblePosition()) {
            return;
        }

        View v = listView.getChildAt(location - listView.getFirstVisiblePosition());
        listView.getAdapter().getView(location, v, listView);
    }

    @Override
    public void onResume() {

        // Any Throwable from the ad request is caught and printed, so an ad failure cannot abort
        // onResume.
        if (!AppStorage.adsRemoved) {
            try {
                RequestParameters rp = new RequestParameters.Builder()
                        .build();

                adAdapter.loadAds(AppStorage.adUnitId, rp);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Rebuilds every visible row from the adapter, so data changed while the screen was paused
        // is redrawn.
        listView.invalidateViews();
        super.onResume();
    }

    /**
     * Acts only after ads have been removed. The null check skips it when the view was never
     * created.
     */
    public void refreshAds() {

        if (AppStorage.adsRemoved) {

            if (adAdapter != null) {
                adAdapter.clearAds();
                adAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Section title 1 is set only for the normal listing, not while a search query is active.
        if (AppStorage.searchQuery.isEmpty()) {
            ((MainActivity) activity).setSectionTitle(1);
        }
    }
}
