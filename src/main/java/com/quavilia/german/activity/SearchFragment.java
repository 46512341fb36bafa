/*
 * Runs a paged search for AppStorage.searchQuery and shows the results in a list with native ads
 * mixed in. onCreateView resets the paging state, wraps a MangaListAdapter in a MoPubAdAdapter and
 * starts the first SearchTask. Later pages start from the scroll listener when the bottom of the
 * list is visible. Each SearchTask fetches and parses one HTML results page off the UI thread,
 * raises lastPage from the page links, skips entries whose URL is already known, then appends the
 * rest on the UI thread. The shared loading flag stops scrolling from starting a task while one is
 * pending, and the loading footer is removed once currentPage reaches lastPage.
 */
package com.quavilia.german.activity;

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

import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import com.quavilia.german.adapter.MangaListAdapter;
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.PageFetcher;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

//This is the page which is used to search manga.
public class SearchFragment extends Fragment {
    private Activity activity;
    private ListView listView;
    private ArrayList<MangaInfo> mangaList;
    private MangaListAdapter adapter;
    private View footerView;
    /**
     * lastPage is the highest page number seen in the page links so far, and currentPage is the
     * page last requested; both start at 1, so no further page is requested until a fetch finds a
     * higher link.
     */
    private int lastPage = 1, currentPage = 1;
    /**
     * True while a SearchTask is pending; showResults clears it in every outcome.
     */
    private boolean loading;
    /**
     * Base search URL ending in "page=", built in onCreateView; each request appends its page
     * number.
     */
    private String searchUrl = "";
    private MoPubAdAdapter adAdapter;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.activity_search, container, false);
        currentPage = 1;
        lastPage = 1;
        // Set before the first task starts so the scroll listener cannot launch a second fetch
        // while page 1 is loading.
        loading = true;
        activity = getActivity();
        // getActivity() can return null here, so the stored AppStorage.currentActivity is used
        // instead.
        if (activity == null) {
            activity = AppStorage.currentActivity;
        }
        listView = (ListView) view.findViewById(R.id.lstDetail);
        mangaList = new ArrayList<>();
        final ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) view.findViewById(R.id.tooltipRelativeLayout);
        adapter = new MangaListAdapter(getActivity(), mangaList, -1, toolTipRelativeLayout);
        footerView = inflater.inflate(R.layout.loading, null, false);
        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row, which is the footer while it is present, is on screen;
                // e.g. first 10, visible 5, total 15 qualifies, and totalItemCount > 0 skips an
                // empty list.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                    // currentPage is raised before the task starts so the task requests the next
                    // page; e.g. currentPage 1 and lastPage 3 requests page 2.
                    if (!loading && lastPage > currentPage) {
                        loading = true;
                        currentPage++;
                        SearchTask task = new SearchTask();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl, String.valueOf(currentPage));
                    }
                }
            }
        });


        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();

        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning = MoPubNativeAdPositioning.serverPositioning();

        // The list view gets the ad adapter, which places ads at server-chosen positions around
        // the rows of adapter, whose data stays in mangaList.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, serverPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        // The query is URI-encoded so that spaces and special characters survive in the query
        // string.
        searchUrl = "http://de.ninemanga.com/search/?wd=" + Uri.encode(AppStorage.searchQuery) + "&page=";
        SearchTask task = new SearchTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl, String.valueOf(currentPage));

        return view;

    }

    @Override
    public void onResume() {
        // Ads load only when they have not been removed; any Throwable from loading is printed,
        // and the list is still redrawn.
        if (!AppStorage.adsRemoved) {
            try {
                RequestParameters mRequestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppStorage.adUnitId, mRequestParameters);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Rebinds the visible rows to the current data when the fragment resumes.
        listView.invalidateViews();
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Fetches one results page in the background and merges it on the UI thread, reading and
     * writing the fragment's lastPage, currentPage, loading and mangaList.
     */
    private class SearchTask extends AsyncTask<String, Void, List<MangaInfo>> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<MangaInfo> doInBackground(String... args) {
            return fetchMangas(args);
        }

        protected List<MangaInfo> fetchMangas(String... searchArgs) {
            final List<MangaInfo> searchResults = new ArrayList<>();
            MangaInfo mangaInfo;
            // Stored favorite titles decide each result's isFavorite flag.
            List<String> favorites = AppStorage.getInstance(getActivity()).getStringList("FAVORITES");
            String webPage = null;
            try {
                // The page number is only appended once more than one page is known
                String url = searchArgs[0] + (lastPage > 1 ? searchArgs[1] : "");
                PageFetcher pageFetcher = new PageFetcher(url);
                webPage = pageFetcher.fetch(true);
                Document doc = Jsoup.parse(webPage);
                Element body = doc.body();
                // The page-link block is optional, and without it lastPage keeps its value; only
                // numeric items count, so non-numeric links are skipped, and lastPage only ever
                // grows.
                Element pages = body.getElementsByClass("pagelist").first();
                if (pages != null) {
                    for (Element element : pages.getElementsByTag("li")) {
                        String pageText = element.text();
                        if (StringUtil.isNumeric(pageText)) {
                            int intValue = Integer.parseInt(pageText);
                            if (lastPage < intValue) {
                                lastPage = intValue;
                            }
                        }
                    }
                }
                Element directory = body.getElementsByClass("direlist").first();
                // If this block or any expected child element is missing, the resulting exception
                // goes to the catch; because webPage is already set, the entries gathered up to
                // that point are returned.
                for (Element el : directory.getElementsByClass("bookinfo")) {
                    mangaInfo = new MangaInfo();
                    Element theImg = el.getElementsByTag("img").first();
                    Element theName = el.getElementsByClass("bookname").first();
                    Element theDesc = el.getElementsByTag("p").first();
                    Element theLatest = el.getElementsByClass("chaptername").first();
                    Element theDate = el.getElementsByTag("span").first();

                    mangaInfo.title = theName.text();
                    mangaInfo.url = "http://de.ninemanga.com" + theName.attr("href");

                    mangaInfo.description = theDesc.text();
                    mangaInfo.extraInfo = "";

                    mangaInfo.latestChapter = theLatest.text();
                    mangaInfo.latestChapterUrl = "http://de.ninemanga.com" + theLatest.attr("href");
                    mangaInfo.coverUrl = theImg.attr("src");

                    mangaInfo.updated = theDate.text();

                    mangaInfo.isFavorite = favorites.contains(mangaInfo.title);
                    // Duplicates are matched by URL against rows already listed and against
                    // earlier entries on this page, so an entry repeated across pages appears
                    // once.
                    boolean wasFetched = false;
                    for (MangaInfo existing : mangaList) {
                        if (existing.url.contentEquals(mangaInfo.url)) {
                            wasFetched = true;
                            break;
                        }
                    }
                    if (!wasFetched) {
                        for (MangaInfo existing : searchResults) {
                            if (existing.url.contentEquals(mangaInfo.url)) {
                                wasFetched = true;
                                break;
                            }
                        }
                        if (!wasFetched) {
                            searchResults.add(mangaInfo);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Null means the page text was never fetched; a parse failure after a successful
                // fetch still returns the partial list.
                if (webPage == null) {
                    return null;
                }
            }
            return searchResults;
        }


        @Override
        protected void onPostExecute(List<MangaInfo> items) {
            showResults(items);
        }

        protected void showResults(List<MangaInfo> items) {
            // A failed fetch rolls currentPage back so the next scroll to the bottom retries it;
            // e.g. a failed page 2 with lastPage 3 sets currentPage to 1, and 3 > 1 lets scrolling
            // request page 2 again.
            if (items == null) {
                currentPage--;
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Loading failed!", Toast.LENGTH_SHORT).show();
                }
            } else if (items.isEmpty()) {
                // An empty page ends paging: lastPage becomes currentPage, so the check below
                // removes the footer.
                lastPage = currentPage;
                if (getContext() != null) {
                    Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
                }
            } else {
                mangaList.addAll(items);
                adapter.notifyDataSetChanged();
                // After the first page arrives, the list is scrolled to its top.
                if (currentPage == 1) {
                    listView.setSelection(0);
                }
            }
            // Cleared in every branch so scrolling can request again; footerView is nulled after
            // removal so it is never removed twice.
            loading = false;
            if (currentPage >= lastPage && footerView != null) {
                listView.removeFooterView(footerView);
                footerView = null;
            }
        }
    }
}
