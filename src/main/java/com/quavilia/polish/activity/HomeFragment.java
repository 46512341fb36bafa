/*
 * Shows a paged catalogue scraped from manga-skan.pl listing pages, with ads mixed in and more
 * pages loading as the user scrolls. onCreateView builds a listing URL from the saved "MANGA_SORT"
 * choice and AppConfig.genre, then starts MangaPageTask for page 1. The scroll listener starts the
 * next page when the end of the list is visible and no request is running. Each task fetches the
 * HTML with Jsoup, raises maxPage from the numeric pagination labels, and turns each thumbnail
 * into a Manga flagged as a favorite when its title is stored. appendPage then adds the rows,
 * rolls back the page number on failure, or removes the footer when a page comes back empty.
 */
package com.quavilia.polish.activity;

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

import com.quavilia.manga_reader.R;
import com.quavilia.polish.adapter.MangaListAdapter;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.Manga;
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

    private ListView listView;
    private ArrayList<Manga> mangas;
    private MangaListAdapter adapter;
    private MoPubAdAdapter adAdapter;
    private View loadingFooter;
    /**
     * Cached so fetchPage can reach AppConfig from the background thread. It falls back to
     * AppConfig.currentActivity when getActivity returns null.
     */
    private Activity activity;

    /**
     * The highest page number known so far. onCreateView sets it to 5, and fetchPage only ever
     * raises it, from the background thread.
     */
    private int maxPage = 1;
    private int page = 1;
    private String baseUrl = "";
    /**
     * True while a page request is in flight. The scroll listener will not start another request
     * until appendPage clears it.
     */
    private boolean loading;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        page = 1;
        maxPage = 5;
        // Set before the first task starts, so scroll callbacks during the initial layout cannot
        // request page 2 early.
        loading = true;

        activity = getActivity();
        if (activity == null) activity = AppConfig.currentActivity;

        listView = (ListView) view.findViewById(R.id.mangaList);

        mangas = new ArrayList<Manga>();

        ToolTipRelativeLayout mToolTipFrameLayout = (ToolTipRelativeLayout) view.findViewById(R.id.tooltipRelativeLayout);
        adapter = new MangaListAdapter(activity, mangas, -1, mToolTipFrameLayout);

        loadingFooter = inflater.inflate(R.layout.loading, null, false);
        listView.addFooterView(loadingFooter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible position is the last one in the adapter, which
                // includes the footer and any ads. For example, first 0 plus 8 visible equals a
                // total of 8.
                if (( firstVisibleItem + visibleItemCount == totalItemCount) && !loading) {
                    if (maxPage > page) {
                        loading = true;
                        // The page is incremented before the request. appendPage decrements it if
                        // the fetch fails, so the next scroll retries the same page.
                        page++;
                        new MangaPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(page));
                    }
                }
            }
        });

        // Create ad positioning and renderers.
        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title).textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image).callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
        MoPubStaticNativeAdRenderer staticAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();

        // Create the MoPubAdAdapter.
        adAdapter = new MoPubAdAdapter(activity, adapter, adPositioning);
        adAdapter.registerAdRenderer(staticAdRenderer);
        listView.setAdapter(adAdapter);

        SharedPreferences settings = getContext().getSharedPreferences("MangaPolishInfo", 0);
        // Defaults to the third sort option. The chosen value is placed directly into the query
        // string.
        String sort = settings.getString("MANGA_SORT", AppConfig.mangaSortOptions[2]);

        // The first sort option sorts ascending and all others sort descending. The URL ends in
        // "page=", so the task appends the page number.
        if (sort.equalsIgnoreCase(AppConfig.mangaSortOptions[0])) {
            baseUrl = String.format("https://manga-skan.pl/manga-list.html?listType=pagination&group=&artist=&author=&name=&genre=%s", AppConfig.genre) + String.format("&sort=%s&sort_type=%s&page=", sort, "ASC");
        }
        else {
            baseUrl = String.format("https://manga-skan.pl/manga-list.html?listType=pagination&group=&artist=&author=&name=&genre=%s", AppConfig.genre) + String.format("&sort=%s&sort_type=%s&page=", sort, "DESC");
        }

        // The task joins its two arguments, so page 1 requests baseUrl + "1".
        new MangaPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(page));

        return view;
    }

    /**
     * Same in-place re-bind as in the other list fragments; only rows on screen are redrawn.
     */
    public void refreshRow(int index) {
        if (index <= listView.getLastVisiblePosition() && index >= listView.getFirstVisiblePosition()) {
            View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(index, v, listView);
        }
    }

    @Override
    public void onResume() {
        if (!AppConfig.adsRemoved) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppConfig.nativeAdUnitId, requestParameters);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
        // Redraws the visible rows without refetching anything, for example to reflect favorite
        // changes made elsewhere.
        listView.invalidateViews();
        super.onResume();
    }

    public void refreshAds() {
        // The null check covers calls made before onCreateView has created the ad adapter.
        if (AppConfig.adsRemoved && adAdapter != null) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    private class MangaPageTask extends AsyncTask<String, Integer, List<Manga>> {

        @Override
        protected void onPreExecute() {
            loading = true;
        }

        @Override
        protected List<Manga> doInBackground(String... arg0) {
            return fetchPage(arg0);
        }

        @Override
        protected void onPostExecute(List<Manga> result) {
            appendPage(result);
        }

        /**
         * Returns null when the connection or page parse fails, which appendPage treats as a
         * retryable failure. It returns an empty list when the page has no thumbnails. The timeout
         * is 60000 ms.
         */
        protected List<Manga> fetchPage(String... arg0) {
            List<Manga> mangas = new ArrayList<Manga>();
            String url, name, cover, latest, releaseDate, views, slug;

            // Read once per page and used to set each row's favorite flag by exact title.
            List<String> favList = AppConfig.getInstance(activity).getList("FAVORITES");

            Document doc;
            try {
                doc = Jsoup.connect(arg0[0] + arg0[1]).timeout(60000).get();

                Element body = doc.body();
                Element pageNav = body.getElementsByClass("row").first();

                if (pageNav != null) {
                    Element btnGroup = pageNav.getElementsByTag("button").first();
                    if (btnGroup != null) {
                        // Scans the button text word by word and keeps the numeric tokens. For
                        // example, "1 2 3 12" raises maxPage to 12. A digit run too long for an
                        // int throws, which fails the whole page.
                        for(String s : btnGroup.text().split(" ")) {
                            if (StringUtil.isNumeric(s)) {
                                int page = Integer.parseInt(s);
                                if (maxPage < page) maxPage = page;
                            }
                        }
                    }
                }

                // This is the same first "row" element used for pagination. If the page has none,
                // the resulting exception makes fetchPage return null.
                Element container = body.getElementsByClass("row").first();
                Elements items = container.getElementsByClass("thumbnail");
                for (Element item : items) {
                    // Each thumbnail is parsed in its own try block, so a malformed one is skipped
                    // without losing the rest of the page.
                    try {
                        Element imageData = item.getElementsByTag("img").first();
                        Element nameData = item.getElementsByClass("media-body").first();

                        Element urlData = nameData.getElementsByTag("a").first();
                        Element releaseDateData = nameData.getElementsByTag("small").first();
                        Element viewsData = nameData.getElementsByTag("span").first();
                        // The last link inside the media body is taken as the latest chapter; the
                        // first link gives the title and URL.
                        Element latestData = nameData.getElementsByTag("a").last();

                        name = urlData.ownText();
                        url = urlData.attr("href");
                        // Relative links and image paths are made absolute against the site root.
                        if (!url.startsWith("http")) url = "https://manga-skan.pl/" + url;
                        cover = imageData.attr("src");
                        if (!cover.startsWith("http")) cover = "https://manga-skan.pl/" + cover;
                        latest = latestData.getElementsByTag("a").first().ownText();
                        releaseDate = releaseDateData.text().trim();
                        // Only digits are kept, then regrouped with the default locale. For
                        // example, "12345" becomes "12,345 views" with English grouping. A count
                        // with no digits makes Long.valueOf throw, so that item is skipped.
                        views = viewsData.ownText().trim().replaceAll("[^\\d]", "");
                        views = new DecimalFormat("#,###,###").format(Long.valueOf(views)) + " views";
                        slug = item.attr("manga-slug");

                        Manga manga = new Manga();
                        manga.title = name;
                        manga.url = url;
                        manga.coverUrl = cover;
                        manga.latestChapter = latest;
                        manga.releaseDate = releaseDate;
                        manga.views = views;
                        manga.slug = slug;
                        manga.description = "";
                        manga.isFavorite = favList.contains(name);

                        mangas.add(manga);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return mangas;
        }

        /**
         * Runs on the UI thread and handles three cases: null means failure, empty means no more
         * items, and anything else is a page to append.
         */
        protected void appendPage(List<Manga> mangas) {

            if (mangas == null) {
                // Undoes the increment made by the scroll listener. If page 1 fails, page drops to
                // 0, and the next scroll requests page 1 again.
                page--;
            }
            else if (mangas.isEmpty()) {
                // An empty page removes the footer once; setting the field to null prevents a
                // second removal.
                if (loadingFooter != null) {
                    listView.removeFooterView(loadingFooter);
                    loadingFooter = null;
                }
            }
            else {
                HomeFragment.this.mangas.addAll(mangas);
                adapter.notifyDataSetChanged();
                // On the first page the list is scrolled back to the top.
                if (page == 1) listView.setSelection(0);
            }

            // Cleared in every case so scrolling can trigger the next request.
            loading = false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reports section 1 to the host only when no genre filter is set; the host must be a
        // MainActivity.
        if (AppConfig.genre.isEmpty()) {
            ((MainActivity) activity).onSectionAttached(1);
        }
    }

}
