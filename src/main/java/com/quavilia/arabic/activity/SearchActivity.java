/*
 * Lists every manga title from the site and filters it as the user types. onCreate starts
 * MangaListFetchTask. The task downloads the full list into the shared AppPrefs.allMangas once, on
 * a pool thread, and then copies it into results, the list the adapter shows. onQueryTextChange
 * rebuilds results from allMangas by a case-insensitive substring match. The SearchView exists
 * only after onCreateOptionsMenu, which wires up its listeners.
 */
package com.quavilia.arabic.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SearchView;

import com.quavilia.AppExecutors;
import com.quavilia.arabic.adapter.MangaListAdapter2;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.MangaItem;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    
    /**
     * The adapter holds this same list, so it is only cleared and refilled, never reassigned.
     */
    private ArrayList<MangaItem> results;
    private MangaListAdapter2 mangaAdapter;
    private SearchView searchView;
    private ListView resultList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SharedPreferences settings = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String sourceRoot = settings.getString("MANGA-SOURCE", "");
        sourceRoot = sourceRoot.toLowerCase();
        AppExecutors.setSource(this, sourceRoot);
        
        setContentView(R.layout.activity_search);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.search_name));
        resultList = (ListView) findViewById(R.id.lstDetail);
        results = new ArrayList<>();
        mangaAdapter = new MangaListAdapter2(this, results, -1);
        resultList.setAdapter(mangaAdapter);
        
        MangaListFetchTask mangaListFetchTask = new MangaListFetchTask();
        mangaListFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }
    
    @Override
    protected void onResume() {
        // Set before super.onResume so AppPrefs points at this screen while it is in front.
        AppPrefs.currentActivity = this;
        super.onResume();
        
        mangaAdapter.notifyDataSetChanged();
        setRequestedOrientation(AppPrefs.getOrientation(this));
    }
    
    private void setupSearchView() {
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard when the search field loses focus.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.input_manga_name));
        setupSearchView();
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retvalue = true;
        
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
            break;
            
            default:
                retvalue = super.onOptionsItemSelected(item);
                break;
        }
        return retvalue;
    }
    
    //
    // OnQueryTextListener
    //

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns false so the SearchView's default submit handling still runs; the filtering
        // already happened on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Both sides are lowercased with the default locale. "NAR" matches any title containing
        // "nar"; an empty query shows the whole cached list.
        String query = newText.toLowerCase(Locale.getDefault());
        results.clear();
        
        if (query.length() == 0) {
            results.addAll(AppPrefs.allMangas);
        } else {
            for (MangaItem item : AppPrefs.allMangas) {
                if (item.name.toLowerCase(Locale.getDefault()).contains(query)) {
                    results.add(item);
                }
            }
        }
        
        mangaAdapter.notifyDataSetChanged();
        return false;
    }
    
    //
    // MangaListFetchTask
    //
    
    private class MangaListFetchTask extends AsyncTask {
        ProgressDialog progressDialog;
        
        @Override
        protected Object doInBackground(Object[] args) {
            return loadMangas((String[]) args);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            showMangas((List<MangaItem>) result);
        }
        
        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the fetch; showMangas dismisses it.
            progressDialog = ProgressDialog.show(SearchActivity.this, "Loading data", "Please wait...");
        }
        
        protected List<MangaItem>  loadMangas(String... args) {
            
            // The full list is fetched only once and kept in memory
            if (AppPrefs.allMangas.size() == 0) {
                try {
                    Document doc = Jsoup.connect("http://www.manga.ae/manga").timeout(60 * 1000).get();
                    // Reads the table rows under the last "row" element, and takes the first link
                    // in each row as title and url.
                    Elements elements = doc.body().getElementsByClass("row").last()
                                            .getElementsByTag("tbody").first().getElementsByTag("tr");
                    AppPrefs.allMangas.clear();
                    for (Element element :  elements) {
                        Element elem = element.getElementsByTag("a").first();
                        MangaItem manga = new MangaItem();
                        manga.name = elem.text();
                        manga.link = elem.attr("href");
                        // Each item goes through AppPrefs.normalizeManga before it is cached.
                        manga = AppPrefs.normalizeManga(manga);
                        AppPrefs.allMangas.add(manga);
                    }
                    
                } catch (Exception e) {
                    // On failure the rows parsed so far are dropped, so the list is fetched again
                    // next time.
                    AppPrefs.allMangas.clear();
                    e.printStackTrace();
                }
            }
            return AppPrefs.allMangas;
        }
        
        protected void showMangas(List<MangaItem> results) {
            // Copies into the activity's own list instead of sharing it, because onQueryTextChange
            // clears results and refills it from allMangas.
            SearchActivity.this.results.clear();
            SearchActivity.this.results.addAll(results);
            
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            mangaAdapter.notifyDataSetChanged();
        }   
    }
}
