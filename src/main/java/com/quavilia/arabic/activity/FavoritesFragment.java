/*
 * Shows the manga stored under FAVORITES with native ads mixed into the list, and lets the user
 * remove entries. onCreateView builds the list with a loading footer and wraps the manga adapter
 * in a MoPubAdAdapter. While the shared mangas list is empty, onResume requests ads and starts
 * FavoritesLoadTask, which reads the stored names on a worker thread, turns each into a MangaItem
 * and may sort them, then passes them to showFavorites on the main thread. The options menu
 * toggles the adapter's edit mode, and on confirm it rewrites the stored list and reloads.
 */
package com.quavilia.arabic.activity;

import android.app.Activity;
import android.content.Context;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FavoritesFragment extends Fragment {
    /**
     * Backing list shared with adapter. showFavorites refills it in place (clear, then addAll), so
     * the adapter keeps working on the same list object.
     */
    private ArrayList<MangaItem> mangas;
    private ListView mangaList;
    /**
     * Progress row shown at the end of the list until the first load finishes.
     */
    private View loadingFooter;
    private MangaListAdapter adapter;
    /**
     * Inserts ad rows between manga rows, so list positions count ads as well as manga.
     */
    private MoPubAdAdapter adAdapter;

    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();
        return fragment;
    }

    /**
     * Rebinds one on-screen row in place. The child index is the position minus the first visible
     * position, e.g. position 7 with first visible 5 is child 2. getView redraws that existing
     * view and its returned view is ignored. Positions off screen do nothing.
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
        View fv = inflater.inflate(R.layout.fragment_favorites, container, false);

        // Needed so onOptionsItemSelected receives the edit, cancel and ok actions.
        setHasOptionsMenu(true);

        mangaList = (ListView)fv.findViewById(R.id.mangaList);
        mangas = new ArrayList<>();

        loadingFooter = inflater.inflate(R.layout.loading, null, false);
        adapter = new MangaListAdapter(getActivity(), mangas, -1, null);
        // Starts out of edit mode and in favorites mode; the menu handler flips editMode later.
        adapter.editMode = false;
        adapter.favoritesMode = true;
        // The footer is added before setAdapter, which older ListView versions require.
        mangaList.addFooterView(loadingFooter);

        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer =
                new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image).build());

        // Ad slots follow the positions the ad server sends, not fixed positions.
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();

        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);

        mangaList.setAdapter(adAdapter);

        return fv;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Edit and cancel only flip the flag; the notifyDataSetChanged below redraws the rows so
        // the change shows.
        if(id == R.id.action_edit) {
            adapter.editMode = true;
        }

        if(id == R.id.action_cancel) {
            adapter.editMode = false;
        }

        if(id == R.id.action_ok) {

            // Removes each selected entry from the stored names. List.remove drops only the first
            // equal entry, so a name stored twice would remain once.
            ArrayList<String> old = AppPrefs.getInstance(getActivity()).getList("FAVORITES");
            for (String mid : adapter.selectedItems){
                old.remove(mid);
            }
            AppPrefs.getInstance(getActivity()).putList("FAVORITES", old);
            // Sets the shared listsChanged flag, then leaves edit mode and reloads from the
            // rewritten list.
            AppPrefs.listsChanged = true;
            adapter.editMode = false;

            FavoritesLoadTask loadTask = new FavoritesLoadTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

        // Runs for every menu item, so edit-mode changes are redrawn at once.
        adapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        // Ads are requested on each resume unless they have been removed. Any Throwable from the
        // ad library is only logged, so an ad failure does not stop the rest of onResume.
        if(!AppPrefs.adsRemoved){
            try {
                RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppPrefs.nativeAdUnitId, requestParameters);
            } catch (Throwable e){
                e.printStackTrace();
            }
        }
        // An empty list starts a load. Otherwise only the visible rows are rebound, so changes
        // made elsewhere show without a reload. With no favorites stored, this load runs on every
        // resume.
        if(mangas.size() == 0){
            FavoritesLoadTask loadTask = new FavoritesLoadTask();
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
    public void onAttach(Activity activity) {
        // The cast below needs the host to be a MainActivity; any other host throws
        // ClassCastException.
        super.onAttach(activity);

        ((MainActivity) activity).selectNavigationItem(2);
    }

    /**
     * Raw AsyncTask: params are cast to String[] and the result to ArrayList<MangaItem>. A new
     * instance is made for each load because an AsyncTask runs only once.
     */
    private class FavoritesLoadTask extends AsyncTask {

        /**
         * Each task starts with an empty list, so a reload does not add to an earlier task's
         * results.
         */
        ArrayList<MangaItem> loadedItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFavorites((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showFavorites((ArrayList<MangaItem>) result);
        }

        /**
         * Runs on a worker thread and builds one item per stored name, keeping stored order. If no
         * item is found for a name, or its link is empty, a placeholder item with only the name
         * set is used. Any exception is logged and the items gathered so far are returned, so the
         * result is never null.
         */
        protected ArrayList<MangaItem> loadFavorites(String... params) {
            try {
                ArrayList<String> favorites = AppPrefs.getInstance(getActivity()).getList("FAVORITES");
                for (String nameStr : favorites){
                    MangaItem loadingItem = MangaStorage.load(nameStr);
                    if(loadingItem == null || loadingItem.link.isEmpty()){
                        loadingItem = new MangaItem();
                        loadingItem.name = nameStr;
                        loadedItems.add(loadingItem);
                    } else {
                        loadedItems.add(loadingItem);
                    }
                }
                // sorting loaded items
                int sortIndex = getContext().getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE).
                        getInt("OTHER_SORT", 3);
                switch (sortIndex) {
                    case 1:
                        // sorting by name
                        Comparator<MangaItem> comparator = new Comparator<MangaItem>() {
                            @Override
                            public int compare(MangaItem object1, MangaItem object2) {
                                return compareByName(object1, object2);
                            }
                            public int compareByName(MangaItem left, MangaItem right) {
                                // String.compareTo is case-sensitive, so capitals sort before
                                // lower case, e.g. "Zeta" before "alpha".
                                return left.name.compareTo(right.name);
                            }
                        };
                        Collections.sort(loadedItems, comparator);

                        break;
                    case 2:
                        // sorting by time
                        Comparator<MangaItem> dateComparator = new Comparator<MangaItem>() {
                            // One fixed instant per sort, used for any date that fails to parse.
                            final Date now = new Date();
                            @Override
                            public int compare(MangaItem object1, MangaItem object2) {
                                return compareByDate(object1, object2);
                            }
                            public int compareByDate(MangaItem left, MangaItem right) {

                                Date leftDate;
                                // Pattern is year, a space, a comma, an abbreviated month name,
                                // then the day. Month names are parsed in the device's default
                                // locale.
                                SimpleDateFormat desired = new SimpleDateFormat("yyyy ,MMM dd");
                                try {
                                    leftDate = desired.parse(left.updateDate);
                                } catch (ParseException e) {
                                    // An unparseable date counts as now, so that item sorts ahead
                                    // of every parsed past date.
                                    leftDate = now;
                                    e.printStackTrace();
                                }
                                Date rightDate;
                                try {
                                    rightDate = desired.parse(right.updateDate);
                                } catch (ParseException e) {
                                    rightDate = now;
                                    e.printStackTrace();
                                }
                                // Comparing right to left gives descending order, newest first.
                                return rightDate.compareTo(leftDate);
                            }
                        };
                        Collections.sort(loadedItems, dateComparator);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
            return loadedItems;
        }

        /**
         * Runs on the main thread. Replaces the list contents, then removes the loading footer if
         * it is still attached.
         */
        protected void showFavorites(ArrayList<MangaItem> result) {
            mangas.clear();
            mangas.addAll(result);
            adapter.notifyDataSetChanged();

            if(mangaList.getFooterViewsCount() > 0)
                mangaList.removeFooterView(loadingFooter);
        }
    }
}
