/*
 * Runs a manga search for each search intent and lists the results. handleIntent builds the query
 * URL and starts a SearchTask on the thread pool, cancelling any task still running. The task
 * first clears the shared results list, then downloads and parses the JSON reply in the background
 * into its own list. On the UI thread it copies that list into results and tells the adapter to
 * redraw.
 */
package com.quavilia.german.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.quavilia.AppExecutors;
import com.quavilia.german.adapter.SearchResultAdapter;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.AppStorage;
import com.quavilia.manga_reader.R;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;

public class SearchActivity extends Activity
{
	/**
	 * Backing list of resultAdapter; it is changed only on the UI thread, in the task's pre- and
	 * post-execute steps.
	 */
	private ArrayList<MangaInfo> results;

	private ListView resultList;
	private SearchResultAdapter resultAdapter;
	private SearchTask searchTask;

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		AppExecutors.setSource(this,getSharedPreferences("RootInfo",Context.MODE_PRIVATE).getString("MANGA-SOURCE","").toLowerCase());
		setContentView(R.layout.activity_search);
		setRequestedOrientation(AppStorage.getOrientationLock(this));

		resultList = (ListView) findViewById(R.id.lstDetail);

		results = new ArrayList<>();
		resultAdapter = new SearchResultAdapter(this,results,-1);
		resultList.setAdapter(resultAdapter);

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		handleIntent(intent);
	}

	private void handleIntent(Intent intent)
	{
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Uri.encode percent-encodes the query, so spaces and umlauts stay inside the wd
			// parameter.
			String url = "http://de.ninemanga.com/search/?wd=" + Uri.encode(query);

			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older search
			// cannot add its results after a new one has started.
			if (searchTask != null)
				searchTask.cancel(true);
			searchTask = new SearchTask();
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
		}
	}

	private class SearchTask extends AsyncTask<String, Void, Void>
	{
		// the results are gathered off the UI thread and shown on it
		private final ArrayList<MangaInfo> found = new ArrayList<>();

		@Override
		protected void onPreExecute()
		{
			results.clear();
			resultAdapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			// On any failure the loop stops, and entries parsed before it are still shown by
			// onPostExecute.
			try
			{
				String url = params[0];

				String value = IOUtils.toString(new URL(url), Charset.forName("UTF-8"));
				JSONArray data = new JSONArray(value);
				for (int i = 0; i < data.length(); i++)
				{
					// Each entry is an array: index 0 is a path for altUrl, 1 the title, 2 the
					// manga path, 3 the author.
					JSONArray arr = data.getJSONArray(i);

					String title = arr.getString(1);
					String mangaUrl = "http://de.ninemanga.com/manga/" + arr.getString(2);
					String author = arr.getString(3);
					String altUrl = "http://www.wiemanga.com" + arr.getString(0);

					MangaInfo manga = new MangaInfo();
					manga.title = title;
					manga.url = mangaUrl;
					manga.author = author;
					manga.altUrl = altUrl;

					// Duplicates are judged by MangaInfo's equals.
					if (!found.contains(manga))
						found.add(manga);
				}
			}
			catch (Exception ex) {ex.printStackTrace();}

			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			results.addAll(found);
			resultAdapter.notifyDataSetChanged();
		}
	}
}
