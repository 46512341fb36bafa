/*
 * Pages through the site's manga list. onCreateView builds the list view with ad wrapping and a
 * loading footer, composes listUrl from the base URL and the saved sort, and starts
 * MangaListLoadTask for page 1. The scroll listener starts the next page whenever the bottom is
 * reached, no load is running and currentPage is below maxPage; the loading flag, currentPage and
 * maxPage are shared by the listener and both steps of the task. loadPage fetches 70 entries per
 * page, raises maxPage from the pagination links and drops duplicate urls. If a captcha page comes
 * back, a web view lets the user pass it, its cookies are kept and the activity is recreated.
 * showPage appends results and removes the footer once no pages remain.
 */
package com.quavilia.russian.activity;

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
import android.widget.Toast;

import com.quavilia.manga_reader.R;
import com.quavilia.russian.adapter.MangaAdapter;
import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.MangaInfo;
import com.quavilia.russian.common.PageFetcher;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {

    private ArrayList<MangaInfo> items;
    /**
     * True while a page load is pending; it keeps the scroll listener from starting another.
     */
    private boolean loading;
    /**
     * Highest page number known. onCreateView resets it to 5, and loadPage only ever raises it.
     */
    private int maxPage = 1;
    private int currentPage = 1;
    /**
     * List address without paging parameters. loadPage appends offset and max to it, and the
     * captcha web view both loads it and matches navigation against it.
     */
    private String listUrl = "";

    /**
     * Kept invisible unless a captcha page must be solved.
     */
    private WebView webView;
    private ListView listView;
    private View footerView;
    private MangaAdapter adapter;
    private MoPubAdAdapter adAdapter;

    /**
     * Cached so background code can reach the activity. It falls back to
     * AppConfig.fallbackActivity when getActivity returns null.
     */
    private Activity activity;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Resets paging for a fresh view. loading starts true, so the scroll listener stays idle
        // until the first page arrives.
        currentPage = 1;
        maxPage = 5;
        loading = true;
        activity = getActivity();
        if (activity == null)
            activity = AppConfig.mainActivity;

        listView = (ListView) view.findViewById(R.id.mangaList);
        webView = (WebView) view.findViewById(R.id.webView);

        webView.setVisibility(View.INVISIBLE);
        // Scripts are enabled and a fixed browser user agent is set for the captcha page the web
        // view may display.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");

        items = new ArrayList<>();

        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) view.findViewById(R.id.tooltipRelativeLayout);

        // The tooltip layout is passed so the adapter can show tooltips over the list.
        adapter = new MangaAdapter(activity, items, -1, toolTipRelativeLayout);

        /* FOOTER */
        footerView = inflater.inflate(R.layout.loading, null, false);
        /* FOOTER */

        listView.addFooterView(footerView);

        // totalItemCount counts ad rows and the footer too. For example, first 68 plus 7 visible
        // equals a total of 75, so the last row is on screen and the next page starts.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Load the next page once the end of the list is reached
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading && maxPage > currentPage) {
                    // Raised before the task starts, so the next scroll callback cannot start a
                    // second load for the same page.
                    loading = true;
                    currentPage++;
                    // The page number is passed as text; loadPage turns it into the offset.
                    new MangaListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listUrl, String.valueOf(currentPage));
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
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(activity, adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        SharedPreferences prefs = activity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
        // The sort suffix is appended to the list address; AppConfig.sortOptions[1] is used when
        // nothing was saved.
        String homeSort = prefs.getString("MANGA_SORT", AppConfig.sortOptions[1]);

        // A configured base URL replaces the built-in list address.
        if (!AppConfig.baseUrl.isEmpty())
            listUrl = AppConfig.baseUrl + homeSort;
        else
            listUrl = "http://readmanga.me/list/ru?lang=ru" + homeSort;

        // Page 1 loads here rather than in onResume, so the list is fetched once per created view.
        new MangaListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listUrl, String.valueOf(currentPage));

        return view;
    }

    /**
     * Rebinds an on-screen row in place through the ad-wrapped adapter, locating its child by
     * offset from the first visible position. Off-screen positions are ignored.
     */
    public void refreshRow(int pos) {
        if (pos <= listView.getLastVisiblePosition() && pos >= listView.getFirstVisiblePosition()) {
            View view = listView.getChildAt(pos - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(pos, view, listView);
        }
    }

    @Override
    public void onResume() {

        // Ad errors are printed and swallowed. invalidateViews then rebinds the visible rows with
        // current data.
        if (!AppConfig.adsDisabled)
            try {
                RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppConfig.adUnitId, requestParameters);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }

        listView.invalidateViews();
        super.onResume();
    }

    public void resetAds() {
        // The null check covers calls made before onCreateView has built the ad adapter.
        if (AppConfig.adsDisabled && adAdapter != null) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Tab 1 is selected only when no base URL is configured.
        if (AppConfig.baseUrl.isEmpty())
            ((MainActivity) activity).onSectionAttached(1);
    }

    /**
     * Params are the list address and the page number as a string. loadPage runs on the thread
     * pool and showPage on the UI thread.
     */
    private class MangaListLoadTask extends AsyncTask<String, Void, List<MangaInfo>> {

        @Override
        protected List<MangaInfo> doInBackground(String... params) {
            return loadPage(params);
        }

        @Override
        protected void onPostExecute(List<MangaInfo> mangaList) {
            showPage(mangaList);
        }

        @Override
        protected void onPreExecute() {
            // Also raised here, so the flag is set before the background work begins.
            loading = true;
        }

        protected List<MangaInfo> loadPage(String... params) {
            List<MangaInfo> newItems = new ArrayList<>();
            // Stored favorite titles, used to flag each parsed entry.
            List<String> favorites = AppConfig.getInstance(activity).getList("FAVORITES");

            String Url = "";
            try {
                int currentPage = Integer.valueOf(params[1]);
                // With 70 entries per page, page 3 requests offset 140 with max 70. currentPage
                // here is the local value from params, not the field.
                Url = params[0] + "&offset=" + (70 * (currentPage-1)) + "&max=70";

                PageFetcher parser = new PageFetcher(Url);
                Document plainDoc = parser.fetch(true);
                String html = plainDoc.root().outerHtml();

                // A captcha page is shown in the web view; once passed, its cookies are reused
                if (html.contains("www.google.com/recaptcha/api/fallback?k=")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.setVisibility(View.VISIBLE);
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Navigation back to the list address, matched
                                    // case-insensitively, means the captcha was passed. Cookies
                                    // are flushed to storage (flush on API 21 and up,
                                    // CookieSyncManager before), then read for listUrl into
                                    // AppConfig.cookie. A non-empty value is also set for the
                                    // site's root address, and the activity is recreated so its
                                    // fragments reload with the cookie. Returning false lets the
                                    // web view load the URL itself.
                                    if (url.toLowerCase().contains(listUrl.toLowerCase())) {

                                        // flush cookies
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            CookieManager.getInstance().flush();
                                        } else{
                                            CookieSyncManager.getInstance().sync();
                                        }

                                        AppConfig.cookie = CookieManager.getInstance().getCookie(listUrl);

                                            if (AppConfig.cookie != null && !AppConfig.cookie.isEmpty())
                                                CookieManager.getInstance().setCookie("http://readmanga.me", AppConfig.cookie);

                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    webView.setVisibility(View.INVISIBLE);
                                                    webView.stopLoading();
                                                    activity.recreate();
                                                }
                                            });
                                        }
                                    return false;
                                }

                                @TargetApi(Build.VERSION_CODES.N)
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                    // Overload for newer API levels; it delegates to the string
                                    // version so both paths behave the same.
                                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                                }

                            });
                            // Loads listUrl without paging parameters so the captcha is shown for
                            // that address.
                            webView.loadUrl(listUrl);
                        }
                    });
                } else {

                Element mainDoc = plainDoc.body();

                // Only pagination links with numeric text count; for example, links up to 42 raise
                // maxPage to 42 if it was lower. Non-numeric link text is skipped.
                Element pagesDiv = mainDoc.getElementsByClass("pagination").first();
                if (pagesDiv != null) {
                    Elements pageLinks = pagesDiv.getElementsByTag("a");
                    for (Element pageLink : pageLinks) {
                        String pageNumString = pageLink.text();
                        if (StringUtil.isNumeric(pageNumString)) {
                            int pageNum = Integer.parseInt(pageNumString);
                            if (maxPage < pageNum)
                                maxPage = pageNum;
                        }
                    }
                }
                // Each tile gives the title and link from the anchor in desc and the cover from
                // img src. The author comes from h4 and is empty when missing; the view count
                // comes from the small element's own text. A missing list container or tile part
                // throws, which ends parsing through the outer catch and returns the entries
                // gathered so far, or null when there are none.
                Element listDiv = mainDoc.getElementsByClass("tiles row").first();
                Elements mangaLinks = listDiv.getElementsByClass("tile col-sm-6");
                for (Element mangaLink : mangaLinks) {

                    Element img = mangaLink.getElementsByTag("img").first();
                    Element descElement = mangaLink.getElementsByClass("desc").first();
                    Element a = descElement.getElementsByTag("a").first();
                    Element author = mangaLink.getElementsByTag("h4").first();
                    Element views = mangaLink.getElementsByClass("small").first();

                    String title = a.text();
                    String writer = "";
                    if (author != null)
                        writer = author.text();
                    String url = a.attr("href");
                    // Relative hrefs are made absolute against the site's root address.
                    if (!url.startsWith("http"))
                        url = "http://readmanga.me" + url;

                    String bg = img.attr("src");
                    String viewsText = views.ownText();
                    MangaInfo item = new MangaInfo();
                    item.title = title;
                    item.author = writer;
                    item.url = url;
                    item.description = "";
                    item.lastChapter = "";
                    item.imageUrl = bg;
                    item.views = viewsText;
                    try {
                        // Numeric counts get grouping separators; with an English locale, 1234567
                        // becomes 1,234,567. Non-numeric text stays as scraped, and the exception
                        // is printed.
                        item.views = new DecimalFormat("#,###,###").format(Long.valueOf(viewsText));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Favorites are matched by title, not by url.
                    item.isFavorite = favorites.contains(title);
                    // An entry is added only if its url is in neither the shown items nor this
                    // page's results, so overlapping pages don't repeat rows.
                    boolean found = false;
                    for (MangaInfo mangaInfo : items)
                        if (mangaInfo.url.contentEquals(item.url)) {
                            found = true;
                            break;
                        }
                    if (!found) {
                        for (MangaInfo mangaInfo : newItems)
                            if (mangaInfo.url.contentEquals(item.url)) {
                                found = true;
                                break;
                            }
                        if (!found)
                            newItems.add(item);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Nothing parsed means the load failed; null lets showPage keep the footer for another try.
            if (newItems.isEmpty())
                return null;
        }
        return newItems;
    }

    /**
     * An empty result removes the footer because nothing more is coming. Otherwise the entries are
     * appended, the adapter is notified and page 1 scrolls to the top. footerView is set to null
     * after removal, so removal happens once. Clearing loading at the end re-arms the scroll
     * listener.
     */
    protected void showPage(List<MangaInfo> mangaList) {
        if (mangaList == null) {
            // The page is taken back so scrolling to the end, or tapping the footer, loads it again.
            currentPage--;
            Toast.makeText(activity, "Не удалось загрузить список", Toast.LENGTH_LONG).show();
            if (footerView != null)
                footerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!loading) {
                            loading = true;
                            currentPage++;
                            new MangaListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listUrl, String.valueOf(currentPage));
                        }
                    }
                });
        }
        else if (mangaList.isEmpty()) {
            if (footerView != null) {
                listView.removeFooterView(footerView);
                footerView = null;
            }
        }
        else {
            items.addAll(mangaList);
            adapter.notifyDataSetChanged();
            if (currentPage == 1)
                listView.setSelection(0);
        }
        // Once the last known page is shown the footer goes away, and the listener's maxPage >
        // currentPage test stops further loads.
        if (currentPage >= maxPage && footerView != null) {
            listView.removeFooterView(footerView);
            footerView = null;
        }
        loading = false;
    }

    }

}
