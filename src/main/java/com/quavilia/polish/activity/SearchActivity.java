/*
 * Search screen that loads the full manga list once into the shared AppConfig.mangaList and
 * filters it as the user types. onCreate applies the stored manga source, binds the results
 * ListView to mangaEntries and starts MangaListLoader, which shows a progress dialog, downloads
 * the list off the main thread if it is empty, and copies it into mangaEntries.
 * onCreateOptionsMenu creates the SearchView and registers this activity as its listener, so
 * onQueryTextChange rebuilds mangaEntries from AppConfig.mangaList on every keystroke.
 * mangaEntries is the list handed to the adapter, so every rewrite of it ends with
 * notifyDataSetChanged.
 */
package com.quavilia.polish.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.polish.adapter.SearchResultsAdapter;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.Manga;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private ListView resultsList;
    private SearchResultsAdapter resultsAdapter;
    /**
     * Filtered copy of AppConfig.mangaList; it is only cleared and refilled, never reassigned,
     * because the adapter was built with this instance.
     */
    private ArrayList<Manga> mangaEntries;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = getSharedPreferences("RootInfo", 0);
        // MANGA-SOURCE from the RootInfo preferences, lower-cased; when absent an empty string is
        // passed.
        AppExecutors.setSource(this, pref.getString("MANGA-SOURCE", "").toLowerCase());
        setContentView(R.layout.activity_search);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.search_name));

        resultsList = (ListView)this.findViewById(R.id.lstDetail);
        mangaEntries = new ArrayList<>();

        resultsAdapter = new SearchResultsAdapter(this, mangaEntries, -1);
        resultsList.setAdapter(resultsAdapter);

        // Runs even when the list is already cached, in which case it only copies
        // AppConfig.mangaList into the results.
        new MangaListLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Override
    protected void onResume() {
        // Marks this as the current activity before super.onResume, and reapplies the orientation
        // setting on every resume so a change made elsewhere takes effect on return.
        AppConfig.currentActivity = this;
        super.onResume();
        resultsAdapter.notifyDataSetChanged();
        int orientation = AppConfig.getOrientation(this);
        setRequestedOrientation(orientation);
    }

    private void setupSearchView() {
        // Shown expanded so the field can be typed into without first tapping the search icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On any focus change, the keyboard is hidden whenever the query field is not
                // focused.
                if (!hasFocus) {
                    //-- hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // searchView is first assigned here, so setupSearchView can only run after the menu has
        // been inflated.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.input_manga_name));
        setupSearchView();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow behaves like the back button.
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private class MangaListLoader extends AsyncTask {
        ProgressDialog progressDialog;
        boolean loadFailed;

        @Override
        protected void onPreExecute(){
            // The dialog stays up until showResults dismisses it after the load.
            progressDialog = ProgressDialog.show(SearchActivity.this, "Loading data","Please wait...");
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchMangaList((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object mangaList) {
            showResults((List<Manga>) mangaList);
        }

        protected List<Manga> fetchMangaList(String... strings) {
            // Downloads only when the shared list is empty; otherwise the cached list is returned
            // unchanged.
            synchronized (NavigationDrawerFragment.class) {
            if (AppConfig.mangaList.size() == 0) {
                try {
                    Document doc = Jsoup.connect("https://manga-skan.pl/manga-list.html?listType=allABC").timeout(60000).get();
                    // Entries come from the option elements inside the first element with class
                    // navigation: option text is the title, its value the link. If that element is
                    // missing, first() returns null, the exception is caught and the list stays
                    // empty.
                    Elements mangaList = doc.body().getElementsByClass("navigation").first().getElementsByTag("option");
                    AppConfig.mangaList.clear();
                    for (Element element : mangaList) {
                        Manga manga = new Manga();
                        manga.title = element.ownText().trim();
                        manga.url = element.attr("value");
                        if (manga.url == null || manga.url.isEmpty()) {
                            continue;
                        }
                        if (!manga.url.startsWith("http://") && !manga.url.startsWith("https://")) {
                            manga.url = "https://manga-skan.pl/" + manga.url;
                        }
                        AppConfig.mangaList.add(manga);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    loadFailed = true;
                }
            }
            }
            // Returns the shared list instance itself, which showResults copies into mangaEntries.
            return AppConfig.mangaList;
        }

        protected void showResults(List<Manga> result) {
            // Called from onPostExecute on the main thread, so changing mangaEntries and the
            // dialog here is allowed.
            mangaEntries.clear();
            mangaEntries.addAll(result);
            if(progressDialog !=null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            resultsAdapter.notifyDataSetChanged();
            if (loadFailed) {
                Toast.makeText(SearchActivity.this, "Unable to load data", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String query){
        // Case-insensitive substring match in the default locale: typing "sky" keeps a title such
        // as "Blue Sky". An empty query restores the whole list.
        String queryText = query.toLowerCase(Locale.getDefault());
        mangaEntries.clear();
        if (queryText.length() == 0) {
            mangaEntries.addAll(AppConfig.mangaList);
        } else {
            for (Manga entry : AppConfig.mangaList) {
                if (entry.title.toLowerCase(Locale.getDefault()).contains(queryText)) {
                    mangaEntries.add(entry);
                }
            }
        }

        resultsAdapter.notifyDataSetChanged();
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query){
        // Submitting adds nothing, since onQueryTextChange has already filtered for the same text.
        return false;
    }
}
