/*
 * Lists recently opened manga from the stored RECENT titles, with native ads mixed in, and offers
 * a clear action. The adapter over items is wrapped in a MoPubAdAdapter, which the ListView uses.
 * onResume loads ads and, while items is empty, runs RecentLoadTask. That task resolves each title
 * through MangaStore off the UI thread, then fills items in stored order and drops the loading
 * footer.
 */
package com.quavilia.italian.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavilia.italian.adapter.MangaListAdapter;
import com.quavilia.italian.common.AppConfig;
import com.quavilia.italian.common.MangaItem;
import com.quavilia.italian.common.MangaStore;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;

public class RecentFragment extends Fragment {

    private ListView listView;
    private View footerView;
    private MoPubAdAdapter adAdapter;
    private MangaListAdapter adapter;
    private ArrayList<MangaItem> items;

    public static RecentFragment newInstance () {
        return new RecentFragment();
    }

    /**
     * Rebinds a visible row in place; position counts ads, and the view returned by getView is
     * discarded.
     */
    public void refreshItemAt(int position) {
        if (position <= listView.getLastVisiblePosition() && position >= listView.getFirstVisiblePosition()) {
            View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(position, view, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View v = layoutInflater.inflate(R.layout.fragment_recent, viewGroup, false);
        setHasOptionsMenu(true);

        listView = (ListView) v.findViewById(R.id.mangaList);

        items = new ArrayList<>();
        // Loading indicator kept until the first load finishes.
        footerView = layoutInflater.inflate(R.layout.loading, null, false);

        adapter = new MangaListAdapter(getActivity(), items, -1, null);
        // The footer is added before setAdapter, which ListView required before API 19.
        listView.addFooterView(footerView);

        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title).textId(R.id.native_text).iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta).privacyInformationIconImageId(R.id.native_privacy_information_icon_image).build());

        final MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, serverPositioning);

        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        return v;
    }

    @Override
    public void onResume() {
        if (!AppConfig.adsRemoved) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder().build();
                // Throwable is caught so an ad failure cannot stop the load below.
                adAdapter.loadAds(AppConfig.nativeAdUnitId, requestParameters);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // An empty list triggers a load on each resume; otherwise only the visible rows are
        // rebound.
        if(items.size() == 0) {
            new RecentLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            int last = listView.getLastVisiblePosition();
            for (int i = listView.getFirstVisiblePosition(); i <= last; i++) {
                refreshItemAt(i);
            }
        }

        super.onResume();
    }

    /**
     * Acts only once ads are marked removed: placed ads are cleared and the list redrawn.
     */
    public void refreshAds() {
        if (AppConfig.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clearing saves an empty RECENT list, raises dataChanged and empties the shown list at
        // once without rerunning the task.
        if (id == R.id.action_clear) {
            AppConfig.getInstance(getActivity()).putList("RECENT", new ArrayList<String>());
            AppConfig.dataChanged = true;

            items.clear();
            adapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity context) {
        // The host must be MainActivity, or the cast throws ClassCastException.
        super.onAttach(context);
        ((MainActivity) context).setCurrentSection(4);
    }

    private class RecentLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected ArrayList<MangaItem> doInBackground(String... params) {
            return loadRecent(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> results) {
            showRecent(results);
        }

        /**
         * Titles keep their stored order with no sorting; on any exception the items gathered so
         * far are returned.
         */
        protected ArrayList<MangaItem> loadRecent(String... params) {
            ArrayList<MangaItem> result = new ArrayList<>();

            try {
                ArrayList<String> recent = AppConfig.getInstance(getActivity()).getList("RECENT");

                for (String title : recent) {
                    MangaItem item = MangaStore.getManga(title);

                    // A missing entry, or one with an empty url, becomes a placeholder item
                    // holding only the title.
                    if (item == null || item.url.isEmpty()) {
                        item = new MangaItem();
                        item.title = title;
                    }

                    result.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        protected void showRecent(ArrayList<MangaItem> result) {
            // Replaces the list contents in place so the adapter keeps its reference; the footer
            // is removed only while attached.
            items.clear();
            items.addAll(result);

            adapter.notifyDataSetChanged();

            if (listView.getFooterViewsCount() > 0)
                listView.removeFooterView(footerView);
        }
    }

}
