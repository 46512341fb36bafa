/*
 * Lists the manga of one author, taken from the author link passed in the intent, loading the
 * site's result pages one at a time as the user scrolls to the end. onCreate sets the manga
 * source, builds the list adapter inside a MoPub native ad adapter and starts SearchPageTask for
 * page 1. The task downloads and parses a page with Jsoup on a pool thread, raises totalPages from
 * the pagination links and builds one MangaItem per result, skipping links already known; showPage
 * then appends them on the main thread. The scroll listener and the task share loading,
 * currentPage and totalPages, so only one page request runs at a time.
 */
package com.quavilia.arabic.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.quavilia.arabic.adapter.MangaListAdapter;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.MangaItem;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressWarnings("ConstantConditions")
public class SearchByAuthorActivity extends AppCompatActivity {

    private ListView listView;
    private MangaListAdapter adapter;
    private ArrayList<MangaItem> mangaList;

    private MoPubAdAdapter adAdapter;
    private View footerView;
    /**
     * True while a page request is in flight; the scroll listener starts nothing while it is set.
     */
    private boolean loading;
    /**
     * Only grows, to the highest number found in the pagination links, until an empty page sets it
     * to currentPage.
     */
    private int totalPages = 1;
    private int currentPage = 1;

    private String authorLink = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved source name is lower-cased and handed to AppExecutors before the layout is
        // set.
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        setContentView(R.layout.activity_search);

        setRequestedOrientation(AppPrefs.getOrientation(this));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String author = intent.getStringExtra("AuthorName");
        authorLink = intent.getStringExtra("AuthorLink");

        String title = getString(R.string.author_string) + " " + author;
        actionBar.setTitle(title);

        // loading starts true so scroll callbacks fired during the first layout cannot request
        // page 2 before page 1 arrives.
        currentPage = 1;
        totalPages = 1;
        loading = true;

        listView = (ListView)findViewById(R.id.lstDetail);
        mangaList = new ArrayList<>();
        ToolTipRelativeLayout tooltipRl = (ToolTipRelativeLayout)findViewById(R.id.tooltipRelativeLayout);
        adapter = new MangaListAdapter(this, mangaList,-1, tooltipRl);

