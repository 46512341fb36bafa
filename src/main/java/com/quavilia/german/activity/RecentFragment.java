/*
 * Shows the manga named in the stored RECENT title list, with MoPub native ads mixed in, and
 * offers a menu action that empties that list. onResume requests ads and then either starts
 * RecentLoadTask, when items is empty, or rebinds the rows on screen. The task maps each stored
 * title to its stored manga record, or to a placeholder holding only the title, on a worker
 * thread. It keeps the stored order and on the UI thread replaces items and removes the loading
 * footer.
 */
package com.quavilia.german.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavilia.german.adapter.MangaListAdapter;
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.MangaStorage;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;

public class RecentFragment extends Fragment {

    private ListView listView;
    private View loadingFooter;
    /**
     * Backing list handed to the adapter. It is only changed in place, so the adapter always reads
     * the same instance.
     */
    private ArrayList<MangaInfo> items;
    private MangaListAdapter adapter;
    private MoPubAdAdapter adAdapter;

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    public RecentFragment() {
    }

    /**
     * Rebinds one on-screen row through the ListView's adapter, which counts ad rows. The child
     * index is location minus the first visible position: location 6 with first visible 4 uses
     * child 2. Rows off screen are skipped.
     */
    public void refreshItem(int location) {

        if (location > listView.getLastVisiblePosition() || location < listView.getFirstVisiblePosition()) {
            return;
        }

        View v = listView.getChildAt(location - listView.getFirstVisiblePosition());
        listView.getAdapter().getView(location, v, listView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.mangaList);

        items = new ArrayList<MangaInfo>();
        loadingFooter = inflater.inflate(R.layout.loading, null, false);

        adapter = new MangaListAdapter(getActivity(), items, -1, null);
        // The footer shows until the first load finishes and showResults removes it.
        listView.addFooterView(loadingFooter);

        MoPubStaticNativeAdRenderer adRenderer = new
                MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        // Ad slots are placed by the ad server's positioning, and the ad adapter, not the manga
        // adapter, is set on the list.
        MoPubNativeAdPositioning.MoPubServerPositioning adPosition = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPosition);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        return rootView;
    }

    @Override
    public void onResume() {

        // Any Throwable from the ad request is caught and printed, so an ad failure cannot abort
        // onResume.
        if (!AppStorage.adsRemoved) {
            try {
                RequestParameters rp = new RequestParameters.Builder()
                        .build();

                adAdapter.loadAds(AppStorage.adUnitId, rp);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // An empty list triggers a full load. This includes a list emptied by the clear action, so
        // it is read again from storage on the next resume.
        if (items.size() == 0) {
            new RecentLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            int lastVisible = listView.getLastVisiblePosition();
            for (int i = listView.getFirstVisiblePosition(); i <= lastVisible; i++) {
                refreshItem(i);
            }
        }

        super.onResume();
    }

    /**
     * Acts only after ads have been removed: it drops the loaded ads and redraws without ad rows.
     */
    public void refreshAds() {

        if (AppStorage.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clearing saves an empty RECENT list, raises the global listsChanged flag and empties the
        // screen directly, without starting a reload.
        if (id == R.id.action_clear) {
            AppStorage.getInstance(getActivity()).putStringList("RECENT", new ArrayList<String>());
            AppStorage.listsChanged = true;
            items.clear();
            adapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setSectionTitle(4);
    }

    /**
     * Loads the recent list off the UI thread. A new instance is created for each load, since an
     * AsyncTask can run only once.
     */
    private class RecentLoadTask extends AsyncTask<String, Void, ArrayList<MangaInfo>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<MangaInfo> doInBackground(String... params) {
            return loadRecent(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaInfo> searchResults) {
            showResults(searchResults);
        }

        /**
         * One entry per stored title, in stored order. A title with no stored record, or one with
         * an empty url, becomes a placeholder with just the title. An exception returns the
         * entries built so far.
         */
        protected ArrayList<MangaInfo> loadRecent(String... params) {

            ArrayList<MangaInfo> pageResults = new ArrayList<>();

            try {
                ArrayList<String> recent = AppStorage.getInstance(getActivity()).getStringList("RECENT");

                for (String title: recent) {

                    MangaInfo item = MangaStorage.loadManga(title);
                    if (item == null || item.url.isEmpty()) {
                        item = new MangaInfo();
                        item.title = title;
                    }

                    pageResults.add(item);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return pageResults;
        }

        /**
         * Runs on the UI thread. It replaces the contents of items and redraws. The footer count
         * check removes the loading footer only once.
         */
        protected void showResults(ArrayList<MangaInfo> searchResults) {

            items.clear();
            items.addAll(searchResults);
            adapter.notifyDataSetChanged();

            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(loadingFooter);
            }
        }
    }
}
