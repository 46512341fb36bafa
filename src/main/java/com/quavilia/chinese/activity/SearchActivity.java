/*
 * Runs a manga title search for each ACTION_SEARCH intent, fetching results in a background task
 * and showing them in a list. The task clears the shown list first, parses the JSON reply into
 * MangaInfo objects off the UI thread, and adds them to the adapter's list back on the UI thread.
 */
package com.quavilia.chinese.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.quavilia.AppExecutors;
import com.quavilia.chinese.adapter.SearchAdapter;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.manga_reader.R;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;

public class SearchActivity extends Activity {
	private ListView resultList;
	private SearchAdapter resultAdapter;
	private ArrayList<MangaInfo> results;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppExecutors.setSource(this, getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
		setContentView(R.layout.activity_search);
		setRequestedOrientation(AppPrefs.getScreenOrientation(this));

		resultList = (ListView) findViewById(R.id.lstDetail);
		results = new ArrayList<MangaInfo>();
		resultAdapter = new SearchAdapter(this, results, -1);
		resultList.setAdapter(resultAdapter);

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Lets a new search replace the current results when the activity is reused.
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// The format string ends with page= and the trailing + 1 is string concatenation, so
			// page 1 is requested; the query is percent-encoded and the category is empty.
			String url = String.format("http://www.dm5.com/search?title=%s&language=1&t=0&ft=0&time=0&cg=%s&by=0&page=",
					Uri.encode(intent.getStringExtra(SearchManager.QUERY)), "") + 1;
			new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}
	}

	private class SearchTask extends AsyncTask<String, Integer, Void> {
		// the results are gathered off the UI thread and shown on it
		private final ArrayList<MangaInfo> found = new ArrayList<MangaInfo>();
		private boolean failed;

		@Override
		protected void onPreExecute() {
			results.clear();
			resultAdapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(String... params) {
			return fetchResults(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onFetchComplete(result);
		}

		protected Void fetchResults(String... params) {
			try {
				String url = params[0];
				String response = IOUtils.toString(new URL(url), Charset.forName("UTF-8"));

				// Each element is an array whose entries 0 to 3 are the cover path, title, manga
				// path and author.
				JSONArray mangas = new JSONArray(response);
				for (int i = 0; i < mangas.length(); i++) {
					JSONArray jsonObj = mangas.getJSONArray(i);
					String title = jsonObj.getString(1);
					String mangaUrl = "http://www.dm5.com/manga/" + jsonObj.getString(2);
					String author = jsonObj.getString(3);
					String thumbUrl = "http://www.dm5.com" + jsonObj.getString(0);

					MangaInfo manga = new MangaInfo();
					manga.title = title;
					manga.url = mangaUrl;
					manga.author = author;
					manga.coverUrl = thumbUrl;

					// Duplicates are dropped using MangaInfo's equals.
					if (!found.contains(manga)) {
						found.add(manga);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}

			return null;
		}

		protected void onFetchComplete(Void result) {
			// Populate into main list
			results.addAll(found);
			resultAdapter.notifyDataSetChanged();
			if (failed) {
				Toast.makeText(SearchActivity.this, "Search failed", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
