/*
 * Shows paged search results for the author name held in AppSettings.authorName, scraping each
 * page's HTML with Jsoup. onCreate sets up the list, its loading footer and a MoPub ad adapter
 * around MangaListAdapter, then starts SearchResultsTask for page 1. The scroll listener asks for
 * the next page once the bottom is reached, and showResults appends new rows and decides when
 * paging ends. The loading flag, currentPage and maxPage are shared between the listener and the
 * task: loading blocks overlapping requests, and maxPage is raised from the page's pagination
 * links during the background fetch.
 */
package com.quavilia.turkish.activity;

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
import com.quavilia.turkish.adapter.MangaListAdapter;
import com.quavilia.turkish.common.AppSettings;
import com.quavilia.turkish.common.Manga;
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

public class SearchByAuthorActivity extends AppCompatActivity {

    private ListView listView;
    private ArrayList<Manga> mangaList;
    private MangaListAdapter adapter;
    private MoPubAdAdapter adAdapter;
    private boolean loading;
    private View footerView;
    /**
     * Highest page number seen in pagination links so far; paging stops once currentPage reaches
     * it.
     */
    private int maxPage = 1;
    private int currentPage = 1;
    /**
     * Search address without the page number; each request appends the page number to it.
     */
    private String baseUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences rootPrefs = getSharedPreferences("RootInfo", 0);
        // The saved source preference, lowercased, or an empty string when none was saved, is
        // passed to AppExecutors before the layout is built.
        String root = rootPrefs.getString("MANGA-SOURCE", "");
        AppExecutors.setSource(this, root.toLowerCase());

        setContentView(R.layout.activity_search);
        this.setRequestedOrientation(AppSettings.getOrientation(this));

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(this.getString(R.string.author_string ) + " " + AppSettings.authorName);

