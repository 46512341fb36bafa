/*
 * The source's main screen, opened by RootActivity: the navigation drawer (Home, Favorites,
 * Downloads, Recent, Settings and the site's genres) and the chosen section in the container. The
 * action bar carries the section's menu: search, the whole title list and the sort orders on the
 * home list, edit and sort on Favorites and Downloads, clear on Recent. At start it refreshes the
 * favourites from the site (MangaUpdateService) and shows in the drawer how many have new chapters.
 */
package com.quavilia.arabic.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.quavilia.AppExecutors;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.MangaItem;
import com.quavilia.arabic.common.MangaStorage;
import com.quavilia.arabic.common.MangaUpdateService;
import com.quavilia.manga_reader.R;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, SearchView.OnQueryTextListener {
    private static final int[] SECTION_TITLES = {R.string.title_section1, R.string.title_section2,
            R.string.title_section3, R.string.title_section4, R.string.title_section5};
    // the home menu's sort items, in the order of AppPrefs.mangaSortOptions
    private static final List<Integer> HOME_SORTS = Arrays.asList(R.id.sortAZ, R.id.sortRating, R.id.sortPopular, R.id.sortTime);
    // the favourites' and downloads' sort items, OTHER_SORT 1, 2 and 3
    private static final List<Integer> OTHER_SORTS = Arrays.asList(R.id.sortAZ, R.id.sortTime, R.id.sortRecent);

    private NavigationDrawerFragment drawerFragment;
    private CharSequence title;
    private int section = 1;
    private boolean editing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppPrefs.currentActivity = this;
        AppPrefs.prepareStorage(this);
        AppPrefs.tagFilter = "";

        AppLifecycleCallbacks lifecycleCallbacks = new AppLifecycleCallbacks();
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        getApplication().registerComponentCallbacks(lifecycleCallbacks);

        if (AppPrefs.isConnected(this)) {
            Intent update = new Intent(this, MangaUpdateService.class);
            update.putStringArrayListExtra("FAVORITES", AppPrefs.getInstance(this).getList("FAVORITES"));
            startService(update);
        }

        title = getTitle();
        setContentView(R.layout.activity_main_ar);
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    protected void onResume() {
        AppPrefs.currentActivity = this;
        super.onResume();
        setRequestedOrientation(AppPrefs.getOrientation(this));
        refreshBadge();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, String[] item) {
        AppPrefs.tagFilter = "";
        editing = false;
        Fragment fragment = null;
        if (position == 0)
            fragment = HomeFragment.newInstance();
        else if (position == 1)
            fragment = FavoritesFragment.newInstance();
        else if (position == 2)
            fragment = DownloadFragment.newInstance();
        else if (position == 3)
            fragment = RecentFragment.newInstance();
        else if (position == 4)
            fragment = SettingFragment.newInstance();
        else if (position > 5 && item != null) {
            // a genre: the home list of that genre, under the genre's name
            AppPrefs.tagFilter = item[1];
            title = item[0];
            section = 1;
            fragment = HomeFragment.newInstance();
        }
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        supportInvalidateOptionsMenu();
    }

    // Called by the section's fragment when it is attached: 1 Home ... 5 Settings
    public void selectNavigationItem(int section) {
        this.section = section;
        title = getString(SECTION_TITLES[section - 1]);
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (drawerFragment.isDrawerOpen())
            return super.onCreateOptionsMenu(menu);

        SharedPreferences settings = getSharedPreferences("MangaArabInfo", MODE_PRIVATE);
        if (section == 1) {
            getMenuInflater().inflate(R.menu.main_ar, menu);
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setOnQueryTextListener(this);
            String sort = settings.getString("MANGA_SORT", AppPrefs.mangaSortOptions[3]);
            menu.findItem(HOME_SORTS.get(Math.max(0, Arrays.asList(AppPrefs.mangaSortOptions).indexOf(sort)))).setChecked(true);
        } else if (section == 2 || section == 3) {
            getMenuInflater().inflate(section == 2 ? R.menu.favorites : R.menu.download, menu);
            menu.findItem(R.id.action_edit).setVisible(!editing);
            menu.findItem(R.id.action_ok).setVisible(editing);
            menu.findItem(R.id.action_cancel).setVisible(editing);
            menu.findItem(OTHER_SORTS.get(settings.getInt("OTHER_SORT", 3) - 1)).setChecked(true);
        } else if (section == 4) {
            getMenuInflater().inflate(R.menu.recent, menu);
        }
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        SharedPreferences.Editor settings = getSharedPreferences("MangaArabInfo", MODE_PRIVATE).edit();
        Fragment reload = null;
        if (id == R.id.action_edit || id == R.id.action_ok || id == R.id.action_cancel) {
            editing = id == R.id.action_edit;
            supportInvalidateOptionsMenu();
        } else if (id == R.id.action_list) {
            startActivity(new Intent(this, SearchActivity.class));
        } else if (section == 1 && HOME_SORTS.contains(id)) {
            settings.putString("MANGA_SORT", AppPrefs.mangaSortOptions[HOME_SORTS.indexOf(id)]).apply();
            reload = HomeFragment.newInstance();
        } else if ((section == 2 || section == 3) && OTHER_SORTS.contains(id)) {
            settings.putInt("OTHER_SORT", OTHER_SORTS.indexOf(id) + 1).apply();
            reload = section == 2 ? FavoritesFragment.newInstance() : DownloadFragment.newInstance();
        }
        if (reload != null) {
            item.setChecked(true);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, reload).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (query.trim().isEmpty())
            return false;
        AppPrefs.searchQuery = query.trim();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, SearchFragment.newInstance()).commit();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    // The drawer's Favorites badge: how many favourites have new chapters
    private void refreshBadge() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (String name : AppPrefs.getInstance(MainActivity.this).getList("FAVORITES")) {
                    MangaItem manga = MangaStorage.load(name);
                    if (manga != null && manga.isNew)
                        count++;
                }
                final int badge = count;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawerFragment.setBadgeCount(badge);
                    }
                });
            }
        }).start();
    }
}
