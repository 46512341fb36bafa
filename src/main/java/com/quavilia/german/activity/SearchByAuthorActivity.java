/*
 * Shows the manga by the author in AppStorage.authorName, loaded one search page at a time and
 * appended to a list as the user scrolls. onCreate builds the list, the native-ad wrapper and the
 * search URL, then starts the first SearchTask. The scroll listener starts the next one when the
 * bottom is reached. Each task downloads and parses one result page, raises maxPage from the page
 * links, optionally filters entries by genre and drops duplicates. showResults then appends them,
 * steps back after a failure, or moves on to the next page. The listener and the tasks share
 * loading, currentPage and maxPage, and these keep at most one page request running.
 */
package com.quavilia.german.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.quavilia.AppExecutors;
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

public class SearchByAuthorActivity extends AppCompatActivity {

    private MoPubAdAdapter adAdapter;
    private View footerView;
    private ListView listView;
    private MangaListAdapter adapter;
    private ArrayList<MangaInfo> results;
    /**
     * True while a page request runs; stops the scroll listener from starting another.
     */
    private boolean loading;

    /**
     * Highest page number seen in the page links; stays 1 until a fetched page shows more.
     */
    private int maxPage = 1;
    /**
     * Page requested most recently; showResults steps it back when a fetch fails.
     */
    private int currentPage = 1;

    private String searchUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved source, lowercased, is applied before any loading starts.
        String lastSelectedSource = getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE","").toLowerCase();
        AppExecutors.setSource(this, lastSelectedSource);

        setContentView(R.layout.activity_search);

