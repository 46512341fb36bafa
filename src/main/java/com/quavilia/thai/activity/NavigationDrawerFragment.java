/*
 * The side navigation list: the five sections (Home, Favorites, Downloads, Recent, Settings), a
 * genres header and one row per genre of AppSettings.genres. Every selection goes to the hosting
 * activity through NavigationDrawerCallbacks; the Home section is selected at start.
 */
package com.quavilia.thai.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.thai.common.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavigationDrawerFragment extends Fragment {
    // rows before the genre rows: five sections and the genres header
    static final int GENRES_HEADER = 5;

    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View fragmentView;
    private ListView drawerList;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        List<String> rows = new ArrayList<>(Arrays.asList(getString(R.string.title_section1), getString(R.string.title_section2),
                getString(R.string.title_section3), getString(R.string.title_section4), getString(R.string.title_section5),
                getString(R.string.genres_name)));
        rows.addAll(Arrays.asList(AppSettings.genres));
        drawerList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, rows));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != GENRES_HEADER)
                    selectItem(position);
            }
        });
        selectItem(0);
        return drawerList;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        fragmentView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    private void selectItem(int position) {
        drawerList.setItemChecked(position, true);
        if (drawerLayout != null)
            drawerLayout.closeDrawer(fragmentView);
        if (callbacks != null)
            callbacks.onDrawerItemSelected(position, position > GENRES_HEADER ? AppSettings.genres[position - GENRES_HEADER - 1] : null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    public interface NavigationDrawerCallbacks {
        void onDrawerItemSelected(int position, String genre);
    }
}
