/*
 * Lists the mangas of the author in AppPrefs.selectedAuthor by scraping the site's author listing
 * page by page with Jsoup. onCreate builds the base URL and fetches page 1, and the scroll
 * listener fetches the next page when the last row shows. SearchPageTask parses each page on a
 * pool thread, raising maxPage from the pagination labels and dropping duplicates and restricted
 * titles; showResults then appends the rows on the UI thread. The listener and the task share
 * currentPage, maxPage and loading. loading stays true while a fetch is in flight, and the footer
 * is removed once the last page is reached.
 */
package com.quavilia.french.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.quavilia.AppExecutors;
import com.quavilia.french.adapter.MangaAdapter;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.MangaInfo;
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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthorActivity extends AppCompatActivity {

    /**
     * Highest page number seen in any pagination bar so far. It starts at 1, so only page 1 is
     * fetched until a page reports more.
     */
    private int maxPage = 1;
    private int currentPage = 1;
    /**
     * True while a page request is outstanding. onCreate sets it before the first fetch so
     * scrolling cannot start a second request.
     */
    private boolean loading;

    private String baseUrl = "";
    private ArrayList<MangaInfo> results;

    private ListView listView;
    private MangaAdapter resultsAdapter;
    private View footerView;
    private MoPubAdAdapter adAdapter;

    private String authorName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences root = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String src = root.getString("MANGA-SOURCE", "").toLowerCase();
        AppExecutors.setSource(this, src);

        setContentView(R.layout.activity_search);
        setRequestedOrientation(AppPrefs.getOrientationLock(this));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(getString(R.string.author_string) + " " + AppPrefs.selectedAuthor);
        currentPage = 1;
        maxPage = 1;
        loading = true;

        listView = (ListView) findViewById(R.id.lstDetail);
        results = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout);
        resultsAdapter = new MangaAdapter(this, results, -1, toolTipRelativeLayout);

        footerView = getLayoutInflater().inflate(R.layout.loading, null, false);
        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the end of the list is reached
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                    // Only pages below maxPage are requested. For example, with currentPage 2 and
                    // maxPage 5 this fetches page 3 and blocks further loads until showResults
                    // clears loading.
                    if (maxPage > currentPage) {
                        loading = true;
                        currentPage++;
                        new SearchPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{baseUrl, String.valueOf(currentPage)});
                    }
                }

            }
        });

        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title).textId(R.id.native_text).iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta).privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();

        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(this, resultsAdapter, serverPositioning);
        adAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);

        listView.setAdapter(adAdapter);

        // The author name is URL-encoded with spaces kept, then spaces become plus signs, so "A B"
        // ends the path in "A+B?page=". The page number is appended on each request.
        baseUrl = "https://www.mangakawaii.com/liste-mangas/author/" + Uri.encode(AppPrefs.selectedAuthor, " ").replaceAll(" ", "+") + "?page=";
        new SearchPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{baseUrl, String.valueOf(currentPage)});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        // Native ads are requested on each resume unless removed. Any error from the ad library is
        // printed and ignored.
        if(!AppPrefs.adsRemoved) {
            try {
                RequestParameters parameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppPrefs.nativeAdUnitId, parameters);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        super.onResume();
    }

    private class SearchPageTask extends AsyncTask<String, Void, List<MangaInfo>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<MangaInfo> doInBackground(String... url) {
            return fetchPage(url);
        }

        @Override
        protected void onPostExecute(List<MangaInfo> result) {
            showResults(result);
        }

        protected List<MangaInfo> fetchPage(String... url) {
            List<MangaInfo> pageResults = new ArrayList<>();
            final SharedPreferences preferences = getApplicationContext().getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
            String email = preferences.getString("Email", "");
            List<String> favorites = AppPrefs.getInstance(getApplicationContext()).getStringList("FAVORITES");
            TelephonyManager telephonyManager = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
            String countryCode = telephonyManager.getNetworkCountryIso();

            try {
                // url[0] is the base URL ending in "?page=" and url[1] the page number. The
                // request waits up to 60 seconds.
                Element content = Jsoup.connect(url[0] + url[1]).timeout(60000).get().body();
                Element pagerUl = content.getElementsByClass("pagination").first();
                if (pagerUl != null) {
                    Elements liTags = pagerUl.getElementsByTag("li");
                    // Only numeric labels count, so arrow or ellipsis labels are ignored, and
                    // maxPage only ever grows.
                    for (Element liTag : liTags) {
                        String strPageNum = liTag.text().trim();
                        if (StringUtil.isNumeric(strPageNum)) {
                            int pageNum = Integer.parseInt(strPageNum);
                            if (maxPage < pageNum) maxPage = pageNum;
                        }
                    }
                }

                Elements listItems = content.getElementsByClass("list-group-item");
                // Each entry has its own try, so an entry missing any expected element throws and
                // is skipped without losing the rest of the page.
                for (Element li : listItems) {
                    try {
                    Element img = li.getElementsByTag("img").first();
                    Element item = li.getElementsByClass("manga-item2").first();
                    Element tag = li.getElementsByClass("tags").first();
                    Element a = item.getElementsByTag("a").first();
                    Elements catItems = item.getElementsByClass("manga-cat");

                    String title = a.text().trim();
                    String link = a.attr("href");
                    // Relative links and image paths are made absolute against the site root.
                    link = link.startsWith("http") ? link : "https://www.mangakawaii.com" + link;
                    String imgSrc = img.attr("src");
                    imgSrc = imgSrc.startsWith("http") ? imgSrc : "https://www.mangakawaii.com" + imgSrc;

                    String categories = "None";
                    String views = "0";
                    String newChapter = "";
                    // Genre, view count and first chapter each come from the list-inline element
                    // of the block whose text starts with the matching French label. A missing
                    // block leaves that value at its default.
                    for (Element catItem : catItems) {
                        String catTxt = catItem.text().trim();
                        if (catTxt.startsWith("Genre :")) {
                            categories = catItem.getElementsByClass("list-inline").first().text().trim();
                        }

                        if (catTxt.startsWith("Vues :")) {
                            views = catItem.getElementsByClass("list-inline").first().text().trim();
                        }

                        if (catTxt.startsWith("Premier chapitre:")) {
                            newChapter = catItem.getElementsByClass("list-inline").first().text().trim();
                        }
                    }

                    // Only digits are kept: "12 345" becomes 12345, formatted with the default
                    // locale's grouping separator, as "12,345 vues" in an English locale. A count
                    // with no digits at all throws, and the entry is skipped.
                    views = views.replaceAll("[^\\d]", "");
                    DecimalFormat df = new DecimalFormat("#,###,###");
                    String formattedViews = df.format(Long.valueOf(views)) + " vues";
                    String description = tag.text().trim();

                    MangaInfo mi = new MangaInfo();
                    mi.title = title.trim();
                    mi.url = link;
                    mi.coverUrl = imgSrc;
                    mi.firstChapter = newChapter;
                    mi.genres = categories;
                    mi.views = formattedViews;
                    mi.rating = description;
                    mi.summary = "";
                    // Favorite status is matched by comparing the page's title text with the
                    // stored FAVORITES list.
                    mi.isFavorite = favorites.contains(title);

                    // getNetworkCountryIso gives the current network's lowercase ISO country code,
                    // hence the case-insensitive compare. Restricted titles are left out only when
                    // no email is stored and that code is FR.
                    if (email.isEmpty() && "FR".equalsIgnoreCase(countryCode) && AppPrefs.restrictedTitles.contains(mi.title)) {
                        continue;
                    }

                    // An entry is kept only if its URL matches neither the rows already shown nor
                    // any earlier entry on this page.
                    boolean exist = false;
                    for (MangaInfo inf : results) {
                        if (inf.url.contentEquals(mi.url)) {
                            exist = true;
                            break;
                        }
                    }

                    if (!exist) {
                        for (MangaInfo inf : pageResults) {
                            if (inf.url.contentEquals(mi.url)) {
                                exist = true;
                                break;
                            }
                        }

                        if (!exist) {
                            pageResults.add(mi);
                        }
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A page that cannot be fetched or parsed yields null, which showResults treats as
                // a failure rather than an empty page.
                return null;
            }

            return pageResults;
        }

        protected void showResults(List<MangaInfo> pageResults) {
            if (pageResults == null) {
                // On failure the page counter steps back, so the next scroll to the end requests
                // the same page again.
                currentPage--;
                loading = false;
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "Failed to load manga list!", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            if (pageResults.isEmpty() && currentPage < maxPage) { // every entry of this page was left out; the next page may have more
                // loading stays true across this chain, so scrolling starts no other request
                // meanwhile. For example, with maxPage 4, a fully filtered page 2 leads straight
                // to page 3.
                currentPage++;
                new SearchPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{baseUrl, String.valueOf(currentPage)});
                return;
            }
            if (pageResults.isEmpty()) {
                // An empty page reached here is at or past the last known page, so maxPage is
                // capped to it and the footer is removed below.
                maxPage = currentPage;
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
                }
            } else {
                results.addAll(pageResults);
                resultsAdapter.notifyDataSetChanged();
                // Only the first page jumps to the top; later pages are appended below what the
                // user is viewing.
                if (currentPage == 1) {
                    listView.setSelection(0);
                }
            }
            loading = false;
            // Once the last known page is shown, the footer is removed and the field nulled, so
            // the removal happens once.
            if (currentPage >= maxPage) {
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                    footerView = null;
                }
            }
        }
    }
}
