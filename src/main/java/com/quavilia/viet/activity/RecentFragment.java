/*
 * Shows recently opened manga from the "RECENT" string list in AppConfig, with native ads mixed in
 * through a MoPubAdAdapter around a MangaListAdapter. On resume it requests ads unless they are
 * removed, then either loads the list in the background when nothing is shown or rebinds the
 * visible rows. Each stored title resolves through MangaStore, with a title-only entry as
 * fallback, and keeps its stored order. The clear menu action empties both the stored list and the
 * screen.
 */
package com.quavilia.viet.activity;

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
import com.quavilia.viet.adapter.MangaListAdapter;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.Manga;
import com.quavilia.viet.common.MangaStore;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;

public class RecentFragment extends Fragment {

    private ArrayList<Manga> items;
    private MangaListAdapter mangaAdapter;
    private ListView listView;
    /**
     * Progress footer shown until showRecent first fills the list.
     */
    View loadingFooter;
    private MoPubAdAdapter adAdapter;

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    /**
     * Rebinds one on-screen row in place; pos is a list position including ad rows, e.g. pos 7
     * with row 5 at the top reuses child 2.
     */
    public void refreshItem(int pos) {
        if (pos <= listView.getLastVisiblePosition() && pos >= listView.getFirstVisiblePosition()) {
            // Get the view that we need through its position in adapter.
            View view = listView.getChildAt(pos-listView.getFirstVisiblePosition());
            listView.getAdapter().getView(pos, view, listView);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recent, container, false);
        // Needed so onOptionsItemSelected receives action_clear.
        setHasOptionsMenu(true);

        listView = (ListView)v.findViewById(R.id.mangaList);

        items = new ArrayList<Manga>();
        loadingFooter =  inflater.inflate(R.layout.loading, null, false);
        mangaAdapter = new MangaListAdapter(getActivity(), items, -1, null);
        // The footer is added before setAdapter; older Android versions reject addFooterView once
        // an adapter is set.
        listView.addFooterView(loadingFooter);

        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(getActivity(), mangaAdapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        return v;
    }

    @Override
    public void onResume() {
        //Check ads
        if (!AppConfig.adsRemoved) {
            try {
                RequestParameters mRequestParameters = new RequestParameters.Builder().build();
                // Any Throwable from the ad request is caught so resume continues.
                adAdapter.loadAds(AppConfig.adUnitId, mRequestParameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // An empty list triggers a load, so an empty recent list reloads on every resume;
        // otherwise visible rows are rebound inclusively from first to last.
        if(items.size() == 0)
        {
            new RecentLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else
        {
            int start = listView.getFirstVisiblePosition();
            for(int i = start, j = listView.getLastVisiblePosition(); i <= j; i++)
            {
                refreshItem(i);
            }
        }
        super.onResume();
    }

    public void resetAds() {
        // Acts only once ads are removed: clears placed ads and notifies so their rows disappear.
        if (AppConfig.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_clear) {
            // Stores an empty list and empties the shown rows directly, with no reload; the shared
            // favoritesChanged flag is raised as well.
            AppConfig.getInstance(getActivity()).putStringList("RECENT", new ArrayList<String>());
            AppConfig.favoritesChanged = true;
            items.clear();
            mangaAdapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not MainActivity; tab 4 is marked as
        // selected.
        MainActivity ac = (MainActivity)activity;
        ac.selectTab(4);
    }

    private class RecentLoadTask extends AsyncTask
    {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The String[] given to executeOnExecutor arrives as this array, so the cast holds.
            return loadRecent((String[])params);
        }

        @Override
        protected void onPostExecute(Object ob)
        {
            showRecent((ArrayList<Manga>)ob);
        }

        /**
         * Keeps the stored order. Titles with no MangaStore entry, or an empty url, become
         * title-only entries. An exception returns the entries gathered so far.
         */
        protected ArrayList<Manga> loadRecent(String... par){
            ArrayList<Manga> items = new ArrayList<Manga>();
            try {
                ArrayList<String> list = AppConfig.getInstance(getActivity()).getStringList("RECENT");
                for (String tmpTitle : list) {
                    Manga tmp = MangaStore.getManga(tmpTitle);
                    if(tmp != null && !tmp.url.isEmpty())
                        items.add(tmp);
                    else
                    {
                        Manga manga = new Manga();
                        manga.title = tmpTitle;
                        items.add(manga);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return items;
        }

        /**
         * Runs on the UI thread and replaces the list contents; the footer is removed only while
         * present.
         */
        protected void showRecent(ArrayList<Manga> items){
            RecentFragment.this.items.clear();
            RecentFragment.this.items.addAll(items);
            RecentFragment.this.mangaAdapter.notifyDataSetChanged();
            if(RecentFragment.this.listView.getFooterViewsCount() > 0)
                RecentFragment.this.listView.removeFooterView(loadingFooter);
        };
    }
}
