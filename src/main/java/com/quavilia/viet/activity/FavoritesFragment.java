/*
 * Shows the user's saved favorites in a list with native ads mixed in, using a MangaListAdapter
 * wrapped by a MoPubAdAdapter. On each resume the fragment requests ads unless they are removed,
 * then either loads the list in the background from the "FAVORITES" string list in AppConfig (when
 * nothing is shown yet) or rebinds the rows on screen. Loading resolves each stored title through
 * MangaStore and may sort the result by a saved preference before showFavorites swaps it into the
 * adapter's list on the UI thread. The options menu switches the adapter's edit mode; confirming
 * deletes the selected titles from the stored list and reloads.
 */
package com.quavilia.viet.activity;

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
import com.quavilia.viet.adapter.MangaListAdapter;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.Manga;
import com.quavilia.viet.common.MangaStore;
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

    /**
     * Backing list given to mangaAdapter at creation; showFavorites refills it in place (clear,
     * addAll) and then notifies the adapter.
     */
    private ArrayList<Manga> items;
    private MangaListAdapter mangaAdapter;
    private ListView listView;
    /**
     * Progress row shown as the list footer until the first load finishes and showFavorites
     * removes it.
     */
    View loadingFooter;
    /**
     * Wraps mangaAdapter and inserts ad rows, so list positions count ads as well as manga rows.
     */
    private MoPubAdAdapter adAdapter;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    /**
     * Rebinds one row in place, only if it is on screen, by handing its current child view to
     * getView as the view to reuse. The child index is pos minus the first visible position, e.g.
     * pos 7 with row 5 at the top gives child 2. pos is a list position (ad rows included), not an
     * index into items; off-screen positions are ignored.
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
        View v = inflater.inflate(R.layout.fragment_favorites, container, false);
        // Needed so this fragment receives the edit, cancel and ok actions in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        listView = (ListView)v.findViewById(R.id.mangaList);

        items = new ArrayList<Manga>();
        loadingFooter =  inflater.inflate(R.layout.loading, null, false);

        mangaAdapter = new MangaListAdapter(getActivity(), items, -1, null);
        // Edit mode starts off, so no selection UI is shown until action_edit is chosen.
        mangaAdapter.editMode = false;
        mangaAdapter.favoritesMode = true;
        // The footer is added before setAdapter; older Android versions reject addFooterView once
        // an adapter is set.
        listView.addFooterView(loadingFooter);

        // Maps each native ad's title, text, icon, call-to-action and privacy icon onto views of
        // the ad row layout by id.
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        // Ad slots come from the ad server's settings for the ad unit, not from fixed positions
        // here.
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(getActivity(), mangaAdapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        // The list is bound to the ad wrapper, not to mangaAdapter directly.
        listView.setAdapter(adAdapter);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The three ids are checked independently; any other id still reaches the notify and super
        // call below.
        if (id == R.id.action_edit) {
            mangaAdapter.editMode = true;
        }

        if (id == R.id.action_cancel) {
            mangaAdapter.editMode = false;
        }

        if (id == R.id.action_ok) {
            // Read-modify-write of the stored list: ArrayList.remove drops only the first matching
            // title per selected entry, so a title stored twice keeps one copy.
            ArrayList<String> favorites = AppConfig.getInstance(getActivity()).getStringList("FAVORITES");
            for (String s : mangaAdapter.selectedItems)
                favorites.remove(s);
            AppConfig.getInstance(getActivity()).putStringList("FAVORITES", favorites);
            AppConfig.favoritesChanged = true;
            mangaAdapter.editMode = false;
            // Reloads from the saved list instead of removing rows locally, so the screen shows
            // exactly what was stored.
            new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

        // Runs for every menu choice so rows redraw with or without their edit controls.
        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        //Check ads
        if (!AppConfig.adsRemoved) {
            try {
                RequestParameters mRequestParameters = new RequestParameters.Builder().build();
                // Any Throwable from the ad request is caught and printed so it cannot stop the
                // resume.
                adAdapter.loadAds(AppConfig.adUnitId, mRequestParameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // An empty list means nothing has loaded yet, so a load starts; with no favorites stored
        // the list stays empty and every resume reloads.
        if(items.size() == 0)
        {
            new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else
        {
            int start = listView.getFirstVisiblePosition();
            // Inclusive range over the visible positions, e.g. rows 3 to 9 rebinds seven rows.
            for(int i = start, j = listView.getLastVisiblePosition(); i <= j; i++)
            {
                refreshItem(i);
            }
        }
        super.onResume();
    }

    /**
     * Acts only after ads have been removed: clears placed ads and notifies so their rows
     * disappear.
     */
    public void resetAds() {
        if (AppConfig.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not MainActivity; tab 2 is marked as
        // selected.
        MainActivity ac = (MainActivity)activity;
        ac.selectTab(2);
    }

    /**
     * Raw AsyncTask: params arrive as the String[] given to executeOnExecutor (always empty here)
     * and the result is an ArrayList of Manga.
     */
    private class FavoritesLoadTask extends AsyncTask
    {
        /**
         * Gathers results for this run only; each load creates a new task, so it starts empty.
         */
        ArrayList<Manga> items = new ArrayList<Manga>();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The String[] passed to executeOnExecutor is the varargs array itself, so this cast
            // holds.
            return loadFavorites((String[])params);
        }

        @Override
        protected void onPostExecute(Object ob)
        {
            showFavorites((ArrayList<Manga>)ob);
        }

        /**
         * Titles with no MangaStore entry, or one with an empty url, become a title-only Manga so
         * they still show and can be deleted. Any exception returns whatever was gathered so far,
         * possibly unsorted.
         */
        protected ArrayList<Manga> loadFavorites(String... par){
            try {
                ArrayList<String> list = AppConfig.getInstance(getActivity()).getStringList("FAVORITES");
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
                SharedPreferences sharedpreferences = getContext().getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
                // Default 3 falls to the default branch and keeps the stored order; 1 sorts by
                // title, 2 by update time.
                int sort = sharedpreferences.getInt("OTHER_SORT", 3);

                switch (sort)
                {
                    case 1:
                        Comparator comparatorTitle = new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return (compareByTitle((Manga) o1, (Manga) o2));
                            }
                            public int compareByTitle(Manga obj1, Manga obj2) {
                                // Case-sensitive String.compareTo, so uppercase titles sort before
                                // lowercase ones.
                                return obj1.title.compareTo(obj2.title);
                            }
                        };
                        Collections.sort(items, comparatorTitle);
                        break;
                    case 2:
                        Comparator comparatorDate = new Comparator() {
                            // Fixed when the comparator is built, so every entry whose date fails
                            // to parse compares equal to the others that fail.
                            private final Date now = new Date();

                            @Override
                            public int compare(Object o1, Object o2) {
                                return (compareByDate((Manga) o1, (Manga) o2));
                            }
                            public int compareByDate(Manga obj1, Manga obj2) {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                Date date1 = now;
                                try {
                                    // A missing or malformed updated value falls back to now,
                                    // which puts that entry among the newest.
                                    date1 = dateFormat.parse(obj1.updated);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Date date2 = now;
                                try {
                                    date2 = dateFormat.parse(obj2.updated);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Arguments reversed for descending order: an entry updated later
                                // sorts ahead of an older one.
                                return date2.compareTo(date1);
                            }
                        };
                        Collections.sort(items, comparatorDate);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return items;
        }

        /**
         * Runs on the UI thread after loading and replaces the whole list.
         */
        protected void showFavorites(ArrayList<Manga> items){
            FavoritesFragment.this.items.clear();
            FavoritesFragment.this.items.addAll(items);
            FavoritesFragment.this.mangaAdapter.notifyDataSetChanged();
            // The footer is removed only while present, so later reloads skip removal.
            if(FavoritesFragment.this.listView.getFooterViewsCount() > 0)
                FavoritesFragment.this.listView.removeFooterView(loadingFooter);
        };
    }
}
