/*
 * Displays the user's saved favorites in a ListView whose rows come from MangaListAdapter wrapped
 * in a MoPub native ad adapter, with a loading footer shown until the first load completes. On
 * each resume it requests ads unless ads are removed, then either starts a background
 * FavoritesTask when the list is empty or re-binds the rows on screen. The task reads the names
 * stored under "FAVORITES", resolves each through MangaRepository, applies the "OTHER_SORT"
 * preference, and hands the result back to the UI thread. The options menu toggles the adapter's
 * edit mode and, on confirm, deletes the selected names from storage and reloads.
 */
package com.quavilia.polish.activity;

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
import com.quavilia.polish.adapter.MangaListAdapter;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.Manga;
import com.quavilia.polish.common.MangaRepository;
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
    private ArrayList<Manga> mangas;
    private MangaListAdapter adapter;
    private MoPubAdAdapter adAdapter;
    private View loadingFooter;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    /**
     * Re-binds one row in place by passing its current child view back to the list's own adapter,
     * so only positions on screen are touched. Positions are list positions, so they also count ad
     * rows inserted by the ad adapter.
     */
    public void refreshRow(int index) {
        if (index <= listView.getLastVisiblePosition() && index >= listView.getFirstVisiblePosition()) {
            // Child views are indexed from the first visible position. For example, with position
            // 10 at the top, index 12 maps to child 2.
            View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(index, v, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        // Needed so the edit, cancel and ok menu items reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        listView = (ListView) view.findViewById(R.id.mangaList);

        // The adapter keeps this same list object; showFavorites changes it in place with clear
        // and addAll, so it must not be replaced.
        mangas = new ArrayList<Manga>();
        loadingFooter = inflater.inflate(R.layout.loading, null, false);

        adapter = new MangaListAdapter(getActivity(), mangas, -1, null);
        adapter.editMode = false;
        adapter.favoritesMode = true;

        // The footer stays until showFavorites removes it after the first load.
        listView.addFooterView(loadingFooter);

        // Create ad positioning and renderers.
        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title).textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image).callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
        MoPubStaticNativeAdRenderer staticAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        // Ad slot positions come from the server-side configuration for the ad unit, not from this
        // code.
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();

        // Create the MoPubAdAdapter.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(staticAdRenderer);
        listView.setAdapter(adAdapter);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            adapter.editMode = true;
        }
        if (id == R.id.action_cancel) {
            adapter.editMode = false;
        }
        if (id == R.id.action_ok) {
            // Each selected name is removed with List.remove(Object), which drops only its first
            // occurrence, so a name stored twice leaves one copy behind.
            ArrayList<String> favorites = AppConfig.getInstance(getActivity()).getList("FAVORITES");
            for (String s: adapter.selectedNames) favorites.remove(s);
            AppConfig.getInstance(getActivity()).putList("FAVORITES", favorites);

            // Raises the shared static flag that records that a stored list has changed.
            AppConfig.listsChanged = true;
            adapter.editMode = false;
            // A new task instance is required because an AsyncTask can execute only once. It
            // rebuilds the list from the updated storage.
            new FavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Runs for every menu item so that a change in edit mode redraws the rows.
        adapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Any Throwable from ad loading is caught and printed, so an ad failure cannot stop the
        // resume.
        if (!AppConfig.adsRemoved) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppConfig.nativeAdUnitId, requestParameters);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
        // An empty list means nothing has loaded yet. It also means an empty favorites list is
        // reloaded on every resume.
        if (mangas.size() == 0) new FavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else {
            // Otherwise the rows on screen are re-bound so they pick up changes to their Manga
            // objects without reloading the list.
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            for (int i=first; i<= last; i++) {
                refreshRow(i);
            }
        }

        super.onResume();
    }

    /**
     * Acts only after ads have been removed. It clears the placed ad rows and notifies so the list
     * collapses to data rows.
     */
    public void refreshAds() {
        if (AppConfig.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    private class FavoritesTask extends AsyncTask<String, Integer, ArrayList<Manga>> {

        /**
         * This is the task's own result list, separate from the fragment's mangas field that it
         * shadows. A fresh task therefore starts empty.
         */
        ArrayList<Manga> mangas = new ArrayList<Manga>();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<Manga> doInBackground(String... arg0) {
            return loadFavorites(arg0);
        }

        @Override
        protected void onPostExecute(ArrayList<Manga> result) {
            showFavorites(result);
        }

        /**
         * Runs on the background thread and ignores its arguments. Any exception ends the build
         * early, so the names resolved so far are returned, possibly unsorted.
         */
        protected ArrayList<Manga> loadFavorites(String... arg0) {
            try {
                ArrayList<String> names = AppConfig.getInstance(getActivity()).getList("FAVORITES");

                for (String name : names) {

                    Manga manga = MangaRepository.getManga(name);

                    // A name with no repository entry, or an entry with an empty url, still gets a
                    // row through a title-only Manga.
                    if (manga == null || manga.url.isEmpty()) {
                        manga = new Manga();
                        manga.title = name;
                    }

                    mangas.add(manga);
                }

                SharedPreferences settings = getContext().getSharedPreferences("MangaPolishInfo", 0);
                // Sort codes: 1 sorts by title, 2 sorts by last update with the newest first, and
                // the default 3 or any other value keeps the stored order.
                int sort = settings.getInt("OTHER_SORT", 3);
                switch(sort) {
                    case 1: {
                        Comparator<Manga> comparator = new Comparator<Manga>() {
                            @Override
                            public int compare(final Manga object1, final Manga object2) {
                                return compareTitles(object1, object2);
                            }
                            public int compareTitles(Manga o1, Manga o2) {
                                // String.compareTo is case-sensitive, so "Zeta" sorts before
                                // "alpha".
                                return o1.title.compareTo(o2.title);
                            }
                        };
                        Collections.sort(mangas, comparator);
                        break;
                    }
                    case 2: {
                        Comparator<Manga> comparator = new Comparator<Manga>() {
                            // Captured once when the comparator is built, so every unparseable
                            // date compares as the same, newest moment.
                            private final Date now = new Date();

                            @Override
                            public int compare(final Manga object1, final Manga object2) {
                                return compareDates(object1, object2);
                            }
                            public int compareDates(Manga o1, Manga o2) {
                                // Expects text such as "05/03/21, 14:30", with a two-digit year.
                                final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy, HH:mm");
                                Date d1; Date d2;
                                try {
                                    d1 = sdf.parse(o1.lastUpdate);
                                } catch (ParseException e) {
                                    d1 = now;
                                    e.printStackTrace();
                                }
                                try {
                                    d2 = sdf.parse(o2.lastUpdate);
                                } catch (ParseException e) {
                                    d2 = now;
                                    e.printStackTrace();
                                }
                                // The arguments are compared in reverse for descending order. For
                                // example, 02/01/21 sorts ahead of 01/01/21.
                                return d2.compareTo(d1);
                            }
                        };
                        Collections.sort(mangas, comparator);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mangas;
        }

        /**
         * Runs on the UI thread and copies the result into the list the adapter holds. The footer
         * is removed only while one is still attached.
         */
        protected void showFavorites(ArrayList<Manga> result) {
            FavoritesFragment.this.mangas.clear();
            FavoritesFragment.this.mangas.addAll(result);
            adapter.notifyDataSetChanged();
            if (listView.getFooterViewsCount() > 0)
                listView.removeFooterView(loadingFooter);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        // Reports section 2 to the host, which must be a MainActivity for the cast to succeed.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(2);
    }

}
