/*
 * The Vietnamese source's main screen, as RootActivity opens it: a drawer with the sections
 * (1 Home, 2 Favorites, 3 Downloads, 4 Recent, 5 Settings; the Favorites row counts the favourites
 * with new chapters) and the site's genres, whose lists Home shows. It hosts the sections'
 * fragments and their menus (the sort of Home, and the sort and edit of Favorites and Downloads),
 * sets up the storage folders, the billing service and the app's foreground tracker, and starts
 * the update of the favourites.
 */
package com.quavilia.viet.activity;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.Manga;
import com.quavilia.viet.common.MangaStore;
import com.quavilia.viet.common.MangaUpdateService;
import com.quavilia.viet.common.StorageUtil;

public class MainActivity extends AppCompatActivity {
    private static final int[] ICONS = {R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.download_green,
            R.drawable.recent_icon, R.drawable.setting};
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private final DrawerAdapter drawerAdapter = new DrawerAdapter();
    private int section = 1;
    private boolean editing = false;
    private int newFavorites = 0;

    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppConfig.billingService = IInAppBillingService.Stub.asInterface(service);
            if (AppConfig.billingService == null)
                return;
            try {
                Bundle owned = AppConfig.billingService.getPurchases(3, getPackageName(), "inapp", null);
                if (owned.getInt("RESPONSE_CODE") == 0 && owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains("removeads")) {
                    AppConfig.getInstance().putBoolean("removeads", true);
                    AppConfig.adsRemoved = true;
                    refreshAdState();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppConfig.billingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppConfig.mainActivity = this;
        AppConfig.currentActivity = this;
        AppConfig.appContext = getApplication();
        AppConfig.adsRemoved = AppConfig.getInstance(this).getBoolean("removeads");
        AppConfig.customUrl = "";
        setContentView(R.layout.activity_main_vi);

        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        bindService(billing, billingConnection, Context.BIND_AUTO_CREATE);
        AppForegroundTracker tracker = new AppForegroundTracker();
        getApplication().registerActivityLifecycleCallbacks(tracker);
        getApplication().registerComponentCallbacks(tracker);

        if (AppConfig.getStoragePath(this, false) == null) {
            AppConfig.storageVolumes = StorageUtil.getStorageVolumes(this);
            AppConfig.saveStorageVolume(this, AppConfig.storageVolumes.get(0));
        }
        String root = AppConfig.getStoragePath(this, false);
        AppConfig.downloadPath = AppConfig.buildPath(root, getString(R.string.app_name), "MangaViet_DL");
        AppConfig.coverPath = AppConfig.buildPath(root, getString(R.string.app_name), "MangaViet_CV");
        AppConfig.init(this);

        Intent update = new Intent(this, MangaUpdateService.class);
        update.putStringArrayListExtra("FAVORITES", AppConfig.getInstance(this).getStringList("FAVORITES"));
        startService(update);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawerList);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDrawerItem(position);
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        boolean fromNotification = getIntent().getBooleanExtra("Notification", false);
        if (fromNotification)
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        openDrawerItem(fromNotification ? 1 : AppConfig.getDefaultScreen(this));
    }