        setRequestedOrientation(AppStorage.getOrientationLock(this));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.author_string) + " " + AppStorage.authorName);

        currentPage = 1;
        maxPage = 1;
        // Set before the first request so scrolling can't start a second one meanwhile.
        loading = true;

        listView = (ListView) findViewById(R.id.lstDetail);

        results = new ArrayList<>();

        ToolTipRelativeLayout rl = (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout);
        adapter = new MangaListAdapter(this, results, -1, rl);

        LayoutInflater layoutInflater = getLayoutInflater();
        footerView = layoutInflater.inflate(R.layout.loading, null, false);

        // Stays while more pages may follow; showResults removes it at the last page.
        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Example: first visible 8, 6 visible and 14 in total gives 8 + 6 = 14, so the
                // last row, counting the footer, is on screen and the next page is requested if
                // one exists.
                final int position = firstVisibleItem + visibleItemCount;

                if(position == totalItemCount && !loading && maxPage > currentPage) {
                    loading = true;

                    // Incremented before the request; showResults steps it back if the fetch
                    // fails.
                    currentPage++;

                    new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl, String.valueOf(currentPage));
                }
            }
        });

        // Advertisement
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item).titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(this, adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);

        listView.setAdapter(adAdapter);

        // The author name is URL-encoded; each request appends a page number.
        searchUrl = "http://de.ninemanga.com/search/?author=" + Uri.encode(AppStorage.authorName) + "&page=";

        new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl, String.valueOf(currentPage));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow behaves like Back.
                onBackPressed();
                res = true;
            break;
            default:
                res = super.onOptionsItemSelected(item);
            break;
        }

        return res;
    }

    @Override
    public void onResume() {
        // Ads are requested on each resume unless removed; errors are printed and ignored.
        if(!AppStorage.adsRemoved) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppStorage.adUnitId, requestParameters);
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
        }

        super.onResume();
    }

    /**
     * Fetches and parses one result page on a worker thread; args are the URL prefix and the page
     * number.
     */
    private class SearchTask extends AsyncTask<String, Void, List<MangaInfo>> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<MangaInfo> doInBackground(String... args) {
            return loadMangaList(args);
        }

        @Override
        protected void onPostExecute(List<MangaInfo> results) {
            showResults(results);
        }

        protected List<MangaInfo> loadMangaList(String... args) {
            List<MangaInfo> newResults = new ArrayList<>();

            ArrayList<String> favorites = AppStorage.getInstance(getApplicationContext()).getStringList("FAVORITES");

            String pageSource = null;
            try {
                // The page number is only appended once more than one page is known
                String url = args[0] + ((maxPage > 1) ? args[1] : "");

                // The first request, with maxPage 1, uses the prefix with no number; once the
                // links show 5 pages, page 2 gets "2" appended.
                PageFetcher pageFetcher = new PageFetcher(url);
                pageSource = pageFetcher.fetch(true);

                Document doc = Jsoup.parse(pageSource);
                Element body = doc.body();

                // maxPage
                Element pageList = body.getElementsByClass("pagelist").first();

                if(pageList != null) {
                    Elements pageElements = pageList.getElementsByTag("li");

                    // Every numeric link raises maxPage, so the highest number listed wins; links
                    // with other text are skipped.
                    for (Element pageElement : pageElements) {
                        String page = pageElement.text();

                        if(StringUtil.isNumeric(page)){
                            Integer pageNo = Integer.parseInt(page);
                            if((maxPage < pageNo)) {
                                maxPage = pageNo;
                            }
                        }
                    }
                }

                // If the result list block is missing, the NullPointerException is caught below
                // and the page counts as empty.
                Element mangaList = body.getElementsByClass("direlist").first();
                Elements mangaInfoElements = mangaList.getElementsByClass("bookinfo");

                for (Element mangaInfoElement : mangaInfoElements) {
                    // Each entry needs an image, title link, paragraph, chapter link and span; if
                    // one is missing, the throw ends the page with the entries gathered so far.
                    Element mangaAvatar = mangaInfoElement.getElementsByTag("img").first();

                    Element mangaTitle = mangaInfoElement.getElementsByClass("bookname").first();
                    Element mangaSummary = mangaInfoElement.getElementsByTag("p").first();
                    Element mangaLastChapter = mangaInfoElement.getElementsByClass("chaptername").first();
                    Element mangaStatus = mangaInfoElement.getElementsByTag("span").first();

                    String title = mangaTitle.text();
                    String mangaUrl = "http://de.ninemanga.com" + mangaTitle.attr("href");
                    String summary = mangaSummary.text();
                    String lastChapter = mangaLastChapter.text();
                    String lastChapterUrl = "http://de.ninemanga.com" + mangaLastChapter.attr("href");
                    String thumbnailUrl = mangaAvatar.attr("src");
                    String status = mangaStatus.text();

                    String genres = "";

                    // With genre filters set, each entry's detail page is fetched for its genres.
                    // An entry whose page fails to load or parse, or whose genres don't match, is
                    // skipped.
                    if(!AppStorage.genreFilters.isEmpty()) {
                        try {
                            Document mangaDetailPage = Jsoup.connect(mangaUrl + "?waring=1").get();
                            // Genres come from the second list item of the message block, with the
                            // localized genres label removed.
                            genres = mangaDetailPage.body().getElementsByClass("message").first().getElementsByTag("li").get(1).text().replace(getString(R.string.genres_string), "").trim();
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }

                        if (!AppStorage.matchesFilter(genres))
                            continue;
                    }

                    MangaInfo newManga = new MangaInfo();
                    newManga.title = title;
                    newManga.url = mangaUrl;
                    newManga.description = summary;
                    newManga.genres = genres;
                    newManga.latestChapter = lastChapter;
                    newManga.latestChapterUrl = lastChapterUrl;
                    newManga.coverUrl = thumbnailUrl;
                    newManga.updated = status;
                    // Marked as a favorite by exact title match against the stored FAVORITES list.
                    newManga.isFavorite = favorites.contains(title);

                    // Entries already shown in results, or already found on this page, are dropped
                    // by url.
                    boolean hasSame = false;

                    for(MangaInfo m : results) {
                        if(m.url.contentEquals(newManga.url)) {
                            hasSame = true;
                            break;
                        }
                    }

                    if(!hasSame) {
                        for(MangaInfo m : newResults) {
                            if(m.url.contentEquals(newManga.url)) {
                                hasSame = true;
                                break;
                            }
                        }

                        if(!hasSame)
                            newResults.add(newManga);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // A null return marks a failed fetch; a parse error after a successful fetch
                // returns the entries collected so far.
                if(pageSource == null)
                    return null;
            }

            return newResults;
        }

        protected void showResults(List<MangaInfo> newResults) {
            // Failed fetch: stepping back makes the next scroll ask for the same page again. On
            // page 1 the counter stays, and with maxPage 1 the footer is removed below.
            if(newResults == null) {
                if(currentPage > 1)
                    currentPage--;
            }
            else if(newResults.isEmpty() && currentPage < maxPage) {
                // A page with nothing left after filtering or deduplication goes straight on to
                // the next page; returning early keeps loading true and leaves the footer.
                currentPage++;
                new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl, String.valueOf(currentPage));
                return;
            }
            else if(newResults.isEmpty()) {
                // Empty last page: maxPage drops to the current page, so the listener stops
                // requesting.
                maxPage = currentPage;

                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                results.addAll(newResults);

                adapter.notifyDataSetChanged();

                // The first page scrolls the list to the top.
                if(currentPage == 1)
                    listView.setSelection(0);
            }

            // Lets the scroll listener request the next page.
            loading = false;

            // Removed once no pages remain; setting it to null prevents a second removal.
            if(currentPage >= maxPage && footerView != null)
            {
                listView.removeFooterView(footerView);
                footerView = null;
            }
        }
    }
}
