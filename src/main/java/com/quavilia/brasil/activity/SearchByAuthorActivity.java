package com.quavilia.brasil.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.brasil.adapter.FavoritesAdapter;
import com.quavilia.brasil.common.HttpFetcher;
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The titles of one author (MangaUtils.authorName, set by the detail screen), page by page as the list
 * is scrolled to its end, in the rows of the home list.
 */
public class SearchByAuthorActivity extends AppCompatActivity {
    private int maxPage = 1;
    private int currentPage = 1;
    private boolean loading = true;
    private String baseUrl;
    private ArrayList<Manga> results = new ArrayList<>();
    private ListView listView;
    private FavoritesAdapter adapter;
    private MoPubAdAdapter adAdapter;
    private View footerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        setContentView(R.layout.activity_search);
        setRequestedOrientation(MangaUtils.getScreenOrientation(this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(MangaUtils.authorName);

        listView = (ListView) findViewById(R.id.lstDetail);
        adapter = new FavoritesAdapter(this, results, -1, (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout));
        footerView = getLayoutInflater().inflate(R.layout.loading, null, false);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // the next page once the end of the list is reached
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading && maxPage > currentPage) {
                    loading = true;
                    currentPage++;
                    new AuthorPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        adAdapter = new MoPubAdAdapter(this, adapter, MoPubNativeAdPositioning.serverPositioning());
        adAdapter.registerAdRenderer(new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title).textId(R.id.native_text).iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta).privacyInformationIconImageId(R.id.native_privacy_information_icon_image).build()));
        listView.setAdapter(adAdapter);

        baseUrl = "http://mangahost.net/mangas/autor/" + Uri.encode(MangaUtils.authorName, " ").replaceAll(" ", "+");
        new AuthorPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        if (!MangaUtils.adsRemoved) {
            try {
                adAdapter.loadAds(MangaUtils.nativeAdUnitId, new RequestParameters.Builder().build());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // One page of the author's list, in the markup of the home list
    private class AuthorPageTask extends AsyncTask<Void, Void, List<Manga>> {
        @Override
        protected List<Manga> doInBackground(Void... params) {
            List<Manga> page = new ArrayList<>();
            List<String> favorites = MangaUtils.getInstance(SearchByAuthorActivity.this).getStringList("FAVORITES");
            try {
                Element body = new HttpFetcher(currentPage > 1 ? baseUrl + "/page/" + currentPage : baseUrl).fetch(true).body();
                Element pager = body.getElementsByClass("wp-pagenavi").first();
                for (Element link : pager == null ? new ArrayList<Element>() : pager.getElementsByTag("a"))
                    if (StringUtil.isNumeric(link.text()))
                        maxPage = Math.max(maxPage, Integer.parseInt(link.text()));
                for (Element item : body.getElementsByClass("thumbnail")) {
                    Element title = item.getElementsByTag("h3").first();
                    Element head = title == null ? null : title.getElementsByTag("a").first();
                    if (head == null || item.getElementsByTag("img").first() == null || item.getElementsByClass("muted").first() == null)
                        continue;
                    Manga manga = new Manga();
                    manga.title = head.text();
                    manga.url = head.absUrl("href");
                    manga.imageUrl = item.getElementsByTag("img").first().absUrl("src");
                    manga.info = item.getElementsByClass("muted").first().text();
                    manga.latestChapter = item.getElementsByTag("a").last().text();
                    manga.favorite = favorites.contains(manga.title);
                    boolean known = false;
                    for (Manga other : results)
                        known = known || other.url.equals(manga.url);
                    for (Manga other : page)
                        known = known || other.url.equals(manga.url);
                    if (!known)
                        page.add(manga);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return page;
        }

        @Override
        protected void onPostExecute(List<Manga> page) {
            if (page == null) {
                // Fetch failed; keep the footer so this page can be requested again
                currentPage--;
                loading = false;
                Toast.makeText(getApplicationContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (page.isEmpty()) {
                maxPage = currentPage;
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            } else {
                results.addAll(page);
                adapter.notifyDataSetChanged();
            }
            loading = false;
            if (currentPage >= maxPage && footerView != null) {
                listView.removeFooterView(footerView);
                footerView = null;
            }
        }
    }
}
