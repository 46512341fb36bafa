/*
 * Shows the favorite manga in a list whose adapter is wrapped by a MoPub ad adapter, so list
 * positions count ad rows as well as manga rows. onCreateView builds the views with a loading
 * footer. onResume requests ads, then either starts LoadFavoritesTask when the list is empty or
 * rebinds the visible rows. The task reads the stored FAVORITES titles on a worker thread, sorts
 * them, and swaps them into the shared items list on the UI thread. The options menu switches the
 * adapter's edit mode and, on confirm, removes the selected titles from storage and reloads.
 */
package com.quavilia.turkish.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.turkish.adapter.MangaListAdapter;
import com.quavilia.turkish.common.AppSettings;
import com.quavilia.turkish.common.Manga;
import com.quavilia.turkish.common.MangaStorage;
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
    private MangaListAdapter adapter;
    /**
     * Filled only by updateList on the UI thread; while it is empty, onResume starts a new load.
     */
    private ArrayList<Manga> items;
    /**
     * Shown under the rows until the first load finishes, then removed by updateList.
     */
    private View loadingFooter;
    private MoPubAdAdapter adAdapter;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    /**
     * Rebinds one row in place without notifying the whole list. i is a position in the ad-wrapped
     * adapter, and rows outside the visible range are skipped because they have no child view. The
     * child index is relative to the first visible position, so with positions 10 to 15 on screen,
     * i = 12 reuses child 2.
     */
    public void refreshVisibleItem(int i) {
        if (i > listView.getLastVisiblePosition() || i < listView.getFirstVisiblePosition()) {
            return;
        }
        View rowView = listView.getChildAt(i - listView.getFirstVisiblePosition());
        listView.getAdapter().getView(i, rowView, listView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        // Without this the fragment never receives the edit, cancel and ok actions in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.mangaList);
        items = new ArrayList<Manga>();
        loadingFooter = inflater.inflate(R.layout.loading, null, false);
        adapter = new MangaListAdapter(getActivity(), items, -1, null);
        // The adapter starts in browse mode with favoritesMode on; the menu actions below flip
        // editMode later.
        adapter.editMode = false;
        adapter.favoritesMode = true;
        // On older Android versions a footer must be added before setAdapter is called, which is
        // why it comes first here.
        listView.addFooterView(loadingFooter);

        // Creating a simple ad item stream renderer.
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        // Create an instance of MoPubAdAdapter with server positioning.
        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning.serverPositioning();

        // The ad adapter wraps the manga adapter, so positions reported by listView include ad
        // rows; ads are only requested later, in onResume.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            adapter.editMode = true;
        }
        if (id == R.id.action_cancel) {
            adapter.editMode = false;
        }
        if (id == R.id.action_ok) {
            //delete selected
            ArrayList<String> recent = AppSettings.database(getActivity()).getStringList("FAVORITES");
            // List.remove drops only the first matching title, and titles that are no longer
            // stored are ignored.
            for (String selectedTitle : adapter.selectedTitles) {
                recent.remove(selectedTitle);
            }

            AppSettings.database(getActivity()).putStringList("FAVORITES", recent);
            AppSettings.listsChanged = true;
            adapter.editMode = false;
            // The list is rebuilt from storage rather than edited in place, so the shown rows
            // match what was just saved.
            LoadFavoritesTask task = new LoadFavoritesTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Runs for every menu item, so rows redraw when edit mode switches on or off, not only
        // after a delete.
        adapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        //Load Ads
        if (!AppSettings.adsRemoved) {
            // Any Throwable from the ad library is logged and swallowed, so a failed ad request
            // never stops the resume.
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder()
                        .build();
                adAdapter.loadAds(AppSettings.nativeAdUnitId, requestParameters);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        // An empty list means nothing has loaded yet or no favorites exist, so a load starts.
        // Otherwise the existing rows are only redrawn, not reloaded.
        if (items.size() == 0) {

            LoadFavoritesTask task = new LoadFavoritesTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            int start = listView.getFirstVisiblePosition();
            for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++)
                refreshVisibleItem(i);
        }

        super.onResume();
    }

    // Clear the ads once they have been removed
    public void refreshAds() {
        // Acts only once ads are marked removed; clearAds drops the ad rows already placed and the
        // notify redraws the list without them.
        if (AppSettings.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be MainActivity or the cast below throws; section 2 is reported to it on
        // attach.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(2);
    }

    /**
     * results is a field, so each load needs a new task instance; AsyncTask also allows only one
     * execute per instance.
     */
    private class LoadFavoritesTask extends AsyncTask<String, Void, ArrayList<Manga>> {

        ArrayList<Manga> results = new ArrayList<Manga>();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(ArrayList<Manga> result) {

            updateList(result);
        }

        @Override
        protected ArrayList<Manga> doInBackground(String... params) {

            return loadFavorites(params);
        }

        protected ArrayList<Manga> loadFavorites(String... params) {
            try {

                // Titles are read in stored order. A title with no saved record, or whose record
                // has an empty url, is listed as a placeholder Manga carrying only the title, so
                // no favorite drops out of the list.
                ArrayList<String> recent = AppSettings.database(getActivity()).getStringList("FAVORITES");
                for (String favorite : recent) {
                    Manga manga = MangaStorage.load(favorite);
                    if (manga == null || manga.url.isEmpty()) {
                        manga = new Manga();
                        manga.title = favorite;
                        results.add(manga);
                    } else {
                        results.add(manga);
                    }
                }

                // The OTHER_SORT preference picks the order: 1 sorts by title, 2 by update date,
                // and the default 3 or any other value keeps stored order.
                switch (getContext().getSharedPreferences("MangaTurkishInfo", 0).getInt("OTHER_SORT", 3)) {
                    case 1:
                        //sort name
                        Comparator<Manga> sortByName = new Comparator<Manga>() {
                            @Override
                            public int compare(Manga item, Manga comparedItem) {
                                // Plain String.compareTo, so ordering is case-sensitive and
                                // uppercase letters sort before lowercase.
                                return item.title.compareTo(comparedItem.title);
                            }
                        };
                        Collections.sort(results, sortByName);
                        break;
                    case 2:
                        //sort date
                        Comparator<Manga> sortByDate = new Comparator<Manga>() {
                            // One timestamp per sort. Any updateDate that fails to parse takes
                            // this value, so such entries sort as if updated at the moment the
                            // sort began.
                            private final Date now = new Date();

                            @Override
                            public int compare(Manga item, Manga comparedItem) {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
                                Date lwuDate;
                                Date currentDate;
                                try {
                                    lwuDate = sdf.parse(item.updateDate);
                                } catch (ParseException e) {
                                    lwuDate = now;
                                    e.printStackTrace();
                                }
                                try {
                                    currentDate = sdf.parse(comparedItem.updateDate);
                                } catch (ParseException e) {
                                    currentDate = now;
                                    e.printStackTrace();
                                }
                                // Arguments are reversed so newer dates come first: when item was
                                // updated later than comparedItem, the result is negative and item
                                // is placed earlier.
                                return currentDate.compareTo(lwuDate);

                            }
                        };

                        Collections.sort(results, sortByDate);
                        break;
                    default:
                        break;
                }

            } catch (Exception ex) {
                {
                    // Any failure ends the load early. The titles gathered so far are still
                    // returned, unsorted if the failure came before the sort.
                    ex.printStackTrace();
                }
            }

            return results;
        }

        protected void updateList(ArrayList<Manga> result) {

            // Runs on the UI thread and replaces the contents wholesale. Only the first completed
            // load finds a footer to remove.
            items.clear();
            items.addAll(result);

            adapter.notifyDataSetChanged();

            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(loadingFooter);
            }
        }
    }
}
