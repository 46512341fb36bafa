/*
 * Builds the navigation drawer list of five fixed sections plus a genres entry, and appends genres
 * scraped from the web once they arrive. onCreateView picks the starting section, and selectItem
 * reports every choice to the host activity through NavigationDrawerCallbacks; onAttach requires
 * the host to implement that interface. setUp must be called by the host to bind the DrawerLayout
 * and create the action bar toggle, which the configuration and menu callbacks use.
 * selectionHolder, badges and icons are arrays shared with DrawerAdapter, so changing their
 * elements and calling notifyDataSetChanged updates the drawer. GenreFetchTask downloads the genre
 * list on a pool thread and adds its entries on the UI thread.
 */
package com.quavilia.arabic.activity;

import android.app.Activity;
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

import com.quavilia.arabic.adapter.DrawerAdapter;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NavigationDrawerFragment extends Fragment {
    
    /**
     * The host activity receives the chosen index and its navigationItems entry, which is null
     * when the index is past the list.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position, String[] item);
    }
    
    private NavigationDrawerCallbacks callbacks;

    private ActionBarDrawerToggle drawerToggle;
    
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private View fragmentContainerView;
    
    private int currentPosition = 0;
    private boolean fromSavedInstanceState;
    private boolean userLearnedDrawer;
    /**
     * A one-element array handed to DrawerAdapter, so writing element 0 changes the selection the
     * adapter sees without building a new adapter.
     */
    private int[] selectionHolder;
    private String[] badges;
    private List<String[]> navigationItems;
    private DrawerAdapter drawerAdapter;
    private int[] icons;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Loaded before any view exists so setUp can decide whether to act on the drawer.
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);
        
        if (savedInstanceState != null) {
            // A saved position replaces the default 0 here, and onCreateView keeps it.
            currentPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedInstanceState = true;
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks at index 5, the genres entry, do nothing; every other index, genres
                // included, updates the highlight and is passed to selectItem.
                if (position != 5) {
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
                    selectionHolder[0] = position;
                    drawerAdapter.notifyDataSetChanged();
                    selectItem(position);
                }
            }
        });
        
        // Allocated after the click listener is set but before any click can arrive, and shared
        // with DrawerAdapter by reference.
        icons = new int[] {R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting};
        // Starting section: the restored one when recreated, index 1 when launched with the
        // "Notification" extra, otherwise the saved position when online and index 2 when offline.
        if (fromSavedInstanceState) {
            // Keeps the position onCreate restored.
        } else if (getActivity().getIntent().getBooleanExtra("Notification", false)) {
            currentPosition = 1;
        } else if (AppPrefs.isConnected(getContext())) {
            currentPosition = AppPrefs.getSavedPosition(getContext());
        } else {
            currentPosition = 2;
        }
        selectionHolder = new int[] {currentPosition};
        // One slot per fixed section; only index 1 is ever set, by setBadgeCount.
        badges = new String[] {null, null, null, null, null};
        
        // Each entry is {title, value}. The six fixed entries use "0", and genre entries hold the
        // tag value from the page link, so genres follow from index 6 on.
        navigationItems = new ArrayList<String[]>();
        navigationItems.add(new String[] {getString(R.string.title_section1), "0"});
        navigationItems.add(new String[] {getString(R.string.title_section2), "0"});
        navigationItems.add(new String[] {getString(R.string.title_section3), "0"});
        navigationItems.add(new String[] {getString(R.string.title_section4), "0"});
        navigationItems.add(new String[] {getString(R.string.title_section5), "0"});
        navigationItems.add(new String[] {getString(R.string.genres_name), "0"});

        drawerAdapter = new DrawerAdapter(getActivity(), navigationItems, badges, icons, selectionHolder);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setItemChecked(currentPosition, true);
        
        if (AppPrefs.isConnected(getContext())) {
            // Fetched only when online; onCreateOptionsMenu tries again later if the list still
            // holds only the six fixed entries.
            new GenreFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
        // Reports the starting section to the host right away, before setUp may have run, so the
        // drawerLayout check inside is needed.
        selectItem(currentPosition);
        return drawerList;
    }
    
    public void setBadgeCount(int downloadCount) {
        // A count of 0 or less clears the badge instead of showing "0".
        if (downloadCount > 0) {
            badges[1] = String.valueOf(downloadCount);
        } else {
            badges[1] = null;
        }
        drawerAdapter.notifyDataSetChanged();
    }
    
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }
    
    /**
     * Must be called before onConfigurationChanged or onOptionsItemSelected, which use
     * drawerToggle without a null check.
     */
    public void setUp(int id, DrawerLayout drawerLayout) {
        fragmentContainerView = getActivity().findViewById(id);
        this.drawerLayout = drawerLayout;
        
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.mipmap.ic_drawer);
        
        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout,
                    R.mipmap.ic_drawer, R.string.navigation_drawer_open,  R.string.navigation_drawer_close) {
            
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                
                // The drawer can close after the fragment is detached, when getActivity() would be
                // null.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }
            
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                
                if (!isAdded()) {
                    return;
                }
                if (!userLearnedDrawer) {
                    // Set once and written with commit, so later launches read true in onCreate.
                    userLearnedDrawer = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean(PREF_USER_LEARNED_DRAWER, true)
                            .commit();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
            
        };
        
        // Depends on userLearnedDrawer, which onDrawerOpened sets and persists.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            this.drawerLayout.openDrawer(fragmentContainerView);
        }

        // Posted so syncState runs after the current layout and state restore have finished.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        
        this.drawerLayout.setDrawerListener(drawerToggle);
    }
    
    private void selectItem(int position) {
        currentPosition = position;
        
        if (drawerList != null) {
            drawerList.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (callbacks != null) {
            // Guards against an index past the list, for example a saved position larger than the
            // current item count.
            if (navigationItems != null && navigationItems.size() > position) {
                callbacks.onNavigationDrawerItemSelected(position, navigationItems.get(position));
            } else {
                callbacks.onNavigationDrawerItemSelected(position, null);
            }
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // Fails attachment early if the host cannot receive selections.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem skips the callback after detach.
        callbacks = null;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back.
        outState.putInt(STATE_SELECTED_POSITION, currentPosition);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            restoreActionBar();
            // Retries the genre fetch each time the menu is built with the drawer open, until
            // genres have been appended past the six fixed entries.
            if (navigationItems.size() <= 6 && AppPrefs.isConnected(getContext())) {
                new GenreFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void restoreActionBar() {
        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }
    
    private ActionBar getActionBarCompat() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }
    
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    
    private class GenreFetchTask extends AsyncTask {
        
        @Override
        protected Object doInBackground(Object[] args) {
            return fetchGenres((String[]) args);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            showGenres((List<String[]>) result);
        }
        
        protected List<String[]> fetchGenres(String... params) {
            List<String[]> genres = new ArrayList<String[]>();
            
            try {
                Document doc = Jsoup.connect("http://www.manga.ae/manga").timeout(15 * 1000).get();

                Element body = doc.body();
                // Takes the links under the last "order" element inside the element with id
                // "filter"; a missing element throws and is caught below.
                Elements elements = body.getElementsByAttributeValue("id", "filter").first()
                                        .getElementsByClass("order").last().getElementsByTag("a");
                for (Element node : elements) {
                    // Genre name and the tag value taken from the link
                    String[] genre = new String[] {
                        node.ownText().trim(),
                        node.attr("href").replaceAll("\\|.*", "").replaceAll(".*tag:", "")
                    };
                    genres.add(genre);
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Returns whatever was collected before any failure, possibly an empty list, never
            // null.
            return genres;
        }
        
        protected void showGenres(List<String[]> genres) {
            if (genres != null) {
                // Appends only while the six fixed entries stand alone, so a second finished fetch
                // adds nothing.
                if (navigationItems.size() <= 6) {
                    navigationItems.addAll(genres);
                }
            }
            
            if (drawerAdapter != null) {
                drawerAdapter.notifyDataSetChanged();
            }
        }
        
    }
}
