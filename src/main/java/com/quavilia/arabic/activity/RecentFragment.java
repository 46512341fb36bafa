/*
 * Shows the manga whose names are stored under RECENT, with native ads mixed into the list, plus a
 * menu action that empties the list. onCreateView sets up the list, its loading footer and the
 * ad-wrapping adapter. While the shared mangas list is empty, onResume requests ads and starts
 * RecentLoadTask, which turns each stored name into a MangaItem on a worker thread and passes them
 * to showRecent on the main thread. Otherwise onResume only rebinds the visible rows.
 */
package com.quavilia.arabic.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavilia.arabic.adapter.MangaListAdapter;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.MangaItem;
import com.quavilia.arabic.common.MangaStorage;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;

public class RecentFragment extends Fragment {

    /**
     * Backing list shared with the adapter; it is filled and emptied in place.
     */
    private ArrayList<MangaItem> mangas;
    private ListView mangaList;
    private MangaListAdapter adapter;
    private MoPubAdAdapter adAdapter;
    private View loadingFooter;

    public static RecentFragment newInstance() {
        RecentFragment fragment = new RecentFragment();
        return fragment;
    }

    /**
     * Rebinds one on-screen row in place. The child index is the position minus the first visible
     * position, e.g. 6 with first visible 4 is child 2. Positions off screen do nothing, and the
     * view returned by getView is ignored.
     */
    public void refreshItemView(int item){
        if(item <= mangaList.getLastVisiblePosition()  &&  item >= mangaList.getFirstVisiblePosition() ){
            //Get the view for the item in question based on the index
            View view = mangaList.getChildAt(item - mangaList.getFirstVisiblePosition());
            //Call getview on our adapter with the position and the view
            mangaList.getAdapter().getView(item, view, mangaList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fv = inflater.inflate(R.layout.fragment_recent, container, false);

        setHasOptionsMenu(true);

        mangaList = (ListView)fv.findViewById(R.id.mangaList);
        mangas = new ArrayList<>();

        loadingFooter = inflater.inflate(R.layout.loading, null, false);

        adapter = new MangaListAdapter(getActivity(), mangas, -1, null);
        // The footer is added before setAdapter, which older ListView versions require.
        mangaList.addFooterView(loadingFooter);

        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer =
                new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image).build());

        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();

        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);

        mangaList.setAdapter(adAdapter);

        return fv;
    }

    @Override
    public void onResume() {
        if(!AppPrefs.adsRemoved){
            try {
                RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppPrefs.nativeAdUnitId, requestParameters);
            } catch (Throwable e){
                e.printStackTrace();
            }
        }

        // An empty list starts a load. After a clear, the next resume loads again, finds nothing
        // and just removes the footer.
        if(mangas.size() == 0){
            RecentLoadTask loadTask = new RecentLoadTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            int first = mangaList.getFirstVisiblePosition();
            int last = mangaList.getLastVisiblePosition();
            for(int i = first; i <= last; i++){
                refreshItemView(i);
            }
        }
        super.onResume();
    }

    /**
     * Needs onCreateView to have run, because adAdapter is created there.
     */
    public void clearNativeAds(){
        if(AppPrefs.adsRemoved){
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_clear) {
            // Saves an empty RECENT list, sets the shared listsChanged flag and empties the shown
            // list. The loading footer is left as it is.
            AppPrefs.getInstance(getActivity()).putList("RECENT", new ArrayList<String>());
            AppPrefs.listsChanged = true;
            mangas.clear();
            adapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast below needs the host to be a MainActivity.
        super.onAttach(activity);

        ((MainActivity) activity).selectNavigationItem(4);
    }

    private class RecentLoadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadRecent((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showRecent((ArrayList<MangaItem>) result);
        }

        /**
         * Runs on a worker thread and keeps the stored order with no sorting. A name with no item
         * found, or with an empty link, becomes a placeholder item carrying only the name. An
         * exception is logged and the partial list is returned.
         */
        protected ArrayList<MangaItem> loadRecent(String... params) {
            ArrayList<MangaItem> result = new ArrayList<MangaItem>();

            try {
                ArrayList<String> recentList = AppPrefs.getInstance(getActivity()).getList("RECENT");
                for (String s : recentList){
                    MangaItem loadingItem = MangaStorage.load(s);
                    if(loadingItem == null || loadingItem.link.isEmpty()){
                        loadingItem = new MangaItem();
                        loadingItem.name = s;
                        result.add(loadingItem);
                    } else {
                        result.add(loadingItem);
                    }
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }

            return result;
        }

        protected void showRecent(ArrayList<MangaItem> result) {
            mangas.clear();
            mangas.addAll(result);
            adapter.notifyDataSetChanged();

            // The footer is removed only while it is still attached, so later loads skip this
            // step.
            if(mangaList.getFooterViewsCount() > 0)
                mangaList.removeFooterView(loadingFooter);
        }
    }
}
