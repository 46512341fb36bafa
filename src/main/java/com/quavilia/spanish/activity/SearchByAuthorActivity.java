/*
 * Searches a remote manga API for titles by the author stored in AppSettings.authorName and shows
 * them in a list with native ads inserted between rows. The first page is requested on creation,
 * and further pages are requested whenever the list is scrolled to its last row while more pages
 * remain. A background task fetches and parses each page's JSON into MangaInfo entries and skips
 * entries whose url is already shown or already in that page. showResults then appends them on the
 * main thread. currentPage, lastPage and isLoading are shared between the scroll listener, the
 * task and showResults to keep requests from overlapping and to stop paging at the end.
 */
package com.quavilia.spanish.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.spanish.adapter.MangaAdapter;
import com.quavilia.spanish.common.ApiRequest;
import com.quavilia.spanish.common.AppSettings;
import com.quavilia.spanish.common.MangaInfo;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchByAuthorActivity extends AppCompatActivity {

    private ArrayList<MangaInfo> mangas;
    private ListView listView;
    private MangaAdapter adapter;

    /**
     * Taken from the response's last_page; paging stops once currentPage reaches it.
     */
    private int lastPage = 1;
    private int currentPage = 1;
    /**
     * True while a request is in flight; set before each request and cleared in every branch of
     * showResults.
     */
    private boolean isLoading;
    /**
     * Ends with "page=", and the page number is appended when the request is made.
     */
    private String searchUrl = "";

    private View footerView;

    private MoPubAdAdapter adAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lower-cased stored source name, or an empty string if none is saved.
        String source = getSharedPreferences("RootInfo", 0).getString("MANGA-SOURCE", "").toLowerCase();
        AppExecutors.setSource(this, source);

        setContentView(R.layout.activity_search);

        setRequestedOrientation(AppSettings.getOrientationLock(this));

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        String title = getString(R.string.author_string);
        ab.setTitle(title + " " + AppSettings.authorName);

        currentPage = 1;
        lastPage = 1;
        // Set before the first request so the scroll listener cannot start a second one while it
        // runs.
        isLoading = true;

        listView = (ListView) findViewById(R.id.lstDetail);
        mangas = new ArrayList<>();

        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout);

        adapter = new MangaAdapter(this, mangas, -1, toolTipRelativeLayout);

        LayoutInflater layoutInflater = getLayoutInflater();

        footerView = layoutInflater.inflate(R.layout.loading, null, false);

        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // lastInScreen equals totalItemCount only when the last row is visible. For example,
            // first 15 plus 5 visible = 20 of 20 rows triggers a load if lastPage > currentPage;
            // the count includes ad rows and the footer.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //what is the bottom item that is visible
                int lastInScreen = firstVisibleItem + visibleItemCount;
                //is the bottom item visible & not loading more already ? Load more !
                if (totalItemCount > 0 && (lastInScreen == totalItemCount) &&
                        !isLoading && lastPage > currentPage) {
                    isLoading = true;
                    // Advanced before the request; showResults steps it back if the request fails.
                    currentPage += 1;
                    new SearchMangaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{searchUrl, String.valueOf(currentPage)});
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

        // Uri.encode leaves spaces alone because " " is passed as allowed, and the spaces are then
        // turned into '+', so "a b" becomes "a+b".
        String searchString = Uri.encode(AppSettings.authorName, " ").replaceAll(" ", "+");
        searchUrl = String.format(Locale.getDefault(), "https://tumangaonline.com/api/v1/mangas?categorias=[]&defecto=1&generos=[]&itemsPerPage=20&nameSearch=%s&puntuacion=0&searchBy=autor&sortDir=asc&sortedBy=nombre&page=", searchString);
        new SearchMangaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{searchUrl, String.valueOf(currentPage)});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_author, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the action bar behaves like the back button.
                onBackPressed();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    @Override
    public void onResume() {

        if (!AppSettings.adsRemoved) {
            try {
                RequestParameters adParams = new RequestParameters.Builder().build();

                adAdapter.loadAds(AppSettings.nativeAdUnitId, adParams);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        // Redraws every visible row so changes made while this screen was hidden show up.
        listView.invalidateViews();

        super.onResume();
    }

    /**
     * Raw AsyncTask taking {url prefix, page number}; parsing runs on the thread pool and
     * showResults runs on the main thread.
     */
    private class SearchMangaTask extends AsyncTask {
        protected void onPreExecute() {
        }

        protected Object doInBackground(Object[] objects) {
            return parseMangas((String[]) objects);
        }

        protected void onPostExecute(Object result) {
            showResults((List<MangaInfo>) result);
        }

        protected List<MangaInfo> parseMangas(String... params) {
            List<MangaInfo> mangaList = new ArrayList<>();
            MangaInfo mangaInfo;

            // Read once per page; each entry is marked favorite when its title is in this list.
            List<String> favList = AppSettings.getInstance(getApplicationContext()).getStringList("FAVORITES");

            try {
                // For example, the search url plus "2" requests page 2.
                String url = params[0] + params[1];

                ApiRequest request = new ApiRequest(url);
                String jsonStr = request.fetch(true);

                JSONObject reader = new JSONObject(jsonStr);

                // Updated before the entries are parsed, so the scroll listener sees the new limit
                // after this page.
                lastPage = reader.getInt("last_page");

                JSONArray mangaArray = reader.getJSONArray("data");

                for (int i = 0; i < mangaArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) mangaArray.get(i);

                    String mangaTitle = jsonObject.getString("nombre");
                    String mangaKey = String.valueOf(jsonObject.getInt("id"));
                    // The chapter url always uses page 1 and also serves as the key for spotting
                    // duplicates.
                    String mangaUrl = String.format(Locale.getDefault(), "https://tumangaonline.com/api/v1/mangas/%s/capitulos?page=%d", mangaKey, 1);

                    String imgUrl = jsonObject.getString("imageUrl");
                    // Relative image paths are prefixed with the image host.
                    if (!imgUrl.startsWith("http")) {
                        imgUrl = "https://img1.tumangaonline.com/" + imgUrl;
                    }

                    String mangaRating = jsonObject.getString("puntuacion");
                    String mangaDemo = jsonObject.getString("demografia");

                    JSONObject sinopsisArray = jsonObject.getJSONObject("info");
                    String mangaSinopsis = sinopsisArray.getString("sinopsis");

                    String mangaViews = sinopsisArray.getString("numVisto");

                    try {
                        DecimalFormat myFormatter = new DecimalFormat("#,###,###");

                        // "1234567" becomes "1,234,567 views", using the default locale's grouping
                        // separator; a non-numeric value throws and keeps its raw text.
                        mangaViews = myFormatter.format(Long.valueOf(mangaViews)) + " views";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    JSONArray authorArray = jsonObject.getJSONArray("autores");
                    String authorName = "";
                    // Only the first author is kept; an empty array leaves the name empty.
                    if (authorArray.length() > 0) {
                        JSONObject authorObject = (JSONObject) authorArray.get(0);

                        authorName = authorObject.getString("autor");
                    }

                    JSONArray genreArray = jsonObject.getJSONArray("generos");

                    String genre = "";
                    // Joins genre names with ", ", so "A" and "B" become "A, B".
                    for (int g = 0; g < genreArray.length(); g++) {
                        JSONObject genreObject = (JSONObject) genreArray.get(g);

                        String genreName = genreObject.getString("genero");

                        if (!genre.isEmpty()) {
                            genre += ", ";
                        }
                        genre += genreName;
                    }

                    // add them to our list

                    mangaInfo = new MangaInfo();

                    mangaInfo.id = mangaKey;
                    mangaInfo.title = mangaTitle;
                    mangaInfo.url = mangaUrl;
                    mangaInfo.synopsis = mangaSinopsis;
                    mangaInfo.genres = genre;
                    mangaInfo.rating = mangaRating;
                    mangaInfo.imageUrl = imgUrl;
                    mangaInfo.views = mangaViews;

                    mangaInfo.author = authorName;
                    mangaInfo.demographic = mangaDemo;

                    mangaInfo.favorite = favList.contains(mangaTitle);

                    // Checks the list already shown first, then the entries collected from this
                    // page, so each url appears once.
                    boolean alreadyAdded = false;
                    for (MangaInfo ex : mangas) {
                        if (ex.url.contentEquals(mangaInfo.url)) {
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (!alreadyAdded) {
                        for (MangaInfo ex : mangaList) {
                            if (ex.url.contentEquals(mangaInfo.url)) {
                                alreadyAdded = true;
                                break;
                            }
                        }
                        if (!alreadyAdded) {
                            mangaList.add(mangaInfo);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any network or JSON error, including one missing key, discards the whole page
                // and returns null, which showResults treats as an error.
                return null;
            }

            return mangaList;
        }

        protected void showResults(List<MangaInfo> result) {
            if (result == null) {
                // Steps the page back so the next scroll to the bottom retries it; for example, if
                // page 3 fails, currentPage returns to 2 and page 3 is requested again.
                if (currentPage > 1) {
                    currentPage -= 1;
                }
                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "Error loading manga!", Toast.LENGTH_SHORT).show();
                }
            } else if (result.isEmpty()) {
                // An empty page, which includes a page of nothing but duplicates, ends paging at
                // the current page.
                lastPage = currentPage;
                if (getApplicationContext() != null) {
                    String message = "No manga found!";
                    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                mangas.addAll(result);
                adapter.notifyDataSetChanged();

                // On the first page the list is scrolled to the top.
                if (currentPage == 1) {
                    listView.setSelection(0);
                }
            }

            isLoading = false;

            // When no pages remain the footer is removed, and nulling it makes the removal happen
            // only once.
            if (currentPage >= lastPage) {
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                    footerView = null;
                }
            }
        }
    }
}
