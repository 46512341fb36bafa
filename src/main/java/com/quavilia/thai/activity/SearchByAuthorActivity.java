/*
 * Lists the manga by AppSettings.authorName by fetching paged HTML listing pages with Jsoup in a
 * background SearchTask. Results are appended to a list wrapped by a native-ad adapter. searchUrl
 * is built once from the author and the sort preference, and each request adds a page number. The
 * loading, currentPage and lastPage fields tie the scroll listener to the task. Reaching the
 * bottom fetches the next page when no load is running and a later page is known. parseMangaList
 * raises lastPage from the pagination links, and showResults appends the results, chains to the
 * next page, rolls back on failure, or removes the footer on the last page.
 */
package com.quavilia.thai.activity;

import android.content.Context;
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
import com.quavilia.manga_reader.R;
import com.quavilia.thai.adapter.MangaListAdapter2;
import com.quavilia.thai.common.AppSettings;
import com.quavilia.thai.common.MangaItem;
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

public class SearchByAuthorActivity
        extends AppCompatActivity
{
    private ListView listView;
    private MoPubAdAdapter adAdapter;
    private MangaListAdapter2 adapter;

    private ArrayList<MangaItem> mangaList;

    /**
     * Base address ending in the sort segment; SearchTask appends the page number to it.
     */
    private String searchUrl = "";

    /**
     * True from the moment a page request starts until showResults finishes with it, so scrolling
     * cannot start a second request.
     */
    private boolean loading = false;
    /**
     * Highest page number seen in the pagination links so far; it starts at 1 and only grows here,
     * except when an empty page caps it in showResults.
     */
    private int lastPage = 1;
    private int currentPage = 1;
    private View footerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String mangaSource = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
        // The source setting is read from the "RootInfo" preferences, lowercased, and passed on
        // before any layout is set.
        AppExecutors.setSource(this, mangaSource);

        setContentView(R.layout.activity_search);
        setRequestedOrientation(AppSettings.getOrientation(this));

        final ActionBar actionBar = SearchByAuthorActivity.this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.author_string) + " " +AppSettings.authorName);

        currentPage = 1;
        lastPage = 1;
        // Set before the first request so scroll events during the initial load do not request
        // page 2 at the same time.
        loading = true;

        listView = (ListView)findViewById(R.id.lstDetail);

        mangaList = new ArrayList<MangaItem>();
        ToolTipRelativeLayout toolTip = (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout);
        adapter = new MangaListAdapter2(SearchByAuthorActivity.this, mangaList, -1, toolTip);

        footerView = getLayoutInflater().inflate(R.layout.loading, null, false);
        // Added before setAdapter, which older ListView versions require for footers.
        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
            }

            @Override
            public void onScroll(AbsListView view, int start, int count, int total) {
                // Fires when the last row is visible, e.g. first 10 plus 8 visible equals 18
                // total; the total includes the footer and ad rows.
                if ((start + count) == total) {
                    // currentPage is raised before the request, so a failed fetch has to lower it
                    // again in showResults.
                    if (loading == false && lastPage > currentPage) {
                        loading = true;
                        currentPage++;

                        new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{searchUrl, String.valueOf(currentPage)});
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
        adAdapter = new MoPubAdAdapter(SearchByAuthorActivity.this, adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);

        listView.setAdapter(adAdapter);

        SharedPreferences sharedPrefs = getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
        // Falls back to the fourth sort option when none is stored.
        String sort = sharedPrefs.getString("MANGA_SORT", AppSettings.sortOptions[3]);
        // The author name is lowercased, spaces become hyphens, then it is URI-encoded, e.g. "Ab
        // Cd" becomes "ab-cd".
        searchUrl = String.format("http://www.niceoppai.net/manga_list/author/%s/", Uri.encode(AppSettings.authorName.toLowerCase().replaceAll(" ", "-")));
        searchUrl = searchUrl + String.format("%s/", sort);

        new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{searchUrl, String.valueOf(currentPage)});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            case android.R.id.home:
                // The home arrow behaves like the back button.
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
        // Ad-loading failures of any kind are only logged so they cannot stop the activity from
        // resuming.
        if (AppSettings.adsDisabled == false) {
            try {
                RequestParameters adRequestParameters = (new RequestParameters.Builder()).build();
                adAdapter.loadAds(AppSettings.nativeAdUnitId, adRequestParameters);
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        super.onResume();
    }

    private class SearchTask
            extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params) {
            return parseMangaList((String [])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((List<MangaItem>) result);
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * params[0] is the base URL and params[1] the page number, joined directly into one
         * address.
         */
        protected List<MangaItem> parseMangaList(String ... params) {
            List<MangaItem> searchResults = new ArrayList<MangaItem>();
            // Used to mark each result as a favorite when its title is in the favorites list.
            List< String > bookmarks = AppSettings.getInstance(getApplicationContext()).getStringList("FAVORITES");

            try {
                // Waits up to 60 seconds; a network or parse failure falls to the outer catch and
                // returns null.
                Document doc = Jsoup.connect(params[0] + params[1]).timeout(60000).get();
                Element mainDiv = doc.body();

                Element contentBody = mainDiv.getElementById("sct_content");
                if (contentBody != null) {
                    Element paging = contentBody.getElementsByClass("pgg").first();
                    if (paging != null) {
                        for (Element page : paging.getElementsByTag("li")) {
                            String pageStr = page.text();

                            // Non-numeric pagination items, such as arrows, are skipped, so only
                            // real page numbers can raise lastPage.
                            if (StringUtil.isNumeric(pageStr)) {
                                int pageNumber = Integer.parseInt(pageStr);

                                if (lastPage < pageNumber) {
                                    lastPage = pageNumber;
                                }
                            }
                        }
                    }
                }
                else if (lastPage == 1) {
                    lastPage++;
                }

                // Each entry is parsed in its own try, so a malformed entry is skipped without
                // losing the rest of the page.
                for (Element manga : mainDiv.getElementsByClass("nde")) {
                    try {
                    Element mangaIcon = manga.getElementsByTag("img").first();
                    // The last link in the entry supplies the title and the url.
                    Element mangaUrl = manga.getElementsByTag("a").last();
                    Element mangaViews = manga.getElementsByClass("vws").first();

                    String title = mangaUrl.text();
                    String url = mangaUrl.attr("href");
                    String icon = mangaIcon.attr("src");
                    String author = mangaIcon.attr("alt");
                    // The greedy match removes everything up to the last " - ", e.g. "A - B - C"
                    // keeps "C".
                    author = author.replaceAll(".* - ", "");
                    String viewNumber = mangaViews.text();

                    // Only digits are kept, e.g. "1,234 views" gives "1234" and then "1,234 views"
                    // again; with no digits Long.valueOf throws and the entry is skipped.
                    viewNumber = viewNumber.replaceAll("[^\\d]", "");
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    String views = formatter.format(Long.valueOf(viewNumber)) + " views";

                    MangaItem mangaItem = new MangaItem();
                    mangaItem.name = title;
                    mangaItem.url = url;
                    mangaItem.imageUrl = icon;
                    mangaItem.author = author;
                    mangaItem.views = views;
                    mangaItem.description = "";

                    // Matched by exact title, not by url.
                    mangaItem.favorite = bookmarks.contains(title);

                    // Entries are de-duplicated by url, first against rows already shown and then
                    // against earlier entries from this page.
                    boolean alreadyExists = false;
                    for (MangaItem existingManga : mangaList) {
                        if (existingManga.url.contentEquals(mangaItem.url)) {
                            alreadyExists = true;
                            break;
                        }
                    }
                    if (!alreadyExists) {
                        for (MangaItem existingManga : searchResults) {
                            if (existingManga.url.contentEquals(mangaItem.url)) {
                                alreadyExists = true;
                                break;
                            }
                        }
                        if (!alreadyExists) {
                            searchResults.add(mangaItem);
                        }
                    }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // Null tells showResults the fetch failed, as opposed to a page that returned no
                // new entries.
                return null;
            }
            return searchResults;
        }

        @SuppressWarnings("WeakerAccess")
        protected void showResults(List<MangaItem> searchResults) {
            if (searchResults == null) {
                // Rolls the page back so the next scroll to the bottom requests the same page
                // again.
                currentPage--;
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "Failed to load manga list!", Toast.LENGTH_SHORT).show();
                }
            }
            else if (searchResults.isEmpty() && currentPage < lastPage) { // every entry of this page was left out; the next page may have more
                currentPage++;
                new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{searchUrl, String.valueOf(currentPage)});
                // Returns before loading is reset, so the chained request keeps the flag true and
                // scrolling cannot start a parallel one.
                return;
            }
            else if (searchResults.isEmpty()) {
                // The empty last page caps lastPage, so the footer is removed below and scrolling
                // stops asking for more pages.
                lastPage = currentPage;
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                mangaList.addAll(searchResults);
                adapter.notifyDataSetChanged();

                if (currentPage == 1) {
                    // Only the first page jumps to the top; later pages append below the current
                    // scroll position.
                    listView.setSelection(0);
                }
            }
            loading = false;

            // Clearing footerView to null keeps the footer from being removed a second time on
            // later calls.
            if (currentPage >= lastPage & footerView != null) {
                listView.removeFooterView(footerView);
                footerView = null;
            }
        }
    }
}
