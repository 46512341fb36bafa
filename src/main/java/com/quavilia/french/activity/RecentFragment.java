/*
 * Shows the recently opened titles stored under the "RECENT" string list in AppPrefs, with native
 * ads mixed in by a MoPub adapter wrapping MangaAdapter. When the list is empty, onResume starts
 * RecentLoadTask, which resolves each stored name through MangaRepository in the background and
 * copies the results into the shared mangas list. Otherwise onResume rebinds the visible rows. The
 * clear menu action empties the stored list and the shown list together.
 */
package com.quavilia.french.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavilia.french.adapter.MangaAdapter;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.french.common.MangaRepository;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;

public class RecentFragment extends Fragment {
    private MangaAdapter adapter;
    private ListView listView;
    private View footer;
    /**
     * Backing list shared with the adapter; loads and clears change its contents, never the list
     * object.
     */
    private ArrayList<MangaInfo> mangas;

    public static RecentFragment newInstance() {
        RecentFragment fragment = new RecentFragment();
        return fragment;
    }
    /**
     * Rebinds one on-screen row by reusing its child view; index counts ad slots, and off-screen
     * indexes are ignored.
     */
    public void updateItem(int index) {
        if (index <= listView.getLastVisiblePosition() && index >= listView.getFirstVisiblePosition()) {
            View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(index, v, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        setHasOptionsMenu(true);
        listView = (ListView) rootView.findViewById(R.id.mangaList);
        mangas = new ArrayList<>();
        // Loading footer shown until the first load completes.
        footer = inflater.inflate(R.layout.loading, null, false);
        adapter = new MangaAdapter(getActivity(), mangas, -1, null);
        listView.addFooterView(footer);


        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();

        MoPubStaticNativeAdRenderer topRenderer = new MoPubStaticNativeAdRenderer(
                viewBinder);


        // The ad server decides where ad slots go among the rows.
        MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning = MoPubNativeAdPositioning.serverPositioning();

        adAdapter = new MoPubAdAdapter(getActivity(), adapter, serverPositioning);
        adAdapter.registerAdRenderer(topRenderer);

        listView.setAdapter(adAdapter);

        return rootView;
    }

    private MoPubAdAdapter adAdapter;
    @Override
    public void onResume() {
        // Requests ads unless removed, logging any error from the ad library.
        if (!AppPrefs.adsRemoved) {
            try {
                RequestParameters parameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppPrefs.nativeAdUnitId, parameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // An empty list, including one left by clearing, triggers a load on every resume;
        // otherwise visible rows are rebound.
        if(mangas.size()==0)
            new RecentLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else {
            int firstListItemPosition = listView.getFirstVisiblePosition();
            int lastListItemPosition = listView.getLastVisiblePosition();
            for(int i = firstListItemPosition; i<= lastListItemPosition; i++) {
                this.updateItem(i);
            }
        }
        super.onResume();
    }

    /**
     * Clears placed ads and redraws, but only once ads are marked removed.
     */
    public void refreshAds() {
        if(AppPrefs.adsRemoved){
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Saves an empty list instead of removing the key, flags listsChanged for other screens,
        // and empties the shown rows directly without a reload.
        if (id == R.id.action_clear) {
            AppPrefs.getInstance(getActivity()).putStringList("RECENT", new ArrayList<String>());
            AppPrefs.listsChanged = true;
            mangas.clear();
            adapter.notifyDataSetChanged();
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(4);
    }
    /**
     * Resolves recent names off the UI thread and hands the result to showResults as an Object.
     */
    private class RecentLoadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadRecent();
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((ArrayList<MangaInfo>) result);
        }

        /**
         * Each stored name becomes a repository match with a non-empty url, or else a placeholder
         * holding only the title. Order stays as stored, with no sorting. On an exception the
         * items gathered so far are returned.
         */
        protected ArrayList<MangaInfo> loadRecent(String... params) {
            ArrayList<MangaInfo> items = new ArrayList<>();
            try {
                ArrayList<String> names = AppPrefs.getInstance(getActivity()).getStringList("RECENT");
                for (String n : names) {
                    MangaInfo f = MangaRepository.findManga(n);
                    if (f != null && !f.url.isEmpty())
                        items.add(f);
                    else {
                        f = new MangaInfo();
                        f.title = n;
                        items.add(f);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();

            }
            return items;
        }

        /**
         * Replaces the shown rows with the loaded ones and removes the footer if it is still
         * attached.
         */
        protected void showResults(ArrayList<MangaInfo> r) {
            mangas.clear();
            mangas.addAll(r);
            adapter.notifyDataSetChanged();

            if(listView.getFooterViewsCount()>0)
                listView.removeFooterView(footer);
        }
    }
}
