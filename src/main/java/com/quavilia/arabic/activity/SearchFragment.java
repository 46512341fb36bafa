/*
 * Shows a paged list of manga search results scraped from a site's HTML pages, with native ads
 * mixed into the list. onCreateView builds a base URL from the saved sort order, the tag filter
 * and the search query, then starts a SearchTask for page 1. The scroll listener requests the next
 * page when the list bottom is reached, no request is running and more pages are known. Each
 * SearchTask fetches and parses one page in the background, then appends its new items on the main
 * thread. The loading flag, the page counters and mangaList are shared between the listener and
 * the tasks.
 */
package com.quavilia.arabic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.quavilia.arabic.adapter.MangaListAdapter;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.MangaItem;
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
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchFragment extends Fragment {
    private ListView listView;

    /**
     * True while a page request runs. It is set before each task starts and cleared only in
     * addResults, so scroll events cannot start overlapping requests.
     */
    private boolean loading;
    /**
     * Highest page number seen in the pagination links. It drops to currentPage when a page
     * returns no new items.
     */
    private int lastPage = 1;
    /**
     * Page most recently requested. It is incremented before a request and rolled back if that
     * request fails.
     */
    private int currentPage = 1;
    private View footerView;
    private MangaListAdapter adapter;
    private MoPubAdAdapter adAdapter;
    /**
     * Backing list of the manga adapter. fetchPage reads it to skip duplicates and addResults
     * appends to it.
     */
    private ArrayList<MangaItem> mangaList;
    /**
     * Ends with a '|' so that a "page:N" segment can be appended directly.
     */
    private String baseUrl = "";

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_search, container, false);

        // Counters are reset each time the view is created. loading starts true so scroll events
        // fired during the first fetch do not trigger a second request.
        currentPage = 1;
        lastPage = 1;
        loading = true;

        listView = (ListView)view.findViewById(R.id.lstDetail);
        mangaList = new ArrayList<>();
        ToolTipRelativeLayout toolTipLayout = (ToolTipRelativeLayout) view.findViewById(R.id.tooltipRelativeLayout);

        adapter = new MangaListAdapter(getActivity(), mangaList, -1, toolTipLayout);

        // The footer is added before setAdapter is called, which older ListView versions require.
        footerView = inflater.inflate(R.layout.loading, null, false);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount counts manga rows, ads and the footer. For example, 10 + 5 == 15
                // means the last row, the footer, is on screen.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                    if (lastPage > currentPage) {
                        loading = true;
                        currentPage++;
                        // The page segment is passed separately, and fetchPage joins the two
                        // strings.
                        new SearchFragment.SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.format(Locale.US, "page:%d", currentPage));
                    }
                }
            }
        });

        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        Context context = getContext();
        SharedPreferences myPrefs = context.getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
        // Without a saved choice, the fourth sort option is used.
        String sort = myPrefs.getString("MANGA_SORT", AppPrefs.mangaSortOptions[3]);
        baseUrl = "http://www.manga.ae/manga/order:%s|";

        // With a tag filter, the order-only template is replaced by one that has a tag and an
        // order. For example, tag "action" and sort "s" give the segments tag:action|order:s|.
        if(!AppPrefs.tagFilter.isEmpty()) {
            baseUrl = String.format("http://www.manga.ae/manga/tag:%s|order:%s|", AppPrefs.tagFilter, sort);
        }
        else {
            baseUrl = String.format(baseUrl, sort);
        }

        // The query is percent-encoded so that spaces and non-ASCII letters stay inside one path
        // segment. For example, "one piece" becomes "one%20piece".
        String searchUrl = String.format("search:%s|", Uri.encode(AppPrefs.searchQuery));
        baseUrl += searchUrl;
        String pageUrl = String.format(Locale.US, "page:%d", currentPage);
        new SearchFragment.SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, pageUrl);

        return view;
    }

    @Override
    public void onResume() {
        // Ads are requested again on every resume unless they were removed. Any Throwable from the
        // ad library is logged rather than allowed to end the fragment.
        if(!AppPrefs.adsRemoved) {
            try {
                RequestParameters mRequestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppPrefs.adUnitId, mRequestParameters);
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

    /**
     * Takes the base URL and the page segment as its two parameters. A null result means the fetch
     * failed, and an empty list means there were no new items.
     */
    private class SearchTask extends AsyncTask<String, Void, List<MangaItem>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(List<MangaItem> items) {
            addResults(items);
        }

        protected List<MangaItem> fetchPage(String... params) {
            List<MangaItem> pageItems = new ArrayList<>();
            Activity activity = getActivity();
            // Without an attached activity, an empty list is returned, which addResults treats as
            // the end of the results.
            if (activity == null)
                return pageItems;
            List<String> updates = AppPrefs.getInstance(activity).getList("FAVORITES");
            SharedPreferences readPrefs = activity.getSharedPreferences("MangaDesc", Context.MODE_PRIVATE);

            try {
                Document document = Jsoup.connect(params[0] + params[1]).timeout(60000).get();
                Element body = document.body();

                // Only numeric link texts count, so arrow or "next" links are ignored, and
                // lastPage only grows here. For example, links "1", "2", "7", "»" give lastPage 7.
                Element navBar = body.getElementsByClass("pagination").first();
                if(navBar != null) {
                    Elements pages = navBar.getElementsByTag("a");
                    for (Element page : pages) {
                        String numString = page.text();

                        if (StringUtil.isNumeric(numString)) {
                            int pageNum = Integer.parseInt(numString);
                            if (lastPage < pageNum)
                                lastPage = pageNum;
                        }
                    }
                }

                // If a container lacks one of the elements read below, the exception is caught at
                // the end and the whole page is reported as failed.
                Elements mangas = body.getElementsByClass("mangacontainer");

                for (Element element : mangas) {
                    Element titleElement = element.getElementsByClass("manga").first();
                    Element imageElement = element.getElementsByTag("img").first();
                    Element detailElement = element.getElementsByClass("details").first();
                    // The first and last "details" elements are the same element when a container
                    // has only one.
                    Element authorElement = element.getElementsByClass("details").last();

                    String title = titleElement.text().trim();
                    String detailUrl = titleElement.attr("href");
                    String image = imageElement.attr("src");
                    String genre = detailElement.text().trim();
                    String author = authorElement.text().trim();

                    MangaItem mangaItem = new MangaItem();

                    mangaItem.name = title;
                    mangaItem.link = detailUrl;
                    mangaItem.coverUrl = image;

                    // The chapters saved under this title are sorted, and the first two have their
                    // digits-and-hyphen prefix removed. For example, {"1-Ch 12", "2-Ch 11"} gives
                    // "Ch 12" and "Ch 11".
                    Set<String> read = readPrefs.getStringSet(title, null);
                    if(read != null) {
                        // stored entries carry a numeric prefix that fixes their order
                        SortedSet<String> sortedSet = new TreeSet<>(read);
                        Object[] temp = sortedSet.toArray();
                        mangaItem.firstChapter = temp[0].toString().replaceFirst("\\d+-", "");
                        mangaItem.secondChapter = temp.length > 1
                                ? temp[1].toString().replaceFirst("\\d+-", "") : "";
                    }
                    else {
                        mangaItem.firstChapter = "";
                        mangaItem.secondChapter = "";
                    }

                    mangaItem.genre = author;
                    mangaItem.status = genre;
                    // The item is marked as a favourite when its exact title is in the saved
                    // FAVORITES list.
                    mangaItem.favorite = updates.contains(title);

                    // Items are deduplicated by link against the rows already shown and then
                    // against this page's earlier items, so overlapping pages add nothing twice.
                    boolean exists = false;

                    for (MangaItem item : mangaList) {
                        if (item.link.contentEquals(mangaItem.link)) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        for (MangaItem item : pageItems) {
                            if (item.link.contentEquals(mangaItem.link)) {
                                exists = true;
                                break;
                            }
                        }

                        if (!exists)
                            pageItems.add(mangaItem);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse or network error turns into null, which addResults reports as a
                // failure.
                return null;
            }

            return pageItems;
        }

        protected void addResults(List<MangaItem> items) {
            if (items == null) {
                // Rolling back the page lets the next bottom scroll request the same page again.
                // For example, if page 3 fails, currentPage returns to 2.
                if (currentPage > 1)
                    currentPage--;
                if(getContext() != null) {
                    Toast.makeText(getContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
                }
            } else if (items.isEmpty()) {
                // An empty page is treated as the end, so no further pages are requested and the
                // footer is removed below.
                lastPage = currentPage;
                if(getContext() != null) {
                    Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
                }
            } else {
                mangaList.addAll(items);
                adapter.notifyDataSetChanged();

                // Only the first page scrolls the list to the top, so later pages keep the
                // reader's position.
                if (currentPage == 1) {
                    listView.setSelection(0);
                }
            }

            // Cleared in every branch so that the scroll listener can request again.
            loading = false;

            // The footer is nulled after removal so that it is removed only once.
            if ((currentPage >= lastPage) && footerView != null) {
                listView.removeFooterView(footerView);
                footerView = null;
            }
        }
    }
}
