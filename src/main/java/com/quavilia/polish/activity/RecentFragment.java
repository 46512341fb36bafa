/*
 * Shows the recently opened titles stored under "RECENT", in their stored order, inside a ListView
 * with MoPub native ads. It shares the loading pattern of the favorites screen: an empty list on
 * resume starts RecentLoadTask, which resolves each name through MangaRepository off the UI thread
 * and hands the result to showRecent. The options menu's clear action empties both the stored list
 * and the rows on screen.
 */
package com.quavilia.polish.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.polish.adapter.MangaListAdapter;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.Manga;
import com.quavilia.polish.common.MangaRepository;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;

public class RecentFragment extends Fragment {

    private ListView listView;
    private ArrayList<Manga> mangas;
    private MangaListAdapter adapter;
    private MoPubAdAdapter adAdapter;
    private View loadingFooter;

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    /**
     * Re-binds one row on screen by reusing its child view. Child indexes are offset by the first
     * visible position.
     */
    public void refreshRow(int index) {
        if (index <= listView.getLastVisiblePosition() && index >= listView.getFirstVisiblePosition()) {
            View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(index, v, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent, container, false);
        // Needed so the clear action reaches onOptionsItemSelected.
        setHasOptionsMenu(true);

        listView = (ListView) view.findViewById(R.id.mangaList);

        // The adapter holds this same list object, so it is changed only in place.
        mangas = new ArrayList<Manga>();
        loadingFooter = inflater.inflate(R.layout.loading, null, false);

        adapter = new MangaListAdapter(getActivity(), mangas, -1, null);

        // Shown until showRecent removes it after the first load.
        listView.addFooterView(loadingFooter);

        // Create ad positioning and renderers.
        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title).textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image).callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
        MoPubStaticNativeAdRenderer staticAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();

        // Create the MoPubAdAdapter.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(staticAdRenderer);
        listView.setAdapter(adAdapter);

        return view;
    }

    @Override
    public void onResume() {
        // Ad failures are caught, so resume continues even when ads cannot load.
        if (!AppConfig.adsRemoved) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppConfig.nativeAdUnitId, requestParameters);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
        // An empty list starts a load, which also happens on every resume after the list has been
        // cleared.
        if (mangas.size() == 0) new RecentLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            for (int i=first; i<= last; i++) {
                refreshRow(i);
            }
        }

        super.onResume();
    }

    /**
     * Only acts once ads are removed, clearing the ad rows and refreshing the list.
     */
    public void refreshAds() {
        if (AppConfig.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_clear) {
            // Replaces the stored list with an empty one, raises the shared change flag, and
            // clears the rows in place. The footer is left untouched.
            AppConfig.getInstance(getActivity()).putList("RECENT", new ArrayList<String>());

            AppConfig.listsChanged = true;
            mangas.clear();
            adapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }

    private class RecentLoadTask extends AsyncTask<String, Integer, ArrayList<Manga>> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<Manga> doInBackground(String... arg0) {
            return loadRecent(arg0);
        }

        @Override
        protected void onPostExecute(ArrayList<Manga> result) {
            showRecent(result);
        }

        /**
         * Runs on the background thread and ignores its arguments. An exception returns the names
         * resolved up to that point.
         */
        protected ArrayList<Manga> loadRecent(String... arg0) {
            ArrayList<Manga> mangas = new ArrayList<Manga>();
            try {
                ArrayList<String> names = AppConfig.getInstance(getActivity()).getList("RECENT");

                for (String name : names) {

                    Manga manga = MangaRepository.getManga(name);

                    // A name with no repository entry, or one with an empty url, is shown through
                    // a title-only Manga.
                    if (manga == null || manga.url.isEmpty()) {
                        manga = new Manga();
                        manga.title = name;
                    }

                    mangas.add(manga);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return mangas;

        }

        /**
         * Runs on the UI thread and replaces the adapter's list contents in place, then removes
         * the footer only while one is attached.
         */
        protected void showRecent(ArrayList<Manga> result) {
            RecentFragment.this.mangas.clear();
            RecentFragment.this.mangas.addAll(result);
            adapter.notifyDataSetChanged();
            if (listView.getFooterViewsCount() > 0)
                listView.removeFooterView(loadingFooter);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        // Reports section 4 to the host, which must be a MainActivity for the cast to succeed.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(4);
    }

}
