/*
 * Runs a manga search and lists the results. When the view is created, it builds the list with a
 * loading footer and an adapter that mixes in ads. It then starts a background task that fetches
 * the search page for the query in AppConfig and turns each result tile into a MangaInfo. Back on
 * the UI thread, the new entries are appended and the footer is removed. The task reads mangaList
 * to skip duplicates, but only showResults writes to it. onResume requests ads through adAdapter,
 * which onCreateView creates first in the fragment lifecycle.
 */
package com.quavilia.russian.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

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

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchFragment extends Fragment {

    private ListView listView;
    private View footerView;
    private MangaAdapter adapter;
    private MoPubAdAdapter adAdapter;
    private ArrayList<MangaInfo> mangaList;
    private String searchUrl = "";
    /**
     * Set true when the search starts and false once showResults has handled the task's result.
     */
    private boolean loading;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_search, container, false);
        loading = true;

        listView = (ListView) view.findViewById(R.id.lstDetail);
        mangaList = new ArrayList<>();
        ToolTipRelativeLayout parentLayout = (ToolTipRelativeLayout) view.findViewById(R.id.tooltipRelativeLayout);
        adapter = new MangaAdapter(getActivity(), mangaList, -1, parentLayout);

        footerView = inflater.inflate(R.layout.loading, null, false);
        // The footer is added before setAdapter, which older ListView versions require for footers
        // to appear.
        listView.addFooterView(footerView);

        final MoPubStaticNativeAdRenderer moPubAdRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title).textId(R.id.native_text).iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta).privacyInformationIconImageId(R.id.native_privacy_information_icon_image).build());
        final MoPubNativeAdPositioning.MoPubServerPositioning adPlacer = MoPubNativeAdPositioning.serverPositioning();
        // The ad adapter wraps the manga adapter and inserts ads at positions supplied by the
        // server, so changes notified on adapter reach the list through it.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPlacer);
        adAdapter.registerAdRenderer(moPubAdRenderer);
        listView.setAdapter(adAdapter);

        // Uri.encode percent-encodes the query so spaces and Cyrillic letters are valid in the
        // URL; for example "one piece" becomes "one%20piece".
        searchUrl = "http://readmanga.me/search?lang=ru&q=" + Uri.encode(AppConfig.searchQuery);
        SearchTask mangaTask = new SearchTask();
        // THREAD_POOL_EXECUTOR lets this search run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        mangaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);

        return view;
    }

    private class SearchTask extends AsyncTask<String, Void, List<MangaInfo>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<MangaInfo> doInBackground(String... strings) {
            return parseResults(strings);
        }

        @Override
        protected void onPostExecute(List<MangaInfo> result) {
            showResults(result);
        }

        /**
         * Returns a list with one entry per new result URL. It returns an empty list when the page
         * has no tiles. It returns null only if an exception occurs before any entry was added.
         */
        protected List<MangaInfo> parseResults(String... args) {
            List<MangaInfo> newData = new ArrayList<>();
            // Favourites are matched by title, so isFavorite is set when a saved favourite equals
            // the tile's link text.
            List<String> mFavoritesList = AppConfig.getInstance(getActivity()).getList("FAVORITES");

            try {
                final String search = args[0];
                PageFetcher pageFetcher = new PageFetcher(search);
                Document doc = pageFetcher.fetch(false);
                // If the results container is missing, first() yields null and the following call
                // throws; the outer catch then returns null.
                Elements items = doc.body().getElementsByClass("tiles row").
                        first().
                        getElementsByClass("tile col-sm-6");

                for (Element item : items) {
                    Element photo = item.getElementsByTag("img").first();
                    Element anchor = item.getElementsByClass("desc").first().getElementsByTag("a").first();

                    Element title = item.getElementsByTag("h4").first();
                    Element subtitle = item.getElementsByClass("small").first();
                    String name = anchor.text();
                    String author = title != null ? title.text() : "";
                    String link = anchor.attr("href");
                    if (!link.startsWith("http")) {
                        link = "http://readmanga.me" + link;
                    }
                    String thumb = photo.attr("src");
                    String visitorsString = subtitle.ownText();
                    String updateTime = "";

                    final MangaInfo info = new MangaInfo();
                    info.title = name;
                    info.author = author;
                    info.url = link;
                    info.lastChapter = updateTime;
                    info.description = "";
                    info.imageUrl = thumb;
                    info.views = visitorsString;
                    // views keeps the raw text unless it parses as a whole number, in which case
                    // it is grouped by thousands using the default locale, for example 12345 as
                    // "12,345" in an English locale.
                    try {
                        long visitors = Long.parseLong(visitorsString);
                        DecimalFormat df = new DecimalFormat("#,###,###");
                        String outputString = df.format(visitors);
                        info.views = outputString;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    info.isFavorite = mFavoritesList.contains(name);

                    // Results are skipped when their URL is already shown in mangaList or already
                    // collected in this batch.
                    boolean isFound = false;
                    for (MangaInfo manga : mangaList) {
                        if (manga.url.contentEquals(info.url)) {
                            isFound = true;
                            break;
                        }
                    }
                    if (isFound) {
                        continue;
                    }

                    for (MangaInfo manga : newData) {
                        if (manga.url.contentEquals(info.url)) {
                            isFound = true;
                            break;
                        }
                    }
                    if (!isFound) {
                        newData.add(info);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure partway through keeps the entries parsed so far, and they are still
                // shown.
                if (newData.isEmpty()) {
                    return null;
                }
            }

            return newData;
        }

        /**
         * Null means the fetch or parse failed, and an empty list means nothing new was found.
         * getContext is checked because the fragment may have been detached before the task
         * finished.
         */
        protected void showResults(List<MangaInfo> data) {
            if (data == null) {
                if (getContext() != null) {
                    Toast toast = Toast.makeText(getContext(), "Search failed!", Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else if (data.isEmpty()) {
                if (getContext() != null) {
                    Toast toast = Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                mangaList.addAll(data);
                adapter.notifyDataSetChanged();
            }
            loading = false;
            if (footerView != null) {
                listView.removeFooterView(footerView);
                // Nulling the footer ensures a later call does not try to remove it again.
                footerView = null;
            }
        }
    }

    @Override
    public void onResume() {
        // Throwable is caught so an ad SDK failure cannot break resuming the fragment.
        if (!AppConfig.adsDisabled) {
            try {
                final RequestParameters mRequestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppConfig.nativeAdUnitId, mRequestParameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        super.onResume();
    }
}
