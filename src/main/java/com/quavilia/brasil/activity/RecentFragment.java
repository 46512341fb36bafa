/*
 * Shows the recently opened manga, read from the RECENT preference list, with MoPub native ads
 * placed among the rows and a loading footer until the first load ends. onResume starts a
 * RecentLoader while the list is empty, and otherwise rebinds the visible rows. The loader looks
 * each stored title up in MangaRepository and rebuilds the link of entries whose URL lacks the
 * expected site prefix; showRecent then replaces the adapter's list contents. The clear menu
 * action empties both the stored list and the shown rows.
 */
package com.quavilia.brasil.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavilia.brasil.adapter.FavoritesAdapter;
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecentFragment extends Fragment {

    private ListView listView;
    private FavoritesAdapter adapter;
    private ArrayList<Manga> items;
    private MoPubAdAdapter adAdapter;
    private View footerView;

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    /**
     * Rebinds one visible row by handing its existing child view back to getView. Positions
     * outside the visible range are skipped.
     */
    public void refreshItem(int index) {
        // Only reload if it's not off-screen
        if (index <= listView.getLastVisiblePosition() && index >= listView.getFirstVisiblePosition()) {
            final View view = (View) listView.getChildAt(index - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(index, view, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);

        // This is required for onOptionsItemSelected to receive the clear action.
        setHasOptionsMenu(true);
        listView = (ListView) rootView.findViewById(R.id.mangaList);
        items = new ArrayList<>();
        footerView = inflater.inflate(R.layout.loading, null, false);
        adapter = new FavoritesAdapter(getActivity(), items, -1, null);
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

        return rootView;
    }

    @Override
    public void onResume() {
        if (!MangaUtils.adsRemoved) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(MangaUtils.nativeAdUnitId, requestParameters);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // An empty list triggers a load, so an empty RECENT list is loaded again on every resume.
        // Otherwise each visible position is rebound in place.
        if (items.size() == 0) {
            new RecentLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            for (int i = this.listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
                refreshItem(i);
            }
        }
        super.onResume();
    }

    public void refreshAds() {
        // adAdapter is not null-checked here, so this must run only after onCreateView.
        if (MangaUtils.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clearing writes an empty RECENT list, sets the shared MangaUtils.dataChanged flag and
        // empties the shown rows; the footer is left as it is.
        if (item.getItemId() == R.id.action_clear) {
            MangaUtils.getInstance(getActivity()).putStringList("RECENT", new ArrayList<String>());
            MangaUtils.dataChanged = true;
            items.clear();
            adapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(4);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Takes no inputs; the varargs passed to doInBackground are ignored.
     */
    private class RecentLoader extends AsyncTask<String, String, ArrayList<Manga>> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<Manga> doInBackground(String... urls) {
            return loadRecent(urls);
        }

        @Override
        protected void onPostExecute(ArrayList<Manga> result) {
            showRecent(result);
        }

        protected ArrayList<Manga> loadRecent(String... urls) {
            ArrayList<Manga> repoItems = new ArrayList<>();
            try {
                List<String> recentItems = MangaUtils.getInstance(getActivity()).getStringList("RECENT");

                for (String title : recentItems) {
                    Manga repoItem = MangaRepository.getManga(title);
                    if (repoItem != null) {
                        // Entries without the expected site prefix get a URL built from a slug of
                        // the title. The title is lower-cased, stripped of everything except
                        // letters, digits, underscore, space and hyphen, spaces become hyphens,
                        // and doubled hyphens are collapsed twice. For example, "One Piece: Vol 2"
                        // becomes "one-piece-vol-2". Slugs listed in originalSlugs are swapped for
                        // the entry at the same index in correctedSlugs.
                        if (!repoItem.url.startsWith("http://mangahost.net")) {
                            // Fix link
                            String raw = title.toLowerCase().replaceAll("[^- \\w\\d]+", "").replaceAll(" ", "-").replaceAll("--", "-").replaceAll("--", "-");
                            if (MangaUtils.originalSlugs.contains(raw)) {
                                raw = MangaUtils.correctedSlugs.get(MangaUtils.originalSlugs.indexOf(raw));
                            }
                            repoItem.url = String.format(Locale.getDefault(), "http://mangahost.net/manga/%s", raw);
                        }
                        repoItems.add(repoItem);
                    } else {
                        // Not in repo
                        Manga manga = new Manga();
                        manga.title = title;
                        repoItems.add(manga);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return repoItems;
        }

        /**
         * The list is replaced, not appended to, so a repeated load never duplicates rows. The
         * footer is removed if the list holds any footer.
         */
        protected void showRecent(ArrayList<Manga> result) {
            items.clear();
            items.addAll(result);
            adapter.notifyDataSetChanged();
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
        }
    }
}
