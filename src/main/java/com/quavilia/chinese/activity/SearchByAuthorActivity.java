/*
 * Lists manga by the author in AppPrefs.searchAuthor, loaded one result page at a time from a
 * search site and shown with native ads interleaved. AuthorSearchTask downloads a page with Jsoup
 * and reads the pager links to raise maxPage. It parses each result into a MangaInfo and drops any
 * whose URL is already listed, and showResults appends the rest. The scroll listener starts the
 * next page when the list's end comes into view. currentPage, maxPage and isLoading are shared
 * between the listener and the task. isLoading is set before each fetch and cleared only in
 * showResults, so only one page loads at a time.
 */
package com.quavilia.chinese.activity;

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
import com.quavilia.chinese.adapter.MangaAdapter;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.MangaInfo;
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

    private ListView listView;
    private MangaAdapter adapter;
    private ArrayList<MangaInfo> items;
    /**
     * Highest page number seen in any pager so far. Fetching stops once currentPage reaches it.
     */
    private int maxPage = 1;
    private int currentPage = 1;
    /**
     * True while a page fetch is in flight. It blocks the scroll listener from starting another.
     */
    private boolean isLoading;
    private String searchUrl = "";
    private View footerView;
    private MoPubAdAdapter adAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = getSharedPreferences("RootInfo", MODE_PRIVATE);
        // Selects the manga source from the stored preference, lowercased, before any content is
        // set up.
        AppExecutors.setSource(this, pref.getString("MANGA-SOURCE", "").toLowerCase());

        setContentView(R.layout.activity_search);
        setRequestedOrientation(AppPrefs.getScreenOrientation(this));

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.author_string) + " " + AppPrefs.searchAuthor);

        currentPage = 1;
        maxPage = 1;
        // Set before the first fetch starts, so early scroll callbacks can't start a duplicate.
        isLoading = true;
        listView = (ListView) findViewById(R.id.lstDetail);
        items = new ArrayList<MangaInfo>();
        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout)findViewById(R.id.tooltipRelativeLayout);
        adapter = new MangaAdapter(SearchByAuthorActivity.this, items, -1, toolTipRelativeLayout);
        footerView = getLayoutInflater().inflate(R.layout.loading, null, false);
        // The loading footer stays attached until the last page has been loaded.
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. totalItemCount includes the footer and ad
                // rows. For example, with first 10, visible 8 and total 18, the sum equals the
                // total and a fetch may start.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading) {
                    if (maxPage > currentPage) {
                        isLoading = true;
                        // The page is advanced before the fetch. showResults steps it back if the
                        // fetch fails.
                        currentPage++;
                        SearchByAuthorActivity.AuthorSearchTask loaderTask = new SearchByAuthorActivity.AuthorSearchTask();
                        loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{searchUrl, String.valueOf(currentPage)});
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
        adAdapter = new MoPubAdAdapter(this, adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        // The URL ends with "page=" so the page number can be appended. The author text is cut at
        // its first space, so "A B" becomes "A", then URL-encoded.
        searchUrl = String.format("http://www.dm5.com/search?title=%s&language=1&f=2&page=", Uri.encode(AppPrefs.searchAuthor.replaceAll(" .*","")));
        SearchByAuthorActivity.AuthorSearchTask loaderTask = new SearchByAuthorActivity.AuthorSearchTask();
        loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{searchUrl, String.valueOf(currentPage)});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        if (!AppPrefs.removeAdsPurchased) {
            try {
                final RequestParameters rp = new RequestParameters.Builder().build();
                // Ads are requested on every resume unless the remove-ads purchase is recorded.
                adAdapter.loadAds(AppPrefs.adUnitId, rp);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        super.onResume();
    }

    private class AuthorSearchTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((List<MangaInfo>)result);
        }

        protected List<MangaInfo> fetchPage(String... params)
        {
            List<MangaInfo> pageItems = new ArrayList<MangaInfo>();
            // Favorites are read once per page and used to mark each result's isFavorite by exact
            // title match.
            List<String> favList = AppPrefs.getAppPreferences(getApplicationContext()).getStringList("FAVORITES");

            try {
                // Joins the base URL and page number, e.g. the search URL followed by "2" for the
                // second page.
                String url = String.format("%s%s", params[0], params[1]);
                Document doc;
                // With adult content disabled, a plain request is sent. Otherwise an isAdult
                // cookie and an Accept-Language header are added.
                if (!AppPrefs.isAdultEnabled(getApplicationContext())) {
                    doc = Jsoup.connect(url).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                            .timeout(60000).get();
                } else {
                    doc = Jsoup.connect(url).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                            .header("Accept-Language", "en-US,en;q=0.8,vi;q=0.6")
                            .cookie("isAdult", "1")
                            .timeout(60000).get();
                }

                // maxPage only grows. It takes the largest numeric link text in the pager and
                // skips non-numeric links such as next or previous.
                Element pages = doc.body().getElementsByClass("pager").first();
                if (pages != null) {
                    Elements pageList = pages.getElementsByTag("a");
                    for (Element e : pageList) {
                        String pageStr = e.text();
                        if (StringUtil.isNumeric(pageStr)) {
                            int page = Integer.parseInt(pageStr);
                            if (maxPage < page)
                                maxPage = page;
                        }
                    }
                }

                Element mangaNav = doc.body().getElementsByClass("midBar").first();
                // Any expected element that is missing throws. The catch below then makes the
                // whole page count as a failure.
                Elements mangaList = mangaNav.getElementsByClass("item");
                for (Element e : mangaList) {
                    Element mangaTitle = e.getElementsByClass("title").first();
                    Element mangaImage = e.getElementsByTag("img").first();
                    // Of the elements with class "value", index 2 is read as the author and index
                    // 3 as the rating.
                    Element mangaRating = e.getElementsByClass("value").get(3);
                    Element mangaInfo = e.getElementsByClass("info").first();
                    Element mangaAuthor = e.getElementsByClass("value").get(2);
                    Element mangaLastChapter = e.select("a.value.red").first();

                    String mangaName = mangaTitle.text().trim();
                    String mangaUrl = mangaTitle.attr("href");
                    // Relative result links are made absolute against the site root.
                    if (!mangaUrl.startsWith("http://")) {
                        mangaUrl = "http://www.dm5.com" + mangaUrl;
                    }

                    String lastTitle = mangaLastChapter.text().trim();
                    String lastUrl = "http://www.dm5.com" + mangaLastChapter.attr("href");
                    String imageUrl = mangaImage.attr("src");
                    // Every occurrence of a fixed text is removed from the info block before it is
                    // used as the description.
                    String desc = mangaInfo.text().replaceAll("\u5185\u5bb9\u7b80\u4ecb\uff1a", "");
                    String score = mangaRating.text().trim();
                    String author = "";
                    if (mangaAuthor != null) {
                        author = mangaAuthor.text().trim();
                    }
                    MangaInfo manga = new MangaInfo();
                    manga.title = mangaName;
                    manga.url = mangaUrl;
                    manga.description = desc;
                    manga.author = author;
                    manga.latestChapter = lastTitle;
                    manga.latestChapterUrl = lastUrl;
                    manga.coverUrl = imageUrl;
                    manga.rating = score;
                    manga.isFavorite = favList.contains(mangaName);

                    // Results already shown, or already taken from this page, are skipped by URL,
                    // so overlapping pages don't add duplicates.
                    boolean found = false;
                    for (MangaInfo m : items) {
                        if (m.url.contentEquals(manga.url)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        for (MangaInfo m : pageItems) {
                            if (m.url.contentEquals(manga.url)) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            pageItems.add(manga);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A null result signals a failed fetch, kept distinct from an empty page.
                return null;
            }

            return pageItems;
        }

        protected void showResults(List<MangaInfo> items)
        {
            if (items == null)
            {
                // Stepping back means the next scroll retries the same page.
                if (currentPage > 1)
                    currentPage--;
                if (getApplicationContext() != null)
                    Toast.makeText(getApplicationContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
            }
            else if (items.isEmpty())
            {
                // An empty page caps maxPage at the current page, which stops further fetches.
                maxPage = currentPage;
                if (getApplicationContext() != null)
                    Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
            else
            {
                SearchByAuthorActivity.this.items.addAll(items);
                adapter.notifyDataSetChanged();
                // After the first page, the list is scrolled to the top.
                if (currentPage == 1)
                    listView.setSelection(0);
            }

            // Cleared in every case, so scrolling can trigger the next fetch again.
            isLoading = false;
            // Once the last page is reached, the footer is removed and nulled so it is never
            // removed twice.
            if (currentPage >= maxPage && footerView != null) {
                listView.removeFooterView(footerView);
                footerView = null;
            }
        }
    }
}
