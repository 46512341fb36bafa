/*
 * Lists the titles stored under RECENT, in stored order, in an adapter wrapped by a MoPub ad
 * adapter so list positions include ad rows. onResume requests ads, then either starts
 * LoadRecentTask when nothing is shown or rebinds the visible rows. The task builds Manga rows on
 * a worker thread and replaces the shown list on the UI thread. The clear action empties both the
 * stored list and the shown rows.
 */
package com.quavilia.turkish.activity;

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
import com.quavilia.turkish.adapter.MangaListAdapter;
import com.quavilia.turkish.common.AppSettings;
import com.quavilia.turkish.common.Manga;
import com.quavilia.turkish.common.MangaStorage;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;

public class RecentFragment extends Fragment {
    private ListView listView;
    private MangaListAdapter adapter;
    private ArrayList<Manga> items;
    private View loadingFooter;
    private MoPubAdAdapter adAdapter;

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    /**
     * Rebinds one visible row in place; positions outside the visible range are skipped. The child
     * index is i minus the first visible position, so i = 7 with position 5 at the top reuses
     * child 2.
     */
    public void refreshVisibleItem(int i) {
        if (i > listView.getLastVisiblePosition() || i < listView.getFirstVisiblePosition()) {
            return;
        }
        View rowView = listView.getChildAt(i - listView.getFirstVisiblePosition());
        listView.getAdapter().getView(i, rowView, listView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        // Without this the fragment never receives the clear action in onOptionsItemSelected.
        setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.mangaList);
        items = new ArrayList<Manga>();
        loadingFooter = inflater.inflate(R.layout.loading, null, false);
        adapter = new MangaListAdapter(getActivity(), items, -1, null);
        // The footer stays until the first load completes.
        listView.addFooterView(loadingFooter);

        // Creating a simple ad item stream renderer.
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        // Create an instance of MoPubAdAdapter with server positioning.
        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning.serverPositioning();

        // The ad adapter wraps the manga adapter, so positions include ad rows; ads are requested
        // in onResume.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        return rootView;
    }


    @Override
    public void onResume() {
        //Load Ads
        if (!AppSettings.adsRemoved) {
            // Ad failures of any kind are logged, so resuming still completes.
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder()
                        .build();
                adAdapter.loadAds(AppSettings.nativeAdUnitId, requestParameters);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        // An empty list starts a load, including when the stored list itself is empty; otherwise
        // visible rows are redrawn without reloading.
        if (items.size() == 0) {

            LoadRecentTask task = new LoadRecentTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            int start = listView.getFirstVisiblePosition();
            for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++)
                refreshVisibleItem(i);
        }

        super.onResume();
    }

    // Clear the ads once they have been removed
    public void refreshAds() {
        if (AppSettings.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_clear) {
            //clear
            AppSettings.database(getActivity()).putStringList("RECENT", new ArrayList<String>());
            AppSettings.listsChanged = true;
            items.clear();
            adapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be MainActivity for the cast below; section 4 is reported to it on attach.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(4);
    }

    private class LoadRecentTask extends AsyncTask<String, Void, ArrayList<Manga>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(ArrayList<Manga> result) {

            updateList(result);

        }

        @Override
        protected ArrayList<Manga> doInBackground(String... params) {

            return loadRecent(params);
        }

        protected ArrayList<Manga> loadRecent(String... params) {

            ArrayList<Manga> results = new ArrayList<Manga>();
            try {

                // Each stored title is looked up in MangaStorage. A missing record, or one with an
                // empty url, becomes a placeholder carrying only the title, so every stored title
                // keeps a row in stored order.
                ArrayList<String> recent = AppSettings.database(getActivity()).getStringList("RECENT");
                for (String item : recent) {
                    Manga manga = MangaStorage.load(item);
                    if (manga == null || manga.url.isEmpty()) {
                        manga = new Manga();
                        manga.title = item;
                        results.add(manga);
                    } else {
                        results.add(manga);
                    }
                }


            } catch (Exception ex) {
                {
                    // Any failure returns the rows built so far.
                    ex.printStackTrace();
                }
            }

            return results;
        }

        protected void updateList(ArrayList<Manga> result) {

            // Replaces the shown rows on the UI thread; only the first completed load finds a
            // footer to remove.
            items.clear();
            items.addAll(result);

            adapter.notifyDataSetChanged();

            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(loadingFooter);
            }
        }
    }
}
