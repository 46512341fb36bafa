/*
 * Shows paged search results for the text in MangaUtils.statusMessage, with native ads mixed into
 * the list. onCreateView builds the query URL and starts a SearchTask for page 1. When the list is
 * scrolled to its end, onScroll starts another task for the next page. Each task scrapes one
 * results page off the UI thread, raises lastPage from the page navigation, and passes its new,
 * deduplicated items to showResults, which appends them to the shared mangas list. The loading
 * flag keeps a single task in flight, and the loading footer is removed once currentPage reaches
 * lastPage.
 */
package com.quavilia.english.activity;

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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchResultFragment extends Fragment {

    private View footerView;
    private ListView listView;
    /**
     * Backing list for MangaAdapter; showResults appends each page's new items to it on the UI
     * thread.
     */
    private ArrayList<MangaInfo> mangas;
    private MangaAdapter adapter;

    /**
     * True from the moment a SearchTask is requested until showResults finishes; while set,
     * onScroll starts no new page.
     */
    private boolean loading;
    /**
     * lastPage is the highest page number seen so far in the results navigation; paging stops once
     * currentPage reaches it.
     */
    private int lastPage = 1, currentPage = 1;

    /**
     * Ends with "&page=" so that a page number can be appended to it.
     */
    private String searchUrl = "";
    private Activity activity;

    private MoPubAdAdapter adAdapter;

    public static SearchResultFragment newInstance() {
        return new SearchResultFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_search, container, false);
        // Paging state is reset because the view can be created again for the same fragment
        // instance.
        currentPage = 1;
        lastPage = 1;
        // Set before the first task starts, so scroll callbacks fired while the list first fills
        // cannot start a second fetch.
        loading = true;
        activity = getActivity();
        if (activity == null) {
            // Falls back to the shared activity when the fragment is not attached yet.
            activity = MangaUtils.currentActivity;
        }

        listView = (ListView) rootView.findViewById(R.id.lstDetail);
        mangas = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout =
                (ToolTipRelativeLayout) rootView.findViewById(R.id.tooltipRelativeLayout);
        adapter = new MangaAdapter(activity, mangas, -1, toolTipRelativeLayout);

        footerView = inflater.inflate(R.layout.loading, null, false);
        // The footer is a loading row and counts in totalItemCount.
        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {

                // True when the last row, the footer or an ad, is on screen. For example, 20 rows
                // plus the footer give 21, and a first visible index of 14 with 7 visible rows
                // gives 21, which triggers.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                    // It is the last view.
                    if (!loading && lastPage > currentPage) {
                        // Set here rather than waiting for onPreExecute, so repeated scroll
                        // callbacks before the task starts cannot queue duplicates.
                        loading = true;
                        currentPage += 1;
                        new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                searchUrl, String.valueOf(currentPage));
                    }
                }
            }
        });

        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build()
        );
        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning.serverPositioning();
        // Wraps MangaAdapter so ad rows are placed at server-chosen positions; the list is given
        // adAdapter, not adapter.
        adAdapter = new MoPubAdAdapter(activity, adapter, adPositioning);
        adAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);
        listView.setAdapter(adAdapter);

        searchUrl = "http://mangafox.me/search.php?name_method=cw&advopts=1&name=";
        // Spaces are replaced with '+'; other reserved characters are percent-encoded.
        searchUrl += Uri.encode(MangaUtils.statusMessage, " ").replaceAll(" ", "+") + "&page=";
        new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                searchUrl, String.valueOf(currentPage));
        return rootView;
    }

    @Override
    public void onResume() {
        // Ads are requested again on every resume unless removed. Throwable is caught so an ad
        // failure cannot stop the resume.
        if (!MangaUtils.adsRemoved) {
            try {
                RequestParameters mRequestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(MangaUtils.remoteKeyFive, mRequestParameters);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        // Forces the visible rows to rebind their data.
        listView.invalidateViews();
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private class SearchTask extends AsyncTask<String, Boolean, List<MangaInfo>> {

        @Override
        protected void onPreExecute() {
            loading = true;
        }

        @Override
        protected List<MangaInfo> doInBackground(final String... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(final List<MangaInfo> result) {
            showResults(result);
        }

        protected List<MangaInfo> fetchPage(final String... params) {
            List<MangaInfo> items = new ArrayList<>();
            // Favorites are matched by manga name against this stored list.
            List<String> favorites = MangaUtils.getSettings(activity).getStringList("FAVORITES");

            Element doc = null;
            try {
                // The page number is appended only once lastPage > 1, that is after an earlier
                // response showed several pages. The first request ends with an empty "&page="
                // value.
                String url = params[0] + ((lastPage > 1) ? params[1] : "");
                doc = new PageFetcher(url).fetchDocument(true).body();

                // Find the highest page number in the navigation.
                Element navigation = doc.getElementById("nav");
                if (navigation != null) {
                    Elements pages = navigation.getElementsByTag("a");
                    for (Element page : pages) {
                        String pageStr = page.text();
                        if (StringUtil.isNumeric(pageStr)) {
                            int newPage = Integer.parseInt(pageStr);
                            // lastPage only grows. For links "1 2 3 Next", "Next" fails isNumeric
                            // and lastPage becomes 3.
                            if (lastPage < newPage) {
                                lastPage = newPage;
                            }
                        }
                    }
                }

                Element container = doc.getElementsByClass("list").first();

                // Collect the mangas of this page, skipping duplicates.
                Elements mangaItems = container.getElementsByTag("li");
                for (Element mangaItem : mangaItems) {
                    Element image = mangaItem.getElementsByTag("img").first();
                    Element links = mangaItem.getElementsByClass("title").first();
                    Element descLinks = mangaItem.getElementsByClass("rate").first();
                    // Narrowed to the first link inside the latest-chapter element.
                    Element detailsLinks = mangaItem.getElementsByClass("nowrap latest").first();
                    if (detailsLinks != null) {
                        detailsLinks = detailsLinks.getElementsByTag("a").first();
                    }

                    Element type = mangaItem.getElementsByClass("info").first();
                    Element stats = mangaItem.getElementsByClass("info").last();
                    String chapterName = links.text();
                    String chapterUrl = links.attr("href");
                    // Relative hrefs are made absolute by prefixing the site root.
                    chapterUrl = (chapterUrl.startsWith("http")) ? chapterUrl :
                            "http://mangafox.me" + chapterUrl;
                    String lastChapter = type.attr("title");
                    String rating = descLinks.text().trim();
                    String mostRecentChapter = (detailsLinks != null) ? detailsLinks.text() : "";
                    String mostRecentUrl = (detailsLinks != null) ? detailsLinks.attr("href") : "";
                    mostRecentUrl = (mostRecentUrl.isEmpty() || mostRecentUrl.startsWith("http")) ? mostRecentUrl :
                            "http://mangafox.me" + mostRecentUrl;
                    String imgUrl = image.attr("src");
                    // ownText leaves out the text of child elements.
                    String status = stats.ownText().trim();

                    MangaInfo item = new MangaInfo();
                    item.title = chapterName;
                    item.url = chapterUrl;
                    item.description = "";
                    item.chapterCount = lastChapter;
                    item.rating = rating;
                    item.latestChapter = mostRecentChapter;
                    item.latestChapterUrl = mostRecentUrl;
                    item.coverUrl = imgUrl;
                    item.status = status;
                    item.isFavorite = favorites.contains(chapterName);

                    // An item is kept only if its url matches neither an item already listed nor
                    // one earlier on this page, so overlapping pages add nothing twice.
                    boolean found = false;
                    for (MangaInfo mItem : mangas) {
                        if (mItem.url.contentEquals(item.url)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        for (MangaInfo mItem : items) {
                            if (mItem.url.contentEquals(item.url)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            items.add(item);
                    }
                }
            } catch (Exception e) {
                // A missing element ends parsing here and the items collected before it are
                // returned; a failed fetch returns null, so that showResults keeps paging.
                e.printStackTrace();
                if (doc == null) {
                    return null;
                }
            }
            return items;
        }

        protected void showResults(List<MangaInfo> result) {
            // A failed fetch steps back a page, so that the next scroll to the end fetches it
            // again. An empty result treats the current page as the last one. This stops
            // paging, and the footer is removed below.
            if (result == null) {
                if (currentPage > 1) {
                    currentPage--;
                }
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Could not load manga!", Toast.LENGTH_SHORT).show();
                }
            } else if (result.isEmpty()) {
                lastPage = currentPage;
                // The fragment may be detached by the time the task finishes.
                if (getContext() != null) {
                    Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
                }
            } else {
                mangas.addAll(result);
                adapter.notifyDataSetChanged();
                if (currentPage == 1) {
                    // Only the first page jumps the list to the top.
                    listView.setSelection(0);
                }
            }
            // Cleared in every branch so that the next scroll to the end can fetch again.
            loading = false;
            // With lastPage 3, the footer goes once page 3 has loaded. Nulling footerView makes
            // the removal happen only once.
            if (currentPage >= lastPage) {
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                    footerView = null;
                }
            }
        }
    }
}
