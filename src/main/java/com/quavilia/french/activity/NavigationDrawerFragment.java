/*
 * Builds and runs the app's side navigation drawer. onCreateView fills one flat list of rows: five
 * fixed sections, a genres header followed by genre rows from AppPrefs, then an alphabet header
 * followed by letter rows. It hands that list to the adapter together with icon, badge and
 * checked-position arrays, which the fragment later changes in place before calling
 * notifyDataSetChanged. Every selection goes through selectItem to the host activity, which
 * onAttach requires to implement NavigationDrawerCallbacks. The host calls setUp to attach the
 * DrawerLayout and action-bar toggle, and null checks let drawer calls run before that. When a
 * source is saved and the shared manga list is empty, a background task fetches, filters,
 * de-duplicates and sorts titles into AppPrefs.mangaList.
 */
package com.quavilia.french.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * The drawer is shown on launch until the user manually
     * expands it. This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * After the adapter is built, the fragment changes icons, badges and checkedPositions only by
     * writing their elements and then calling notifyDataSetChanged; it never assigns new arrays to
     * these fields.
     */
    private int[] icons;
    /**
     * Each row is a two-element array of display text and value. Fixed sections and headers carry
     * "0", genre rows carry the matching AppPrefs.sectionValues entry, and letter rows carry the
     * letter, or "Other" for "#".
     */
    private List<String[]> drawerItems;
    /**
     * Holds a single element: the index of the checked row, written when a selectable row is
     * clicked.
     */
    private int[] checkedPositions;
    /**
     * Has five slots, but only index 1 is ever written, by setBadgeCount.
     */
    private String[] badges;
    private com.quavilia.french.adapter.NavigationDrawerAdapter adapter;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private android.support.v4.app.ActionBarDrawerToggle drawerToggle;

    /**
     * All three stay null until setUp runs, which is why isDrawerOpen and selectItem test
     * drawerLayout before using it.
     */
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;

    /**
     * Row index into drawerItems for the current selection; it is stored into the Bundle by
     * onSaveInstanceState.
     */
    private int selectedPosition = 0;
    private boolean userLearnedDrawer;
    private boolean fromSavedInstanceState;
    /**
     * True from onPreExecute until onMangaListLoaded, so a view recreated while the fetch is
     * running does not start a second MangaListTask.
     */
    private boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false, so on first launch the drawer counts as not yet learned.
        userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    /**
     * A positive count is shown as text on row 1; zero or a negative count clears that badge by
     * storing null. Call this only after onCreateView, because badges and adapter are both created
     * there.
     */
    public void setBadgeCount(int count) {
        if (count > 0) {
            badges[1] = String.valueOf(count);
        } else {
            badges[1] = null;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer,
                container, false);
        // Header rows are recognised by their localized text and are never checked or selected.
        // Every other row updates checkedPositions and then goes through selectItem.
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    icons[0] = R.drawable.home_icon;
                    icons[1] = R.drawable.favorites_icon;
                    icons[2] = R.drawable.download_green;
                    icons[3] = R.drawable.recent_icon;
                    icons[4] = R.drawable.setting;
                } else if (position == 1) {
                    icons[0] = R.drawable.home_icon;
                    icons[1] = R.drawable.favorites_icon;
                    icons[2] = R.drawable.download_green;
                    icons[3] = R.drawable.recent_icon;
                    icons[4] = R.drawable.setting;
                } else if (position == 2) {
                    icons[0] = R.drawable.home_icon;
                    icons[1] = R.drawable.favorites_icon;
                    icons[2] = R.drawable.download_green;
                    icons[3] = R.drawable.recent_icon;
                    icons[4] = R.drawable.setting;
                } else if (position == 3) {
                    icons[0] = R.drawable.home_icon;
                    icons[1] = R.drawable.favorites_icon;
                    icons[2] = R.drawable.download_green;
                    icons[3] = R.drawable.recent_icon;
                    icons[4] = R.drawable.setting;
                }
                // Matching is case-insensitive against string resources. If position is beyond the
                // list, the size test fails and the else branch runs, so selectItem then reports a
                // null row.
                if (drawerItems.size() > position
                        && (drawerItems.get(position)[0].equalsIgnoreCase(getString(R.string.status_name))
                        || drawerItems.get(position)[0].equalsIgnoreCase(getString(R.string.genres_name))
                        || drawerItems.get(position)[0].equalsIgnoreCase(getString(R.string.alphabet_name)))) {
                    // Don't select these items
                } else {
                    // checkedPositions is written before notifyDataSetChanged so the adapter draws
                    // the check mark on the new row.
                    checkedPositions[0] = position;
                    adapter.notifyDataSetChanged();
                    selectItem(position);
                }
            }
        });

        // The listener above only writes these elements on a click, which comes after this method
        // returns, so assigning the array here still comes before any use.
        icons = new int[]{R.drawable.home_icon,
                R.drawable.favorites_icon,
                R.drawable.download_green,
                R.drawable.recent_icon,
                R.drawable.setting
        };

        // A position restored from saved state is kept. Otherwise the notification extra takes
        // priority. For example, a notification launch with a saved source of 3 still selects
        // row 1. Without an extra or a saved source, row 2 is selected.
        if (fromSavedInstanceState) {
            // selectedPosition already holds the value onCreate restored.
        } else if (getActivity().getIntent().getBooleanExtra("Notification", false)) {
            selectedPosition = 1;
        } else if (AppPrefs.hasSavedSource(getContext())) {
            selectedPosition = AppPrefs.getSection(getContext());
        } else {
            selectedPosition = 2;
        }

        checkedPositions = new int[]{selectedPosition};

        badges = new String[]{null, null, null, null, null};

        // The order of insertion fixes the positions: 0–4 are the fixed sections and 5 is the
        // genres header. With three section names, the genre rows are 6–8, the alphabet header is
        // 9 and the letters start at 10.
        drawerItems = new ArrayList<String[]>();
        drawerItems.add(new String[]{getString(R.string.title_section1), "0"});
        drawerItems.add(new String[]{getString(R.string.title_section2), "0"});
        drawerItems.add(new String[]{getString(R.string.title_section3), "0"});
        drawerItems.add(new String[]{getString(R.string.title_section4), "0"});
        drawerItems.add(new String[]{getString(R.string.title_section5), "0"});

        drawerItems.add(new String[]{getString(R.string.genres_name), "0"});

        List<String[]> genresAdapterDrawerItems = new ArrayList<String[]>();
        // Relies on sectionNames and sectionValues having matching order and at least equal
        // length, because index i pairs one name with one value.
        for (int i = 0; i < AppPrefs.sectionNames.length; i++) {
            genresAdapterDrawerItems.add(new String[]{AppPrefs.sectionNames[i], AppPrefs.sectionValues[i]});
        }
        drawerItems.addAll(genresAdapterDrawerItems);

        drawerItems.add(new String[]{getString(R.string.alphabet_name), "0"});

        List<String[]> alphabetDrawerItems = new ArrayList<String[]>();
        for (int i = 0; i < AppPrefs.alphabet.size(); i++) {
            String alpha = AppPrefs.alphabet.get(i);
            // "#" is displayed as it is, but its value becomes "Other"; every other letter uses
            // itself as its value.
            alphabetDrawerItems.add(new String[]{alpha, (alpha.equalsIgnoreCase("#") ? "Other" : alpha)});
        }
        drawerItems.addAll(alphabetDrawerItems);

        adapter = new com.quavilia.french.adapter.NavigationDrawerAdapter(getActivity(), drawerItems, badges, icons, checkedPositions);
        drawerListView.setAdapter(adapter);
        // Marks the starting row as checked before any click happens.
        drawerListView.setItemChecked(selectedPosition, true);

        // Fetches only when a source is saved, no task is running and the shared list is still
        // empty; otherwise the list already in AppPrefs is reused.
        if (AppPrefs.hasSavedSource(getContext()) && !isLoading && AppPrefs.mangaList.size() == 0) {
            new MangaListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Reports the starting selection to the host. callbacks is already set here because
        // onAttach runs before onCreateView in the fragment lifecycle.
        selectItem(selectedPosition);
        return drawerListView;
    }

    /**
     * Returns false whenever setUp has not yet supplied a DrawerLayout.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The fragment's own container view is looked up in the activity's layout, so the host
        // must call this after its content view holds that id.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // getActionBar casts the host to AppCompatActivity, and the calls below need a non-null
        // support action bar.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.mipmap.ic_drawer);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new android.support.v4.app.ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                this.drawerLayout,                    /* DrawerLayout object */
                R.mipmap.ic_drawer,             /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,    /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close    /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can finish closing after the fragment is detached, when getActivity
                // would return null; returning early avoids touching it.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The flag is kept in memory and written with commit, so setUp skips the automatic
                // opening on every later launch.
                if (!userLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            this.drawerLayout.openDrawer(fragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Registering the toggle as the drawer listener is what makes the onDrawerOpened and
        // onDrawerClosed overrides above run.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Records the position, checks the list row, calls the drawer layout with the container view,
     * then passes the row's array to the host, or null when the position is outside drawerItems.
     * Each step is null-guarded, so the method works before setUp and after onDetach.
     */
    private void selectItem(int position) {
        selectedPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (callbacks != null) {
            if (drawerItems != null && drawerItems.size() > position) {
                callbacks.onItemSelected(position, drawerItems.get(position));
            } else {
                callbacks.onItemSelected(position, null);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails at attach time, so a host without the interface is caught at once and not
        // on the first selection.
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a selectItem call after detaching skips the host instead of calling an
        // activity that has gone.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selected position is saved; the rows themselves are rebuilt in onCreateView.
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // restoreActionBar, which controls the top-left area of the action bar.
        if (drawerLayout != null && isDrawerOpen()) {
            // The global menu is added only while the drawer is open, and the title is reset to
            // the app name at the same time.
            inflater.inflate(R.menu.global, menu);
            restoreActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets first claim on the home button so it can open or close the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onItemSelected(int position, String[] menuItem);
    }

    /**
     * Runs on the thread pool. loadMangaList does the network and filtering work in the
     * background, and onMangaListLoaded then replaces AppPrefs.mangaList on the main thread.
     */
    private class MangaListTask extends AsyncTask<String, Void, List<MangaInfo>> {

        private Context appContext;

        @Override
        protected void onPreExecute() {
            isLoading = true;
            appContext = getActivity().getApplicationContext();
            super.onPreExecute();
        }

        @Override
        protected List<MangaInfo> doInBackground(String... params) {
            return loadMangaList(params);
        }

        @Override
        protected void onPostExecute(final List<MangaInfo> result) {
            onMangaListLoaded(result);
        }

        protected List<MangaInfo> loadMangaList(String... params) {
            // Called before the AppPrefs collections are read below.
            AppPrefs.loadSettings();

            List<MangaInfo> mangaList = new ArrayList<>();
            TelephonyManager telManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCodeValue = telManager.getNetworkCountryIso();
            SharedPreferences sharedPreference = appContext.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
            String Email = sharedPreference.getString("Email", "");

            // Checked again in the background. If the shared list has been filled since the task
            // started, that same list object is returned and no fetch is made.
            if (AppPrefs.mangaList.size() == 0) {
                try {
                    // Waits up to 60 seconds. Any failure is caught and printed, so a network
                    // error leaves only the extra entries below.
                    Document doc = Jsoup.connect("https://www.mangakawaii.com/changeMangaList?type=text").timeout(60000).get();

                    Element content = doc.body();

                    Elements detail = content.getElementsByTag("a");

                    for (Element element : detail) {
                        MangaInfo mangaInfo = new MangaInfo();
                        mangaInfo.title = element.text().trim();
                        mangaInfo.url = element.attr("href").trim();

                        // jsoup's attr returns an empty string for a missing href, so anchors
                        // without a link are skipped.
                        if (mangaInfo.url == null || mangaInfo.url.isEmpty()) {
                            continue;
                        }

                        // Relative hrefs get the site's origin put in front; for example,
                        // "/manga/x" becomes origin plus "/manga/x".
                        if (!mangaInfo.url.startsWith("http")) {
                            mangaInfo.url = "https://www.mangakawaii.com" + mangaInfo.url; // Make the url a valid one
                        }

                        // Restricted titles are dropped only when no Email is stored and the
                        // network country is "FR" in any case. The title match is an exact,
                        // case-sensitive containment test.
                        if ((Email.isEmpty() && "FR".equalsIgnoreCase(countryCodeValue)) && AppPrefs.restrictedTitles.contains(mangaInfo.title)) {
                            continue;
                        }

                        mangaList.add(mangaInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Each extra entry is added unless a title already in the list matches it
                    // ignoring case. For example, "NARUTO" is not added again when "Naruto" was
                    // fetched.
                    for (String[] entry : AppPrefs.extraEntries) {
                        MangaInfo mangaInfo = new MangaInfo();
                        mangaInfo.title = entry[0];
                        mangaInfo.url = entry[1];

                        if ((Email.isEmpty() && "FR".equalsIgnoreCase(countryCodeValue)) && AppPrefs.restrictedTitles.contains(mangaInfo.title)) {
                            continue;
                        }

                        boolean isFound = false;
                        for (MangaInfo mangaInfo1 : mangaList) {
                            if (mangaInfo1.title.equalsIgnoreCase(mangaInfo.title)) {
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            mangaList.add(mangaInfo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mangaList = AppPrefs.mangaList;
            }

            return mangaList;
        }

        protected void onMangaListLoaded(final List<MangaInfo> mangaList) {
            isLoading = false;
            // An empty result, for instance from a failed fetch with no extras, leaves the shared
            // list as it was.
            if (mangaList.size() == 0) {
                return;
            }

            // The set removes duplicates as judged by MangaInfo's equals and hashCode. The copy
            // must happen before clear, because mangaList can be AppPrefs.mangaList itself.
            Set<MangaInfo> set = new HashSet<>();
            set.addAll(mangaList);

            AppPrefs.mangaList.clear();
            AppPrefs.mangaList.addAll(set);
            // String.compareTo is case-sensitive and compares by UTF-16 code units, so "Zeta"
            // sorts before "alpha".
            Collections.sort(AppPrefs.mangaList, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareByTitle((MangaInfo) o1, (MangaInfo) o2);
                }

                public int compareByTitle(MangaInfo a, MangaInfo b) {
                    return a.title.compareTo(b.title);
                }
            });
        }
    }
}
