package com.quavilia.italian.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavilia.italian.adapter.DrawerListAdapter;
import com.quavilia.italian.common.AppConfig;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The drawer: 0 Home, 1 Favorites (with the count of favourites that have new chapters), 2 Downloads,
// 3 Recent, 4 Settings, the "Genres" heading and then the site's genre and status filters.
public class NavigationDrawerFragment extends Fragment {
    private NavigationDrawerCallbacks callbacks;
    private ListView drawerList;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerListAdapter drawerAdapter;
    private final List<String[]> rows = new ArrayList<>();
    private final String[] badges = new String[5];
    private final int[] selected = {0};

    public interface NavigationDrawerCallbacks {
        void onDrawerItemSelected(int position, String[] filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        drawerList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        rows.clear();
        for (int title : new int[]{R.string.title_section1, R.string.title_section2, R.string.title_section3,
                R.string.title_section4, R.string.title_section5, R.string.genres_name})
            rows.add(new String[]{getString(title), ""});
        rows.addAll(Arrays.asList(AppConfig.filters));
        int[] icons = {R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting};
        drawerAdapter = new DrawerListAdapter(getActivity(), rows, badges, icons, selected);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != 5)
                    selectItem(position);
            }
        });
        selectItem(savedInstanceState == null ? 0 : savedInstanceState.getInt("selected_navigation_drawer_position"));
        return drawerList;
    }

    public void setBadge(int count) {
        badges[1] = count > 0 ? String.valueOf(count) : null;
        drawerAdapter.notifyDataSetChanged();
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public void setUp(int fragmentId, DrawerLayout layout) {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        drawerLayout = layout;
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.mipmap.ic_drawer,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (isAdded())
                    getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (isAdded())
                    getActivity().supportInvalidateOptionsMenu();
            }
        };
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false)) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("navigation_drawer_learned", true).apply();
            drawerLayout.openDrawer(fragmentContainerView);
        }
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        drawerLayout.setDrawerListener(drawerToggle);
    }

    private void selectItem(int position) {
        selected[0] = position;
        drawerList.setItemChecked(position, true);
        drawerAdapter.notifyDataSetChanged();
        if (drawerLayout != null)
            drawerLayout.closeDrawer(fragmentContainerView);
        if (callbacks != null)
            callbacks.onDrawerItemSelected(position, rows.get(position));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selected[0]);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }
}
