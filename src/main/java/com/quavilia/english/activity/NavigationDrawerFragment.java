/*
 * Drives a side navigation list made of fixed sections, a status header with two status entries, a
 * genres header followed by genre names, and an alphabet header followed by index letters. A
 * tapped row is passed, with its position and text, to the host activity, which must implement
 * NavigationDrawerCallbacks; onAttach stores the host and onDetach clears it. onCreate restores
 * the last position, and onCreateView builds the list and selects the starting row. The host must
 * then call setUp to connect the DrawerLayout and the action bar toggle; until it does, selecting
 * a row cannot close the drawer. A preference records whether the user has opened the drawer, so
 * the drawer opens by itself only before that.
 */
package com.quavilia.english.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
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

import com.quavilia.english.adapter.DrawerAdapter;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavigationDrawerFragment extends Fragment {
    /**
     * Last selected list position; onSaveInstanceState saves it and onCreate restores it.
     */
    private int currentPosition = 0;
    private DrawerAdapter adapter;
    private NavigationDrawerCallbacks callbacks;
    /**
     * Once true, setUp stops opening the drawer by itself.
     */
    private boolean userLearnedDrawer;
    /**
     * True after a restore, so onCreateView keeps the restored position and setUp leaves the
     * drawer closed.
     */
    private boolean fromSavedInstanceState;
    private String[] sectionTitles;
    /**
     * One badge text for each main section; null means no badge.
     */
    private String[] badges;
    /**
     * One-element array given to the adapter; changing its element rather than replacing the array
     * keeps the adapter's reference current.
     */
    private int[] selectedItem;
    private int[] icons;
    /**
     * Holds sectionTitles, then the genres, the alphabet header and alphabetIndex, in that order,
     * so a row's position is directly an index into this list.
     */
    private List<String> items;
    private ListView drawerListView;
    private View fragmentContainerView;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any view exists, so setUp can decide whether to open the drawer.
        this.userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            this.currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            this.fromSavedInstanceState = true;
        }
    }

    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        this.drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Positions 0 to 3 write the five default icons into the same array the adapter
                // was given.
                if (position == 0) {
                    NavigationDrawerFragment.this.icons[0] = R.drawable.home_icon;
                    NavigationDrawerFragment.this.icons[1] = R.drawable.favorites_icon;
                    NavigationDrawerFragment.this.icons[2] = R.drawable.download_green;
                    NavigationDrawerFragment.this.icons[3] = R.drawable.recent_icon;
                    NavigationDrawerFragment.this.icons[4] = R.drawable.setting;
                } else if (position == 1) {
                    NavigationDrawerFragment.this.icons[0] = R.drawable.home_icon;
                    NavigationDrawerFragment.this.icons[1] = R.drawable.favorites_icon;
                    NavigationDrawerFragment.this.icons[2] = R.drawable.download_green;
                    NavigationDrawerFragment.this.icons[3] = R.drawable.recent_icon;
                    NavigationDrawerFragment.this.icons[4] = R.drawable.setting;
                } else if (position == 2) {
                    NavigationDrawerFragment.this.icons[0] = R.drawable.home_icon;
                    NavigationDrawerFragment.this.icons[1] = R.drawable.favorites_icon;
                    NavigationDrawerFragment.this.icons[2] = R.drawable.download_green;
                    NavigationDrawerFragment.this.icons[3] = R.drawable.recent_icon;
                    NavigationDrawerFragment.this.icons[4] = R.drawable.setting;
                } else if (position == 3) {
                    NavigationDrawerFragment.this.icons[0] = R.drawable.home_icon;
                    NavigationDrawerFragment.this.icons[1] = R.drawable.favorites_icon;
                    NavigationDrawerFragment.this.icons[2] = R.drawable.download_green;
                    NavigationDrawerFragment.this.icons[3] = R.drawable.recent_icon;
                    NavigationDrawerFragment.this.icons[4] = R.drawable.setting;
                }
                // Header rows (status, genres, alphabet) are not selectable
                if (NavigationDrawerFragment.this.items.size() <= position || (!NavigationDrawerFragment.this.items.get(position).equalsIgnoreCase(NavigationDrawerFragment.this.getString(R.string.status_name)) && !NavigationDrawerFragment.this.items.get(position).equalsIgnoreCase(NavigationDrawerFragment.this.getString(R.string.genres_name)) && !NavigationDrawerFragment.this.items.get(position).equalsIgnoreCase(NavigationDrawerFragment.this.getString(R.string.alphabet_name)))) {
                    NavigationDrawerFragment.this.selectedItem[0] = position;
                    NavigationDrawerFragment.this.adapter.notifyDataSetChanged();
                    NavigationDrawerFragment.this.selectItem(position);
                }
            }
        });
        // Nine entries: five sections (indices 0 to 4), the status header (5), completed (6),
        // ongoing (7) and the genres header (8).
        this.sectionTitles = new String[]{this.getString(R.string.title_section1), this.getString(R.string.title_section2), this.getString(R.string.title_section3), this.getString(R.string.title_section4), this.getString(R.string.title_section5), this.getString(R.string.status_name), this.getString(R.string.status_name_completed), this.getString(R.string.status_name_ongoing), this.getString(R.string.genres_name)};
        // Five icons, one for each main section.
        this.icons = new int[]{R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting};

        if (this.fromSavedInstanceState) {
            // Keeps the position onCreate restored.
        } else if (this.getActivity().getIntent().getBooleanExtra("Notification", false)) {
            this.currentPosition = 1;
        } else if (MangaUtils.isNetworkConnected(this.getContext())) {
            this.currentPosition = MangaUtils.getDefaultScreen(this.getContext());
        } else {
            this.currentPosition = 2;
        }
        this.selectedItem = new int[]{this.currentPosition};
        // Five badge slots to match the five main sections; setBadgeCount sets only slot 1.
        this.badges = new String[]{null, null, null, null, null};
        (this.items = new ArrayList<String>(Arrays.asList(this.sectionTitles))).addAll(MangaUtils.genreList);
        this.items.add(this.getString(R.string.alphabet_name));
        this.items.addAll(MangaUtils.alphabetIndex);
        this.adapter = new DrawerAdapter(this.getActivity(), this.items, this.badges, this.icons, this.selectedItem);
        this.drawerListView.setAdapter(this.adapter);
        // drawerLayout may still be null here if setUp has not run, and selectItem checks for
        // that.
        this.drawerListView.setItemChecked(this.currentPosition, true);
        this.selectItem(this.currentPosition);
        return this.drawerListView;
    }

    /**
     * Only the section at index 1 shows a count; zero or a negative count clears it.
     */
    public void setBadgeCount(final int count) {
        if (count > 0) {
            this.badges[1] = String.valueOf(count);
        } else {
            this.badges[1] = null;
        }
        this.adapter.notifyDataSetChanged();
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied a layout.
        return this.drawerLayout != null && this.drawerLayout.isDrawerOpen(this.fragmentContainerView);
    }

    /**
     * fragmentId must identify the view that holds this fragment inside the DrawerLayout, because
     * openDrawer, closeDrawer and isDrawerOpen all act on that view.
     */
    public void setUp(final int fragmentId, final DrawerLayout drawerLayout) {
        this.fragmentContainerView = this.getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, 8388611);
        final ActionBar actionBar = this.getToolbarActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.mipmap.ic_drawer);
        // Both callbacks invalidate the options menu so that onCreateOptionsMenu runs again and
        // reflects whether the drawer is open; isAdded skips this once the fragment is no longer
        // attached.
        this.drawerToggle = new ActionBarDrawerToggle(this.getActivity(), this.drawerLayout, R.mipmap.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
                if (NavigationDrawerFragment.this.isAdded()) {
                    NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
                }
            }

            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
                if (NavigationDrawerFragment.this.isAdded()) {
                    // The first opening stores the flag, so later launches skip the automatic
                    // opening.
                    if (!NavigationDrawerFragment.this.userLearnedDrawer) {
                        NavigationDrawerFragment.this.userLearnedDrawer = true;
                        PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity()).edit().putBoolean("navigation_drawer_learned", true).commit();
                    }
                    NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
                }
            }
        };
        // Opens the drawer on the first run so the user sees it, but not after the fragment is
        // recreated.
        if (!this.userLearnedDrawer && !this.fromSavedInstanceState) {
            this.drawerLayout.openDrawer(this.fragmentContainerView);
        }
        // syncState is posted so it runs after the layout settles, and the toggle indicator then
        // matches the drawer's current state.
        this.drawerLayout.post(new Runnable() {
            public void run() {
                NavigationDrawerFragment.this.drawerToggle.syncState();
            }
        });
        this.drawerLayout.setDrawerListener(this.drawerToggle);
    }

    private void selectItem(final int position) {
        // Stored first, so onSaveInstanceState saves the new position even when there is no host
        // to notify.
        this.currentPosition = position;
        if (this.drawerListView != null) {
            this.drawerListView.setItemChecked(position, true);
        }
        if (this.drawerLayout != null) {
            this.drawerLayout.closeDrawer(this.fragmentContainerView);
        }
        // callbacks is null after onDetach; the selection is then only recorded.
        if (this.callbacks != null) {
            // A position past the end of items reports an empty title instead of throwing.
            if (this.items != null && this.items.size() > position) {
                this.callbacks.onNavigationDrawerItemSelected(position, this.items.get(position));
            } else {
                this.callbacks.onNavigationDrawerItemSelected(position, "");
            }
        }
    }

    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, at attach time, with a
            // clear message rather than later at the first selection.
            this.callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    public void onDetach() {
        super.onDetach();
        this.callbacks = null;
    }

    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", this.currentPosition);
    }

    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The global menu and the app title appear only while the drawer is open; otherwise the
        // host activity supplies its own menu.
        if (this.drawerLayout != null && this.isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            this.restoreActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        // Lets the toggle handle the home button tap, opening or closing the drawer, before normal
        // handling runs.
        return this.drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    private void restoreActionBar() {
        final ActionBar actionBar = this.getToolbarActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(0);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getToolbarActionBar() {
        return ((AppCompatActivity) this.getActivity()).getSupportActionBar();
    }

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position, String title);
    }
}
