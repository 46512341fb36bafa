/*
 * Searches a manga website for titles by the author held in MangaUtils.loadStatus, and lists them
 * with endless scrolling and native ads. onCreate builds the search URL and starts a SearchTask
 * for page 1. SearchTask fetches and parses one result page with jsoup on a pool thread, reads the
 * last page number from the page's navigation links, and drops entries whose URL is already
 * listed. Back on the UI thread, showResults appends the results, shows a toast when a page fails
 * or is empty, and clears isLoading. The scroll listener requests the next page only when the
 * bottom of the list is reached, nothing is loading, and currentPage is below lastPage.
 */
package com.quavilia.english.activity;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.quavilia.AppExecutors;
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

public class SearchByAuthorActivity extends AppCompatActivity {

    private ArrayList<MangaInfo> mangaList;
    private MangaAdapter mangaAdapter;
    private ListView listView;
    private View footerView;
    private MoPubAdAdapter adAdapter;

    /**
     * True while a SearchTask is running; it stops the scroll listener from starting overlapping
     * page loads.
     */
    private boolean isLoading;
    /**
     * Highest page number seen in the navigation links. It grows in parseMangaPage and is set
     * equal to currentPage when a page returns no new entries.
     */
    private int lastPage = 1;
    private int currentPage = 1;

    /**
     * Base search URL ending in "page=", to which each request adds its page number.
     */
    private String searchUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // apply the selected manga source
        SharedPreferences rootInfo = getSharedPreferences("RootInfo",
                0);
        // The stored source name is lowercased before it is applied, and defaults to an empty
        // string when unset.
        String rootValue = rootInfo.getString("MANGA-SOURCE", "")
                .toLowerCase();
        AppExecutors.setSource(this, rootValue);
        // set activity layout and title
        setContentView(R.layout.activity_search);
        setRequestedOrientation(MangaUtils.getScreenOrientation(this));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title is the author label followed by the author being searched.
        actionBar.setTitle(getString(R.string.author_string) + " " + MangaUtils.loadStatus);
        // init fields
        this.currentPage = 1;
        this.lastPage = 1;
        // Set before the first task starts, so scroll callbacks during the first layout cannot
        // launch a second request.
        this.isLoading = true;
        this.listView = (ListView) findViewById(R.id.lstDetail);
        this.mangaList = new ArrayList<MangaInfo>();

