package com.quavilia.spanish.activity;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.spanish.common.AppSettings;
import com.quavilia.spanish.common.MangaInfo;
import com.quavilia.spanish.common.MangaStorage;
import com.quavilia.spanish.common.MangaUpdateService;
import com.quavilia.spanish.common.StorageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The source's main screen: a drawer with Home, Favorites (with the count of favourites that have new
 * chapters), Downloads, Recent, Settings and the site's genres, and the chosen screen beside it, with
 * its menu (Home's title search and sort, the favourites' and downloads' sort and edit, Recent's clear).
 */
public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final int[] ICONS = {R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting};

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ArrayAdapter<String> drawerAdapter;
    private CharSequence title;
    private int section = 1;
    private int badge = 0;
    private boolean billingBound = false;
    private boolean editing = false;

    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppSettings.billingService = IInAppBillingService.Stub.asInterface(service);
            if (AppSettings.billingService == null)
                return;
            try {
                Bundle owned = AppSettings.billingService.getPurchases(3, getPackageName(), "inapp", null);
                if (owned.getInt("RESPONSE_CODE") == 0 && owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains("removeads")) {
                    AppSettings.adsRemoved = true;
                    AppSettings.getInstance(MainActivity.this).setBoolean("removeads", true);
                    resetAds();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppSettings.billingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppSettings.currentActivity = this;
        AppSettings.adsRemoved = AppSettings.getInstance(this).getBoolean("removeads");
        setContentView(R.layout.activity_main_es);
        setupStorage();

        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        billingBound = bindService(billing, billingConnection, BIND_AUTO_CREATE);
        AppLifecycleHandler lifecycle = new AppLifecycleHandler();
        getApplication().registerActivityLifecycleCallbacks(lifecycle);
        getApplication().registerComponentCallbacks(lifecycle);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);

        startService(new Intent(this, MangaUpdateService.class)
                .putStringArrayListExtra("FAVORITES", AppSettings.getInstance(this).getStringList("FAVORITES")));
        AppSettings.processQueue();

        List<String> rows = new ArrayList<>(Arrays.asList(getString(R.string.title_section1), getString(R.string.title_section2),
                getString(R.string.title_section3), getString(R.string.title_section4), getString(R.string.title_section5)));
        rows.addAll(Arrays.asList(AppSettings.genreNames));
        drawerAdapter = new ArrayAdapter<String>(this, R.layout.drawer_list, R.id.textView1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ImageView icon = (ImageView) row.findViewById(R.id.imageView1);
                if (position < ICONS.length)
                    icon.setImageResource(ICONS[position]);
                else
                    icon.setImageDrawable(null);
                TextView count = (TextView) row.findViewById(R.id.txt_count);
                count.setText(String.valueOf(badge));
                count.setVisibility(position == 1 && badge > 0 ? View.VISIBLE : View.GONE);
                return row;
            }
        };
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.navigation_drawer);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
                drawerLayout.closeDrawers();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null)
            selectItem(getIntent().getBooleanExtra("Notification", false) ? 1 : AppSettings.getDefaultSection(this));
    }

    // The download and cover folders on the chosen storage, the first of the device's when none was chosen
    private void setupStorage() {
        AppSettings.storageList = StorageUtil.getStorageList(this);
        String path = AppSettings.getStoragePath(this, false);
        if (path == null) {
            StorageUtil.StorageInfo storage = AppSettings.storageList.get(0);
            AppSettings.setStorage(this, storage);
            path = storage.path;
        }
        AppSettings.downloadDir = AppSettings.joinPath(new String[]{path, getString(R.string.app_name), "MangaSpanish_DL"});
        AppSettings.coverDir = AppSettings.joinPath(new String[]{path, getString(R.string.app_name), "MangaSpanish_CV"});
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSettings.currentActivity = this;
        setRequestedOrientation(AppSettings.getOrientationLock(this));
        refreshBadge();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingBound)
            unbindService(billingConnection);
    }

    // 0 Home, 1 Favorites, 2 Downloads, 3 Recent, 4 Settings, then the genres, each a filtered Home
    private void selectItem(int position) {
        Fragment fragment;
        AppSettings.genreId = "";
        AppSettings.searchText = "";
        editing = false;
        if (position == 1)
            fragment = FavoritesFragment.newInstance();
        else if (position == 2)
            fragment = DownloadFragment.newInstance();
        else if (position == 3)
            fragment = RecentFragment.newInstance();
        else if (position == 4)
            fragment = SettingFragment.newInstance();
        else {
            if (position >= ICONS.length) {
                AppSettings.genreId = String.valueOf(position - ICONS.length + 1);
                showHomeTitle(AppSettings.genreNames[position - ICONS.length]);
            }
            fragment = HomeFragment.newInstance();
        }
        drawerList.setItemChecked(position, true);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void showHomeTitle(String text) {
        title = text;
        section = 1;
        supportInvalidateOptionsMenu();
    }

    // 1 Home, 2 Favorites, 3 Downloads, 4 Recent, 5 Settings
    public void onSectionAttached(int number) {
        section = number;
        title = getString(new int[]{R.string.title_section1, R.string.title_section2, R.string.title_section3,
                R.string.title_section4, R.string.title_section5}[number - 1]);
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setTitle(title);
        if (section == 1) {
            getMenuInflater().inflate(R.menu.main_es, menu);
            ((SearchView) menu.findItem(R.id.action_search).getActionView()).setOnQueryTextListener(this);
            String sort = getSharedPreferences("MangaSpanishInfo", MODE_PRIVATE).getString("MANGA_SORT", AppSettings.sortOptions[2]);
            int[] items = {R.id.sortAZ, R.id.sortRating, R.id.sortPopular};
            for (int i = 0; i < items.length; i++)
                menu.findItem(items[i]).setChecked(AppSettings.sortOptions[i].equals(sort));
        } else if (section == 2 || section == 3) {
            getMenuInflater().inflate(section == 2 ? R.menu.favorites : R.menu.download, menu);
            int sort = getSharedPreferences("MangaSpanishInfo", MODE_PRIVATE).getInt("OTHER_SORT", 3);
            menu.findItem(sort == 1 ? R.id.sortAZ : sort == 2 ? R.id.sortTime : R.id.sortRecent).setChecked(true);
            menu.findItem(R.id.action_edit).setVisible(!editing);
            menu.findItem(R.id.action_ok).setVisible(editing);
            menu.findItem(R.id.action_cancel).setVisible(editing);
        } else if (section == 4) {
            getMenuInflater().inflate(R.menu.recent, menu);
        }
        return true;
    }

    // The title searched: Home lists the titles whose name holds it
    @Override
    public boolean onQueryTextSubmit(String query) {
        AppSettings.genreId = "";
        AppSettings.searchText = query.trim();
        showHomeTitle(AppSettings.searchText);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START))
                drawerLayout.closeDrawers();
            else
                drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        if (id == R.id.action_edit || id == R.id.action_ok || id == R.id.action_cancel) {
            editing = id == R.id.action_edit;
            supportInvalidateOptionsMenu();
        }
        int[] sorts = section == 1 ? new int[]{R.id.sortAZ, R.id.sortRating, R.id.sortPopular} : new int[]{R.id.sortAZ, R.id.sortTime, R.id.sortRecent};
        for (int i = 0; i < sorts.length; i++) {
            if (id != sorts[i])
                continue;
            item.setChecked(true);
            if (section == 1) {
                getSharedPreferences("MangaSpanishInfo", MODE_PRIVATE).edit().putString("MANGA_SORT", AppSettings.sortOptions[i]).apply();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
            } else if (section == 2 || section == 3) {
                getSharedPreferences("MangaSpanishInfo", MODE_PRIVATE).edit().putInt("OTHER_SORT", i + 1).apply();
                getSupportFragmentManager().beginTransaction().replace(R.id.container,
                        section == 2 ? FavoritesFragment.newInstance() : DownloadFragment.newInstance()).commit();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (requestCode == 1001 && fragment instanceof SettingFragment)
            fragment.onActivityResult(requestCode, resultCode, data);
        resetAds();
    }

    // After the purchase that removes the ads, the list screens drop theirs
    public void resetAds() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof HomeFragment)
            ((HomeFragment) fragment).resetAds();
        else if (fragment instanceof FavoritesFragment)
            ((FavoritesFragment) fragment).resetAds();
        else if (fragment instanceof DownloadFragment)
            ((DownloadFragment) fragment).clearAdsIfDisabled();
        else if (fragment instanceof RecentFragment)
            ((RecentFragment) fragment).resetAds();
    }

    // The drawer's Favorites row counts the favourites that have new chapters
    private void refreshBadge() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (String favorite : AppSettings.getInstance(MainActivity.this).getStringList("FAVORITES")) {
                    MangaInfo manga = MangaStorage.load(favorite);
                    count += manga != null && manga.hasNew ? 1 : 0;
                }
                final int found = count;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        badge = found;
                        drawerAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }
}
