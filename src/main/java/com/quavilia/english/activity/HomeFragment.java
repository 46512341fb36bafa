/*
 * Shows a paged directory of titles fetched from a web site, with native ads placed among the
 * rows, and loads the next page when the user scrolls to the bottom. onCreateView builds the
 * page-1 URL from the MANGA_SORT preference and starts LoadMangaTask for it. The scroll listener
 * starts one more task per page while loading is false and page is below lastPage. Each task
 * fetches and parses a page off the main thread and raises lastPage from the page's nav links;
 * publishPage then appends new entries to mangas, steps page back on failure and removes the
 * loading footer at the end. When the fetched page is a captcha, the hidden WebView is shown for
 * the user to solve, after which its cookies are kept and the activity is recreated.
 */
package com.quavilia.english.activity;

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
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quavilia.english.adapter.MangaAdapter;
import com.quavilia.english.common.MangaInfo;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.english.common.PageFetcher;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {

    private MangaAdapter adapter;

    private WebView webView;

    /**
     * True while a page task is pending; it is set before a task starts and cleared only in
     * publishPage, so scrolling cannot start a second load at the same time.
     */
    private boolean loading;
    /**
     * Last page requested; it is incremented before a scroll load and stepped back if that load
     * fails.
     */
    private int page = 1;
    /**
     * Highest page number seen in the nav links; publishing never lowers it.
     */
    private int lastPage = 1;
    private ListView listView;
    private Activity activity;
    private ArrayList<MangaInfo> mangas;
    private View footerView;

    /**
     * Page-1 directory URL, also loaded by the captcha WebView and matched against its navigation.
     */
    private String baseUrl = "";

    private MoPubAdAdapter adsAdapter;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // lastPage starts at 5 so scrolling can request more pages before any nav links are read,
        // and loading starts true because the first task is started below.
        page = 1;
        lastPage = 5;
        loading = true;
        activity = getActivity();

        // Falls back to MangaUtils.currentActivity when the fragment has no activity yet.
        if (activity == null) {
            activity = MangaUtils.currentActivity;
        }

        listView = (ListView) rootView.findViewById(R.id.mangaList);
        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.setVisibility(View.INVISIBLE);
        // The WebView stays hidden until a captcha page needs the user; JavaScript and a desktop
        // browser user agent are set for that page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");

        mangas = new ArrayList<>();

        ToolTipRelativeLayout toolTipRelativeLayout =
                (ToolTipRelativeLayout) rootView.findViewById(R.id.tooltipRelativeLayout);

        adapter = new MangaAdapter(activity, mangas, -1, toolTipRelativeLayout);

        footerView = inflater.inflate(R.layout.loading, null, false);

        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Load the next page once the end of the list is reached
                if ((totalItemCount > 0) && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                    // Example: after page 1 with lastPage 5, reaching the end sets page to 2 and
                    // requests it, and nothing more starts until publishPage clears loading.
                    // totalItemCount also counts the footer and ad rows.
                    if (!loading && (lastPage > page)) {
                        loading = true;
                        page++;
                        LoadMangaTask task = new LoadMangaTask();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(page));
                    }
                }
            }
        });

        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning =
                MoPubNativeAdPositioning.serverPositioning();

        adsAdapter = new MoPubAdAdapter(activity, adapter, serverPositioning);
        adsAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adsAdapter);

        String sortOrder = activity.getSharedPreferences("MangaOnlineInfo",
                Context.MODE_PRIVATE).getString("MANGA_SORT", MangaUtils.sortOrders[1]);
        // MangaUtils.pendingMessage sits between the directory path and the sort order value.
        baseUrl = "http://mangafox.me/directory/" + MangaUtils.pendingMessage + sortOrder;
        LoadMangaTask task = new LoadMangaTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(page));

        return rootView;
    }

    /**
     * Rebinds a visible row in place by reusing its current child view; positions outside the
     * visible range are skipped.
     */
    public void refreshItem (int position)    {
        if (position <= listView.getLastVisiblePosition() &&
                position >= listView.getFirstVisiblePosition()) {
            View convertView = listView.getChildAt(position-listView.getFirstVisiblePosition());
            ListAdapter adapter = listView.getAdapter();
            adapter.getView(position, convertView, listView);
        }
    }

    @Override
    public void onResume() {
        if (!MangaUtils.adsRemoved) {
            try {
                RequestParameters requestParameters = new RequestParameters.Builder().build();
                adsAdapter.loadAds(MangaUtils.remoteKeyFive, requestParameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Redraws all visible rows on every resume without fetching the list again.
        listView.invalidateViews();
        super.onResume();
    }

    public void refreshAds() {
        // adsAdapter is null until onCreateView has run, hence the extra check.
        if (MangaUtils.adsRemoved && adsAdapter != null) {
            adsAdapter.clearAds();
            adsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (MangaUtils.pendingMessage.isEmpty()) {
            ((MainActivity) activity).setSectionTitle(1);
        }
    }

    private class LoadMangaTask extends AsyncTask<String, Void, List<MangaInfo>> {

        @Override
        protected void onPreExecute() {
            loading = true;
        }

        @Override
        protected List<MangaInfo> doInBackground(String... args) {
            return fetchPage(args);
        }

        @Override
        protected void onPostExecute(List<MangaInfo> list) {
            publishPage(list);
        }

        /**
         * args are the page-1 URL and the page number as text. It returns null when no document
         * was fetched, an empty list for a captcha page or an unparsable one, and otherwise the
         * new entries.
         */
        protected List<MangaInfo> fetchPage(String... args) {
            List<MangaInfo> mangas = new ArrayList<>();
            List<String> favorites = MangaUtils.getSettings(activity).getStringList("FAVORITES");
            Document document = null;
            try {
                String target = args[0];
                int current = Integer.valueOf(args[1]);
                // Pages after the first are "<page>.html", placed before any query string
                if (current > 1) {
                    // Example: "a/b/?s" with page "3" becomes "a/b/3.html?s", while "a/b/" becomes
                    // "a/b/3.html"; a "?" at index 0 counts as no query.
                    if (target.indexOf("?") > 0) {
                        String base = target.substring(0, target.indexOf("?"));
                        String end = target.substring(target.indexOf("?"));
                        target = base + args[1] + ".html" + end;
                    } else {
                        target = args[0] + args[1] + ".html";
                    }
                }
                PageFetcher pf = new PageFetcher(target);
                document = pf.fetchDocument(true);
                // A page containing the captcha fallback link is treated as blocked: nothing is
                // parsed, and the empty list returned makes publishPage drop the footer.
                if (document.root().outerHtml().contains("www.google.com/recaptcha/api/fallback?k=")) {
                    // Let the user solve the captcha in the WebView, then keep its cookies and reload
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            webView.setVisibility(View.VISIBLE);
                            webView.setWebViewClient(new WebViewClient() {

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Fires when the WebView navigates to a URL containing
                                    // baseUrl, compared case-insensitively, which the code takes
                                    // as the captcha being passed.
                                    if (url.toLowerCase().contains(baseUrl.toLowerCase())) {
                                        // Cookies are flushed to storage first, with
                                        // CookieManager.flush on Lollipop and later and
                                        // CookieSyncManager.sync before that, so getCookie below
                                        // sees those set during the captcha.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            CookieManager.getInstance().flush();
                                        } else {
                                            CookieSyncManager.getInstance().sync();
                                        }
                                        // The cookie string is kept in MangaUtils.lastMessage and,
                                        // when non-empty, also set for the site root.
                                        MangaUtils.lastMessage = CookieManager.getInstance().getCookie(baseUrl);

                                        if (MangaUtils.lastMessage != null && !MangaUtils.lastMessage.isEmpty()) {
                                            CookieManager.getInstance().setCookie("http://mangafox.me",
                                                    MangaUtils.lastMessage);
                                        }
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.setVisibility(View.INVISIBLE);
                                                webView.stopLoading();
                                                // Recreating the activity rebuilds this fragment,
                                                // which requests page 1 again.
                                                activity.recreate();
                                            }
                                        });
                                    }

                                    // Returning false lets the WebView load every URL itself.
                                    return false;
                                }

                                @TargetApi(Build.VERSION_CODES.N)
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                    // The request-based overload used on Android N and later
                                    // forwards to the string one, so both paths behave alike.
                                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                                }
                            });

                            webView.loadUrl(baseUrl);
                        }
                    });
                } else {
                    Element body = document.body();
                    // lastPage becomes the largest numeric link text in the nav block; for
                    // example, links "1 2 3 12 Next" give 12. Non-numeric links are skipped.
                    Element nav = body.getElementById("nav");
                    if (nav != null) {
                        Elements anchors = nav.getElementsByTag("a");
                        for (Element anchor : anchors) {
                            String next = anchor.text();
                            if (StringUtil.isNumeric(next)) {
                                int nextInt = Integer.parseInt(next);
                                if (lastPage < nextInt) {
                                    lastPage = nextInt;
                                }
                            }
                        }
                    }
                    // If the list block is missing, first() gives null and the exception is caught
                    // below with document already set, so the page yields an empty list.
                    Element list = body.getElementsByClass("list").first();
                    Elements items = list.getElementsByTag("li");
                    for (Element item : items) {
                        // Each entry is parsed in its own try, so one malformed entry is skipped
                        // without losing the rest of the page.
                        try {
                        Element cover = item.getElementsByTag("img").first();
                        Element nameEl = item.getElementsByClass("title").first();
                        Element rateEl = item.getElementsByClass("rate").first();
                        Element latestEl = item.getElementsByClass("nowrap latest").first();
                        // The latest chapter is optional: without that element, its text and link
                        // stay empty strings.
                        latestEl = latestEl != null ? latestEl.getElementsByTag("a").first() : null;
                        Element committedEl = item.getElementsByClass("info").first();
                        Element statusEl = item.getElementsByClass("info").last();
                        String name = nameEl.text();
                        String link = nameEl.attr("href");
                        // Relative links get the site prefix, so url values from different pages
                        // compare equal.
                        if (!link.startsWith("http")) {
                            link = "http://mangafox.me" + link;
                        }
                        // The chapter count comes from the title attribute of the first info
                        // element and the status from the own text of the last one; with a single
                        // info element, both come from it.
                        String committed = committedEl.attr("title");
                        String rate = rateEl.text().trim();
                        String latest = latestEl != null ? latestEl.text() : "";
                        String latestLink = latestEl != null ? latestEl.attr("href") : "";
                        if (!latestLink.isEmpty() && !latestLink.startsWith("http")) {
                            latestLink = "http://mangafox.me" + latestLink;
                        }
                        String thumbnail = cover.attr("src");
                        String status = statusEl.ownText().trim();

                        MangaInfo manga = new MangaInfo();
                        manga.title = name;
                        manga.url = link;
                        manga.description = "";
                        manga.chapterCount = committed;
                        manga.rating = rate;
                        manga.latestChapter = latest;
                        manga.latestChapterUrl = latestLink;
                        manga.coverUrl = thumbnail;
                        manga.status = status;

                        // Favorite marks come from the FAVORITES setting read once at the start of
                        // this fetch.
                        manga.isFavorite = favorites.contains(manga.title);

                        // Skip entries already shown or already found on this page
                        boolean exists = false;

                        // The local list shadows the field, so the shown list is reached through
                        // HomeFragment.this.
                        for (MangaInfo item_manga : HomeFragment.this.mangas) {
                            if (item_manga.url.contentEquals(manga.url)) {
                                exists = true;
                                break;
                            }
                        }

                        if (!exists) {
                            for (MangaInfo item_manga : mangas) {
                                if (item_manga.url.contentEquals(manga.url)) {
                                    exists = true;
                                    break;
                                }
                            }
                        }
                        if (!exists) {
                            mangas.add(manga);
                        }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Only a failed fetch gives null; a parse error keeps the entries found so far
                if (document == null) {
                    mangas = null;
                }
            }

            return mangas;
        }

        /**
         * Runs on the main thread after each fetch.
         */
        protected void publishPage(List<MangaInfo> list) {
            if (list == null) {
                // Fetch failed: step back so the same page is requested again on the next scroll
                page--;
                loading = false;
                return;
            }
            // An empty page is taken as the end of the directory; footerView is set to null so the
            // footer is never removed twice.
            if (list.isEmpty()) {
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                    footerView = null;
                }
            } else {
                mangas.addAll(list);
                adapter.notifyDataSetChanged();
                // Only the first page scrolls back to the top; later pages are appended below the
                // user's current position.
                if (page == 1) {
                    listView.setSelection(0);
                }
            }
            // Reaching lastPage also ends paging, since onScroll loads only while lastPage > page.
            if (page >= lastPage) {
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                    footerView = null;
                }
            }
            // Cleared last, so another scroll load can start only after this page is in place.
            loading = false;
        }
    }

}