        final ToolTipRelativeLayout tipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout);
        this.mangaAdapter = new MangaAdapter(SearchByAuthorActivity.this, mangaList, -1, tipRelativeLayout);
        this.footerView = getLayoutInflater().inflate(R.layout.loading, null,
                false);
        // The footer is added before setAdapter, which older Android versions require.
        this.listView.addFooterView(footerView);
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0) {
                    // The last row being visible means the bottom is reached; the total includes
                    // ad rows and the footer. For example, first row 10 with 8 visible and 18 in
                    // total triggers the next page if lastPage is above currentPage.
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                        if (!isLoading && (lastPage > currentPage)) {
                            isLoading = true;
                            // currentPage is incremented before the task runs; showResults steps
                            // it back if the page fails.
                            currentPage++;
                            // load data
                            SearchTask searchTask = new SearchTask();
                            searchTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR, searchUrl,
                                    String.valueOf(currentPage));
                        }
                    }
                }
            }
        });
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title).textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());
        // The ad server decides where ad rows appear among the results.
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        this.adAdapter = new MoPubAdAdapter(SearchByAuthorActivity.this,
                mangaAdapter, adPositioning);
        this.adAdapter.registerAdRenderer(adRenderer);
        this.listView.setAdapter(adAdapter);
        // network call
        this.searchUrl = "http://mangafox.me/search.php?name_method=cw&advopts=1&name=&author_method=cw&author="
                + Uri.encode(MangaUtils.loadStatus) + "&page=";
        SearchTask searchTask = new SearchTask();
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                searchUrl, String.valueOf(currentPage));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate custom menu
        getMenuInflater().inflate(R.menu.search_author, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up acts like Back, returning to whatever screen opened this one.
                this.onBackPressed();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    public void onResume() {
        // Ads are requested again on every resume unless the user has removed them.
        if (!MangaUtils.adsRemoved) {
            try {
                RequestParameters mRequestParameters = new RequestParameters.Builder()
                        .build();
                this.adAdapter.loadAds(MangaUtils.remoteKeyFive, mRequestParameters);
            }
            catch (Throwable thr) {
                thr.printStackTrace();
            }
        }
        // Redraws every visible row on return to the activity.
        this.listView.invalidateViews();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releases the ads held by the ad adapter before the activity goes away.
        this.adAdapter.destroy();
        super.onDestroy();
    }

    /*
     * Loads one page of author search results in background
     */
    private class SearchTask extends
            AsyncTask<String, Void, List<MangaInfo>> {
        protected void onPreExecute() {
            // Repeats the flag set by the caller, so the task also blocks scroll loads when
            // started on its own.
            isLoading = true;
        }

        protected List<MangaInfo> doInBackground(String... args) {
            return parseMangaPage(args);
        }

        protected void onPostExecute(List<MangaInfo> result) {
            showResults(result);
        }

        /**
         * Returns null only when the page could not be fetched at all. A parse error after the
         * fetch returns whatever entries were collected, which may be an empty list.
         */
        protected List<MangaInfo> parseMangaPage(String... args) {
            List<MangaInfo> retList = new ArrayList<MangaInfo>();
            List<String> favList = MangaUtils.getSettings(
                    SearchByAuthorActivity.this.getApplicationContext()).getStringList(
                    "FAVORITES");
            Document doc = null;
            try {
                // construct search url
                String url = args[0];
                // The page number is added only once a navigation bar has raised lastPage, so the
                // first request uses the bare URL. For example, with lastPage 5 the next call
                // requests the URL plus "2".
                if (SearchByAuthorActivity.this.lastPage > 1) {
                    url += args[1];
                }
                // parse html data
                PageFetcher fetcher = new PageFetcher(url);
                doc = fetcher.fetchDocument(true);
                Element body = doc.body();
                // get last page number
                Element divElem = body.getElementById("nav");
                if (divElem != null) {
                    // Numeric link texts raise lastPage and other texts are skipped; links "1",
                    // "2", "3" and "next" give a lastPage of 3.
                    Elements aTags = divElem.getElementsByTag("a");
                    for (Element tag : aTags) {
                        String lastPageStr = tag.text();
                        if (StringUtil.isNumeric(lastPageStr)) {
                            int tmpPage = Integer.parseInt(lastPageStr);
                            if (SearchByAuthorActivity.this.lastPage < tmpPage) {
                                SearchByAuthorActivity.this.lastPage = tmpPage;
                            }
                        }
                    }
                }
                // get search result details
                Element ulEl = body.getElementsByClass("list").first();
                Elements liEls = ulEl.getElementsByTag("li");
                for (Element elem : liEls) {
                    // parse mangaList data from li elements
                    Element imgEl = elem.getElementsByTag("img").first();
                    Element titleEl = elem.getElementsByClass("title").first();
                    Element rateEl = elem.getElementsByClass("rate").first();
                    Element latestEl = elem.getElementsByClass(
                            "nowrap latest").first();
                    Element chapterTitleEl = latestEl != null
                            ? latestEl.getElementsByTag("a").first() : null;
                    Element chaptersEl = elem.getElementsByClass("info").first();
                    // The first "info" element carries the chapter count in its title attribute
                    // and the last carries the author; a single "info" element serves as both.
                    Element authorEl = elem.getElementsByClass("info").last();
                    String title = titleEl.text();
                    String mangaUrl = titleEl.attr("href");
                    // Relative links are made absolute by prefixing the site root; the
                    // latest-chapter link gets the same treatment only when it exists.
                    if (!mangaUrl.startsWith("http")) {
                        mangaUrl = "http://mangafox.me" + mangaUrl;
                    }
                    String chapterCount = chaptersEl.attr("title");
                    String rating = rateEl.text().trim();
                    String latestChapterTitle = chapterTitleEl != null ? chapterTitleEl.text() : "";
                    String latestChapterUrl = chapterTitleEl != null ? chapterTitleEl.attr("href") : "";
                    if (chapterTitleEl != null && !latestChapterUrl.startsWith("http")) {
                        latestChapterUrl = "http://mangafox.me"
                                + latestChapterUrl;
                    }
                    String imageUrl = imgEl.attr("src");
                    // ownText leaves out text in child elements, so any label inside a nested tag
                    // is dropped from the author.
                    String author = authorEl.ownText().trim();
                    // construct MangaInfo object
                    MangaInfo item = new MangaInfo();
                    item.title = title;
                    item.url = mangaUrl;
                    item.description = "";
                    item.chapterCount = chapterCount;
                    item.rating = rating;
                    item.latestChapter = latestChapterTitle;
                    item.latestChapterUrl = latestChapterUrl;
                    item.coverUrl = imageUrl;
                    item.author = author;
                    // Favorite state is matched by exact title against the FAVORITES settings
                    // list.
                    item.isFavorite = favList.contains(title);

                    // check if this is already in list
                    boolean foundOne = false;
                    for (MangaInfo manga : SearchByAuthorActivity.this.mangaList) {
                        if (manga.url.contentEquals(item.url)) {
                            foundOne = true;
                            break;
                        }
                    }
                    if (!foundOne) {
                        for (MangaInfo manga : retList) {
                            if (manga.url.contentEquals(item.url)) {
                                foundOne = true;
                                break;
                            }
                        }
                        if (!foundOne) {
                            retList.add(item);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (doc == null) {
                    return null;
                }
            }
            return retList;
        }

        protected void showResults(List<MangaInfo> mangaList) {
            // Runs on the UI thread with the result of parseMangaPage.
            if (mangaList == null) {
                // page could not be loaded, let scrolling request it again
                if (SearchByAuthorActivity.this.currentPage > 1) {
                    // For example, if page 3 fails, currentPage goes from 3 back to 2 and the next
                    // bottom scroll asks for 3 again. If page 1 fails it stays at 1, and since
                    // lastPage is not above it, no retry follows.
                    SearchByAuthorActivity.this.currentPage--;
                }
                Toast.makeText(
                        SearchByAuthorActivity.this.getApplicationContext(),
                        "Could not load manga!", Toast.LENGTH_SHORT)
                        .show();
            } else if (mangaList.isEmpty()) {
                // set current to last page. so that no more search triggered
                SearchByAuthorActivity.this.lastPage = SearchByAuthorActivity.this.currentPage;
                // With lastPage now equal to currentPage, the footer is removed below and
                // scrolling stops requesting pages.
                if (SearchByAuthorActivity.this.getApplicationContext() != null) {
                    // no more items found
                    Toast.makeText(
                            SearchByAuthorActivity.this.getApplicationContext(),
                            "No manga found!", Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                // add results to list and notify UI for refresh
                SearchByAuthorActivity.this.mangaList.addAll(mangaList);
                // New entries are added after the existing rows, so the pages accumulate in order.
                SearchByAuthorActivity.this.mangaAdapter
                        .notifyDataSetChanged();
                // scroll to top on first page load
                if (SearchByAuthorActivity.this.currentPage == 1) {
                    // Only the first page resets the scroll position; later pages keep the user's
                    // place.
                    SearchByAuthorActivity.this.listView.setSelection(0);
                }
            }
            // Cleared in all three outcomes, so the next bottom-of-list scroll can load again.
            SearchByAuthorActivity.this.isLoading = false;
            // remove footer on last page
            if (SearchByAuthorActivity.this.currentPage >= SearchByAuthorActivity.this.lastPage) {
                if (SearchByAuthorActivity.this.footerView != null) {
                    SearchByAuthorActivity.this.listView.removeFooterView(SearchByAuthorActivity.this.footerView);
                    // Nulling the field makes the removal happen only once.
                    SearchByAuthorActivity.this.footerView = null;
                }
            }
        }
    }
}
