/*
 * Lists manga by the author stored in AppSettings, fetched page by page from a web listing, parsed
 * with Jsoup, and shown with native ads mixed in. onCreate builds the list and requests the first
 * page. Scrolling to the bottom requests the next page while lastPage, learned from the page's
 * pagination links, is above currentPage. Each fetch runs on the pool executor, scrapes one entry
 * per result card, drops duplicates and returns to showResults. showResults appends rows, steps
 * back the page on failure and removes the loading footer once nothing more is expected. isLoading
 * keeps at most one fetch running at a time.
 */
package com.quavilia.indo.activity;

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

import com.quavilia.AppExecutors;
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
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthorActivity extends AppCompatActivity  {

    //--------------------------------------------------------------------------------------------------
    private boolean isLoading;
    private int lastPage = 1;
    private int currentPage = 1;
    private String searchUrl = "";
    private ArrayList<MangaEntry> mangaList;
    private MangaListAdapter adapter;
    private ListView listView;
    private View footerView;
    private MoPubAdAdapter adAdapter;

    //--------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored source name is lowercased before it is passed on; an unset value becomes an
        // empty string.
        SharedPreferences appInfo = getSharedPreferences("RootInfo", MODE_PRIVATE);
        AppExecutors.setSource(this, appInfo.getString("MANGA-SOURCE", "").toLowerCase());
        setContentView(R.layout.activity_search);
        setRequestedOrientation(AppSettings.getOrientation(this));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.author_string) + " " + AppSettings.authorName);

        currentPage = 1;
        lastPage = 1;
        // Starts true, so scrolling before the first page arrives cannot start a second request.
        isLoading = true;
        listView = (ListView) findViewById(R.id.lstDetail);
        mangaList = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout);
        adapter = new MangaListAdapter(SearchByAuthorActivity.this, mangaList, -1, toolTipRelativeLayout);
        footerView = getLayoutInflater().inflate(R.layout.loading, null, false);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row, the loading footer included, is on screen.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    if (!isLoading) {
                        // lastPage grows only as pagination links are parsed, so a single-page
                        // listing never triggers another request.
                        if (lastPage > currentPage) {
                            isLoading = true;
                            currentPage++;
                            AuthorSearchTask task = new AuthorSearchTask();
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl, String.valueOf(currentPage));
                        }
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

        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning.serverPositioning();

        // The MoPubAdAdapter wraps the original adapter and inserts the ads.
        adAdapter = new MoPubAdAdapter(this, adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);

        // Set the MoPubAdAdapter as the adapter for the ListView.
        listView.setAdapter(adAdapter);

        // The author name is URL-encoded, so spaces and other characters are valid in the path.
        searchUrl = "http://www.komikid.com/manga-list/author/" + Uri.encode(AppSettings.authorName);
        AuthorSearchTask task = new AuthorSearchTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl, String.valueOf(currentPage));
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back button.
                onBackPressed();
                result =  true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    //--------------------------------------------------------------------------------------------------
    private class AuthorSearchTask extends AsyncTask<String, Void, List<MangaEntry>> {
 
        @Override 
        protected void onPreExecute() {
        }

        @Override 
        protected List<MangaEntry> doInBackground(String... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(List<MangaEntry> result) {
            showResults(result);
        }

        protected List<MangaEntry> fetchPage(String... params) {
            List<MangaEntry> entries = new ArrayList<>();

            boolean found;
            String title;
            String link;
            String image;
            String hit;
            String date;
            MangaEntry entry;

            // Read once per fetch, so each entry can be marked as a favorite by its title.
            ArrayList<String> favorites = AppSettings.getInstance(getApplicationContext()).getStringList("FAVORITES");

            Document doc = null;
            try {
                String url = params[0];
                // The page parameter is added only after a response has shown more than one page,
                // so the first request uses the bare URL.
                if (lastPage > 1) {
                    url += "?page=" + params[1];
                }
                doc = Jsoup.connect(url).timeout(60 * 1000).get();
                Element body = doc.body();

                // lastPage becomes the largest numeric pagination label, and labels such as arrows
                // fail isNumeric and are ignored: with labels 1, 2, 3 and a next arrow, lastPage
                // becomes 3.
                Element pager = body.getElementsByClass("pagination").first();
                if (pager != null) {
                    Elements pageItems = pager.getElementsByTag("li");
                    for (Element pageItem : pageItems) {
                        String text = pageItem.text();
                        if (StringUtil.isNumeric(text)) {
                            int page = Integer.parseInt(text);
                            if (lastPage < page) {
                                lastPage = page;
                            }
                        }
                    }
                }

                // Each result card is an element with this class; a card missing any expected part
                // throws and is skipped by the inner catch.
                Elements elements = body.getElementsByClass("col-sm-6");
                for (Element element : elements) {
                    try {
                    Element tempElm = element.getElementsByClass("chart-title").first();
                    Element imageElm = element.getElementsByTag("img").first();
                    Element bodyElm = element.getElementsByClass("media-body").first();
                    // The third and fourth div inside the media body hold the view count and the
                    // date.
                    Element hitElm = bodyElm.getElementsByTag("div").get(2);
                    Element dateElm = bodyElm.getElementsByTag("div").get(3);

                    title = tempElm.text();
                    link = tempElm.attr("href");
                    image = imageElm.attr("src");

                    // The view count must be plain digits, or the card is skipped; it is
                    // regrouped, so 12345 becomes "12,345 views".
                    long hitCount = Long.valueOf(hitElm.text().trim());
                    DecimalFormat df = new DecimalFormat("#,###,###");
                    hit = df.format(hitCount) + " views";

                    date = dateElm.text().trim();

                    entry = new MangaEntry();
                    entry.title = title;
                    entry.url = link;
                    entry.coverUrl = image;
                    entry.author = "";
                    // The date text is kept in the status field.
                    entry.status = date;
                    entry.views = hit;
                    entry.isFavorite = favorites.contains(title);

                    // Skip entries already shown or already collected from this page
                    found = false;
                    // A result is dropped if its URL is already in the shown list or earlier on
                    // this page.
                    for (MangaEntry manga : mangaList) {
                        if (manga.url.contentEquals(entry.url)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) continue;

                    for (MangaEntry manga : entries) {
                        if (manga.url.contentEquals(entry.url)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) continue;

                    entries.add(entry);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A connection or download failure leaves doc null and returns null, which
                // showResults treats as a page to retry; a parse error after the download keeps
                // the entries found so far.
                if (doc == null) {
                    return null;
                }
            }

            return entries;
        }


        /**
         * Runs on the UI thread after each fetch and is the only place that clears isLoading.
         */
        protected void showResults(List<MangaEntry> result) {
            if (result == null) {
                // page could not be loaded: let the next scroll request it again
                if (currentPage > 1) {
                    // Stepping back makes the next scroll to the bottom request the same page
                    // again; page 1 is never stepped below.
                    currentPage--;
                }
            } else if (result.isEmpty()) {
                // An empty page means no more results, so the footer is removed; footerView is
                // nulled so the removal happens only once.
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                    footerView = null;
                }
            } else {
                mangaList.addAll(result);
                adapter.notifyDataSetChanged();

                if (currentPage == 1) {
                    // Only the first page scrolls to the top; later pages append without moving
                    // the list.
                    listView.setSelection(0);
                }
            }

            isLoading = false;

            // Once the current page reaches the last known one, the footer is removed: with
            // lastPage 3, this happens after page 3 arrives.
            if (currentPage >= lastPage) {
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                    footerView = null;
                }
            }
        }
    }

    @Override
    public void onResume() {
        if (!AppSettings.adsRemoved) {
            try {
                RequestParameters requestParameters = new RequestParameters
                        .Builder()
                        .build();
                adAdapter.loadAds(AppSettings.nativeAdUnitId, requestParameters);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        // Forces the visible rows to be rebuilt from the current data on return.
        listView.invalidateViews();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releases the ad adapter before the activity is destroyed.
        adAdapter.destroy();
        super.onDestroy();
    }
    //--------------------------------------------------------------------------------------------------

}
