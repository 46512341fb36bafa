/*
 * Lists manga by the author in AppConfig.selectedAuthor, scraped page by page from the
 * manga-skan.pl listing, with native ads mixed in by MoPubAdAdapter. onCreate builds a listing URL
 * that ends in "page=" from the saved sort option and starts the first SearchByAuthorTask. The
 * scroll listener starts the next page when the end of the list is visible. currentPage, lastPage
 * and isLoading are shared by the listener and the task. The listener raises currentPage and sets
 * isLoading. The task's background step raises lastPage from the page buttons. showResults appends
 * rows, clears isLoading, and removes the loading footer once the last page is reached.
 */
package com.quavilia.polish.activity;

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
import com.quavilia.polish.adapter.MangaListAdapter;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.Manga;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthorActivity extends AppCompatActivity {

    private ArrayList<Manga> mangaList;
    private ListView listView;
    /**
     * True while a page request is running; it stops the scroll listener from starting another.
     */
    private boolean isLoading;
    /**
     * Highest page number seen in the page buttons. It starts at 1, so no second page is requested
     * until a response reports more pages.
     */
    private int lastPage = 1;
    private int currentPage = 1;
    private MangaListAdapter adapter;
    /**
     * Listing URL ending in "page=", completed by appending the page number.
     */
    private String baseUrl = "";
    private View footerView;
    private MoPubAdAdapter adAdapter;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The source name from preferences is lower-cased and passed to AppExecutors before the
        // layout is set.
        final String rootName = prefs.getString("MANGA-SOURCE", "").toLowerCase();

        AppExecutors.setSource(this, rootName);

        setContentView(R.layout.activity_search);

        setRequestedOrientation(AppConfig.getOrientation(this));


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.author_string) + " " + AppConfig.selectedAuthor);

        currentPage = 1;
        lastPage = 1;
        // Set before the first request so the scroll listener stays idle until that request
        // completes.
        isLoading = true;
        listView = (ListView) findViewById(R.id.lstDetail);
        mangaList = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout);

        adapter = new MangaListAdapter(SearchByAuthorActivity.this, mangaList, -1, toolTipRelativeLayout);

        footerView = getLayoutInflater().inflate(R.layout.loading, null, false);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Fires when the last row (footer included) is visible, no request is running, and
                // more pages exist. For example, with 20 rows in total, first visible 14 and 6
                // visible, 14 + 6 = 20 triggers the next page. Ad rows count in the total.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading && lastPage > currentPage) {
                    isLoading = true;

                    // Incremented before the request; showResults undoes this if the request
                    // fails.
                    currentPage++;
                    // Execute AsyncTask to fetch next page of results
                    new SearchByAuthorTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{baseUrl, String.valueOf(currentPage)});
                }
            }
        });

        // Create a native ad renderer
        MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        // Set up the placer
        MoPubNativeAdPositioning.MoPubServerPositioning positioning = MoPubNativeAdPositioning.serverPositioning();

        // Create the adapter
        adAdapter = new MoPubAdAdapter(SearchByAuthorActivity.this, adapter, positioning);

        // Bind the custom renderer with the adapter
        adAdapter.registerAdRenderer(renderer);

        // Bind the ad adapter to the AdapterView
        listView.setAdapter(adAdapter);

        // Defaults to the third sort option. Only the first option sorts ascending; every other
        // option sorts descending.
        String manga_sort = getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE).getString("MANGA_SORT", AppConfig.mangaSortOptions[2]);
        if (manga_sort.equalsIgnoreCase(AppConfig.mangaSortOptions[0])) {
            // The URL-encoded author name goes into the artist parameter. The two branches differ
            // only in sort_type.
            baseUrl = String.format("https://manga-skan.pl/manga-list.html?listType=pagination&group=&artist=%s&author=&name=&genre=", Uri.encode(AppConfig.selectedAuthor));
            baseUrl += String.format("&sort=%s&sort_type=%s&page=", manga_sort, "ASC");
        } else {
            baseUrl = String.format("https://manga-skan.pl/manga-list.html?listType=pagination&group=&artist=%s&author=&name=&genre=", Uri.encode(AppConfig.selectedAuthor));
            baseUrl += String.format("&sort=%s&sort_type=%s&page=", manga_sort, "DESC");
        }

        //Execute asynch task to load data from web
        new SearchByAuthorTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{baseUrl, String.valueOf(currentPage)});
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
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @SuppressWarnings({"rawtypes"})
    private class SearchByAuthorTask extends AsyncTask {

        @Override
        protected void onPreExecute() {

        }

        protected List<Manga> fetchPage(String... params) {
            List<Manga> mangas = new ArrayList<>();
            // Favorites are read once per page and used to set each result's isFavorite by
            // matching the title.
            List<String> favorites = AppConfig.getInstance(getApplicationContext()).getList("FAVORITES");

            try {
                // Appends the page number, so page 2 produces a URL ending in "&page=2".
                String urlCall = params[0] + params[1];
                // Fetches and parses the page with a 60-second timeout.
                Document doc = Jsoup.connect(urlCall).timeout(60000).get();
                Element div = doc.body();

                //Check number of pages
                Element root = div.getElementsByClass("row").first();
                // The page count comes from numeric words in the first button of the first "row"
                // element, and each larger number raises lastPage. For example, text "1 2 3" sets
                // it to 3. A number too large for int throws, and the general catch below then
                // returns an empty list.
                if(root != null){
                    Element button = root.getElementsByTag("button").first();
                    if(button != null){
                        for (String word : button.text().split(" ")) {
                            if (StringUtil.isNumeric(word)) {
                                int page = Integer.parseInt(word);
                                if (lastPage < page) {
                                    lastPage = page;
                                }
                            }
                        }
                    }
                }

                //Fetch data from web

                Elements elements = div.getElementsByClass("row").first().getElementsByClass("thumbnail");
                // Each thumbnail card is parsed on its own. A card missing any expected element
                // throws, and only that card is skipped.
                for (Element element : elements) {
                    try {
                    Element picElement = element.getElementsByTag("img").first();
                    Element titleElement = element.getElementsByClass("media-body").first();
                    Element nameElement = titleElement.getElementsByTag("a").first();
                    Element descriptionElement = titleElement.getElementsByTag("small").first();
                    Element viewsElement = titleElement.getElementsByTag("span").first();
                    Element authorElement = titleElement.getElementsByTag("a").last();

                    String title = nameElement.ownText();

                    String mangaUrl = nameElement.attr("href");
                    // Relative links are made absolute against the site root.
                    if(!mangaUrl.startsWith("http")){
                        mangaUrl = "https://manga-skan.pl/" + mangaUrl;
                    }

                    String picUrl = picElement.attr("src");
                    if(!picUrl.startsWith("http")){
                        picUrl = "https://manga-skan.pl/" + picUrl;
                    }

                    authorElement = authorElement.getElementsByTag("a").first();
                    String author = authorElement.ownText();

                    String description = descriptionElement.text().trim();

                    String views = viewsElement.ownText().trim();
                    // Keeps digits only and regroups them in the default locale: "Views: 12345"
                    // becomes "12,345 views" in English locales. A value with no digits makes
                    // Long.valueOf throw, so the card is skipped.
                    views = views.replaceAll("[^\\d]", "");
                    DecimalFormat myFormatter = new DecimalFormat("#,###,###");
                    views = myFormatter.format(Long.valueOf(views));
                    views += " views";

                    String slug = element.attr("manga-slug");

                    Manga manga = new Manga();
                    manga.title = title;
                    manga.url = mangaUrl;
                    manga.coverUrl = picUrl;
                    manga.author = author;
                    manga.description = description;
                    manga.views = views;
                    manga.slug = slug;
                    manga.latestChapter = "";
                    manga.isFavorite = favorites.contains(title);

                    mangas.add(manga);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return mangas;
        }

        @SuppressWarnings("unchecked")
        protected void showResults(List<Manga> results) {
            // null means the request failed. The page number is rolled back, so the next scroll
            // retries the same page.
            if (results == null) {
                currentPage--;
                isLoading = false;
                return;
            }
            // An empty page ends paging by setting lastPage to the current page, and the user sees
            // a toast.
            if (results.isEmpty()) {
                lastPage = currentPage;
                if(getApplicationContext() != null)
                    Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            } else {
                mangaList.addAll(results);
                adapter.notifyDataSetChanged();
                // Jumps to the top only after the first page has loaded.
                if (currentPage == 1) {
                    listView.setSelection(0);
                }
            }

            isLoading = false;
            // Once the last page is reached, the footer is removed and the field is nulled, so the
            // removal happens only once.
            if (currentPage >= lastPage) {
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                    footerView = null;
                }
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because the array given to executeOnExecutor is a String[].
            return fetchPage((String[]) params);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            showResults((List<Manga>) result);
        }
    }

    @Override
    public void onResume() {
        // Native ads are requested again on each resume unless they were removed. Any Throwable
        // from the ad library is only logged.
        if (!AppConfig.adsRemoved) {
            try {
                RequestParameters mRequestParameters = new RequestParameters.Builder()

                        .build();
                adAdapter.loadAds(AppConfig.nativeAdUnitId, mRequestParameters);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }

        // Redraws every visible row each time the activity resumes.
        listView.invalidateViews();
        super.onResume();
    }
}
