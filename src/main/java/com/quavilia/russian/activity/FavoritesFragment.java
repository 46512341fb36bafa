/*
 * Shows the stored favorites in a list view whose adapter is a MangaAdapter wrapped by a MoPub ad
 * adapter, so list positions count ad rows too. onCreateView builds the views with a loading
 * footer. onResume requests ads and starts FavoritesLoadTask when the list is empty; the task
 * reads the stored titles off the UI thread, sorts them by the saved preference and swaps them
 * into the shared items list. The options menu toggles the adapter's edit mode and, on confirm,
 * removes the selected entries from storage and reloads. The hosting activity must be a
 * MainActivity.
 */
package com.quavilia.russian.activity;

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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FavoritesFragment extends Fragment {

    /**
     * Backing list handed to MangaAdapter. It is only ever cleared and refilled in place, so the
     * adapter keeps seeing the same instance.
     */
    private ArrayList<MangaInfo> items;

    private ListView listView;
    /**
     * Loading indicator shown until the first load finishes; showFavorites removes it.
     */
    private View footerView;
    private MangaAdapter adapter;
    /**
     * Wraps adapter and is the adapter actually set on listView, so ListView positions include
     * inserted ad rows.
     */
    private MoPubAdAdapter adAdapter;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    /**
     * Redraws one row without notifying the whole list. If pos is on screen, its child view is
     * found by offsetting from the first visible position (pos 12 with first visible 10 gives
     * child 2) and handed back to getView to be rebound in place. Off-screen positions are ignored
     * because they are bound when scrolled in.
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
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        // Needed so onOptionsItemSelected receives the edit, cancel and confirm actions.
        setHasOptionsMenu(true);

        listView = (ListView) view.findViewById(R.id.mangaList);
        items = new ArrayList<>();

        /* FOOTER */
        footerView = inflater.inflate(R.layout.loading, null, false);
        /* FOOTER */

        adapter = new MangaAdapter(getActivity(), items, -1, null);
        // Starts in normal mode; showSelection lets rows show selection marks once edit mode is
        // turned on.
        adapter.editMode = false;
        adapter.showSelection = true;

        // Added before setAdapter so the footer is part of the list from the start.
        listView.addFooterView(footerView);

        // Maps the native ad layout's views so the renderer can fill the title, text, icon,
        // call-to-action and privacy icon.
        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();

        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        // Ad slots go where the ad server's positioning places them, not at fixed indexes.
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The three actions are checked independently; any other item id falls straight through to
        // the redraw and the super call.
        if (itemId == R.id.action_edit) {
            adapter.editMode = true;
        }
        if (itemId == R.id.action_cancel) {
            adapter.editMode = false;
        }
        if (itemId == R.id.action_ok) {
            // Confirm removes every entry in adapter.selectedTitles from the stored FAVORITES list,
            // skipping entries that are absent. It then writes the list back, raises
            // AppConfig.favoritesChanged, leaves edit mode and reloads the list from storage.
            ArrayList<String> favorites = AppConfig.getInstance(getActivity()).getList("FAVORITES");
            for (String selectedTitle : adapter.selectedTitles)
                favorites.remove(selectedTitle);

            AppConfig.getInstance(getActivity()).putList("FAVORITES", favorites);

            AppConfig.favoritesChanged = true;
            adapter.editMode = false;

            new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Runs for every menu item, so rows redraw after any mode switch.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        // Ad loading failures are caught and printed, so they never stop the list logic below.
        if (!AppConfig.adsDisabled)
            try {
                RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppConfig.adUnitId, requestParameters);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }

        // An empty list, whether first shown or with no favorites saved, triggers a load on every
        // resume. Otherwise only the visible rows are rebound, so current data shows without a
        // reload.
        if (items.size() == 0)
            new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
    public void onAttach(Activity activity) {
        // After the superclass call, the activity is cast to MainActivity and tab 2 is selected,
        // so any other host fails here.
        super.onAttach(activity);

        ((MainActivity) activity).onSectionAttached(2);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs loadFavorites on the thread pool and showFavorites on the UI thread. Each run is a new
     * instance, so its favorites list starts empty.
     */
    private class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<MangaInfo>> {

        ArrayList<MangaInfo> favorites = new ArrayList<>();

        @Override
        protected ArrayList<MangaInfo> doInBackground(String... params) {
            return loadFavorites(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaInfo> items) {
            showFavorites(items);
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Looks up each stored title in MangaStorage. If nothing is stored, or the url is not from
         * the expected site, a title-only MangaInfo stands in so the row still appears. The
         * OTHER_SORT preference picks the order: 1 sorts by title, 2 by date with the newest
         * first, and any other value (default 3) keeps storage order. Any exception is printed,
         * and the entries gathered so far are returned.
         */
        protected ArrayList<MangaInfo> loadFavorites(String... params) {
            MangaInfo manga;
            try {
                ArrayList<String> favoriteList = AppConfig.getInstance(getActivity()).getList("FAVORITES");

                for (String title : favoriteList) {
                    manga = MangaStorage.load(title);
                    if (manga != null && manga.url.contains("http://readmanga.me"))
                        favorites.add(manga);
                    else {
                        MangaInfo item = new MangaInfo();
                        item.title = title;
                        favorites.add(item);
                    }
                }

                SharedPreferences prefs = getContext().getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
                int favoritesSort = prefs.getInt("OTHER_SORT", 3);

                switch (favoritesSort) {
                    case 1:
                        Comparator<MangaInfo> alphaComparator = new Comparator<MangaInfo>() {
                            @Override
                            public int compare(MangaInfo lhs, MangaInfo rhs) {
                                return lhs.title.compareTo(rhs.title);
                            }
                        };
                        Collections.sort(favorites, alphaComparator);
                        break;
                    case 2:
                        Comparator<MangaInfo> dateComparator = new Comparator<MangaInfo>() {
                            private final Date now = new Date();

                            @Override
                            public int compare(MangaInfo lhs, MangaInfo rhs) {
                                // Dates are parsed in month-abbreviation, day, year form. A date
                                // that fails to parse counts as the current time, so such entries
                                // sort toward the top. Comparing d2 to d1 reverses the natural
                                // order, so later dates come first.
                                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                                Date d1, d2;
                                try {
                                    d1 = sdf.parse(lhs.updateDate);
                                } catch (ParseException e) {
                                    d1 = now;
                                    e.printStackTrace();
                                }
                                try {
                                    d2 = sdf.parse(rhs.updateDate);
                                } catch (ParseException e) {
                                    d2 = now;
                                    e.printStackTrace();
                                }
                                return d2.compareTo(d1);
                            }
                        };
                        Collections.sort(favorites, dateComparator);
                        break;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return favorites;
        }

        /**
         * Replaces items in place and notifies the adapter. The footer is removed only while still
         * attached, so repeated loads don't try to remove it twice.
         */
        protected void showFavorites(ArrayList<MangaInfo> result) {
            items.clear();
            items.addAll(result);
            adapter.notifyDataSetChanged();
            if (listView.getFooterViewsCount() > 0)
                listView.removeFooterView(footerView);
        }
    }

}
