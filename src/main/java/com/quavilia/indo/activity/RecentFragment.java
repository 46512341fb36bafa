/*
 * Shows the manga stored under "RECENT", with native ads mixed in, and offers an action that
 * clears the list. onCreateView builds the list, the manga adapter and the ad adapter that wraps
 * it. onResume requests ads and then either starts a RecentLoadTask, when the list is empty, or
 * rebinds the visible rows. The task builds the entries on a background thread, and showRecent
 * swaps them into the shared items list. The stored order is kept; no sorting happens.
 */
package com.quavilia.indo.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavilia.indo.adapter.MangaListAdapter;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.indo.common.MangaEntry;
import com.quavilia.indo.common.MangaStorage;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;

public class RecentFragment extends Fragment {

    public static RecentFragment newInstance() {
        RecentFragment fragment = new RecentFragment();
        return fragment;
    }

    /**
     * Backing list handed to the adapter; showRecent refills it in place.
     */
    private ArrayList<MangaEntry> items;
    private MangaListAdapter adapter;
    private ListView listView;
    private View loadingFooter;
    private MoPubAdAdapter adAdapter;

    /**
     * Rebinds one visible row through the ListView's adapter; rows that are off screen are
     * ignored.
     */
    public void refreshItem(int position) {
        if (position <= listView.getLastVisiblePosition() && position >= listView.getFirstVisiblePosition()) {
            View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(position, v, listView);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);

        // Needed for onOptionsItemSelected to receive the clear action.
        setHasOptionsMenu(true);

        listView            = (ListView)rootView.findViewById(R.id.mangaList);

        items               = new ArrayList<>();
        loadingFooter       = inflater.inflate(R.layout.loading, null, false);
        adapter = new MangaListAdapter(getActivity(), items, -1, null);
        // Added before setAdapter, the order older Android versions require for footer views.
        listView.addFooterView(loadingFooter);

        //
        // NativeAds
        //
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning.serverPositioning();

        // The ad adapter wraps adapter and is the one set on the ListView.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);

        listView.setAdapter(adAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        // Ad loading errors are caught and printed so that they cannot interrupt the resume.
        if(!AppSettings.adsRemoved) {
            try {
                RequestParameters requestParameters = new RequestParameters.Builder()
                        .build();

                adAdapter.loadAds(AppSettings.nativeAdUnitId, requestParameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // An empty list triggers a full load, including right after a clear, when the load reads
        // the now-empty stored list. Otherwise only the visible rows are rebound.
        if(items.size() == 0) { new RecentLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]); }
        else{
            int startPos    = listView.getFirstVisiblePosition();
            int endPos      = listView.getLastVisiblePosition();
            for(int i = startPos; i <= endPos; i++){
                refreshItem(i);
            }
        }
        super.onResume();
    }

    /**
     * Does nothing unless ads have been removed.
     */
    public void resetAds() {
        if(AppSettings.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Stores an empty list, raises AppSettings.listsChanged and empties the rows right away,
        // without starting a load.
        if(id == R.id.action_clear){
            AppSettings.getInstance(getActivity()).putStringList("RECENT", new ArrayList<String>());
            AppSettings.listsChanged = true;
            items.clear();
            adapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        // Reports section 4; the host activity must be a MainActivity.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(4);
    }

    /**
     * Raw AsyncTask, so the parameters and the result are cast back from Object.
     */
    private class RecentLoadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<MangaEntry> doInBackground(Object[] params) {
            return loadRecent((String[]) params);
        }

        @Override
        protected void onPostExecute(Object entries) {
            showRecent((ArrayList<MangaEntry>) entries);
        }

        /**
         * A title with no stored entry, or with an empty url, becomes a placeholder holding only
         * the title. An exception ends the loop, and whatever was collected so far is returned.
         */
        protected ArrayList<MangaEntry> loadRecent(String... params) {
            ArrayList<MangaEntry> results = new ArrayList<>();

            try {
                ArrayList<String> fav = AppSettings.getInstance(getActivity()).getStringList("RECENT");
                for(String s: fav) {
                    MangaEntry entry = MangaStorage.loadManga(s);
                    if(entry == null || entry.url.isEmpty()) {
                        entry = new MangaEntry();
                        entry.title = s;
                    }
                    results.add(entry);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return results;
        }

        /**
         * Runs on the UI thread, replaces the contents of items in place, and removes the footer
         * while one is still attached.
         */
        protected void showRecent(ArrayList<MangaEntry> list) {
            items.clear();
            items.addAll(list);
            adapter.notifyDataSetChanged();
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(loadingFooter);
            }
        }
    }
}
