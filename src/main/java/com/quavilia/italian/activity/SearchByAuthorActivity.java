/*
 * Shows every manga by AppConfig.author, fetched page by page from a website directory as the user
 * scrolls. onCreate builds the list with a native-ad wrapper and requests page 1. The scroll
 * listener asks for the next page when the bottom is reached, no request is in flight and maxPage
 * is larger than currentPage. SearchTask downloads and parses each page in the background: the
 * pagination links raise maxPage, and every table row becomes a MangaItem, with entries whose URL
 * was already seen skipped. showResults appends the items or handles failure and empty results,
 * clears loading and removes the footer once the last page is reached.
 */
package com.quavilia.italian.activity;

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
import com.quavilia.italian.adapter.MangaListAdapter;
import com.quavilia.italian.common.AppConfig;
import com.quavilia.italian.common.DocumentLoader;
import com.quavilia.italian.common.MangaItem;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthorActivity extends AppCompatActivity {

    private ArrayList<MangaItem> mangas;
    /**
     * True while a page request is in flight, which keeps the scroll listener from starting
     * another.
     */
    private boolean loading;
    /**
     * maxPage only grows from parsed pagination links; currentPage is raised before each next-page
     * request.
     */
    private int maxPage = 1, currentPage = 1;
    private ListView listView;
    private MangaListAdapter adapter;
    private View footerView;
    private MoPubAdAdapter adAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences p = getSharedPreferences("RootInfo", MODE_PRIVATE);
        // The source comes from the "RootInfo" preference, lowercased.
        AppExecutors.setSource(this, p.getString("MANGA-SOURCE", "").toLowerCase());

        setContentView(R.layout.activity_search);
        setRequestedOrientation(AppConfig.getOrientation(this));

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(getString(R.string.author_string) + " " + AppConfig.author);

        // Both counters are reset so every search starts at page 1.
        maxPage = currentPage = 1;
        // Set before the first request so scrolling during the initial load cannot start a second
        // one.
        loading = true;

        listView = (ListView) findViewById(R.id.lstDetail);
        mangas = new ArrayList<>();
        ToolTipRelativeLayout r = (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout);
        adapter = new MangaListAdapter(this, mangas, -1, r);
        footerView = getLayoutInflater().inflate(R.layout.loading, null, false);
        // Added before setAdapter, which older Android versions require for footers.
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is visible; with first 12, visible 8 and total 20, 12 + 8
                // = 20 triggers. The total also counts the footer and ad rows.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                    // Pages past the highest one seen in pagination are never requested.
                    if (maxPage > currentPage) {
                        loading = true;
                        currentPage++;

                        // Passes the URL template and the page number as text; fetchMangas fills
                        // in the template.
                        new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"http://www.mangaeden.com/it/it-directory/?author=%s%s&order=%s%s&page=%s", String.valueOf(currentPage)});
                    }
                }
            }
        });

        MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());
        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(this, adapter, adPositioning);
        adAdapter.registerAdRenderer(renderer);

        listView.setAdapter(adAdapter);

        SharedPreferences prefs = getSharedPreferences("MangaItalianoInfo", MODE_PRIVATE);
        // The default is sortOptions[3]; the value becomes the order parameter of the request URL.
        AppConfig.mangaSort = prefs.getString("MANGA_SORT", AppConfig.sortOptions[3]);

        // Requests page 1.
        new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"http://www.mangaeden.com/it/it-directory/?author=%s%s&order=%s%s&page=%s", String.valueOf(currentPage)});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts as back; any other item is handed to super.
        boolean handled = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onResume() {

        // Any error from ad loading, even a Throwable, is swallowed so the results still show.
        if (!AppConfig.adsRemoved) {
            try {
                RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppConfig.nativeAdUnitId, requestParameters);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        super.onResume();
    }

    /**
     * A raw AsyncTask whose params are the URL template in params[0] and the page number text in
     * params[1].
     */
    private class SearchTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchMangas((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object value) {
            // A null result means the fetch failed.
            showResults((List<MangaItem>) value);
        }

        protected List<MangaItem> fetchMangas(String... params) {
            List<MangaItem> res = new ArrayList<>();
            // Read once per page and used to set isFavorite by title.
            ArrayList<String> favorites = AppConfig.getInstance(getApplicationContext()).getList("FAVORITES");
            try {
                // Fills the five %s in order: the URI-encoded author, an empty string, the sort,
                // an empty string and the page, so an author "a b" becomes "a%20b".
                String url = String.format(params[0], Uri.encode(AppConfig.author), "", AppConfig.mangaSort, "", params[1]);
                DocumentLoader loader = new DocumentLoader(url);
                Document doc = loader.load();
                Element body = doc.body();

                // Only numeric link texts count; links "1", "2", "3", "Next" raise maxPage to 3.
                Element pagination = body.getElementsByClass("pagination").first();
                if (pagination != null) {
                    Elements links = pagination.getElementsByTag("a");
                    for (Element link : links) {
                        String p = link.text();
                        if (StringUtil.isNumeric(p)) {
                            int page = Integer.parseInt(p);
                            if (maxPage < page) {
                                maxPage = page;
                            }
                        }
                    }
                }
                // If the list table is missing, the exception reaches the outer catch, which
                // returns null and so reports a failure.
                Element table = body.getElementById("mangaList");
                Element tbody = table.getElementsByTag("tbody").first();
                Elements rows = tbody.getElementsByTag("tr");
                for (Element el : rows) {
                    // Each row has its own try, so a malformed row is skipped and the rest are
                    // kept.
                    try {
                        // The first anchor in a row links to the manga and the last anchor to its
                        // latest chapter.
                        Element links = el.getElementsByTag("a").first();
                        Element lastChapterLink = el.getElementsByTag("a").last();
                        Element lastChapterTitle = el.getElementsByClass("chaptersLenList").first();
                        Element numViews = el.getElementsByClass("hitsList").first();
                        Element lastUpdate = el.getElementsByClass("date").first();

                        String title = links.text();
                        String manga_url = links.attr("href");
                        // Links not starting with "http:" are treated as relative and prefixed
                        // with the site root.
                        if (!manga_url.startsWith("http:")) {
                            manga_url = "http://www.mangaeden.com" + manga_url;
                        }

                        String chapterTitle = getString(R.string.chapter_name) + ": " + lastChapterTitle.text();

                        String chapter_url = lastChapterLink.attr("href");
                        if (!chapter_url.startsWith("http:")) {
                            chapter_url = "http://www.mangaeden.com" + chapter_url;
                        }

                        NumberFormat format = NumberFormat.getNumberInstance(Locale.ITALY);
                        // The hits text is parsed as a long and formatted with Italian grouping,
                        // so 1234567 becomes "1.234.567 views"; non-numeric text throws and the
                        // row is skipped.
                        String views = format.format(Long.parseLong(numViews.text().trim())) + " views";
                        String lastUpdateDate = lastUpdate == null ? "" : lastUpdate.text();
                        // Every "del " is removed from the date text, and an absent date cell
                        // gives an empty string.
                        lastUpdateDate = lastUpdateDate.replaceAll("del ", "").trim();
                        // An anchor with the closedManga class marks the manga as completed; any
                        // other marks it as updated.
                        String status = links.className().equalsIgnoreCase("closedManga") ? getString(R.string.status_completed) : getString(R.string.status_updated);
                        MangaItem manga = new MangaItem();
                        manga.title = title;
                        manga.url = manga_url;
                        manga.description = "...";
                        manga.latestChapter = chapterTitle;
                        manga.latestChapterUrl = chapter_url;
                        manga.date = lastUpdateDate;
                        manga.views = views;
                        manga.status = status;
                        manga.isFavorite = favorites.contains(title);

                        // A URL already shown, or already found earlier on this page, is skipped,
                        // so overlapping pages add no duplicates.
                        boolean exists = false;
                        for (MangaItem it : mangas) {
                            if (it.url.contentEquals(manga.url)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {

                            for (MangaItem it : res) {
                                if (it.url.contentEquals(manga.url)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                res.add(manga);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Returning null signals failure to showResults.
                return null;
            }
            return res;
        }

        protected void showResults(List<MangaItem> results) {
            // On failure the page number is rolled back so the next scroll retries it; a failed
            // page 3 sets currentPage to 2, and the next scroll requests 3 again.
            if (results == null) {
                if (currentPage > 1) {
                    currentPage--;
                }
                Toast.makeText(getApplicationContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
            } else if (results.isEmpty()) {
                // An empty result, which also happens when every row was a duplicate, makes this
                // the last page and stops further paging.
                maxPage = currentPage;
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
                }
            } else {
                mangas.addAll(results);
                adapter.notifyDataSetChanged();

                if (currentPage == 1) {
                    // Only the first page scrolls back to the top.
                    listView.setSelection(0);
                }
            }
            // Cleared in every case so the scroll listener may request again.
            loading = false;

            // Once no further page remains, the footer is removed, and setting it to null ensures
            // this happens only once.
            if (currentPage >= maxPage && footerView != null) {
                listView.removeFooterView(footerView);
                footerView = null;
            }
        }
    }

}