        footerView = getLayoutInflater().inflate(R.layout.loading, null, false);
        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row, counting the footer and ad rows, is visible. Example:
                // first 10 plus 8 visible equals a total of 18, so page currentPage+1 is requested
                // if totalPages is larger.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && !loading) {
                    if (totalPages > currentPage) {
                        loading = true;
                        ++currentPage;
                        // Locale.US keeps the page number in ASCII digits, e.g. "page:2".
                        String pageInfo = String.format(Locale.US, "page:%d", currentPage);
                        new SearchPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authorLink, pageInfo);
                    }
                }
            }
        });
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(this, adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        // Requests the first page; later pages come from the scroll listener.
        String pageInfo = String.format(Locale.US, "page:%d", currentPage);
        new SearchPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authorLink, pageInfo);
    }

    private class SearchPageTask extends AsyncTask<String, Void, List<MangaItem>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(List<MangaItem> result) {
            showPage(result);
        }

        protected List<MangaItem> fetchPage(String... params) {
            List<MangaItem> items = new ArrayList<>();
            Context context = getApplicationContext();
            List<String> favorites = AppPrefs.getInstance(context).getList("FAVORITES");
            SharedPreferences mangaInfo = getApplicationContext().getSharedPreferences("MangaDesc", Context.MODE_PRIVATE);
            try {
                // The request URL is the author link, a "|" and the page token, e.g. authorLink +
                // "|page:2".
                String url = params[0] + "|" + params[1];
                // Waits up to 60 seconds; any network, parse or missing-element failure lands in
                // the catch and makes the page result null.
                Document doc = Jsoup.connect(url).timeout(60000).get();
                Element body = doc.body();
                Element paging = body.getElementsByClass("pagination").first();
                if (paging != null) {
                    // Anchors whose text is not numeric are skipped, and only a larger number
                    // raises totalPages.
                    Elements pages = paging.getElementsByTag("a");
                    for (Element page : pages) {
                        String no = page.text();
                        if (StringUtil.isNumeric(no)) {
                            int number = Integer.parseInt(no);
                            if (totalPages < number) {
                                totalPages = number;
                            }
                        }
                    }
                }
                // Each result block gives the title anchor, its first image and the first and last
                // elements with class "details", which are the same element when there is only
                // one.
                Elements mangaDivs = body.getElementsByClass("mangacontainer");
                for (Element mangaDiv : mangaDivs) {
                    Element ele_title = mangaDiv.getElementsByClass("manga").first();
                    Element image = mangaDiv.getElementsByTag("img").first();
                    Element details = mangaDiv.getElementsByClass("details").first();
                    Element hDiv = mangaDiv.getElementsByClass("details").last();

                    String title = ele_title.text().trim();
                    String link = ele_title.attr("href");
                    String image_link = image.attr("src");
                    String status = details.text().trim();
                    String hashes = hDiv.text().trim();

                    MangaItem mangaItem = new MangaItem();
                    mangaItem.name = title;
                    mangaItem.link = link;
                    mangaItem.coverUrl = image_link;

                    // The stored set is sorted as strings, so "10-…" comes before "2-…"; the first
                    // two entries become the chapter fields after removing a leading run of digits
                    // and a hyphen, e.g. "12-Chapter 5" becomes "Chapter 5".
                    Set<String> info = mangaInfo.getStringSet(title, null);
                    if (info != null) {
                        TreeSet<String> sortedInfo = new TreeSet<>(info);
                        Object[] infoArray = sortedInfo.toArray();
                        String first_chapter = infoArray[0].toString().replaceFirst("\\d+-", "");
                        String last_chapter = infoArray.length > 1
                                ? infoArray[1].toString().replaceFirst("\\d+-", "") : "";
                        mangaItem.firstChapter = first_chapter;
                        mangaItem.secondChapter = last_chapter;
                    } else {
                        mangaItem.firstChapter = "";
                        mangaItem.secondChapter = "";
                    }

                    mangaItem.genre = hashes;
                    mangaItem.status = status;
                    // Marks the item as a favorite when its title is in the saved FAVORITES list.
                    mangaItem.favorite = favorites.contains(title);

                    // A result is dropped when its link matches an item already shown or one taken
                    // earlier from this same page.
                    boolean duplicate = false;
                    for (MangaItem manga : mangaList) {
                        if (manga.link.contentEquals(mangaItem.link)) {
                            duplicate = true;
                            break;
                        }
                    }

                    if (!duplicate) {
                        for (MangaItem manga : items) {
                            if (manga.link.contentEquals(mangaItem.link)) {
                                duplicate = true;
                                break;
                            }
                        }

                        if (!duplicate) {
                            items.add(mangaItem);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return items;
        }

        protected void showPage(List<MangaItem> items) {
            // A null result means the request failed: the page number is rolled back so the next
            // scroll retries the same page.
            if (items == null) {
                if (currentPage > 1)
                    currentPage--;
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
                }
            } else if (items.isEmpty()) {
                // An empty page caps totalPages, so no further pages are requested.
                totalPages = currentPage;
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
                }
            } else {
                mangaList.addAll(items);
                adapter.notifyDataSetChanged();
                // Only the first page scrolls the list back to the top.
                if (currentPage == 1) {
                    listView.setSelection(0);
                }
            }
            // Cleared in every case so the next scroll to the end can load again.
            loading = false;

            // Once the last page has loaded, the footer is removed and nulled so this runs only
            // once.
            if (currentPage >= totalPages) {
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                    footerView = null;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result;
        switch (id) {
            // The up button in the action bar acts like the back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        // Native ads are requested on each resume unless they have been removed; any error is only
        // logged.
        if (!AppPrefs.adsRemoved) {
            try {
                RequestParameters mRequestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppPrefs.nativeAdUnitId, mRequestParameters);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        super.onResume();
    }
}
