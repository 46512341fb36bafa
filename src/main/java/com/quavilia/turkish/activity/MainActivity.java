package com.quavilia.turkish.activity;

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
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.turkish.common.AppSettings;
import com.quavilia.turkish.common.Manga;
import com.quavilia.turkish.common.MangaStorage;
import com.quavilia.turkish.common.MangaUpdateService;
import com.quavilia.turkish.common.StorageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The source's main screen: a drawer with Home, Favorites (with the count of favourites that have new
 * chapters), Downloads, Recent, Settings and the site's genres, and the chosen screen beside it, with
 * its menu (Home's sort, the favourites' and downloads' sort and edit, Recent's clear).
 */
public class MainActivity extends AppCompatActivity {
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
                    AppSettings.database(MainActivity.this).putBoolean("removeads", true);
                    refreshAds();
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
        AppSettings.mainActivity = this;
        AppSettings.currentActivity = this;
        AppSettings.adsRemoved = AppSettings.database(this).getBoolean("removeads");
        setContentView(R.layout.activity_main_tr);
        setupStorage();

        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        billingBound = bindService(billing, billingConnection, BIND_AUTO_CREATE);
        AppLifecycleAdManager lifecycle = new AppLifecycleAdManager();
        getApplication().registerActivityLifecycleCallbacks(lifecycle);
        getApplication().registerComponentCallbacks(lifecycle);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);

        startService(new Intent(this, MangaUpdateService.class)
                .putStringArrayListExtra("FAVORITES", AppSettings.database(this).getStringList("FAVORITES")));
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
            selectItem(getIntent().getBooleanExtra("Notification", false) ? 1 : AppSettings.getDefaultScreen(this));
    }

    // The download and cover folders on the chosen storage, the first of the device's when none was chosen
    private void setupStorage() {
        AppSettings.storageVolumes = StorageUtils.getStorageVolumes(this);
        String path = AppSettings.getStoragePath(this, false);
        if (path == null) {
            StorageUtils.StorageVolume volume = AppSettings.storageVolumes.get(0);
            AppSettings.setStorageVolume(this, volume);
            path = volume.path;
        }
        AppSettings.downloadPath = AppSettings.buildPath(path, getString(R.string.app_name), "MangaTurkish_DL");
        AppSettings.coverPath = AppSettings.buildPath(path, getString(R.string.app_name), "MangaTurkish_CV");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSettings.currentActivity = this;
        setRequestedOrientation(AppSettings.getOrientation(this));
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
        AppSettings.genre = "";
        editing = false;
        if (position == 1)
            fragment = FavoritesFragment.newInstance();
        else if (position == 2)
            fragment = DownloadsFragment.newInstance();
        else if (position == 3)
            fragment = RecentFragment.newInstance();
        else if (position == 4)
            fragment = SettingFragment.newInstance();
        else {
            if (position >= ICONS.length) {
                AppSettings.genre = AppSettings.genreIds[position - ICONS.length];
                title = AppSettings.genreNames[position - ICONS.length];
                section = 1;
                supportInvalidateOptionsMenu();
            }
            fragment = HomeFragment.newInstance();
        }
        drawerList.setItemChecked(position, true);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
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
            getMenuInflater().inflate(R.menu.main_tr, menu);
            String sort = getSharedPreferences("MangaTurkishInfo", MODE_PRIVATE).getString("MANGA_SORT", AppSettings.sortOptions[2]);
            int[] items = {R.id.sortAZ, R.id.sortPopular, R.id.sortTime};
            for (int i = 0; i < items.length; i++)
                menu.findItem(items[i]).setChecked(AppSettings.sortOptions[i].equals(sort));
        } else if (section == 2 || section == 3) {
            getMenuInflater().inflate(section == 2 ? R.menu.favorites : R.menu.download, menu);
            int sort = getSharedPreferences("MangaTurkishInfo", MODE_PRIVATE).getInt("OTHER_SORT", 3);
            menu.findItem(sort == 1 ? R.id.sortAZ : sort == 2 ? R.id.sortTime : R.id.sortRecent).setChecked(true);
            menu.findItem(R.id.action_edit).setVisible(!editing);
            menu.findItem(R.id.action_ok).setVisible(editing);
            menu.findItem(R.id.action_cancel).setVisible(editing);
        } else if (section == 4) {
            getMenuInflater().inflate(R.menu.recent, menu);
        }
        return true;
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
        int[] sorts = {R.id.sortAZ, section == 1 ? R.id.sortPopular : R.id.sortTime, section == 1 ? R.id.sortTime : R.id.sortRecent};
        for (int i = 0; i < sorts.length; i++) {
            if (id != sorts[i])
                continue;
            item.setChecked(true);
            if (section == 1) {
                getSharedPreferences("MangaTurkishInfo", MODE_PRIVATE).edit().putString("MANGA_SORT", AppSettings.sortOptions[i]).apply();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
            } else if (section == 2 || section == 3) {
                getSharedPreferences("MangaTurkishInfo", MODE_PRIVATE).edit().putInt("OTHER_SORT", i + 1).apply();
                getSupportFragmentManager().beginTransaction().replace(R.id.container,
                        section == 2 ? FavoritesFragment.newInstance() : DownloadsFragment.newInstance()).commit();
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
        refreshAds();
    }

    // After the purchase that removes the ads, the list screens drop theirs
    public void refreshAds() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof HomeFragment)
            ((HomeFragment) fragment).refreshAds();
        else if (fragment instanceof FavoritesFragment)
            ((FavoritesFragment) fragment).refreshAds();
        else if (fragment instanceof DownloadsFragment)
            ((DownloadsFragment) fragment).refreshAds();
        else if (fragment instanceof RecentFragment)
            ((RecentFragment) fragment).refreshAds();
    }

    // The drawer's Favorites row counts the favourites that have new chapters
    private void refreshBadge() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (String title : AppSettings.database(MainActivity.this).getStringList("FAVORITES")) {
                    Manga manga = MangaStorage.load(title);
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
