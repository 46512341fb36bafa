/*
 * Shows a paged, endlessly scrolling list of manga scraped from a web listing, with native ads
 * mixed in. onCreateView builds the list, the adapter, the ad adapter and a scroll listener, picks
 * the base URL, and starts loading page 1. Each PageLoadTask fetches the base URL plus a page
 * number with Jsoup, raises maxPage from the pagination links, parses the listing cards into
 * MangaEntry objects and drops duplicates. showPage then appends the new rows on the UI thread.
 * The scroll listener and the task share currentPage, maxPage and isLoading; loadPage raises
 * maxPage on the background thread.
 */
package com.quavilia.indo.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.quavilia.indo.adapter.MangaListAdapter;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.indo.common.MangaEntry;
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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {
    /**
     * Upper bound for paging. onCreateView sets it to 5, and after that it is only raised, by
     * numbers found in pagination links.
     */
    private int maxPage = 1;
    /**
     * Page most recently requested; it is advanced before a load and stepped back when that load
     * fails.
     */
    private int currentPage = 1;
    /**
     * Prevents overlapping page loads. It is set before each task starts and cleared at the end of
     * showPage.
     */
    private boolean isLoading;
    private MoPubAdAdapter adAdapter;

    private ArrayList<MangaEntry> items;
    /**
     * Context for the adapter and the settings; AppSettings.mainActivity is used when
     * getActivity() returns null.
     */
    private Activity activity;
    /**
     * Set to null once removed, so the footer is removed at most once.
     */
    private View loadingFooter;
    private MangaListAdapter adapter;
    private ListView listView;

    /**
     * Prefix that the page number is appended to.
     */
    private String baseUrl = "";

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    public HomeFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Reset each time the view is created. With isLoading true, the scroll listener stays
        // blocked until the first page arrives.
        currentPage = 1;
        maxPage = 5;
        isLoading = true;
        activity = getActivity();

        if (activity == null) {
            activity = AppSettings.mainActivity;
        }

        listView            = (ListView)rootView.findViewById(R.id.mangaList);

        items               = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout)rootView.findViewById(R.id.tooltipRelativeLayout);
        adapter             = new MangaListAdapter(activity, items, -1, toolTipRelativeLayout);
        loadingFooter       = inflater.inflate(R.layout.loading, null, false);

        listView.addFooterView(loadingFooter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // i is the first visible row, i1 the visible count and i2 the total, which counts
                // ad rows and the footer. The next page loads once the last row is on screen, no
                // load is running and more pages remain. For example, 15 + 5 == 20 requests page
                // currentPage + 1.
                if (i2 > 0 && (i + i1) == i2 && !isLoading && maxPage > currentPage) {
                    isLoading = true;
                    // Incremented before the request so the task fetches the new page; showPage
                    // decrements it if the load fails.
                    currentPage++;
                    new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{baseUrl, String.valueOf(currentPage)});
                }
            }
        });

        //
        // NativeAds
        //
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning.serverPositioning();

        adAdapter = new MoPubAdAdapter(activity, adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);

        listView.setAdapter(adAdapter);

        // Built-in listing address sorted by views. It ends at the page parameter, so appending
        // the page number completes it.
        baseUrl = "http://www.komikid.com/filterList?cat=&alpha=&sortBy=views&asc=false&page=";
        // A non-empty AppSettings.homeUrl replaces the built-in address, and onAttach then does
        // not report section 1.
        if (!AppSettings.homeUrl.isEmpty()) {
            baseUrl = AppSettings.homeUrl;
        }

        // The first page starts loading here, not in onResume as the other lists do.
        new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{baseUrl, String.valueOf(currentPage)});

        return rootView;
    }

    /**
     * Rebinds one visible row in place; positions outside the visible range have no child view and
     * are skipped.
     */
    public void refreshItem(int position) {
        if (position <= listView.getLastVisiblePosition() && position >= listView.getFirstVisiblePosition()) {
            // Get the list item view that contains the notification
            View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(position, v, listView);
        }
    }

    @Override
    public void onResume() {
        if(!AppSettings.adsRemoved) {
            try {
                RequestParameters requestParameters = new RequestParameters.Builder()
                        .build();

                adAdapter.loadAds(AppSettings.nativeAdUnitId, requestParameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Redraws every visible row from the current data, without fetching anything.
        listView.invalidateViews();
        super.onResume();
    }

    public void resetAds() {
        // Also checks for null, because this can be called before onCreateView has built the ad
        // adapter.
        if(AppSettings.adsRemoved && adAdapter != null) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reports section 1 only while the built-in listing is in use.
        if(AppSettings.homeUrl.isEmpty()) ((MainActivity) activity).onSectionAttached(1);
    }

    private class PageLoadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            // Set again here, so the scroll listener stays blocked whenever the task has started.
            isLoading = true;
        }

        @Override
        protected List<MangaEntry> doInBackground(Object[] params) {
            return loadPage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object entries) {
            showPage((List<MangaEntry>) entries);
        }

        /**
         * params[0] is the base URL and params[1] the page number. Returns null when the page as a
         * whole fails, an empty list when nothing new was found, and otherwise the new entries.
         */
        protected List<MangaEntry> loadPage(String... params) {
            List<MangaEntry> results = new ArrayList<>();

            // Read once per page so that each parsed entry can be marked as a favorite.
            ArrayList<String> fav = AppSettings.getInstance(activity).getStringList("FAVORITES");

            try {
                // Uses a 60-second timeout; String.format("%s", ...) just yields params[1].
                Element body = Jsoup.connect(params[0] + String.format("%s", params[1])).timeout(60000).get().body();

                Element pagis = body.getElementsByClass("pagination").first();
                if(pagis != null) {
                    // Takes the largest numeric pagination item: "1", "2", "3" and "Next" give 3
                    // if maxPage was lower. maxPage is never lowered.
                    for (Element e : pagis.getElementsByTag("li")) {
                        String t = e.text();
                        if (StringUtil.isNumeric(t)) {
                            int newMaxPage = Integer.parseInt(t);
                            if (maxPage < newMaxPage) maxPage = newMaxPage;
                        }
                    }
                }

                Elements ls = body.getElementsByClass("col-sm-6");
                for (Element e : ls) {
                    // The try is per card, so a malformed card is skipped without losing the rest
                    // of the page.
                    try {
                    Element titleLink = e.getElementsByClass("chart-title").first();
                    Element image = e.getElementsByTag("img").first();
                    Element mediaBody = e.getElementsByClass("media-body").first();

                    // The third and fourth divs in the media body hold views and status. A card
                    // with fewer divs throws and is skipped.
                    Element viewsDiv = mediaBody.getElementsByTag("div").get(2);
                    Element statusDiv = mediaBody.getElementsByTag("div").get(3);

                    String title = titleLink.text();
                    String url = titleLink.attr("href");
                    String icon = image.attr("src");
                    String author = "";
                    String status = statusDiv.text().trim();
                    String views = viewsDiv.text().trim();
                    // The views text must be plain digits: "12345" becomes "12,345 views". Any
                    // other text throws, and the card is skipped.
                    long lx = Long.valueOf(views);
                    DecimalFormat myFormatter = new DecimalFormat("#,###,###");
                    views = myFormatter.format(lx) + " views";
                    // A favorite is matched by exact title.
                    boolean fv = fav.contains(title);

                    MangaEntry entry = new MangaEntry();
                    entry.title = title;
                    entry.url = url;
                    entry.coverUrl = icon;
                    entry.author = author;
                    entry.status = status;
                    entry.views = views;
                    entry.isFavorite = fv;
                    // Skips an entry whose url is already shown or already on this page, so a
                    // listing repeated across pages or within a page appears once.
                    boolean skip = false;
                    for (MangaEntry me : items) {
                        if (me.url.contentEquals(entry.url)) {
                            skip = true;
                            break;
                        }
                    }
                    if (!skip) {
                        for (MangaEntry me : results) {
                            if (me.url.contentEquals(entry.url)) {
                                skip = true;
                                break;
                            }
                        }
                    }
                    if(!skip) {
                        results.add(entry);
                    }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return results;
        }

        /**
         * A null list means the fetch failed. currentPage steps back so that the next scroll
         * retries the same page.
         */
        protected void showPage(List<MangaEntry> list) {
            if (list == null) {
                currentPage--;
                isLoading = false;
                return;
            }
            // An empty page means there is no more content, so the footer goes away for good.
            if (list.isEmpty()) {
                if (loadingFooter != null) {
                    listView.removeFooterView(loadingFooter);
                    loadingFooter = null;
                }
            } else {
                items.addAll(list);
                adapter.notifyDataSetChanged();
                // Only after the first page does the list jump back to the top.
                if(currentPage == 1)
                    listView.setSelection(0);
            }
            // Removes the footer once the last known page is reached, for example currentPage 5
            // with maxPage 5.
            if (currentPage >= maxPage) {
                if (loadingFooter != null) {
                    listView.removeFooterView(loadingFooter);
                    loadingFooter = null;
                }
            }
            // Cleared last, so the next scroll can start another load.
            isLoading = false;
        }
    }
}
