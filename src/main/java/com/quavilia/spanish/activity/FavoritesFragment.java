/*
 * Shows the user's favorite manga in a ListView whose adapter is wrapped by a MoPub native-ad
 * adapter, loading the entries off the main thread. On resume it requests ads unless they were
 * removed, then either starts a load when the list is empty or redraws the visible rows.
 * LoadFavoritesTask reads the "FAVORITES" name list from AppSettings, resolves each name through
 * MangaStorage, and sorts by the stored preference. It then refills the shared items list on the
 * UI thread and drops the loading footer. The options menu toggles the adapter's edit mode and, on
 * confirm, deletes the selected names and reloads.
 */
package com.quavilia.spanish.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.spanish.adapter.MangaAdapter;
import com.quavilia.spanish.common.AppSettings;
import com.quavilia.spanish.common.MangaInfo;
import com.quavilia.spanish.common.MangaStorage;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FavoritesFragment extends Fragment {
    private MangaAdapter adapter;
    private ListView listView;
    /**
     * Backing list handed to MangaAdapter; it is cleared and refilled in place rather than
     * replaced, so the adapter keeps pointing at the same list.
     */
    private ArrayList<MangaInfo> items;
    /**
     * Shown at the bottom of the list until the first load finishes.
     */
    private View loadingFooter;
    private MoPubAdAdapter adAdapter;


    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    /**
     * Positions are ListView positions, which include inserted ad rows. The row's current child
     * view is passed to getView as the convertView so it is rebound in place. For example, with
     * first visible 10, position 12 reuses child 2. Off-screen positions are ignored.
     */
    public void refreshItem(int position) {
        if (position <= listView.getLastVisiblePosition() && position >= listView.getFirstVisiblePosition()) {
            View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(position, v, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        setHasOptionsMenu(true);
        listView = (ListView) rootView.findViewById(R.id.mangaList);
        items = new ArrayList<>();

        loadingFooter = inflater.inflate(R.layout.loading, null, false);

        adapter = new MangaAdapter(getActivity(), items, -1, null);
        adapter.editMode = false;
        adapter.isFavorites = true;
        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(loadingFooter);

        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning.serverPositioning();

        // The ListView gets the ad wrapper, so ads are inserted among the manga rows at
        // server-chosen positions.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit)
            adapter.editMode = true;

        if (id == R.id.action_cancel)
            adapter.editMode = false;

        if (id == R.id.action_ok) {
            // Each selected name is removed from the stored list with List.remove. That call drops
            // only the first matching entry. The list is then written back, the shared
            // favoritesChanged flag is set, and the favorites are reloaded.
            ArrayList<String> favorites = AppSettings.getInstance(getActivity()).getStringList("FAVORITES");

            for (String manga : adapter.selectedItems)
                favorites.remove(manga);

            AppSettings.getInstance(getActivity()).putStringList("FAVORITES", favorites);
            AppSettings.favoritesChanged = true;
            adapter.editMode = false;
            new LoadFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Runs for every menu item, so switching edit mode on or off redraws the rows.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Ad loading is wrapped in a catch-all so any ad failure still lets the fragment resume.
        if (!AppSettings.adsRemoved) {
            try {
                RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppSettings.nativeAdUnitId, requestParameters);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        // If favorites are empty, this branch runs again on every resume, because the loaded list
        // stays empty.
        if (items.size() == 0) {
            new LoadFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();

            for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++)
                refreshItem(i);
        }

        super.onResume();
    }

    /**
     * Acts only after ads were removed, taking out ads already placed in the list.
     */
    public void resetAds() {
        if (AppSettings.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(2);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private class LoadFavoritesTask extends AsyncTask<String, Void, ArrayList<MangaInfo>>
    {

        /**
         * Filled by doInBackground; an AsyncTask runs only once, so each load starts from an empty
         * list.
         */
        ArrayList<MangaInfo> results = new ArrayList<>();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<MangaInfo> doInBackground(String... params) {

            try {
                ArrayList<String> favorites = AppSettings.getInstance(getActivity()).getStringList("FAVORITES");

                for (String f : favorites)
                {
                    MangaInfo mi = MangaStorage.load(f);

                    // A name with no stored info or an empty url still appears, as a placeholder
                    // carrying only its title.
                    if(mi != null && !mi.url.isEmpty() )
                        results.add(mi);
                    else
                    {
                        mi = new MangaInfo();
                        mi.title = f;
                        results.add(mi);
                    }
                }

                // Mode 0 is MODE_PRIVATE. The default sort value 3 matches no case, so results
                // keep the stored favorites order. Value 1 sorts by title and 2 by lastUpdate.
                SharedPreferences sp = getContext().getSharedPreferences("MangaSpanishInfo", 0);
                int sortType = sp.getInt("OTHER_SORT", 3);

                switch (sortType)
                {
                    case 1:
                        Comparator<MangaInfo> ALPHABETICAL_ORDER = (first, second) -> first.title.compareTo(second.title);
                        Collections.sort(results, ALPHABETICAL_ORDER);
                        break;
                    case 2:
                        // Newest first; unparseable dates count as now
                        final Date now = new Date();
                        Comparator<MangaInfo> DATE_ORDER = (first, second) -> {

                            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            SimpleDateFormat df2 = new SimpleDateFormat("MMM dd, yyyy");
                            Date d1;
                            Date d2;

                            try {

                                // The format is picked by length. Strings longer than 12
                                // characters use the timestamp pattern; shorter ones use the "MMM
                                // dd, yyyy" pattern, which is exactly 12 characters.
                                if(first.lastUpdate.length() > 12)
                                    d1 = df1.parse(first.lastUpdate);
                                else
                                    d1 = df2.parse(first.lastUpdate);

                            } catch (Exception e) {
                                d1 = now;
                                e.printStackTrace();
                            }

                            try {

                                if(second.lastUpdate.length() > 12)
                                    d2 = df1.parse(second.lastUpdate);
                                else
                                    d2 = df2.parse(second.lastUpdate);

                            } catch (Exception e) {
                                d2 = now;
                                e.printStackTrace();
                            }

                            // Arguments are reversed for a descending order. If first is later,
                            // d2.compareTo(d1) is negative, so first sorts ahead.
                            return d2.compareTo(d1);
                        };
                        Collections.sort(results, DATE_ORDER);
                        break;
                }
            }
            catch (Exception ex)
            {
                // Any failure, such as a null lastUpdate, returns whatever was collected so far,
                // possibly unsorted.
                ex.printStackTrace();
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<MangaInfo> result)
        {
            // Runs on the UI thread, so the shared items list is only changed there.
            showResults(result);
        }

        protected void showResults(ArrayList<MangaInfo> results){

            items.clear();
            items.addAll(results);
            adapter.notifyDataSetChanged();

            // The footer is removed only by the first completed load; later loads find no footer
            // and skip this.
            if (listView.getFooterViewsCount() > 0)
                listView.removeFooterView(loadingFooter);
        }

    }
}
