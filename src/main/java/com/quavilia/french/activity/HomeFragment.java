/*
 * Shows a paged catalog list scraped from a web listing page, with MoPub native ads mixed in, and
 * loads more pages as the user scrolls to the bottom. onCreateView builds a base URL from the
 * alpha or category filter and the stored sort option, then starts MangaListTask for page 1. The
 * scroll listener starts the next page once the end of the list is visible. The fields page,
 * maxPage and loading are shared between the scroll listener and the task: loading blocks
 * overlapping fetches, and maxPage is raised from each fetched page's pagination links. Each task
 * parses entries with Jsoup, drops duplicates by url and appends new ones to mangas.
 */
package com.quavilia.french.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.quavilia.french.adapter.MangaAdapter;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.manga_reader.R;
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
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {
    private MangaAdapter adapter;

    /**
     * Host activity, captured in onCreateView with a fallback to AppPrefs.currentActivity; the
     * background task uses it for preferences and system services.
     */
    private Activity activity;
    private ListView listView;
    private ArrayList<MangaInfo> mangas;
    private View footer;
    /**
     * page is the last requested page number; maxPage is an upper bound that only grows, starting
     * from 5 as set in onCreateView.
     */
    private int maxPage = 1, page = 1;
    /**
     * Listing URL ending in "page=", so the page number is appended directly.
     */
    private String baseUrl = "";
    /**
     * True while a page fetch is pending; set before each fetch and cleared in showResults.
     */
    private boolean loading;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Resets paging state and sets loading before the first fetch, so the scroll listener
        // cannot start another fetch while page 1 is pending.
        page = 1;
        maxPage = 5;
        loading = true;
        activity = getActivity();
        // Falls back to a shared activity reference when getActivity returns null.
        if (activity == null)
            activity = AppPrefs.currentActivity;

        listView = (ListView) rootView.findViewById(R.id.mangaList);
        mangas = new ArrayList<>();
        ToolTipRelativeLayout mToolTipFrameLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.tooltipRelativeLayout);
        adapter = new MangaAdapter(activity, mangas, -1, mToolTipFrameLayout);
        footer = inflater.inflate(R.layout.loading, null, false);
        listView.addFooterView(footer);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Don't take any action on changed
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItems) {
                // totalItems counts every row of the ad-wrapping adapter, ads and footer included.
                // The last row is on screen when first plus visible equals total, e.g. 12 + 6 =
                // 18. The next page is then requested unless a fetch is pending or page has
                // reached maxPage. page is incremented before the task starts, and showResults
                // undoes it on failure.
                if (totalItems > 0) {
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if ((lastInScreen == totalItems) && !(loading) && (maxPage > page)) {
                        loading = true;
                        page++;
                        new MangaListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(page));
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

        MoPubStaticNativeAdRenderer topRenderer = new MoPubStaticNativeAdRenderer(
                viewBinder);

        MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(activity, adapter, serverPositioning);
        adAdapter.registerAdRenderer(topRenderer);

        listView.setAdapter(adAdapter);


        // The sort key comes from stored preferences, defaulting to the third entry of
        // AppPrefs.mangaSortOptions.
        SharedPreferences prefs = activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
        String MANGA_SORT= prefs.getString("MANGA_SORT", AppPrefs.mangaSortOptions[2]);
        // An alpha filter takes precedence; the category filter is used only when no alpha filter
        // is set.
        if (!AppPrefs.alphaFilter.isEmpty())
            baseUrl = String.format("https://www.mangakawaii.com/filterList?author=&tag=&cat=&alpha=%s", AppPrefs.alphaFilter) + String.format("&sortBy=%s&page=", MANGA_SORT);
        else
            baseUrl = String.format("https://www.mangakawaii.com/filterList?alpha=&author=&tag=&cat=%s", AppPrefs.categoryFilter) + String.format("&sortBy=%s&page=", MANGA_SORT);
        new MangaListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(page));

        return rootView;
    }

    private MoPubAdAdapter adAdapter;

    /**
     * Rebinds one on-screen row in place by passing its current child view to getView; index is a
     * position in the ad-wrapping adapter, and off-screen indexes are ignored.
     */
    public void updateItem(int index) {
        if (index <= listView.getLastVisiblePosition() && index >= listView.getFirstVisiblePosition()) {
            View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(index, v, listView);
        }
    }
    @Override
    public void onResume() {
        // Requests ads unless removed; errors from the ad library are caught and logged.
        if (!AppPrefs.adsRemoved) {
            try {
                RequestParameters parameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppPrefs.nativeAdUnitId, parameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Forces visible rows to rebind so they redraw; nothing is refetched.
        listView.invalidateViews();
        super.onResume();
    }

    public void refreshAds() {
        // The null check covers calls made before onCreateView has built the ad adapter.
        if(AppPrefs.adsRemoved && adAdapter != null){
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Reports section 1 only when neither the category nor the alpha filter is set.
        super.onAttach(activity);
        if (AppPrefs.categoryFilter.isEmpty() && AppPrefs.alphaFilter.isEmpty())
            ((MainActivity) activity).onSectionAttached(1);

    }

    /**
     * Fetches and parses one listing page; the two params are the base URL and the page number as
     * a string, joined to form the request URL.
     */
    private class MangaListTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            loading = true;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPage(params[0].toString(), params[1].toString());
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((List<MangaInfo>) result);
        }

        /**
         * Runs on a background thread. It reads favorites to mark entries, and reads the stored
         * email and the network country code for the title restriction. Then it downloads the page
         * with a 60 second timeout. A failure in the download or page-level parsing returns null,
         * which showResults treats as a failed page, while a failure inside one entry only skips
         * that entry.
         */
        protected List<MangaInfo> loadPage(String... params) {
            List<MangaInfo> m = new ArrayList<>();
            List<String> fav = AppPrefs.getInstance(activity).getStringList("FAVORITES");

            final SharedPreferences prefs = activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
            String Email = prefs.getString("Email", "");
            TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCodeValue = tm.getNetworkCountryIso();
            try {
                Document document = Jsoup.connect(params[0] + params[1]).timeout(60000).get();
                Element body = document.body();
                // Raises maxPage to the largest numeric link label, e.g. labels 1, 2, 3, 47 plus a
                // non-numeric arrow give 47; it is never lowered.
                Element pagination = body.getElementsByClass("pagination").first();
                if(pagination != null) {
                    for (Element li : pagination.getElementsByTag("li")) {
                        String test = li.text().trim();
                        if (StringUtil.isNumeric(test)) {
                            int result = Integer.parseInt(test);
                            if (maxPage < result)
                                maxPage = result;
                        }
                    }
                }
                // Each list-group-item is one title; a missing image, link or tags element throws
                // and is caught below, skipping just this entry.
                for (Element listManga : body.getElementsByClass("list-group-item")) {
                    try {
                    Element mangapic = listManga.getElementsByTag("img").first();
                    Element result = listManga.getElementsByClass("manga-item2").first();
                    Element ratings = listManga.getElementsByClass("tags").first();

                    Element a = result.getElementsByTag("a").first();
                    Elements spans = result.getElementsByClass("manga-cat");

                    String name = a.text().trim();
                    String url = a.attr("href");
                    // Relative links and image paths are made absolute by prefixing the site
                    // origin.
                    if (!url.startsWith("http"))
                        url = "https://www.mangakawaii.com" + url;

                    String pic = mangapic.attr("src");
                    if (!pic.startsWith("http"))
                        pic = "https://www.mangakawaii.com" + pic;

                    // Defaults used when the matching labeled span is absent.
                    String genre = "None";
                    String views = "0";
                    String lastChapList = "";

                    // Spans are matched by their French label prefix, and the value is read from
                    // their list-inline child.
                    for (Element ele : spans) {
                        String elementText = ele.text().trim();

                        if (elementText.startsWith("Genre :")) {
                            genre = ele.getElementsByClass("list-inline").first().text().trim();
                        }
                        if (elementText.startsWith("Vues :"))
                            views = ele.getElementsByClass("list-inline").first().text().trim();
                        if (elementText.startsWith("Premier chapitre:"))
                            lastChapList = ele.getElementsByClass("list-inline").first().text().trim();
                    }
                    // Keeps only digits, then regroups them: "1 234 567" becomes 1234567 and then
                    // "1,234,567 vues", with the separator following the default locale. An empty
                    // digit string makes Long.valueOf throw, which skips this entry.
                    views = views.replaceAll("[^\\d]", "");
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    String yourFormattedString = formatter.format(Long.valueOf(views)) + " vues";
                    String mangaRating = ratings.text().trim();
                    MangaInfo mi = new MangaInfo();
                    mi.title = name.trim();
                    mi.url = url;
                    mi.coverUrl = pic;
                    mi.firstChapter = lastChapList;
                    mi.genres = genre;
                    mi.views = yourFormattedString;
                    mi.rating = mangaRating;
                    mi.summary = "";
                    // Favorite state is matched on the trimmed title against the stored favorite
                    // names.
                    mi.isFavorite = fav.contains(name);

                    // Restricted titles are skipped for users without an email on a French network
                    if (!(Email.isEmpty()) || !"FR".equalsIgnoreCase(countryCodeValue) || !AppPrefs.restrictedTitles.contains(mi.title)) {
                        // Dedup by url: an entry is dropped if it is already shown in mangas or
                        // already collected from this page, so overlapping pages add nothing
                        // twice.
                        boolean fd = false;
                        for (MangaInfo f : mangas) {
                            if (f.url.contentEquals(mi.url)) {
                                fd = true;
                                break;
                            }
                        }

                        if (!fd) {
                            for (MangaInfo f : m) {
                                if (f.url.contentEquals(mi.url)) {
                                    fd = true;
                                    break;
                                }
                            }
                            if (!fd) {
                                m.add(mi);
                            }
                        }
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return m;
        }

        /**
         * Runs on the UI thread. A null result undoes the page increment and clears loading, so
         * scrolling can retry the same page.
         */
        protected void showResults(List<MangaInfo> m) {
            if (m == null) {
                page--;
                loading = false;
                Toast.makeText(activity, "Unable to load page", Toast.LENGTH_SHORT).show();
                return;
            }
            if (m.isEmpty() && page < maxPage) { // every entry of this page was left out; the next page may have more
                page++;
                new MangaListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(page));
                return;
            }
            // An empty result here means the last page had nothing new, so the footer is removed;
            // it is set to null so removal happens only once.
            if (m.isEmpty()) {
                if (footer != null) {
                    listView.removeFooterView(footer);
                    footer = null;
                }
            } else {
                // New entries are appended, and only the first page scrolls back to the top.
                mangas.addAll(m);
                adapter.notifyDataSetChanged();
                if (page == 1)
                    listView.setSelection(0);
            }

            // Once the last known page has loaded, the footer is removed so no loading row
            // remains.
            if (page >= maxPage) {
                if (footer != null) {
                    listView.removeFooterView(footer);
                    footer = null;
                }
            }

            // Cleared last so the scroll listener can request the next page; on the chained path
            // above, loading stays true until that fetch returns.
            loading = false;
        }
    }
}
