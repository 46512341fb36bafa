/*
 * Shows the user's favourite manga in a list with native ads mixed in, and lets the user delete
 * favourites in an edit mode. onCreateView builds a MangaListAdapter over the items list and wraps
 * it in a MoPubAdAdapter, which is what the ListView actually uses. onResume loads ads and, while
 * items is empty, starts FavoritesLoadTask. That task reads the stored FAVORITES titles off the UI
 * thread, resolves them through MangaStore and sorts them, then replaces items on the UI thread
 * and drops the loading footer. Confirming an edit rewrites FAVORITES and reruns the task.
 */
package com.quavilia.italian.activity;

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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FavoritesFragment extends Fragment {

    private View footerView;
    private ListView listView;
    private MoPubAdAdapter adAdapter;
    private MangaListAdapter adapter;
    /**
     * Backing list shared by reference with adapter; it is only changed in place (clear/addAll),
     * so the adapter keeps seeing the same list.
     */
    private ArrayList<MangaItem> items;

    public static FavoritesFragment newInstance () {
        return new FavoritesFragment();
    }

    /**
     * Rebinds one row only if it is on screen. position is a ListView position (ads included),
     * turned into a child index by subtracting the first visible position: first visible 4,
     * position 6 gives child 2. The view returned by getView is discarded, so the row changes only
     * through the passed child being rebound.
     */
    public void refreshItemAt(int position) {
        if (position <= listView.getLastVisiblePosition() && position >= listView.getFirstVisiblePosition()) {
            View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(position, view, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View v = layoutInflater.inflate(R.layout.fragment_favorites, viewGroup, false);
        setHasOptionsMenu(true);

        listView = (ListView) v.findViewById(R.id.mangaList);

        items = new ArrayList<MangaItem>();
        // Loading indicator shown until the first load finishes; inflated without a parent because
        // the ListView attaches it below.
        footerView = layoutInflater.inflate(R.layout.loading, null, false);

        adapter = new MangaListAdapter(getActivity(), items, -1, null);
        // The list starts in view mode; the menu handler below switches editMode on and off.
        adapter.editMode = false;
        adapter.favoritesList = true;

        // The footer is added before setAdapter, which ListView required on platform versions
        // before API 19.
        listView.addFooterView(footerView);

        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title).textId(R.id.native_text).iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta).privacyInformationIconImageId(R.id.native_privacy_information_icon_image).build());

        // Ad slots go where the ad server's positioning says; the wrapper inserts them among the
        // adapter's rows, so list positions count ads too.
        final MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, serverPositioning);

        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Edit, cancel and ok only flip flags or persist data; the redraw for all of them happens
        // once at the end.
        if (id == R.id.action_edit) {
            adapter.editMode = true;
        }

        if (id == R.id.action_cancel) {
            adapter.editMode = false;
        }

        // Each title selected in the adapter is removed from the stored list; a title not in the
        // list is ignored, and remove drops only the first match.
        if (id == R.id.action_ok) {
            ArrayList<String> favs = AppConfig.getInstance(getActivity()).getList("FAVORITES");

            for (String keyToRemove : adapter.selectedTitles) {
                favs.remove(keyToRemove);
            }

            AppConfig.getInstance(getActivity()).putList("FAVORITES", favs);
            // Raised for other code that checks AppConfig.dataChanged after the stored lists
            // change.
            AppConfig.dataChanged = true;

            adapter.editMode = false;
            // run the task again
            new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Runs for every menu id, so visible rows redraw in the new edit mode.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        if (!AppConfig.adsRemoved) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder().build();
                // Throwable is caught so a failure in the ad library cannot stop the list load
                // below.
                adAdapter.loadAds(AppConfig.nativeAdUnitId, requestParameters);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // With nothing loaded the task runs; an empty favourites list therefore reloads on every
        // resume.
        if(items.size() == 0) {
            new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Otherwise each visible row is rebound so changes made on other screens show without
            // a reload.
            int last = listView.getLastVisiblePosition();
            for (int i = listView.getFirstVisiblePosition(); i <= last; i++) {
                refreshItemAt(i);
            }
        }

        super.onResume();
    }

    /**
     * Acts only once ads are marked removed: placed ads are cleared and the list redrawn without
     * them.
     */
    public void refreshAds() {
        if (AppConfig.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity context) {
        // The host must be MainActivity; attaching to any other Activity throws
        // ClassCastException.
        super.onAttach(context);
        ((MainActivity) context).setCurrentSection(2);
    }

    private class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {
        /**
         * Filled by one run only; each reload creates a new task, so results never pile up across
         * runs.
         */
        ArrayList<MangaItem> loadedItems = new ArrayList<MangaItem>();

        @Override
        protected void onPreExecute() {}

        @Override
        protected ArrayList<MangaItem> doInBackground(String... params) {
            try {
                AppConfig config = AppConfig.getInstance(getActivity());

                ArrayList<String> favs = config.getList("FAVORITES");

                for (String title : favs) {
                    // A title with no stored entry, or one with an empty url, is shown as a
                    // placeholder item carrying only the title.
                    MangaItem item = MangaStore.getManga(title);

                    if (item == null || item.url.isEmpty()) {
                        item = new MangaItem();
                        item.title = title;
                    }

                    loadedItems.add(item);
                }

                SharedPreferences prefs = getContext().getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
                // OTHER_SORT defaults to 3; any value other than 1 or 2 keeps the stored
                // favourites order.
                int sort = prefs.getInt("OTHER_SORT", 3);

                switch (sort) {
                    case 1:
                        Comparator<MangaItem> comparatorTitle = new Comparator<MangaItem>() {
                            @Override
                            public int compare(MangaItem o1, MangaItem o2) {
                                return CompareByTitle(o1, o2);
                            }

                            public int CompareByTitle(MangaItem a, MangaItem b) {
                                // String.compareTo is case-sensitive, so "Zeta" sorts before
                                // "alpha".
                                return a.title.compareTo(b.title);
                            }
                        };

                        Collections.sort(loadedItems, comparatorTitle);
                        break;
                    case 2: // date
                        Comparator<MangaItem> comparatorDate = new Comparator<MangaItem>() {
                            // One fixed "now" per sort, so every missing or unparseable date
                            // compares equal.
                            final Date now = new Date();

                            @Override
                            public int compare(MangaItem o1, MangaItem o2) {
                                return CompareByDate(o1, o2);
                            }

                            public int CompareByDate(MangaItem a, MangaItem b) {
                                // Pattern is a month abbreviation, day, comma and year, read in
                                // the device's default locale.
                                SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");

                                Date d = null;
                                Date d2;

                                try {
                                    // A null date or one that fails to parse counts as now.
                                    d = a.date == null ? now : formatter.parse(a.date);
                                } catch (ParseException e) {
                                    d = now;
                                    e.printStackTrace();
                                }

                                try {
                                    d2 = b.date == null ? now : formatter.parse(b.date);
                                } catch (ParseException e) {
                                    d2 = now;
                                    e.printStackTrace();
                                }

                                // Arguments are reversed for newest first; items without a usable
                                // date count as now and so sort ahead of past dates.
                                return d2.compareTo(d);
                            }
                        };

                        Collections.sort(loadedItems, comparatorDate);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return loadedItems;
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> results) {
            showFavorites(results);
        }

        protected void showFavorites(ArrayList<MangaItem> favs) {
            // Replaces the whole list rather than appending, so a rerun after deletion shows only
            // the remaining favourites.
            items.clear();
            items.addAll(favs);

            adapter.notifyDataSetChanged();

            // The footer is removed only while still attached, so later runs skip it.
            if (listView.getFooterViewsCount() > 0)
                listView.removeFooterView(footerView);
        }
    }
}
