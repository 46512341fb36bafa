/*
 * Builds and drives the side navigation list: onCreateView fills a ListView with five fixed
 * sections, a genres header and one row per entry of AppConfig.genres, picks the starting row, and
 * reports every selection to the hosting activity through NavigationDrawerCallbacks, which
 * onAttach requires the activity to implement. The host calls setUp to wire the DrawerLayout, its
 * toggle and the action-bar icon; until then selectItem skips closing the drawer. The icons,
 * badges and selectedHolder arrays are handed to NavigationAdapter and later written in place,
 * each write followed by notifyDataSetChanged. When the network is connected, a background task
 * fills the shared AppConfig.mangaList from a web page.
 */
package com.quavilia.polish.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.polish.adapter.NavigationAdapter;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.Manga;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NavigationDrawerFragment extends Fragment {
    /**
     * Hosting activity, cast in onAttach and cleared in onDetach; selectItem only reports a
     * selection while it is non-null.
     */
    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private View drawerView;

    /**
     * Mirrors the navigation_drawer_learned preference; while false, setUp opens the drawer once
     * and onDrawerOpened stores true.
     */
    private boolean drawerLearned;
    private boolean fromSavedState;
    /**
     * Index of the selected row, written to the bundle by onSaveInstanceState and recomputed in
     * onCreateView from the launching intent and the default-screen setting.
     */
    private int currentPosition = 0;

    /**
     * Each entry is {label, value}: the first six rows carry "0" as value, genre rows repeat the
     * genre name, and the whole array is passed to onDrawerItemSelected.
     */
    private List<String[]> menuItems;
    private int[] icons;
    /**
     * One-element array holding the highlighted row; it is the same instance given to the adapter,
     * so the click listener changes the highlight by writing index 0 and notifying.
     */
    private int[] selectedHolder;
    /**
     * Badge text for the first five rows, null meaning no badge; only index 1 is ever written, by
     * setBadgeCount.
     */
    private String[] badges;
    private NavigationAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        drawerLearned = sp.getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            // Same key that onSaveInstanceState writes.
            currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            fromSavedState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, so the home icon would not reach drawerToggle.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout root is the ListView itself, and it is the view this method returns.
        drawerList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 5 is the genres header added below, so tapping it changes neither the
                // highlight nor the host's content.
                if(position!=5){
                    if(position==0){
                        // The listener only fires after onCreateView has finished, so icons,
                        // selectedHolder and adapter are already assigned when these lines run.
                        icons[0] = R.drawable.home_icon;
                        icons[1] = R.drawable.favorites_icon;
                        icons[2] = R.drawable.download_green;
                        icons[3] = R.drawable.recent_icon;
                        icons[4] = R.drawable.setting;
                    } else if(position==1){
                        icons[0] = R.drawable.home_icon;
                        icons[1] = R.drawable.favorites_icon;
                        icons[2] = R.drawable.download_green;
                        icons[3] = R.drawable.recent_icon;
                        icons[4] = R.drawable.setting;
                    } else if(position==2){
                        icons[0] = R.drawable.home_icon;
                        icons[1] = R.drawable.favorites_icon;
                        icons[2] = R.drawable.download_green;
                        icons[3] = R.drawable.recent_icon;
                        icons[4] = R.drawable.setting;
                    } else if(position==3) {
                        icons[0] = R.drawable.home_icon;
                        icons[1] = R.drawable.favorites_icon;
                        icons[2] = R.drawable.download_green;
                        icons[3] = R.drawable.recent_icon;
                        icons[4] = R.drawable.setting;
                    }
                    selectedHolder[0]=position;
                    adapter.notifyDataSetChanged();

                    // Genre rows (position 6 and up) fall through the icon branches but still move
                    // the highlight and reach the host with their genre name.
                    selectItem(position);
                }
            }
        });

        icons = new int[] { R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting };
        // Start row precedence: a launching intent with Notification=true selects row 1; otherwise
        // the default screen from AppConfig while the network is connected; otherwise row 2
        // (Downloads), which can be read offline.
        if (getActivity().getIntent().getBooleanExtra("Notification", false)){
            currentPosition = 1;
        }else {
            if (AppConfig.isNetworkConnected(getContext())) {
                currentPosition=AppConfig.getDefaultScreen(getContext());
            }
            else{
                currentPosition=2;
            }
        }

        selectedHolder = new int[1];
        selectedHolder[0] = currentPosition;

        // Five nulls, so no row shows a badge until setBadgeCount is called.
        badges = new String[] { null, null, null, null, null };

        menuItems = new ArrayList<String[]>();
        menuItems.add(new String[] { getString(R.string.title_section1), "0" });
        menuItems.add(new String[] { getString(R.string.title_section2), "0" });
        menuItems.add(new String[] { getString(R.string.title_section3), "0" });
        menuItems.add(new String[] { getString(R.string.title_section4), "0" });
        menuItems.add(new String[] { getString(R.string.title_section5), "0" });
        menuItems.add(new String[] { getString(R.string.genres_name), "0" });
        // Genre rows use the genre string as both label and value, so the host receives it in
        // menuItem[1].
        List<String[]> genres = new ArrayList<>();
        for (String item : AppConfig.genres) {
            genres.add(new String[]{item, item});
        }
        menuItems.addAll(genres);

        // The icons, badges and selectedHolder instances passed here are the ones the click
        // listener and setBadgeCount later mutate before calling notifyDataSetChanged.
        adapter = new NavigationAdapter(getActivity(), menuItems, badges, icons, selectedHolder);
        drawerList.setAdapter(adapter);
        drawerList.setItemChecked(currentPosition, true);

        // The list download only starts when the network is connected; its result lands in
        // AppConfig.mangaList, not in this fragment.
        if (AppConfig.isNetworkConnected(getContext()))   {
            new MangaListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

        // Reports the start row to the host at once; selectItem null-checks drawerLayout because
        // setUp may not have supplied it yet.
        selectItem(currentPosition);

        return drawerList;
    }

    /**
     * Shows the count on row 1; zero or a negative number clears the badge by storing null.
     */
    public void setBadgeCount(int nrUnreadMessages) {
        if (nrUnreadMessages > 0) {
            badges[1] = String.valueOf(nrUnreadMessages);
        } else {
            badges[1] = null;
        }
        adapter.notifyDataSetChanged();
    }

    public boolean isDrawerOpen() {
        // Stays false until setUp has supplied a DrawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * fragmentId is the id of the view holding this fragment in the activity layout. The host must
     * be an AppCompatActivity with a support action bar, because getActionBar casts the activity
     * and its result is used without a null check.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        final ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.ic_drawer);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.mipmap.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // isAdded stops the callback from using getActivity after the fragment has left
                // its activity, when it would be null.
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

                // The first open marks the drawer as learned in memory and with a synchronous
                // commit to preferences, so later launches no longer auto-open it.
                if (!drawerLearned) {
                    drawerLearned = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).commit();
                }
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!drawerLearned && !fromSavedState) {
            drawerLayout.openDrawer(drawerView);
        }

        // Defer code dependent on restoration of previous instance state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Registering the toggle as the listener is what makes the onDrawerOpened and
        // onDrawerClosed overrides above run.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Common selection path for clicks and the initial row: records the position, checks the row,
     * closes the drawer if setUp ran, then passes the host the {label, value} pair. A position
     * past the end of menuItems reaches the host with null.
     */
    private void selectItem(int position) {
        currentPosition = position;
        if (drawerList != null) {
            drawerList.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            if (menuItems != null && menuItems.size() > position) {
                callbacks.onDrawerItemSelected(position, menuItems.get(position));
            } else {
                callbacks.onDrawerItemSelected(position, null);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a readable message, so a host lacking the interface
            // fails at attach time rather than on the first selection.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem stops calling into an activity the fragment no longer belongs to.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("selected_navigation_drawer_position", currentPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only show items in the action bar relevant to this screen
        // if the drawer is not showing. Otherwise, let the drawer
        // decide what to show in the action bar.
        if (drawerLayout != null && isDrawerOpen()) {
            // This runs again whenever the drawer opens or closes, because both toggle callbacks
            // invalidate the options menu.
            inflater.inflate(R.menu.global, menu);
            setUpActionBarTitle();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home icon tap by opening or closing the drawer; other items fall
        // through to the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setUpActionBarTitle() {
        // If the drawer is opened, show the global app name, not tied to the current content.
        ActionBar ab = getActionBar();
        ab.setDisplayShowTitleEnabled(true);
        // Standard mode drops any tab or list navigation previously set on the shared action bar.
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        // Assumes the host is an AppCompatActivity; the result is null if its theme provides no
        // action bar.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onDrawerItemSelected(int position, String[] menuItem);
    }

    /**
     * Fills the shared AppConfig.mangaList in the background and returns nothing, so no UI is
     * refreshed when it finishes.
     */
    private class MangaListTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadMangaList((String[]) objects);
        }

        protected Void loadMangaList(String... strings) {
            // Skips the download whenever the shared list already holds entries, for example after
            // SearchActivity has loaded it.
            synchronized (NavigationDrawerFragment.class) {
            if (AppConfig.mangaList.size() == 0) {
                try {
                    Document doc = Jsoup.connect("https://manga-skan.pl/manga-list.html?listType=allABC").timeout(60000).get();
                    // Takes the links inside the first element with class row; if none exists,
                    // first() returns null and the resulting exception is caught below, keeping
                    // whatever entries were already added.
                    Elements mangaList = doc.body().getElementsByClass("row").first().getElementsByTag("a");
                    for (Element element : mangaList) {
                        Manga manga = new Manga();
                        manga.title = element.ownText().trim();
                        manga.url = element.attr("href");
                        // Links without an href are skipped; relative ones are prefixed with the
                        // same site root used for the request, so a value such as manga/x.html
                        // becomes an absolute URL.
                        if (manga.url == null || manga.url.isEmpty()) {
                            continue;
                        }
                        if (!manga.url.startsWith("http://") && !manga.url.startsWith("https://")) {
                            manga.url = "https://manga-skan.pl/" + manga.url;
                        }
                        AppConfig.mangaList.add(manga);
                    }
                } catch (Exception ex) {
                    // Network and parse errors are only logged, so the shared list may stay empty
                    // or partly filled.
                    ex.printStackTrace();
                }
            }
            }
            return null;
        }
    }
}
