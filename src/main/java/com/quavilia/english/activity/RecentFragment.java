/*
 * Lists the titles stored under the RECENT setting with native ads among the rows, and offers a
 * menu action that empties that setting. onResume starts LoadRecentTask when the list is empty, or
 * rebinds the visible rows otherwise. The task reads the titles in the background and fills in
 * stored details. On the main thread it replaces the contents of the list the adapter holds and
 * removes the loading footer, keeping the stored order of the titles.
 */
package com.quavilia.english.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quavilia.english.adapter.MangaAdapter;
import com.quavilia.english.common.MangaStore;
import com.quavilia.english.common.MangaInfo;
import com.quavilia.english.common.MangaUtils;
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
    /**
     * Backing list handed to adapter; it is only cleared and refilled, so the adapter stays bound
     * to it.
     */
    private ArrayList<MangaInfo> recent;

    private View footerView;

    private MoPubAdAdapter adsAdapter;

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    /**
     * Rebinds one visible row in place by handing its current child to getView; with rows 4 to 9
     * visible, position 6 maps to child 2, and positions outside that range are skipped.
     */
    public void refreshItem (int position)    {
        if (position <= listView.getLastVisiblePosition() &&
                position >= listView.getFirstVisiblePosition()) {
            View convertView = listView.getChildAt(position-listView.getFirstVisiblePosition());
            ListAdapter adapter = listView.getAdapter();
            adapter.getView(position, convertView, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.mangaList);

        recent = new ArrayList<>();
        footerView = inflater.inflate(R.layout.loading, null, false);

        adapter = new MangaAdapter(getActivity(), recent, -1, null);

        // Added before setAdapter, which older Android versions require for footers.
        listView.addFooterView(footerView);

        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning =
                MoPubNativeAdPositioning.serverPositioning();

        // The ad adapter wraps the row adapter and places ad rows by server-side positioning, so
        // list positions include ads.
        adsAdapter = new MoPubAdAdapter(getActivity(), adapter, serverPositioning);
        adsAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adsAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        // Throwable is caught so that an ad library failure cannot stop onResume from reaching
        // super.onResume.
        if (!MangaUtils.adsRemoved) {
            try {
                RequestParameters requestParameters = new RequestParameters.Builder().build();
                adsAdapter.loadAds(MangaUtils.remoteKeyFive, requestParameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // An empty list is reloaded on every resume, including after the clear action.
        if (recent.size() == 0) {
            new LoadRecentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            int pos_initial = listView.getFirstVisiblePosition();
            int pos_final = listView.getLastVisiblePosition();
            for (int i = pos_initial; i <= pos_final; i++) {
                refreshItem(i);
            }
        }
        super.onResume();
    }

    public void refreshAds() {
        if (MangaUtils.adsRemoved) {
            adsAdapter.clearAds();
            adsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Clearing writes an empty RECENT list and empties the shown list directly, with no
        // reload.
        if (id == R.id.action_clear) {
            MangaUtils.getSettings(getActivity()).putStringList("RECENT", new ArrayList<String>());
            MangaUtils.backupRunning = true;
            recent.clear();
            adapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setSectionTitle(4);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    private class LoadRecentTask extends AsyncTask<String, Void, ArrayList<MangaInfo>> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<MangaInfo> doInBackground(String... args) {
            return loadRecent(args);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaInfo> list) {
            publishRecent(list);
        }

        protected ArrayList<MangaInfo> loadRecent(String... args) {
            ArrayList<MangaInfo> items = new ArrayList<>();
            try {
                ArrayList<String> titles = MangaUtils.getSettings(getActivity()).getStringList("RECENT");
                for (String title : titles) {
                    // Use the stored details when available, otherwise just the title
                    MangaInfo m = MangaStore.loadManga(title);
                    // An entry whose stored status is empty is replaced by a title-only MangaInfo,
                    // just like a missing one.
                    if (m != null && !m.status.isEmpty()) {
                        items.add(m);
                    } else {
                        m = new MangaInfo();
                        m.title = title;
                        items.add(m);
                    }
                }
            } catch (Exception e) {
                // On failure, the entries read so far are still returned.
                e.printStackTrace();
            }
            return items;
        }

        /**
         * Runs on the main thread; once the footer is gone, getFooterViewsCount is 0 and nothing
         * is removed.
         */
        protected void publishRecent(ArrayList<MangaInfo> list) {
            recent.clear();
            recent.addAll(list);
            adapter.notifyDataSetChanged();
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
        }
    }

}
