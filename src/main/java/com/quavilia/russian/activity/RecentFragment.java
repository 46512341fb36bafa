/*
 * Shows recently opened manga from the stored RECENT list in a list view wrapped by a MoPub ad
 * adapter, with a loading footer until the first load. onResume requests ads and starts
 * RecentLoadTask when the list is empty, otherwise it rebinds the visible rows. The task reads
 * entries off the UI thread in stored order and swaps them into the shared items list. The clear
 * menu action empties both storage and the list. The host must be a MainActivity.
 */
package com.quavilia.russian.activity;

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
import com.quavilia.russian.adapter.MangaAdapter;
import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.MangaInfo;
import com.quavilia.russian.common.MangaStorage;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;

public class RecentFragment extends Fragment {

    /**
     * Shared with MangaAdapter and refilled in place, so the adapter keeps the same instance.
     */
    private ArrayList<MangaInfo> items;

    private ListView listView;
    private View footerView;
    private MangaAdapter adapter;
    private MoPubAdAdapter adAdapter;

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    /**
     * Rebinds an on-screen row by finding its child at pos minus the first visible position and
     * passing it to getView. Positions count ad rows too; off-screen positions are ignored.
     */
    public void refreshRow(int pos) {
        if (pos <= listView.getLastVisiblePosition() && pos >= listView.getFirstVisiblePosition()) {
            View view = listView.getChildAt(pos - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(pos, view, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recent, container, false);

        // Needed so the clear action reaches onOptionsItemSelected.
        setHasOptionsMenu(true);

        listView = (ListView) view.findViewById(R.id.mangaList);
        items = new ArrayList<>();

    /* FOOTER */
        footerView = inflater.inflate(R.layout.loading, null, false);
    /* FOOTER */

        adapter = new MangaAdapter(getActivity(), items, -1, null);

        // Stays until showRecent removes it after the first load.
        listView.addFooterView(footerView);

        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();

        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        return view;
    }

    @Override
    public void onResume() {

        // Ad failures are printed so they don't stop the list logic below.
        if (!AppConfig.adsDisabled)
            try {
                RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppConfig.adUnitId, requestParameters);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }

        // An empty list triggers a load on every resume; otherwise the visible rows are redrawn
        // with current data.
        if (items.size() == 0)
            new RecentLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else {
            for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++)
                refreshRow(i);
        }
        super.onResume();
    }

    public void resetAds() {
        if (AppConfig.adsDisabled) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Writes an empty RECENT list, raises AppConfig.favoritesChanged and empties the shown
        // list without a reload.
        if (itemId == R.id.action_clear) {
            AppConfig.getInstance(getActivity()).putList("RECENT", new ArrayList<String>());
            AppConfig.favoritesChanged = true;
            items.clear();
            adapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        // After the superclass call, the activity is cast to MainActivity and tab 4 is selected.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(4);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * loadRecent runs on the thread pool and showRecent on the UI thread.
     */
    private class RecentLoadTask extends AsyncTask<String, Object, ArrayList<MangaInfo>> {

        @Override
        protected ArrayList<MangaInfo> doInBackground(String... params) {
            return loadRecent(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaInfo> items) {
            showRecent(items);
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Looks up each stored title in MangaStorage. A missing entry, or one whose url is not
         * from the expected site, becomes a title-only MangaInfo so the row still shows. Stored
         * order is kept, and on any exception the entries gathered so far are returned.
         */
        protected ArrayList<MangaInfo> loadRecent(String... params) {
            MangaInfo manga;
            ArrayList<MangaInfo> recent = new ArrayList<>();
            try {

                ArrayList<String> recentList = AppConfig.getInstance(getActivity()).getList("RECENT");

                for (String title : recentList) {
                    manga = MangaStorage.load(title);
                    if (manga != null && manga.url.contains("http://readmanga.me"))
                        recent.add(manga);
                    else {
                        MangaInfo item = new MangaInfo();
                        item.title = title;
                        recent.add(item);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return recent;
        }

        /**
         * Replaces items in place and notifies the adapter; the footer is removed only while still
         * attached.
         */
        protected void showRecent(ArrayList<MangaInfo> result) {
            items.clear();
            items.addAll(result);
            adapter.notifyDataSetChanged();
            if (listView.getFooterViewsCount() > 0)
                listView.removeFooterView(footerView);
        }
    }

}
