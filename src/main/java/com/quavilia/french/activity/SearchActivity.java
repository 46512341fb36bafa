/*
 * Search screen that lists every title in the shared AppPrefs.mangaList and narrows it as the user
 * types. onCreate applies the stored source, binds the adapter to a local list and starts
 * SearchDataTask. When the shared list is empty, the task fills it the same way the drawer's
 * loader does, then copies it into the local list. The search view is created in
 * onCreateOptionsMenu and wired in setupSearchView, after which each change to the query rebuilds
 * the local list from the shared one.
 */
package com.quavilia.french.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SearchView;

import com.quavilia.AppExecutors;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private ListView resultsList;
    /**
     * The adapter's backing list. After the adapter is built it is only cleared and refilled,
     * never assigned a new list.
     */
    private ArrayList<MangaInfo> mangaList;
    private com.quavilia.french.adapter.SearchResultAdapter adapter;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreference = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The stored source name is lowercased and applied before the layout is inflated.
        AppExecutors.setSource(this, sharedPreference.getString("MANGA-SOURCE", "").toLowerCase());

        setContentView(R.layout.activity_search);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.search_name));

        resultsList = (ListView) findViewById(R.id.lstDetail);
        mangaList = new ArrayList<MangaInfo>();

        adapter = new com.quavilia.french.adapter.SearchResultAdapter(this, mangaList, -1);
        resultsList.setAdapter(adapter);

        // The load starts at once, possibly before onCreateOptionsMenu has created the search
        // view.
        new SearchDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        // Every resume stores this activity in AppPrefs.currentActivity, refreshes the rows and
        // applies the orientation stored in AppPrefs.
        AppPrefs.currentActivity = this;
        super.onResume();
        adapter.notifyDataSetChanged();

        setRequestedOrientation(AppPrefs.getOrientationLock(this));
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Both sides are lowercased with the default locale, so matching is a case-insensitive
        // substring test; for example, "one" matches "One Piece". An empty query shows every
        // title.
        String text = newText.toLowerCase(Locale.getDefault());
        mangaList.clear();
        if (text.length() == 0) {
            mangaList.addAll(AppPrefs.mangaList);
        } else {
            // Reads the shared list, so typing before SearchDataTask finishes can find fewer
            // titles, or none.
            for (Object o : AppPrefs.mangaList) {
                MangaInfo mangaInfo = (MangaInfo) o;
                if (mangaInfo.title.toLowerCase(Locale.getDefault()).contains(text)) {
                    mangaList.add(mangaInfo);
                }
            }
        }

        adapter.notifyDataSetChanged();
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    private void setupSearchView() {
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Uses the callback flag, and hides the keyboard whenever focus has gone.
                if (!b) { // Hide the keyboard once the search view has lost focus
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // searchView is assigned only here, so setupSearchView must run after this line.
        searchView = (SearchView) searchItem.getActionView();

        searchView.setQueryHint(getString(R.string.input_manga_name));
        setupSearchView();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The up arrow behaves like the back button.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing extra, because filtering already happens on every text change.
        return false;
    }

    private class SearchDataTask extends AsyncTask<String, Void, List<MangaInfo>> {
        ProgressDialog progressDialog;

        @Override
        protected List<MangaInfo> doInBackground(String... params) {
            return loadSearchData(params);
        }

        @Override
        protected void onPostExecute(final List<MangaInfo> result) {
            onSearchDataLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            // The dialog stays up until onSearchDataLoaded dismisses it.
            progressDialog = ProgressDialog.show(SearchActivity.this, "Loading data", "Please wait...");
        }

        protected List<MangaInfo> loadSearchData(String... params) {
            List<MangaInfo> list = new ArrayList<MangaInfo>();
            SharedPreferences sharedPreference = getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
            String Email = sharedPreference.getString("Email", "");
            TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String countryCodeValue = telManager.getNetworkCountryIso();

            // AppPrefs.loadSettings runs only when the shared list still has to be built.
            if (AppPrefs.mangaList.size() == 0) {
                AppPrefs.loadSettings();
                try {
                    Document doc = Jsoup.connect("https://www.mangakawaii.com/changeMangaList?type=text").timeout(60000).get();

                    Element content = doc.body();

                    Elements detail = content.getElementsByTag("a");

                    for (Element element : detail) {
                        MangaInfo mangaInfo = new MangaInfo();
                        mangaInfo.title = element.text().trim();
                        mangaInfo.url = element.attr("href").trim();

                        // Anchors with an empty href are skipped; relative ones are completed
                        // below.
                        if (mangaInfo.url.isEmpty()) {
                            continue;
                        }

                        if (!mangaInfo.url.startsWith("http")) {
                            mangaInfo.url = "https://www.mangakawaii.com" + mangaInfo.url; // Make the url a valid one
                        }

                        if ((Email.isEmpty() && "FR".equalsIgnoreCase(countryCodeValue)) && AppPrefs.restrictedTitles.contains(mangaInfo.title)) {
                            continue;
                        }

                        list.add(mangaInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return list; // nothing is kept, so the list is fetched again next time
                }

                try {
                    for (String[] entry : AppPrefs.extraEntries) {
                        MangaInfo mangaInfo = new MangaInfo();
                        mangaInfo.title = entry[0];
                        mangaInfo.url = entry[1];

                        // The same rule as for fetched titles: restricted titles are dropped only
                        // with no stored Email and network country "FR".
                        if ((Email.isEmpty() && "FR".equalsIgnoreCase(countryCodeValue)) && AppPrefs.restrictedTitles.contains(mangaInfo.title)) {
                            continue;
                        }

                        boolean isFound = false;
                        for (MangaInfo mangaInfo1 : list) {
                            if (mangaInfo1.title.equalsIgnoreCase(mangaInfo.title)) {
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            list.add(mangaInfo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Reuses the shared list object itself instead of fetching again.
                list = AppPrefs.mangaList;
            }

            return list;
        }

        protected void onSearchDataLoaded(final List<MangaInfo> mangaList) {
            // The dialog is dismissed before the empty check, so it closes even when nothing was
            // loaded.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (mangaList.size() == 0) {
                return;
            }

            // Copying into the set before clear matters, because mangaList may be
            // AppPrefs.mangaList itself.
            Set<MangaInfo> set = new HashSet<MangaInfo>();
            set.addAll(mangaList);

            AppPrefs.mangaList.clear();
            AppPrefs.mangaList.addAll(set); // Save it for later
            Collections.sort(AppPrefs.mangaList, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareByTitle((MangaInfo) o1, (MangaInfo) o2);
                }

                public int compareByTitle(MangaInfo a, MangaInfo b) {
                    return a.title.compareTo(b.title);
                }
            });

            // The local list is refilled with the complete sorted list, and the adapter is then
            // told to redraw.
            SearchActivity.this.mangaList.clear();
            SearchActivity.this.mangaList.addAll(AppPrefs.mangaList);
            adapter.notifyDataSetChanged();
        }
    }
}