    @Override
    protected void onResume() {
        AppConfig.currentActivity = this;
        super.onResume();
        setRequestedOrientation(AppConfig.getOrientation(this));
        refreshFavoriteCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppConfig.billingService != null)
            unbindService(billingConnection);
    }

    // Drawer rows: 0 Home, 1 Favorites, 2 Downloads, 3 Recent, 4 Settings, then the genres
    private void openDrawerItem(int position) {
        Fragment fragment;
        AppConfig.customUrl = position > 4 ? AppConfig.genreUrls[position - 5] : "";
        editing = false;
        if (position == 1)
            fragment = FavoritesFragment.newInstance();
        else if (position == 2)
            fragment = DownloadFragment.newInstance();
        else if (position == 3)
            fragment = RecentFragment.newInstance();
        else if (position == 4)
            fragment = SettingFragment.newInstance();
        else
            fragment = HomeFragment.newInstance();
        if (position > 4) {
            section = 1;
            getSupportActionBar().setTitle(AppConfig.genreNames[position - 5]);
            drawerList.setItemChecked(position, true);
            supportInvalidateOptionsMenu();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    // The section whose fragment came on screen
    public void selectTab(int number) {
        section = number;
        getSupportActionBar().setTitle(drawerAdapter.getItem(number - 1));
        drawerList.setItemChecked(number - 1, true);
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SharedPreferences info = getSharedPreferences("MangaVietInfo", MODE_PRIVATE);
        if (section == 1) {
            getMenuInflater().inflate(R.menu.main_vi, menu);
            menu.findItem(info.getInt("MANGA_SORT", 5) == 5 ? R.id.sortTime : R.id.sortPopular).setChecked(true);
        } else if (section == 2 || section == 3) {
            getMenuInflater().inflate(section == 2 ? R.menu.favorites : R.menu.download, menu);
            int[] sorts = {R.id.sortAZ, R.id.sortTime, R.id.sortRecent};
            menu.findItem(sorts[Math.min(Math.max(info.getInt("OTHER_SORT", 3), 1), 3) - 1]).setChecked(true);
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
        SharedPreferences.Editor info = getSharedPreferences("MangaVietInfo", MODE_PRIVATE).edit();
        if (id == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START))
                drawerLayout.closeDrawer(GravityCompat.START);
            else
                drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        if (id == R.id.action_edit || id == R.id.action_ok || id == R.id.action_cancel) {
            editing = id == R.id.action_edit;
            supportInvalidateOptionsMenu();
        }
        if (section == 1 && (id == R.id.sortTime || id == R.id.sortPopular)) {
            info.putInt("MANGA_SORT", id == R.id.sortTime ? 5 : 3).apply();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
        } else if (id == R.id.sortAZ || id == R.id.sortTime || id == R.id.sortRecent) {
            info.putInt("OTHER_SORT", id == R.id.sortAZ ? 1 : id == R.id.sortTime ? 2 : 3).apply();
            openDrawerItem(section - 1);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (requestCode == 1001 && fragment instanceof SettingFragment)
            fragment.onActivityResult(requestCode, resultCode, data);
        refreshAdState();
    }

    // Takes the ads out of the section on screen once they were removed
    public void refreshAdState() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof HomeFragment)
            ((HomeFragment) fragment).resetAds();
        else if (fragment instanceof FavoritesFragment)
            ((FavoritesFragment) fragment).resetAds();
        else if (fragment instanceof RecentFragment)
            ((RecentFragment) fragment).resetAds();
        else if (fragment instanceof DownloadFragment)
            ((DownloadFragment) fragment).clearAds();
    }

    // Counts the favourites that have new chapters for the drawer's Favorites row
    private void refreshFavoriteCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (String title : AppConfig.getInstance(MainActivity.this).getStringList("FAVORITES")) {
                    Manga manga = MangaStore.getManga(title);
                    count += manga != null && manga.isNew ? 1 : 0;
                }
                final int badge = count;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        newFavorites = badge;
                        drawerAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private class DrawerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ICONS.length + AppConfig.genreNames.length;
        }

        @Override
        public String getItem(int position) {
            int[] sections = {R.string.title_section1, R.string.title_section2, R.string.title_section3,
                    R.string.title_section4, R.string.title_section5};
            return position < sections.length ? getString(sections[position]) : AppConfig.genreNames[position - sections.length];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.drawer_list, parent, false);
            ImageView icon = (ImageView) row.findViewById(R.id.imageView1);
            if (position < ICONS.length)
                icon.setImageResource(ICONS[position]);
            else
                icon.setImageDrawable(null);
            ((TextView) row.findViewById(R.id.textView1)).setText(getItem(position));
            TextView badge = (TextView) row.findViewById(R.id.txt_count);
            badge.setText(String.valueOf(newFavorites));
            badge.setVisibility(position == 1 && newFavorites > 0 ? View.VISIBLE : View.GONE);
            return row;
        }
    }
}
