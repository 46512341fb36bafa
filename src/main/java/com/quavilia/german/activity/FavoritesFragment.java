/*
 * Shows the user's favorite manga as a list with MoPub native ads mixed in, and lets the user
 * check entries and remove them. onCreateView wraps the list adapter in an ad adapter. onResume
 * requests ads and then either starts FavoritesLoadTask, when items is empty, or rebinds the rows
 * on screen. The task reads the stored FAVORITES titles on a worker thread, turns each into its
 * stored manga record or a placeholder holding only the title, and sorts them by the saved
 * OTHER_SORT choice. Back on the UI thread it copies them into items and drops the loading footer.
 * Confirming an edit rewrites FAVORITES without the checked titles and reloads.
 */
package com.quavilia.german.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FavoritesFragment extends Fragment {

    private ListView listView;
    private View loadingFooter;
    /**
     * Backing list handed to the adapter. It is only changed in place (clear and addAll), so the
     * adapter keeps reading the same instance.
     */
    private ArrayList<MangaInfo> items;
    private MangaListAdapter adapter;
    /**
     * This is the adapter actually set on the ListView, so list positions count ad rows as well as
     * manga rows.
     */
    private MoPubAdAdapter adAdapter;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    public FavoritesFragment() {
    }

    /**
     * Rebinds one row in place when it is on screen. location is a position in the ListView's
     * adapter, and the child index is that position minus the first visible one: location 7 with
     * first visible 5 uses child 2. Positions outside the visible range have no child view and are
     * skipped.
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
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.mangaList);
        items = new ArrayList<MangaInfo>();
        loadingFooter = inflater.inflate(R.layout.loading, null, false);

        adapter = new MangaListAdapter(getActivity(), items, -1, null);
        // Selection mode starts off and is only switched on by the edit menu action.
        adapter.selectionMode = false;
        adapter.removeOnUnfavorite = true;
        // The footer stays while the first load runs, and showResults removes it.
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

        // Ad slots are placed by the ad server's positioning rather than at fixed rows.
        MoPubNativeAdPositioning.MoPubServerPositioning adPosition = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPosition);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Edit and cancel only toggle selection mode. The rows are redrawn by the
        // notifyDataSetChanged call below.
        if (id == R.id.action_edit) {
            adapter.selectionMode = true;
        }

        if (id == R.id.action_cancel) {
            adapter.selectionMode = false;
        }

        if (id == R.id.action_ok) {

            // Each checked title is removed from the stored list, and ArrayList.remove drops only
            // the first equal entry per call. The list is saved, the global listsChanged flag is
            // raised, and a reload from storage makes the screen match what was saved.
            ArrayList<String> updateList = AppStorage.getInstance(getActivity()).getStringList("FAVORITES");
            for (String title: adapter.checkedTitles) {
                updateList.remove(title);
            }

            AppStorage.getInstance(getActivity()).putStringList("FAVORITES", updateList);

            AppStorage.listsChanged = true;
            adapter.selectionMode = false;
            new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Runs for every menu id, so the rows redraw in whatever selection mode is now set.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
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

        // An empty items list triggers a full load. This also happens on every resume when the
        // user has no favorites at all. Otherwise only the visible rows are rebound.
        if (items.size() == 0) {
            new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            int lastVisible = listView.getLastVisiblePosition();
            for (int i = listView.getFirstVisiblePosition(); i <= lastVisible; i++) {
                refreshItem(i);
            }
        }

        super.onResume();
    }

    /**
     * Acts only after ads have been removed: it drops the loaded ads and redraws the list without
     * ad rows.
     */
    public void refreshAds() {

        if (AppStorage.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setSectionTitle(2);
    }

    /**
     * Loads favorites off the UI thread. results belongs to this task instance, so every load
     * creates a new task, as the callers do.
     */
    private class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<MangaInfo>> {

        ArrayList<MangaInfo> results;

        FavoritesLoadTask() {
            results = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<MangaInfo> doInBackground(String... params) {
            return loadFavorites(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaInfo> searchResults) {
            showResults(searchResults);
        }

        /**
         * Builds one entry per stored title, in stored order, then sorts if asked. A title with no
         * stored record, or with a record whose url is empty, becomes a placeholder holding just
         * the title so it still shows. Any exception stops the work and returns the entries built
         * so far.
         */
        protected ArrayList<MangaInfo> loadFavorites(String... params) {

            try {
                ArrayList<String> favorites = AppStorage.getInstance(getActivity()).getStringList("FAVORITES");

                for (String title: favorites) {

                    MangaInfo item = MangaStorage.loadManga(title);
                    if (item == null || item.url.isEmpty()) {
                        item = new MangaInfo();
                        item.title = title;
                    }

                    results.add(item);
                }

                Comparator<MangaInfo> titleSort = new Comparator<MangaInfo>() {
                    @Override
                    public int compare(MangaInfo item1, MangaInfo item2) {
                        // String.compareTo is case-sensitive, so for plain letters every uppercase
                        // initial sorts before any lowercase one.
                        return item1.title.compareTo(item2.title);
                    }
                };

                // Newest first; unparsable dates count as now
                Comparator<MangaInfo> dateSort = new Comparator<MangaInfo>() {
                    // Taken once per comparator, so every unparsable date compares equal to the
                    // same moment and lands among the newest entries.
                    final Date now = new Date();

                    @Override
                    public int compare(MangaInfo item1, MangaInfo item2) {

                        // Dates are parsed as abbreviated month, two-digit day and year, using the
                        // device's default locale.
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                        Date date1;
                        Date date2;
                        try {
                            date1 = sdf.parse(item1.updated);
                        } catch (ParseException e) {
                            date1 = now;
                            e.printStackTrace();
                        }
                        try {
                            date2 = sdf.parse(item2.updated);
                        } catch (ParseException e) {
                            date2 = now;
                            e.printStackTrace();
                        }

                        // The arguments are reversed to give descending order: a later updated
                        // date sorts ahead of an earlier one.
                        return date2.compareTo(date1);
                    }
                };

                SharedPreferences prefs = getContext().getSharedPreferences(
                        "MangaDeutschInfo", Context.MODE_PRIVATE);
                // A stored value of 1 sorts by title and 2 by updated date. Any other value,
                // including the default 3, keeps the stored FAVORITES order.
                int otherSort = prefs.getInt("OTHER_SORT", 3);

                switch (otherSort) {
                    case 1:
                        Collections.sort(results, titleSort);
                        break;
                    case 2:
                        Collections.sort(results, dateSort);
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return results;
        }

        /**
         * Runs on the UI thread. It replaces the contents of items and redraws. The footer count
         * check removes the loading footer only once, since later reloads after an edit find it
         * already gone.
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
