/*
 * Lets the user search a list of manga by title. On creation a background task fetches the full
 * list once into the shared MangaUtils.mangaList, removes duplicates and shows every entry. After
 * that, each change to the query text filters the shared list again into results, the list the
 * adapter displays. The search box exists only after onCreateOptionsMenu inflates the menu, so its
 * listeners are bound there.
 */
package com.quavilia.english.activity;

import android.app.ProgressDialog;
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
import com.quavilia.english.adapter.SearchAdapter;
import com.quavilia.english.common.MangaInfo;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.english.common.PageFetcher;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private SearchView searchView;
    private SearchAdapter adapter;
    /**
     * The adapter's backing list; it is cleared and refilled in place and never replaced, so the
     * adapter keeps seeing it.
     */
    private ArrayList<MangaInfo> results;
    private ListView resultList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String mangaSource = this.getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
        AppExecutors.setSource(this, mangaSource);
        setContentView(R.layout.activity_search);
        final ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Manga Name");
        this.resultList = (ListView) this.findViewById(R.id.lstDetail);
        this.results = new ArrayList<MangaInfo>();
        this.adapter = new SearchAdapter(this, this.results, -1);
        this.resultList.setAdapter(this.adapter);
        // Runs on the thread pool executor rather than AsyncTask's default serial one, so it is
        // not queued behind other tasks.
        new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Override
    protected void onResume() {
        MangaUtils.currentActivity = this;
        super.onResume();
        this.adapter.notifyDataSetChanged();
        this.setRequestedOrientation(MangaUtils.getScreenOrientation(this));
    }

    private void bindSearchView() {
        this.searchView.setIconifiedByDefault(false);
        this.searchView.setOnQueryTextListener(this);
        // Hides the soft keyboard when the search box loses focus.
        this.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (!hasFocus) {
                    ((InputMethodManager) SearchActivity.this.getSystemService("input_method")).hideSoftInputFromWindow(SearchActivity.this.searchView.getWindowToken(), 0);
                }
            }
        });
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.search, menu);
        this.searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        this.searchView.setQueryHint(this.getString(R.string.input_manga_name));
        this.bindSearchView();
        return true;
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                result = true;
                this.onBackPressed();
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    public boolean onQueryTextChange(final String newText) {
        // A case-insensitive substring match on the title: "ran" matches "Grand Tour".
        final String text = newText.toLowerCase(Locale.getDefault());
        this.results.clear();
        if (text.length() == 0) {
            // Empty text shows the whole list.
            this.results.addAll(MangaUtils.mangaList);
        } else {
            for (final MangaInfo info : MangaUtils.mangaList) {
                // The contains check skips duplicate entries in the shared list.
                if (info.title.toLowerCase(Locale.getDefault()).contains(text) && !this.results.contains(info)) {
                    this.results.add(info);
                }
            }
        }
        this.adapter.notifyDataSetChanged();
        // Returning false leaves SearchView's default handling in place; onQueryTextSubmit also
        // returns false, so pressing search only triggers that default.
        return false;
    }

    public boolean onQueryTextSubmit(final String query) {
        return false;
    }

    private class LoadDataTask extends AsyncTask {
        ProgressDialog progressDialog;

        protected Object doInBackground(final Object[] params) {
            return this.fetchMangaList((String[]) params);
        }

        protected void onPostExecute(final Object result) {
            this.showResults((List<MangaInfo>) result);
        }

        protected void onPreExecute() {
            this.progressDialog = ProgressDialog.show(SearchActivity.this, "Loading data", "Please wait...");
        }

        protected List<MangaInfo> fetchMangaList(final String... params) {
            // Fetches only while the shared list is empty, so later searches reuse the cached
            // list. A failed fetch is printed, and whatever was collected, possibly nothing, is
            // returned.
            if (MangaUtils.mangaList.size() == 0) {
                try {
                    // Collects every link inside the element with id "page" whose href starts with
                    // the same listing address, using the link text as the title and the href as
                    // the url.
                    final Elements links = new PageFetcher("http://mangafox.me/manga/").fetchDocument(false).body().getElementById("page").getElementsByAttributeValueStarting("href", "http://mangafox.me/manga/");
                    for (final Element link : links) {
                        final MangaInfo info = new MangaInfo();
                        info.title = link.text();
                        info.url = link.attr("href");
                        MangaUtils.mangaList.add(info);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return MangaUtils.mangaList;
        }

        protected void showResults(final List<MangaInfo> infos) {
            SearchActivity.this.results.clear();
            // Duplicates are removed using MangaInfo's equals and hashCode; a HashSet has no fixed
            // iteration order, so the list order may differ from the page order.
            final Set<MangaInfo> hashSet = new HashSet<MangaInfo>();
            hashSet.addAll(infos);
            SearchActivity.this.results.addAll(hashSet);
            // Writes the deduplicated entries back into the shared list so later filtering works
            // on them.
            MangaUtils.mangaList.clear();
            MangaUtils.mangaList.addAll(hashSet);
            // The dialog is dismissed only if it is still showing.
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            SearchActivity.this.adapter.notifyDataSetChanged();
        }
    }
}
