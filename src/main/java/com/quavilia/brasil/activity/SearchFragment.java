/*
 * Runs one search for MangaUtils.searchQuery when the view is created and lists the matches, with
 * MoPub native ads placed among the rows. SearchLoader fetches the results page off the UI thread
 * and parses each table row into a Manga. showResults then appends the matches on the UI thread,
 * or shows a toast on failure or when nothing matched. The loading footer is removed after that
 * single load whatever its outcome; there is no paging.
 */
package com.quavilia.brasil.activity;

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

import com.quavilia.brasil.adapter.SimpleMangaAdapter;
import com.quavilia.brasil.common.HttpFetcher;
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchFragment extends Fragment {
    private ListView listView;
    private SimpleMangaAdapter adapter;
    private MoPubAdAdapter adAdapter;
    private ArrayList<Manga> items;
    private View footerView;
    private String searchUrl = "";

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.activity_search, container, false);
        listView = (ListView) vw.findViewById(R.id.lstDetail);
        items = new ArrayList<>();
        ToolTipRelativeLayout tooltipRelativeLayout = (ToolTipRelativeLayout) vw.findViewById(R.id.tooltipRelativeLayout);
        // items starts empty and is filled only by showResults.
        adapter = new SimpleMangaAdapter(getActivity(), items, -1, tooltipRelativeLayout);
        footerView = inflater.inflate(R.layout.loading, null, false);
        listView.addFooterView(footerView);

        // Set ads
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());
        final MoPubNativeAdPositioning.MoPubServerPositioning positioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, positioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        // The query is percent-encoded with spaces left as they are, then spaces become '+'. For
        // example, "one piece" becomes one+piece, and the '&' in "a&b" becomes %26.
        searchUrl = "http://mangahost.net/find/" + Uri.encode(MangaUtils.searchQuery, " ").replaceAll(" ", "+");
        new SearchLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);

        return vw;
    }

    @Override
    public void onResume() {
        // Ads are requested on each resume unless removed, and errors from the ad library are only
        // printed.
        if (!MangaUtils.adsRemoved) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(MangaUtils.nativeAdUnitId, requestParameters);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * params[0] is the search URL. A null result marks a failed fetch or a page without the
     * expected layout.
     */
    private class SearchLoader extends AsyncTask<String, Integer, List<Manga>> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<Manga> doInBackground(String... params) {
            return searchManga(params);
        }

        @Override
        protected void onPostExecute(List<Manga> result) {
            showResults(result);
        }

        protected List<Manga> searchManga(String... params) {
            final List<Manga> mangas = new ArrayList<Manga>();
            final List<String> favorites = MangaUtils.getInstance(getActivity()).getStringList("FAVORITES");

            try {
                String link = params[0];
                final Document web = new HttpFetcher(link).fetch(true);
                final Element body = web.body();
                // Expects an element with id "page" that contains a table. If either is absent,
                // the NullPointerException is caught below and reported as a failed search.
                final Element bigDiv = body.getElementById("page");
                final Elements rows = bigDiv.getElementsByTag("table").first().getElementsByTag("tr");

                // Every row of the first table is checked. Rows without an image, a link inside an
                // entry-title element, or an entry-content element are skipped.
                for (Element row : rows) {
                    Element thumb = row.getElementsByTag("img").first();
                    Element titleCell = row.getElementsByClass("entry-title").first();
                    Element head = titleCell != null ? titleCell.getElementsByTag("a").first() : null;
                    Element secondary = row.getElementsByClass("entry-content").first();
                    if (thumb == null || head == null || secondary == null) {
                        continue;
                    }

                    String title = head.text();
                    String url = head.attr("href");
                    if (!url.startsWith("http")) {
                        url = "http://mangahost.net/" + url;
                    }
                    // The trimmed entry text is kept as the summary.
                    String description = secondary.text().trim();
                    String image = thumb.attr("src");

                    Manga manga = new Manga();
                    manga.title = title;
                    manga.url = url;
                    manga.summary = description;
                    manga.imageUrl = image;
                    // A favorite is matched by exact title against the list read at the start.
                    manga.favorite = favorites.contains(title);

                    // How to catch duplicates..
                    boolean blacklisted = false;
                    // If already in the main list
                    for (Manga toCheck : items) {
                        // Exact-URL duplicates are dropped. items is still empty during the only
                        // load, so the check against entries parsed earlier from this page is the
                        // one that removes rows.
                        if (toCheck.url.contentEquals(manga.url)) {
                            blacklisted = true;
                            break;
                        }
                    }
                    if (!blacklisted) {
                        // If already in the fetched items
                        for (Manga toCheck : mangas) {
                            if (toCheck.url.contentEquals(manga.url)) {
                                blacklisted = true;
                                break;
                            }
                        }
                        if (!blacklisted) {
                            mangas.add(manga);
                        }
                    }
                }

            } catch (Exception ioe) {
                // Any exception gives null instead of the rows parsed so far, which showResults
                // reports as a failure.
                ioe.printStackTrace();
                return null;
            }
            return mangas;
        }

        /**
         * Null shows a failure toast and an empty list a no-results toast; both toasts are skipped
         * when getContext() is null. Otherwise the matches are appended and the list is scrolled
         * to the top.
         */
        protected void showResults(List<Manga> mangas) {
            if (mangas == null) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Failed to load search results!", Toast.LENGTH_SHORT).show();
                }
            } else if (mangas.isEmpty()) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
                }
            } else {
                items.addAll(mangas);
                adapter.notifyDataSetChanged();
                listView.setSelection(0);
            }

            // Remove footer either way
            if (footerView != null) {
                // The field is nulled after removal, so the footer is removed only once.
                listView.removeFooterView(footerView);
                footerView = null;
            }
        }
    }
}
