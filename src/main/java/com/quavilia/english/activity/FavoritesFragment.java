/*
 * Shows the titles stored under the FAVORITES setting in a list with native ads placed among the
 * rows, and lets the user pick titles to drop from that setting. onCreateView builds a
 * MangaAdapter over the mangas list and wraps it in a MoPubAdAdapter. onResume then starts
 * LoadFavoritesTask when the list is empty, or rebinds the visible rows otherwise. The task reads
 * the titles off the main thread, fills in stored details and sorts by the OTHER_SORT preference;
 * back on the main thread it swaps the result into the same list instance the adapter holds and
 * removes the loading footer. The edit and cancel menu actions switch the adapter's selection
 * mode, and ok rewrites the stored list and reloads it.
 */
package com.quavilia.english.activity;

import android.app.Activity;
import android.content.Context;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class FavoritesFragment extends Fragment {

    /**
     * Row adapter over mangas; it is wrapped by adsAdapter, so list positions also count ad rows.
     */
    private MangaAdapter adapter;
    private ListView listView;
    /**
     * Backing list handed to adapter; it is only cleared and refilled, never replaced, so the
     * adapter keeps seeing the current data.
     */
    private ArrayList<MangaInfo> mangas;

    /**
     * Loading indicator that stays at the bottom until the first load is published.
     */
    private View footerView;

    private MoPubAdAdapter adsAdapter;

    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();
        return fragment;
    }


    /**
     * Rebinds one row in place by passing its current child view to getView as the view to reuse,
     * without a full notifyDataSetChanged. The child index is relative to the first visible row,
     * so with rows 10 to 15 visible, position 12 maps to child 2; positions outside the visible
     * range have no child and are skipped.
     */
    public void refreshItem(int position) {
        if (position <= listView.getLastVisiblePosition() &&
                position >= listView.getFirstVisiblePosition()) {
            View convertView = listView.getChildAt(position - listView.getFirstVisiblePosition());
            ListAdapter adapter = listView.getAdapter();
            adapter.getView(position, convertView, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.mangaList);

        mangas = new ArrayList<>();

        footerView = inflater.inflate(R.layout.loading, null, false);

        adapter = new MangaAdapter(getActivity(), mangas, -1, null);
        adapter.selectionMode = false;
        adapter.removeOnUnfavorite = true;

        // The footer is added before setAdapter, which older Android versions require for footers.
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

        // The ad adapter wraps the row adapter and inserts ad rows where the server-side
        // positioning says, so the ListView talks only to adsAdapter.
        adsAdapter = new MoPubAdAdapter(getActivity(), adapter, serverPositioning);
        adsAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adsAdapter);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            adapter.selectionMode = true;
        }
        if (id == R.id.action_cancel) {
            adapter.selectionMode = false;
        }
        // Each selected title is removed from the stored list, which is then written back, and the
        // list is reloaded from storage rather than edited directly; ArrayList.remove drops only
        // the first matching entry per selected title.
        if (id == R.id.action_ok) {
            ArrayList<String> favorites = MangaUtils.getSettings(getActivity()).getStringList("FAVORITES");
            for (String item_title : adapter.selectedTitles) {
                favorites.remove(item_title);
            }
            MangaUtils.getSettings(getActivity()).putStringList("FAVORITES", favorites);
            MangaUtils.backupRunning = true;
            adapter.selectionMode = false;
            new LoadFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Runs for any menu item, so the rows redraw after every mode change.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Throwable is caught so that a failure in the ad library cannot stop onResume from
        // reaching super.onResume.
        if (!MangaUtils.adsRemoved) {
            try {
                RequestParameters requestParameters = new RequestParameters.Builder().build();
                adsAdapter.loadAds(MangaUtils.remoteKeyFive, requestParameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // An empty list triggers a load on every resume, so with no favorites the setting is read
        // again each time; otherwise only the visible rows are rebound.
        if (mangas.size() == 0) {
            new LoadFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
        // Acts only once ads have been removed: it clears the placed ads and redraws so the ad
        // rows disappear.
        if (MangaUtils.adsRemoved) {
            adsAdapter.clearAds();
            adsAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setSectionTitle(2);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    private class LoadFavoritesTask extends AsyncTask<String, Void, ArrayList<MangaInfo>> {

        /**
         * Result list built in the background; each task instance has its own, so a reload starts
         * from an empty list.
         */
        ArrayList<MangaInfo> items = new ArrayList<>();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<MangaInfo> doInBackground(String... args) {
            return buildList(args);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaInfo> list) {
            publishList(list);
        }

        protected ArrayList<MangaInfo> buildList(String... args) {
            try {
                ArrayList<String> titles = MangaUtils.getSettings(getActivity()).getStringList("FAVORITES");
                for (String title : titles) {
                    // Use the stored details when available, otherwise just the title
                    MangaInfo m = MangaStore.loadManga(title);
                    // A stored entry whose status is empty is treated like a missing one and
                    // replaced by a title-only MangaInfo.
                    if (m != null && !m.status.isEmpty()) {
                        items.add(m);
                    } else {
                        m = new MangaInfo();
                        m.title = title;
                        items.add(m);
                    }
                }

                // OTHER_SORT picks the order: 1 sorts by title, 2 by last update with the newest
                // first, and any other value, including the default 3, keeps the stored order.
                int order = getContext().getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE)
                        .getInt("OTHER_SORT", 3);
                Comparator<MangaInfo> comparator;
                switch (order) {
                    case 1:
                        comparator = new Comparator<MangaInfo>() {
                            @Override
                            public int compare(MangaInfo o1, MangaInfo o2) {
                                return compareTitles(o1, o2);
                            }

                            public int compareTitles(MangaInfo left, MangaInfo right) {
                                // String.compareTo is case-sensitive, so every uppercase initial
                                // sorts before any lowercase one, e.g. "Zeta" before "alpha".
                                int compare = left.title.compareTo(right.title);
                                return compare;
                            }
                        };
                        Collections.sort(items, comparator);
                        break;
                    case 2:
                        comparator = new Comparator<MangaInfo>() {
                            @Override
                            public int compare(MangaInfo o1, MangaInfo o2) {
                                return compareDates(o1, o2);
                            }

                            // Fixed when the comparator is built, so all unparsable dates compare
                            // equal to each other and sort ahead of any earlier parsed date.
                            private final Date now = new Date();

                            // Newest first; unparsable dates count as now
                            public int compareDates(MangaInfo left, MangaInfo right) {
                                // Locale.ENGLISH keeps the month abbreviations in the pattern
                                // fixed whatever the device language is.
                                SimpleDateFormat parser = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
                                Date leftDate;
                                try {
                                    leftDate = parser.parse(left.lastUpdate);
                                } catch (ParseException e) {
                                    leftDate = now;
                                    e.printStackTrace();
                                }
                                Date rightDate;
                                try {
                                    rightDate = parser.parse(right.lastUpdate);
                                } catch (ParseException e) {
                                    rightDate = now;
                                    e.printStackTrace();
                                }
                                // Comparing right to left gives descending order: when left is
                                // later, the result is negative and left sorts first.
                                return rightDate.compareTo(leftDate);
                            }
                        };
                        Collections.sort(items, comparator);
                        break;
                }


            } catch (Exception e) {
                // On failure, whatever items were collected are still returned, in the order
                // reached so far.
                e.printStackTrace();
            }
            return items;
        }

        /**
         * Runs on the main thread and replaces the contents in place, so both adapters stay bound
         * to the same list; the footer is removed only while it is still attached.
         */
        protected void publishList(ArrayList<MangaInfo> list) {
            mangas.clear();
            mangas.addAll(list);

            adapter.notifyDataSetChanged();
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
        }
    }

}
