/*
 * Shows the user's saved favorite titles in a list, with native ads mixed in by a MoPub adapter
 * that wraps the MangaAdapter. A background AsyncTask reads the names from the "FAVORITES" string
 * list in AppPrefs and matches each to a full MangaInfo record through MangaRepository. It sorts
 * them by a stored preference and then copies them into the mangas list that the adapter shows.
 * The options menu switches the adapter into edit mode, and confirming deletes the selected names
 * from the stored list and reloads. onCreateView must run before onResume, because onResume relies
 * on the list view, adapters and list it creates.
 */
package com.quavilia.french.activity;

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

import com.quavilia.french.adapter.MangaAdapter;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.french.common.MangaRepository;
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
     * Row adapter over mangas; its editMode, favoritesMode and selectedNames flags drive the
     * delete workflow in onOptionsItemSelected.
     */
    private MangaAdapter adapter;
    private ListView listView;
    /**
     * Loading indicator attached as a list footer until the first load finishes; showResults
     * removes it.
     */
    private View footer;
    /**
     * Backing list shared with the adapter; loads replace its contents rather than the list
     * object, so the adapter keeps seeing the same instance.
     */
    private ArrayList<MangaInfo> mangas;

    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();
        return fragment;
    }
    /**
     * Re-binds one row in place. index is a position in the ListView's adapter, the ad-wrapping
     * one, so ad slots count. Only on-screen rows are refreshed, by handing their existing child
     * view back to getView for reuse, and off-screen indexes are ignored. Example: with rows 10 to
     * 17 visible, updateItem(12) rebinds child 2.
     */
    public void updateItem(int index) {
        if (index <= listView.getLastVisiblePosition() && index >= listView.getFirstVisiblePosition()) {
            View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(index, v, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        setHasOptionsMenu(true);
        listView = (ListView) rootView.findViewById(R.id.mangaList);
        mangas = new ArrayList<>();
        // Inflated without a parent so it can be attached with addFooterView, which happens before
        // the adapter is set below.
        footer = inflater.inflate(R.layout.loading, null, false);
        adapter = new MangaAdapter(getActivity(), mangas, -1, null);
        // Starts in favorites display with edit mode off; the menu toggles editMode later.
        adapter.editMode = false;
        adapter.favoritesMode = true;
        listView.addFooterView(footer);


        // Maps the fields of a native ad onto views of the short ad row layout, so ads render like
        // list rows.
        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();

        MoPubStaticNativeAdRenderer topRenderer = new MoPubStaticNativeAdRenderer(
                viewBinder);

        // The ad server decides where ad slots go, so ListView positions include ads and differ
        // from indexes into mangas.
        MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, serverPositioning);
        adAdapter.registerAdRenderer(topRenderer);

        listView.setAdapter(adAdapter);

        return rootView;
    }
    private MoPubAdAdapter adAdapter;
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_edit) {
            adapter.editMode = true;
        }
        if (id == R.id.action_cancel) {
            adapter.editMode = false;
        }

        if (id == R.id.action_ok) {
            // Each selected name is removed from the stored list, and ArrayList.remove drops only
            // the first matching entry per name. The list is then saved, listsChanged flags other
            // screens to refresh, edit mode ends, and a fresh load rebuilds the rows from the new
            // stored value.
            ArrayList<String> s = AppPrefs.getInstance(getActivity()).getStringList("FAVORITES");
            for(String x: adapter.selectedNames)
                s.remove(x);

            AppPrefs.getInstance(getActivity()).putStringList("FAVORITES", s);
            AppPrefs.listsChanged = true;
            adapter.editMode = false;
            new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Runs for every menu item so the rows redraw whenever the edit mode flag changes.
        adapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
        // Ads are requested on each resume unless removed; any Throwable from the ad library is
        // caught and logged instead of ending the resume.
        if (!AppPrefs.adsRemoved) {
            try {
                RequestParameters parameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppPrefs.nativeAdUnitId, parameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // An empty list triggers a load, so a user with no favorites gets a new load on every
        // resume; otherwise only the visible rows are rebound, without reloading.
        if(mangas.size()==0)
            new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else {
            int firstListItemPosition = listView.getFirstVisiblePosition();
            int lastListItemPosition = listView.getLastVisiblePosition();
            for(int i = firstListItemPosition; i<= lastListItemPosition; i++) {
                this.updateItem(i);
            }
        }
        super.onResume();
    }
    /**
     * Acts only once ads are marked removed: it clears placed ads and redraws the list without
     * them.
     */
    public void refreshAds(){
        if(AppPrefs.adsRemoved){
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onAttach(Activity activity) {
        // Reports section 2 to the host; the cast throws ClassCastException if the host is not a
        // MainActivity.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(2);
    }

    /**
     * Loads and sorts favorites off the UI thread; with raw AsyncTask types the result travels as
     * Object and is cast back in onPostExecute.
     */
    private class FavoritesLoadTask extends AsyncTask {
        /**
         * Each task instance starts with its own empty list, so a new task is created for each
         * load.
         */
        ArrayList<MangaInfo> items = new ArrayList<>();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFavorites();
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((ArrayList<MangaInfo>) result);
        }

        /**
         * Builds one MangaInfo per stored name in stored order. A repository match with a
         * non-empty url is used as is; otherwise a placeholder carrying only the title is added so
         * the name still shows. Any exception is logged and the items collected so far are
         * returned.
         */
        protected ArrayList<MangaInfo> loadFavorites(String... params) {
            try {
                ArrayList<String> names = AppPrefs.getInstance(getActivity()).getStringList("FAVORITES");
                for (String n : names) {
                    MangaInfo f = MangaRepository.findManga(n);
                    if (f != null && !f.url.isEmpty())
                        items.add(f);
                    else {
                        f = new MangaInfo();
                        f.title = n;
                        items.add(f);
                    }
                }

                SharedPreferences prefs = getContext().getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                // Sort preference: 1 sorts by title, 2 by last update date, and any other value,
                // including the default 3, keeps the stored order.
                int sort = prefs.getInt("OTHER_SORT", 3);
                if(sort == 1)
                {
                    Comparator<MangaInfo> comp = new Comparator<MangaInfo>() {
                        @Override
                        public int compare(MangaInfo lhs, MangaInfo rhs) {
                            return compareByName(lhs, rhs);
                        }
                        public int compareByName(MangaInfo lhs, MangaInfo rhs) {
                            // String.compareTo is case-sensitive, so titles starting with an
                            // uppercase letter sort before those starting lowercase.
                            return lhs.title.compareTo(rhs.title);
                        }
                    };
                    Collections.sort(items, comp);
                }
                else if(sort == 2){

                    // Newest first; unparsable dates count as now
                    Comparator<MangaInfo> comp = new Comparator<MangaInfo>() {
                        @Override
                        public int compare(MangaInfo lhs, MangaInfo rhs) {
                            return compareByDate(lhs, rhs);
                        }
                        final Date now = new Date(); // one time for all unparsable dates, so the order stays consistent
                        public int compareByDate(MangaInfo lhs, MangaInfo rhs) {
                            // Expects day/month/two-digit year, a comma and space, then
                            // hour:minute; text not in that shape throws ParseException.
                            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy, HH:mm");
                            Date X; Date Y;
                            try {
                                X = format.parse(lhs.lastUpdate);
                            } catch (ParseException e) {
                                X = now;
                                e.printStackTrace();
                            }
                            try {
                                Y = format.parse(rhs.lastUpdate);
                            } catch (ParseException e) {
                                Y = now;
                                e.printStackTrace();
                            }
                            // Comparing Y to X reverses natural order, so the later date comes
                            // first.
                            return Y.compareTo(X);
                        }
                    };
                    Collections.sort(items, comp);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();

            }
            return items;
        }

        /**
         * Runs on the UI thread: replaces the contents of the shared list, redraws, and removes
         * the loading footer if it is still attached.
         */
        protected void showResults(ArrayList<MangaInfo> r) {
            mangas.clear();
            mangas.addAll(r);
            adapter.notifyDataSetChanged();

            if(listView.getFooterViewsCount()>0)
                listView.removeFooterView(footer);
        }
    }
}
