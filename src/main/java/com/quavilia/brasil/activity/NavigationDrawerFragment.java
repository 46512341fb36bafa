package com.quavilia.brasil.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The side drawer: Home, Favorites (with the count of favourites that have new chapters), Downloads,
 * Recent and Settings, then the genres header and the site's genres, each row [text, value] with the
 * genre's list address as value. A selected row goes to the host's NavigationDrawerCallbacks; the row
 * shown first is Favorites when the app was opened from the new-chapters notification, else the
 * default screen of the settings.
 */
public class NavigationDrawerFragment extends Fragment {
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private static final int[] ICONS = {R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.download_green,
            R.drawable.recent_icon, R.drawable.setting};
    private static final String[] SECTION_COLORS = {"#1565C0", "#AD101B", "#008E00", "#AA7941", "#000000"};

    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;
    private ArrayAdapter<String[]> adapter;
    private final List<String[]> drawerItems = new ArrayList<>();
    private int selectedPosition = -1;
    private int badgeCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerItems.clear();
        int[] sections = {R.string.title_section1, R.string.title_section2, R.string.title_section3, R.string.title_section4, R.string.title_section5};
        for (int section : sections)
            drawerItems.add(new String[]{getString(section), "0"});
        drawerItems.add(new String[]{getString(R.string.genres_name), "0"});
        for (int i = 0; i < MangaUtils.genreNames.length; i++)
            drawerItems.add(new String[]{MangaUtils.genreNames[i], MangaUtils.genreUrls[i]});

        adapter = new ArrayAdapter<String[]>(getActivity(), R.layout.drawer_list, R.id.textView1, drawerItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.drawer_list, parent, false);
                TextView label = (TextView) row.findViewById(R.id.textView1);
                ImageView icon = (ImageView) row.findViewById(R.id.imageView1);
                TextView count = (TextView) row.findViewById(R.id.txt_count);
                boolean section = position < ICONS.length, header = position == ICONS.length;
                label.setText(drawerItems.get(position)[0]);
                label.setTypeface(null, section || header ? Typeface.BOLD : Typeface.NORMAL);
                label.setTextColor(Color.parseColor(section ? SECTION_COLORS[position] : header ? "#000000" : "#333333"));
                icon.setVisibility(section ? View.VISIBLE : View.GONE);
                if (section)
                    icon.setImageResource(ICONS[position]);
                count.setVisibility(position == 1 && badgeCount > 0 ? View.VISIBLE : View.GONE);
                count.setText(String.valueOf(badgeCount));
                row.setBackgroundColor(header ? Color.WHITE : position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT);
                return row;
            }
        };
        drawerListView.setAdapter(adapter);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != ICONS.length) // the genres header is no row to choose
                    selectItem(position);
            }
        });

        if (selectedPosition < 0)
            selectedPosition = getActivity().getIntent().getBooleanExtra("Notification", false) ? 1 : MangaUtils.getDefaultScreen(getActivity());
        if (savedInstanceState == null)
            selectItem(selectedPosition);
        return drawerListView;
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    // Ties the drawer to the host's DrawerLayout and to the action bar's home button
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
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
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        drawerLayout.addDrawerListener(drawerToggle);
    }

    // The count of favourites with new chapters on the Favorites row; none shows no badge
    public void setBadgeCount(int count) {
        badgeCount = count;
        adapter.notifyDataSetChanged();
    }

    private void selectItem(int position) {
        selectedPosition = position;
        drawerListView.setItemChecked(position, true);
        adapter.notifyDataSetChanged();
        if (drawerLayout != null)
            drawerLayout.closeDrawer(fragmentContainerView);
        if (callbacks != null && position < drawerItems.size())
            callbacks.onItemSelected(position, drawerItems.get(position));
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
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle != null && drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public interface NavigationDrawerCallbacks {
        void onItemSelected(int position, String[] row);
    }
}
