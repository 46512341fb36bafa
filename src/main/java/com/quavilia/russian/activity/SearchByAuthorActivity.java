/*
 * Lists the manga of one author. onCreate takes the author link from the launching intent, wraps
 * the list adapter in a native ad adapter with a loading footer, and starts one background search.
 * The task fetches the author page with jsoup, turns each tile into a MangaInfo, marks favorites
 * from the saved list and drops URLs already seen. Back on the UI thread, results are appended to
 * the shared mangaList, or a toast reports failure or no results, and the footer is removed either
 * way. onResume requests ads unless they are disabled.
 */
package com.quavilia.russian.activity;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.russian.adapter.MangaAdapter;
import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.MangaInfo;
import com.quavilia.russian.common.PageFetcher;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

public class SearchByAuthorActivity extends AppCompatActivity {
    private ArrayList<MangaInfo> mangaList;
    private MangaAdapter adapter;
    private MoPubAdAdapter adAdapter;

    private boolean isLoading;
    private ListView listView;
    private View footerView;
    private String authorLink = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pr = getSharedPreferences("RootInfo", 0);
        // The source is chosen from the saved preference, lowercased, before the layout is set.
        AppExecutors.setSource(this, pr.getString("MANGA-SOURCE", "").toLowerCase());

        setContentView(R.layout.activity_search);
        this.setRequestedOrientation(AppConfig.getOrientation(this));

        // The intent extra is passed to the task as its only parameter, while the title uses
        // AppConfig.authorName instead.
        this.authorLink = getIntent().getStringExtra("AuthorLink");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.author_string) + " " + AppConfig.authorName);

        isLoading = true;
        listView = (ListView) findViewById(R.id.lstDetail);

        mangaList = new ArrayList<>();
        ToolTipRelativeLayout tooltipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout);
        // mangaList is shared with the adapter and only ever appended to, so it must stay the same
        // object.
        this.adapter = new MangaAdapter(SearchByAuthorActivity.this, mangaList, -1, tooltipRelativeLayout);

        this.footerView = getLayoutInflater().inflate(R.layout.loading, null, false);
        listView.addFooterView(footerView);

        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

        MoPubNativeAdPositioning.MoPubServerPositioning fixedPosition = MoPubNativeAdPositioning.serverPositioning();
        // Ad rows are mixed in at server-chosen positions, so list positions include ads.
        this.adAdapter = new MoPubAdAdapter(this, adapter, fixedPosition);
        this.adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        AuthorSearchTask searchTask = new AuthorSearchTask();
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authorLink);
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
        // The Up button acts like Back; other items get the default handling.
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

    @Override
    public void onResume() {
        // Ads are requested on each resume unless disabled. Any error is printed and ignored, so
        // the list still works without ads.
        if (!AppConfig.adsDisabled) {
            try {
                RequestParameters requestParameters = new RequestParameters.Builder().build();
                this.adAdapter.loadAds(AppConfig.nativeAdUnitId, requestParameters);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        super.onResume();
    }

    private class AuthorSearchTask extends AsyncTask<String, Integer, List<MangaInfo>> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected List<MangaInfo> doInBackground(String[] params) {
            return loadAuthorManga(params);
        }

        @Override
        protected void onPostExecute(List<MangaInfo> result) {
            showResults(result);
        }

        protected List<MangaInfo> loadAuthorManga(String... params) {
            List<MangaInfo> list = new ArrayList<>();
            // Favorites are read once per search; a manga counts as a favorite when its title, not
            // its URL, is in this list.
            List<String> savedHashes = AppConfig.getInstance(getApplicationContext()).getList("FAVORITES");
            try {
                String authorUrl = params[0];

                // Any failure in fetching or parsing drops to the catch below.
                org.jsoup.nodes.Document doc = new PageFetcher(authorUrl).fetch(true);
                // If the page has no "tiles row" container, first() gives null and the loop
                // throws, ending the parse with nothing collected.
                Element tiles = doc.body().getElementsByClass("tiles row").first();
                for (Element tile : tiles.getElementsByClass("tile col-sm-6")) {
                    Element imgElement = tile.getElementsByTag("img").first();
                    Element ttElement = tile.getElementsByClass("desc").first();
                    Element linkElement = ttElement.getElementsByTag("a").first();
                    Element descElement = tile.getElementsByTag("h4").first();
                    Element callsElement = tile.getElementsByClass("small").first();

                    String title = linkElement.text();
                    // Only the description is optional. A tile missing the image, "desc", link or
                    // "small" element throws, which ends parsing for the rest of the page but
                    // keeps tiles already collected.
                    String desc = descElement != null ? descElement.text() : "";
                    String link = linkElement.attr("href");
                    if (!link.startsWith("http")) {
                        // Relative links get the site prefix so the URL comparisons below match
                        // absolute ones.
                        link = "http://readmanga.me" + link;
                    }
                    String img = imgElement.attr("src");
                    String calls = callsElement.ownText();

                    MangaInfo manga = new MangaInfo();
                    manga.title = title;
                    manga.description = desc;
                    manga.url = link;
                    manga.genres = "";
                    manga.summary = "";
                    manga.imageUrl = img;
                    manga.views = calls;
                    try {
                        // Groups digits in the default locale: "1234567" becomes "1,234,567" where
                        // commas group. A non-numeric count keeps its raw text.
                        DecimalFormat myFormatter = new DecimalFormat("#,###,###");
                        String output = myFormatter.format(Long.valueOf(calls));
                        manga.views = output;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    manga.isFavorite = savedHashes.contains(title);

                    // A tile is skipped if its URL is already on screen or already collected in
                    // this run.
                    boolean skip = false;
                    for (MangaInfo item : mangaList) {
                        if (item.url.contentEquals(manga.url)) {
                            skip = true;
                            break;
                        }
                    }

                    if (!skip) {
                        for (MangaInfo item : list) {
                            if (item.url.contentEquals(manga.url)) {
                                skip = true;
                                break;
                            }
                        }
                    }

                    if (!skip) {
                        list.add(manga);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failure with nothing parsed returns null, which showResults reports as a load
                // failure; a failure after some tiles returns those tiles.
                if (list.isEmpty()) {
                    return null;
                }
            }

            return list;
        }

        protected void showResults(List<MangaInfo> result) {
            // null means the fetch failed, and an empty list means no new manga. Both show a toast
            // and leave the list unchanged.
            if (result == null) {
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
                }
            } else if (result.isEmpty()) {
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
                }
            } else {
                mangaList.addAll(result);
                adapter.notifyDataSetChanged();
            }

            // The footer is removed in every case and the field nulled, so a later call would not
            // try to remove it again.
            isLoading = false;
            if (footerView != null) {
                listView.removeFooterView(footerView);
                footerView = null;
            }
        }
    }
}
