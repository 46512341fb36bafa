/*
 * Lists titles by the author named in AppConfig.selectedTitle by scraping the site's search result
 * pages with Jsoup, loading one more page whenever the list is scrolled to its end. The scroll
 * listener and SearchTask share currentPage, lastPage and isLoading. The listener starts a task
 * only when none is running and more pages are known, fetchPage raises lastPage from the
 * pagination links, and showResults appends results, clears isLoading and drops the loading footer
 * once the last page is reached. Entries are deduplicated by URL against what is already shown.
 */
package com.quavilia.viet.activity;

import android.content.Context;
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
import com.quavilia.manga_reader.R;
import com.quavilia.viet.adapter.MangaListAdapter;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.Manga;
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
    private ListView listView;
    private MangaListAdapter adapter;
    private ArrayList<Manga> mangaList;
    private View footerView;

    /**
     * Highest page number known so far; it starts at 1 and fetchPage only raises it, except that
     * an empty page caps it at currentPage.
     */
    private int lastPage = 1;
    private int currentPage = 1;
    private String baseUrl = "";
    private MoPubAdAdapter adAdapter;
    /**
     * True while a SearchTask runs; it keeps the scroll listener from starting a second one.
     */
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the stored source name, lowercased and empty when none is saved, before the
        // layout is set.
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        setContentView(R.layout.activity_search);
        setRequestedOrientation(AppConfig.getOrientation(this));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.author_string) + " " + AppConfig.selectedTitle);
        currentPage = 1;
        lastPage = 1;
        // Set before the first task starts so early scroll callbacks do not start a second one.
        isLoading = true;
        //Main view with list
        listView = (ListView) findViewById(R.id.lstDetail);
        mangaList = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout);
        adapter = new MangaListAdapter(this, mangaList, -1, toolTipRelativeLayout);
        footerView = this.getLayoutInflater().inflate(R.layout.loading, null, false);
        // The footer goes in before setAdapter, which older ListView versions require.
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The list is at the bottom when the last visible position reaches the total,
                // which counts the footer and any ads. Example: first 10 and 8 visible out of 18
                // total starts a load if no task runs and lastPage > currentPage.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading && lastPage > currentPage) {
                    // The flag and page change on the UI thread before the task starts, so
                    // repeated scroll events at the bottom do nothing until showResults clears the
                    // flag.
                    isLoading = true;
                    currentPage++;
                    //load more list items:
                    new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(currentPage));
                }
            }
        });
        // Set up a native ad stream.
        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build());
        MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(this, adapter, serverPositioning);
        adAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);
        listView.setAdapter(adAdapter);

        // fetchPage appends the page number to this URL; Uri.encode percent-encodes the author
        // name for the query.
        baseUrl = String.format("http://blogtruyen.com/timkiem?Option=2&keyword=%s&p=", Uri.encode(AppConfig.selectedTitle));
        // Loads page 1.
        new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(currentPage));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts like Back.
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        if (!AppConfig.adsRemoved) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder()
                        .build();
                adAdapter.loadAds(AppConfig.adUnitId, requestParameters);
            }catch (Throwable t){
                t.printStackTrace();
            }
        }
        super.onResume();
    }

    private class SearchTask extends AsyncTask<String, Integer, List<Manga>> {
        @Override
        protected List<Manga> doInBackground(String... strings) {
            return fetchPage(strings);
        }

        protected void onPostExecute(List<Manga> mangas) {
            showResults(mangas);
        }

        protected void onPreExecute() {
        }

        protected List<Manga> fetchPage(String... strings) {
            List<Manga> mangas = new ArrayList<Manga>();
            // Favorite titles, used to mark each result.
            List<String> favorites = AppConfig.getInstance(getApplicationContext()).getStringList("FAVORITES");
            try {
                // The URL is the base URL plus the page number; 60000 ms gives a one-minute
                // timeout.
                Document doc = Jsoup.connect(strings[0] + (strings[1])).timeout(60000).get();
                Element body = doc.body();
                // The pagination block may be absent; lastPage then stays as it is.
                Element pagination = body.getElementsByClass("paging-new").first();
                if (pagination != null) {
                    Elements pagingElements = pagination.getElementsByTag("a");
                    int lastP = 0;
                    // Keeps the largest numeric link text and skips non-numeric links. Example:
                    // links "1", "2", "3" and "»" give lastP 3.
                    for (Element element : pagingElements) {
                        String targetText = element.text();
                        if (StringUtil.isNumeric(targetText)) {
                            int pageNum = Integer.parseInt(targetText);
                            if (lastP < pageNum)
                                lastP = pageNum;
                        }
                    }
                    // Only raises lastPage, so a page showing fewer links cannot shrink it.
                    if (lastP > lastPage)
                        lastPage = lastP;
                }
                Element mangaListRoot = body.getElementsByClass("list").first();
                Elements pElements = mangaListRoot.children();
                // Drops the first child of the list container; if the container is missing, the
                // resulting exception falls into the catch and the page counts as failed.
                pElements.remove(0);
                for (Element pElement : pElements) {
                    String pTag = pElement.tagName().toLowerCase();

                    // Only <p> children are treated as entries.
                    if (pTag.equals("p")) {
                        Element spanTip = pElement.getElementsByTag("span").first();
                        // The first span's data-tiptip attribute holds the id of an element
                        // elsewhere in the body that holds the cover image and, in its last div,
                        // the author.
                        Element div = body.getElementById(spanTip.attr("data-tiptip"));
                        Element img = div.getElementsByTag("img").first();
                        Element spanLink = pElement.getElementsByTag("span").first();
                        Element ahref = spanLink.getElementsByTag("a").first();
                        Element firstDiv = div.getElementsByTag("div").last();
                        // The second and third spans of the entry hold the latest chapter and the
                        // view count; an entry with fewer spans throws and fails the whole page.
                        Element chapter = pElement.getElementsByTag("span").get(1);
                        Element viewsSpan = pElement.getElementsByTag("span").get(2);

                        String title = ahref.text();
                        String url = "http://blogtruyen.com/" + ahref.attr("href");
                        String author = firstDiv.text();
                        String latestChapter = getString(R.string.chapter_name) + ": " + chapter.text();
                        String cover = img.attr("src");
                        // Dots become commas, so "12.345" becomes "12,345 views".
                        String views = viewsSpan.text().replace(".", ",") + " views";
                        // The id is the img id with every "tiptip-content-" removed.
                        String tipId = img.id().replaceAll("tiptip-content-", "");

                        Manga item = new Manga();
                        item.title = title;
                        item.url = url;
                        item.author = author;
                        item.chapter = latestChapter;
                        item.coverUrl = cover;
                        item.views = views;
                        item.id = tipId;
                        item.favorite = favorites.contains(title);

                        // Skips a URL already shown from earlier pages or already taken from this
                        // page, comparing the exact text.
                        boolean alreadyAdded = false;
                        for (Manga manga : mangaList) {
                            if (manga.url.contentEquals(item.url)) {
                                alreadyAdded = true;
                                break;
                            }
                        }
                        if (!alreadyAdded) {
                            for (Manga manga : mangas) {
                                if (manga.url.contentEquals(item.url)) {
                                    alreadyAdded = true;
                                    break;
                                }
                            }
                            if (!alreadyAdded)
                                mangas.add(item);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // null tells showResults that the fetch failed, as distinct from an empty page.
                return null;
            }
            return mangas;
        }

        protected void showResults(List<Manga> result) {
            if (result == null) {
                // Steps back so the next scroll to the end retries the same page; page 1 stays as
                // it is.
                if (currentPage > 1)
                    currentPage--;
                if (getApplicationContext() != null)
                    Toast.makeText(getApplicationContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
            } else if (result.isEmpty()) {
                // An empty page, including one whose entries were all duplicates, ends paging.
                lastPage = currentPage; //No more pages
                if (getApplicationContext() != null)
                    Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            } else {
                mangaList.addAll(result);
                adapter.notifyDataSetChanged();
                // Scrolls to the top after the first page.
                if (currentPage == 1)
                    listView.setSelection(0);
            }
            // Cleared on every outcome so scrolling can load again.
            isLoading = false;
            // The footer is removed once no more pages are known; setting it to null makes this
            // happen only once.
            if (currentPage >= lastPage && footerView != null) {
                listView.removeFooterView(footerView);
                footerView = null;
            }
        }
    }
}