        currentPage = 1;
        maxPage = 1;
        // Starting with loading set to true keeps the scroll listener from requesting page 2
        // before page 1 has arrived.
        loading = true;
        listView = (ListView)findViewById(R.id.lstDetail);
        mangaList = new ArrayList<Manga>();
        ToolTipRelativeLayout rl = (ToolTipRelativeLayout)findViewById(R.id.tooltipRelativeLayout);
        adapter = new MangaListAdapter(this, mangaList, -1, rl);
        footerView = getLayoutInflater().inflate(R.layout.loading, null, false);

        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // The arguments are the first visible row, the visible row count and the total row
                // count, with the footer and ads included. With rows 10 to 14 showing out of 15,
                // 10 + 5 == 15, so the next page is requested if one is known to exist.
                if( ((i+i1) == i2) && (!loading) && (maxPage > currentPage)) {
                    loading = true;
                    currentPage += 1;
                    new SearchResultsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(currentPage));
                }
            }
        });

        // Create a view binder for the layout
        MoPubStaticNativeAdRenderer myRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build()
        );

        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning
                        .serverPositioning();

        adAdapter = new MoPubAdAdapter(this, adapter, adPositioning);
        // Register renderer
        adAdapter.registerAdRenderer(myRenderer);
        listView.setAdapter(adAdapter);

        // The author name is URL-encoded so spaces and other reserved characters survive in the
        // query.
        baseUrl = "http://puzzmos.com/directory?author=" + Uri.encode(AppSettings.authorName) + "&Sayfa=";
        new SearchResultsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(currentPage));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_author, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch( item.getItemId() ) {
            // The action bar's up arrow behaves like the back button.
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

        if( !AppSettings.adsRemoved ) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppSettings.nativeAdUnitId, requestParameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Redraws the existing rows on return without fetching again.
        listView.invalidateViews();
        super.onResume();
    }

    /**
     * Asynchronous search task.
     */
    private class SearchResultsTask extends AsyncTask<String, Void, List<Manga> > {

        protected void onPreExecute() {
        }

        protected List<Manga> doInBackground(String... arr) {
            return fetchResults(arr);
        }

        protected void onPostExecute(List<Manga> result) {
            showResults(result);
        }

        /**
         * Fetches and parses one page, with arr[0] the base address and arr[1] the page number.
         * Each manga is flagged as a favorite and given its saved description from local storage.
         */
        protected List<Manga> fetchResults(String... arr) {

            List<Manga> results = new ArrayList<Manga>();
            List<String> favorites = AppSettings.database(getApplicationContext()).getStringList("FAVORITES");
            SharedPreferences mangaDesc = getApplicationContext().getSharedPreferences("MangaDesc", 0);

            try {
                // Waits up to 60000 ms for the page.
                Document document = Jsoup.connect(arr[0] + arr[1]).timeout(60000).get();
                Element content = document.body();
                Element pagerDiv = content.getElementsByClass("pagination").first();

                // maxPage is only ever raised: numeric link texts such as 1, 2 and 3 set it to 3,
                // while non-numeric links are ignored.
                if (pagerDiv != null) {
                    Elements pageATags = pagerDiv.getElementsByTag("a");
                    for(Element a : pageATags) {
                        String s = a.text();
                        if( StringUtil.isNumeric(s)) {
                            int max = Integer.parseInt(s);
                            if( maxPage < max ) {
                                maxPage = max;
                            }
                        }
                    }
                }
                Elements mangaDivs = content.getElementsByClass("thumbnail");

                for(Element div : mangaDivs) {
                    // in the list different kind of divs can exist
                    // only the ones having tag span are for manga items
                    if( !div.tagName().equalsIgnoreCase("span") ) {
                        continue;
                    }

                    // Within each item, the image gives the thumbnail, the first link gives the
                    // title and address, the last link the author, the small tag the summary and
                    // the last span the view count.
                    Element imgTag = div.getElementsByTag("img").first();
                    Element infoDiv = div.getElementsByClass("media-body").first();
                    Element aTag = infoDiv.getElementsByTag("a").first();
                    Element desc = infoDiv.getElementsByTag("small").first();
                    Element views = infoDiv.getElementsByTag("span").last();
                    Element authorTag = infoDiv.getElementsByTag("a").last();

                    String title = aTag.ownText();
                    String aTagHref = aTag.attr("href");
                    // Relative addresses are made absolute by prefixing the site root.
                    String mangaUrl = aTagHref.startsWith("http") ? aTagHref : "http://www.puzzmos.com/" + aTagHref;
                    String thumbUrl = imgTag.attr("src");
                    thumbUrl = thumbUrl.startsWith("http") ? thumbUrl : "http://www.puzzmos.com/" + thumbUrl;
                    String author = authorTag.getElementsByTag("a").first().ownText();
                    String descStr = desc.text().trim();
                    // Non-digits are stripped and the count is regrouped with the default locale's
                    // separator, so 12345 becomes 12,345 views in an English locale. A count with
                    // no digits gives an empty string.
                    String viewsStr = views.ownText().trim().replaceAll("[^\\d]", "");
                    DecimalFormat format = new DecimalFormat("#,###,###");
                    viewsStr = viewsStr.isEmpty() ? "" : format.format(Long.valueOf(viewsStr)) + " views";
                    // The slug is everything after the last slash of the link, so a/b/c gives c.
                    String slug = aTag.attr("href").replaceAll(".*/", "");

                    Manga manga = new Manga();
                    manga.title = title;
                    manga.url = mangaUrl;
                    manga.imageUrl = thumbUrl;
                    manga.author = author;
                    manga.summary = descStr;
                    manga.views = viewsStr;
                    manga.slug = slug;
                    // The description is read from the MangaDesc preferences keyed by title,
                    // defaulting to empty.
                    manga.description = mangaDesc.getString(title, "");
                    manga.favorite = favorites.contains(title);

                    // A manga is dropped if its url matches one already on screen or one already
                    // taken from this page, so overlapping pages add no duplicates.
                    boolean found = false;
                    for(Manga info : mangaList) {
                        if( info.url.contentEquals(manga.url) ) {
                            found = true;
                            break;
                        }
                    }
                    if( !found ) {
                        for(Manga info : results) {
                            if( info.url.contentEquals(manga.url) ) {
                                found = true;
                                break;
                            }
                        }
                        if( !found ) {
                            results.add(manga);
                        }
                    }
                }

            } catch(Exception e) {
                // On any failure the items parsed so far are kept. Null is returned only when
                // nothing was parsed, and showResults treats that as a failed page.
                e.printStackTrace();
                return results.isEmpty() ? null : results;
            }
            return results;
        }

        protected void showResults(List<Manga> result) {
            // A failed page steps currentPage back, so the next scroll to the bottom asks for the
            // same page again.
            if (result == null) {
                currentPage -= 1;
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
                }
            } else if (result.isEmpty()) {
                // An empty page ends paging by capping maxPage at the current page; a page made up
                // only of duplicates also lands here.
                maxPage = currentPage;
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
                }
            } else {
                mangaList.addAll(result);
                adapter.notifyDataSetChanged();

                // On the first page the list is scrolled to the top.
                if( currentPage == 1) {
                    listView.setSelection(0);
                }
            }
            loading = false;
            // Once the last known page is reached the footer is removed, and clearing the field
            // keeps it from being removed twice.
            if( currentPage >= maxPage && footerView != null ) {
                listView.removeFooterView(footerView);
                footerView = null;
            }
        }
    }
}
