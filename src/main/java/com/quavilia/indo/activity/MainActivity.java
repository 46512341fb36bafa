package com.quavilia.indo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.quavilia.AppExecutors;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.indo.common.MangaEntry;
import com.quavilia.indo.common.MangaStorage;
import com.quavilia.indo.common.MangaUpdateService;
import com.quavilia.manga_reader.R;

/** The komikid source's main screen, as RootActivity opens it: the drawer and the section shown beside it. */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private NavigationDrawerFragment drawerFragment;
    private CharSequence title;
    private boolean editing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppSettings.mainActivity = this;
        AppSettings.appContext = getApplication();
        AppSettings.init(this);
        setContentView(R.layout.activity_main_id);

        AppLifecycleObserver observer = new AppLifecycleObserver();
        getApplication().registerActivityLifecycleCallbacks(observer);
        getApplication().registerComponentCallbacks(observer);

        Intent update = new Intent(this, MangaUpdateService.class);
        update.putStringArrayListExtra("FAVORITES", AppSettings.getInstance(this).getStringList("FAVORITES"));
        startService(update);

        title = getTitle();
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    protected void onResume() {
        AppSettings.mainActivity = this;
        super.onResume();
        setRequestedOrientation(AppSettings.getOrientation(this));
        refreshFavoriteCount();
    }

    @Override
    public void onDrawerItemSelected(int position, String[] row) {
        AppSettings.homeUrl = "";
        editing = false;
        Fragment fragment;
        if (position == 1) {
            fragment = FavoritesFragment.newInstance();
        } else if (position == 2) {
            fragment = DownloadListFragment.newInstance();
        } else if (position == 3) {
            fragment = RecentFragment.newInstance();
        } else if (position == 4) {
            fragment = new SettingFragment();
        } else {
            if (position > 5) { // a genre: its filter list
                title = row[0];
                AppSettings.homeUrl = row[1];
            }
            fragment = HomeFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        supportInvalidateOptionsMenu();
    }

    public void onSectionAttached(int section) {
        title = getString(new int[]{R.string.title_section1, R.string.title_section2, R.string.title_section3,
                R.string.title_section4, R.string.title_section5}[section - 1]);
        supportInvalidateOptionsMenu();
    }

    private boolean showing(int section) {
        return getString(section).contentEquals(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setTitle(title);
        if (drawerFragment.isDrawerOpen())
            return super.onCreateOptionsMenu(menu);
        if (showing(R.string.title_section4)) {
            getMenuInflater().inflate(R.menu.recent, menu);
        } else if (showing(R.string.title_section2) || showing(R.string.title_section3)) {
            getMenuInflater().inflate(showing(R.string.title_section2) ? R.menu.favorites : R.menu.download, menu);
            menu.findItem(R.id.action_edit).setVisible(!editing);
            menu.findItem(R.id.action_ok).setVisible(editing);
            menu.findItem(R.id.action_cancel).setVisible(editing);
            int sort = getSharedPreferences("MangaIndoInfo", MODE_PRIVATE).getInt("OTHER_SORT", 3);
            menu.findItem(new int[]{R.id.sortAZ, R.id.sortTime, R.id.sortRecent}[sort - 1]).setChecked(true);
        }
        return true;
    }

    // The fragments handle the items too (super hands them on): edit, delete, cancel, clear
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit || id == R.id.action_ok || id == R.id.action_cancel) {
            editing = id == R.id.action_edit;
            supportInvalidateOptionsMenu();
        }
        int sort = id == R.id.sortAZ ? 1 : id == R.id.sortTime ? 2 : id == R.id.sortRecent ? 3 : 0;
        if (sort > 0) {
            item.setChecked(true);
            editing = false;
            getSharedPreferences("MangaIndoInfo", MODE_PRIVATE).edit().putInt("OTHER_SORT", sort).apply();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, showing(R.string.title_section2)
                    ? FavoritesFragment.newInstance() : DownloadListFragment.newInstance()).commit();
        }
        return super.onOptionsItemSelected(item);
    }

    // The drawer's Favorites row counts the favourites that have new chapters
    public void refreshFavoriteCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (String favorite : AppSettings.getInstance(MainActivity.this).getStringList("FAVORITES")) {
                    MangaEntry manga = MangaStorage.loadManga(favorite);
                    if (manga != null && manga.hasNew)
                        count++;
                }
                final int badge = count;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawerFragment.setBadge(badge);
                    }
                });
            }
        }).start();
    }
}
