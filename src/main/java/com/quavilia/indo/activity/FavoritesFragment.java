/*
 * Shows the user's saved favorites as a list with native ads mixed in, loads the entries off the
 * main thread, and lets the user remove some of them. onCreateView builds the list, the manga
 * adapter and the MoPub ad adapter that wraps it. onResume then requests ads and either starts a
 * FavoritesLoadTask, when the list is still empty, or rebinds the visible rows. The task reads the
 * "FAVORITES" string list, turns each title into a MangaEntry, sorts by a stored preference and
 * returns the result to the UI thread. There the shared items list is replaced in place and the
 * loading footer is dropped.
 */
package com.quavilia.indo.activity;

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

import com.quavilia.indo.adapter.MangaListAdapter;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.indo.common.MangaEntry;
import com.quavilia.indo.common.MangaStorage;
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
import java.util.Locale;

public class FavoritesFragment extends Fragment {

    /**
     * Creates the fragment with no arguments; all of its state is built later in onCreateView.
     */
    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();
        return fragment;
    }

    /**
     * Backing list handed to the adapter; showFavorites refills it in place, so the adapter keeps
     * pointing at the same object.
     */
    private ArrayList<MangaEntry> items;
    private MangaListAdapter adapter;
    private ListView listView;
    private View loadingFooter;
    /**
     * Wraps adapter so that ad rows can sit between manga rows; this is the adapter set on the
     * ListView.
     */
    private MoPubAdAdapter adAdapter;

    /**
     * Rebinds one row by letting the ListView's adapter refill the existing child view, without a
     * full data-set change. Positions outside the visible range are ignored because no child view
     * exists for them. For example, with the first visible position 10, position 12 reuses child
     * 2.
     */
    public void refreshItem(int position) {
        if (position <= listView.getLastVisiblePosition() && position >= listView.getFirstVisiblePosition()) {
            View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(position, v, listView);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

        // Without this, onOptionsItemSelected never receives the edit, cancel and ok actions.
        setHasOptionsMenu(true);

        listView            = (ListView)rootView.findViewById(R.id.mangaList);

        items               = new ArrayList<>();
        // Inflated with no parent so it can be added as a footer view.
        loadingFooter       = inflater.inflate(R.layout.loading, null, false);

        adapter = new MangaListAdapter(getActivity(), items, -1, null);
        adapter.editMode = false;
        adapter.favoritesMode = true;
        // The footer is added before setAdapter, the order older Android versions require for
        // footer views.
        listView.addFooterView(loadingFooter);

        //
        // NativeAds
        //
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        // With server positioning, the slots where ads appear come from the ad server rather than
        // from fixed positions in code.
        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning.serverPositioning();

        // The ad adapter wraps adapter, so later notifyDataSetChanged calls on adapter reach the
        // list through it.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);

        listView.setAdapter(adAdapter);

        return rootView;
    }

    /**
     * Edit and cancel only toggle adapter.editMode. Ok writes the shortened favorites list back,
     * raises AppSettings.listsChanged, leaves edit mode and reloads the rows from the new stored
     * list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if(id == R.id.action_edit){
            adapter.editMode = true;
        }
        if(id == R.id.action_cancel){
            adapter.editMode = false;
        }
        if(id == R.id.action_ok) {
            ArrayList<String> fav = AppSettings.getInstance(getActivity()).getStringList("FAVORITES");
            // Removal is by title string, and List.remove drops only the first match, so a title
            // stored twice would keep one copy.
            for(String s : adapter.selectedTitles) {
                fav.remove(s);
            }
            AppSettings.getInstance(getActivity()).putStringList("FAVORITES", fav);
            AppSettings.listsChanged = true;
            adapter.editMode = false;
            // The reload runs on the thread pool, so the removed rows disappear only when
            // showFavorites runs.
            new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

        // Runs for every menu item, so the rows redraw with the current edit mode.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Ads are requested on every resume unless they were removed. Any Throwable from the ad
        // library is caught and printed, so an ad failure cannot stop the resume.
        if(!AppSettings.adsRemoved) {
            try {
                RequestParameters requestParameters = new RequestParameters.Builder()
                        .build();

                adAdapter.loadAds(AppSettings.nativeAdUnitId, requestParameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // An empty list means nothing is loaded yet, or everything was removed, so a full load
        // runs. Otherwise only the visible rows are rebound; for example, first 3 to last 8
        // rebinds six rows.
        if(items.size() == 0) { new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]); } else {
            int startPos    = listView.getFirstVisiblePosition();
            int endPos      = listView.getLastVisiblePosition();
            for(int i = startPos; i <= endPos; i++){
                refreshItem(i);
            }
        }
        super.onResume();
    }

    /**
     * Does nothing unless ads have been removed; in that case the ad rows are cleared and the list
     * redraws.
     */
    public void resetAds() {
        if(AppSettings.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reports section 2 to the host; the cast requires the host activity to be a MainActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(2);
    }

    /**
     * Raw AsyncTask, so the parameters and the result travel as Object and are cast back to
     * String[] and ArrayList<MangaEntry>.
     */
    private class FavoritesLoadTask extends AsyncTask {
        /**
         * Results build up in a field, so each task instance depends on AsyncTask allowing only
         * one execution.
         */
        ArrayList<MangaEntry> results = new ArrayList<>();

        @Override
        protected void onPreExecute() {}

        @Override
        protected ArrayList<MangaEntry> doInBackground(Object[] params) {
            return loadFavorites((String[]) params);
        }

        @Override
        protected void onPostExecute(Object entries) {
            showFavorites((ArrayList<MangaEntry>) entries);
        }

        /**
         * Runs on a background thread. A title with no stored entry, or with an empty url, becomes
         * a placeholder that holds only the title, so every favorite gets a row. An exception
         * stops the work, and whatever was collected so far is returned.
         */
        protected ArrayList<MangaEntry> loadFavorites(String... params) { //load the fav fragment page
            try {
                ArrayList<String> fav = AppSettings.getInstance(getActivity()).getStringList("FAVORITES");
                for (String s : fav) {
                    MangaEntry e = MangaStorage.loadManga(s);
                    if (e == null || e.url.isEmpty()) {
                        e = new MangaEntry();
                        e.title = s;
                    }
                    results.add(e);
                }
                SharedPreferences mangaIndoInfo = getContext().getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
                // The sort order is read from "OTHER_SORT" in "MangaIndoInfo", defaulting to 3.
                // Only 1 (title) and 2 (update date) sort; any other value keeps the stored order.
                int other_sort = mangaIndoInfo.getInt("OTHER_SORT", 3);
                switch (other_sort) {
                    case 1:
                        Collections.sort(results, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                return compareByTitle((MangaEntry) o1, (MangaEntry) o2);
                            }

                            private int compareByTitle(MangaEntry m1, MangaEntry m2) {
                                // Plain String.compareTo is case-sensitive, so "Zeta" sorts before
                                // "alpha".
                                return m1.title.compareTo(m2.title);
                            }
                        });
                        break;
                    case 2:
                        Collections.sort(results, new Comparator() {
                            // Fixed once per sort, so every date that fails to parse compares
                            // equal and counts as newest.
                            private final Date now = new Date();

                            public int compare(Object o1, Object o2) {
                                return compareByDate((MangaEntry) o1, (MangaEntry) o2);
                            }

                            private int compareByDate(MangaEntry m1, MangaEntry m2) {
                                // Expects text like "05 Mar. 2015"; the English locale makes month
                                // abbreviations parse whatever the device language is.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM. yyyy", Locale.ENGLISH);
                                Date date1;
                                try {
                                    date1 = sdf.parse(m1.updateDate);
                                } catch (ParseException e) {
                                    date1 = now;
                                    e.printStackTrace();
                                }
                                Date date2;
                                try {
                                    date2 = sdf.parse(m2.updateDate);
                                } catch (ParseException e) {
                                    date2 = now;
                                    e.printStackTrace();
                                }
                                // The arguments are reversed so the newest comes first: m1 on 1
                                // Jan and m2 on 1 Feb gives a positive result, which puts m1 after
                                // m2.
                                return date2.compareTo(date1);
                            }
                        });
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        /**
         * Runs on the UI thread and replaces the contents of items rather than the list object.
         * The footer is removed only while one is still attached.
         */
        protected void showFavorites(ArrayList<MangaEntry> list) { //show the favorite
            items.clear();
            items.addAll(list);
            adapter.notifyDataSetChanged();
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(loadingFooter);
            }
        }
    }
}
