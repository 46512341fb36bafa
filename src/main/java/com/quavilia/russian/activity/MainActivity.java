/*
 * The readmanga source's main screen, as RootActivity opens it: a drawer with the sections (Home,
 * Favorites with the count of favorites that have new chapters, Downloads, Recent, Settings), the
 * section's fragment in the container and its options menu (Home: search and sort; Favorites and
 * Downloads: sort and edit; Recent: clear). It binds the billing service, registers the lifecycle
 * handler, sets up the storage folders and starts the update of the favorites.
 */
package com.quavilia.russian.activity;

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
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.MangaInfo;
import com.quavilia.russian.common.MangaStorage;
import com.quavilia.russian.common.MangaUpdateService;


public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final int[] SECTION_ICONS = {R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.download,
            R.drawable.recent_icon, R.drawable.setting};
    private static long lastBackPressTime = 0;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private CharSequence title = "";
    private SearchView searchView;
    private SettingFragment settingFragment;
    private int favoritesBadge = 0;
    // Favorites or Downloads in edit mode: the menu offers Delete and Cancel instead of Edit
    private boolean editing = false;
    private boolean billingBound = false;

    private ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppConfig.billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppConfig.billingService = IInAppBillingService.Stub.asInterface(service);
            try {
                Bundle owned = AppConfig.billingService.getPurchases(3, getPackageName(), "inapp", null);
                if (owned.getInt("RESPONSE_CODE") == 0 && owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains("removeads")) {
                    AppConfig.getInstance().setFlag("removeads", true);
                    AppConfig.adsDisabled = true;
                    resetAds();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppConfig.mainActivity = this;
        AppConfig.init(this);
        AppConfig.setupStorage(this);
        setContentView(R.layout.activity_main_ru);

        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        billingBound = bindService(billing, billingConnection, Context.BIND_AUTO_CREATE);

        if (AppConfig.isNotificationEnabled(this))
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);

        AppLifecycleHandler lifecycleHandler = new AppLifecycleHandler();
        getApplication().registerActivityLifecycleCallbacks(lifecycleHandler);
        getApplication().registerComponentCallbacks(lifecycleHandler);

        Intent update = new Intent(this, MangaUpdateService.class);
        update.putStringArrayListExtra("FAVORITES", AppConfig.getInstance(this).getList("FAVORITES"));
        startService(update);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.navigation_drawer);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectSection(position);
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null)
            selectSection(getIntent().getBooleanExtra("Notification", false) ? 1 : AppConfig.getDefaultScreen(this));
    }

    @Override
    protected void onResume() {
        AppConfig.mainActivity = this;
        super.onResume();
        setRequestedOrientation(AppConfig.getOrientation(this));
        refreshBadge();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingBound)
            unbindService(billingConnection);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // Exit only on a second back press within two seconds
        if (lastBackPressTime + 2000 > System.currentTimeMillis())
            super.onBackPressed();
        else
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        lastBackPressTime = System.currentTimeMillis();
    }

    // 0 Home, 1 Favorites, 2 Downloads, 3 Recent, 4 Settings, then the genres, each a filtered Home
    private void selectSection(int position) {
        Fragment fragment;
        settingFragment = null;
        editing = false;
        if (position == 1)
            fragment = FavoritesFragment.newInstance();
        else if (position == 2)
            fragment = DownloadListFragment.newInstance();
        else if (position == 3)
            fragment = RecentFragment.newInstance();
        else if (position == 4)
            fragment = settingFragment = SettingFragment.newInstance();
        else {
            AppConfig.baseUrl = "";
            if (position >= SECTION_ICONS.length) {
                AppConfig.baseUrl = String.format(AppConfig.GENRE_URL, AppConfig.genreIds[position - SECTION_ICONS.length]);
                title = AppConfig.genreNames[position - SECTION_ICONS.length];
                getSupportActionBar().setTitle(title);
                supportInvalidateOptionsMenu();
            }
            fragment = HomeFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    // The section (1 Home ... 5 Settings) whose fragment is shown: its title and its menu
    public void onSectionAttached(int number) {
        int[] titles = {R.string.title_section1, R.string.title_section2, R.string.title_section3,
                R.string.title_section4, R.string.title_section5};
        title = getString(titles[number - 1]);
        getSupportActionBar().setTitle(title);
        supportInvalidateOptionsMenu();
    }

    private boolean isSection(int titleRes) {
        return getString(titleRes).contentEquals(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SharedPreferences prefs = getSharedPreferences("MangaRussianInfo", MODE_PRIVATE);
        if (isSection(R.string.title_section1)) {
            getMenuInflater().inflate(R.menu.main_ru, menu);
            searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setOnQueryTextListener(this);
            boolean popular = prefs.getString("MANGA_SORT", AppConfig.sortOptions[1]).equals(AppConfig.sortOptions[0]);
            menu.findItem(popular ? R.id.sortPopular : R.id.sortTime).setChecked(true);
        } else if (isSection(R.string.title_section2) || isSection(R.string.title_section3)) {
            getMenuInflater().inflate(isSection(R.string.title_section2) ? R.menu.favorites : R.menu.download, menu);
            int[] sorts = {R.id.sortAZ, R.id.sortTime, R.id.sortRecent};
            int sort = prefs.getInt("OTHER_SORT", 3);
            menu.findItem(sorts[sort >= 1 && sort <= 3 ? sort - 1 : 2]).setChecked(true);
        } else if (isSection(R.string.title_section4)) {
            getMenuInflater().inflate(R.menu.recent, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        SharedPreferences.Editor editor = getSharedPreferences("MangaRussianInfo", MODE_PRIVATE).edit();
        if (id == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START))
                drawerLayout.closeDrawer(GravityCompat.START);
            else
                drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        if (isSection(R.string.title_section1) && (id == R.id.sortTime || id == R.id.sortPopular)) {
            editor.putString("MANGA_SORT", AppConfig.sortOptions[id == R.id.sortPopular ? 0 : 1]).apply();
            selectSection(0);
        } else if (id == R.id.sortAZ || id == R.id.sortTime || id == R.id.sortRecent) {
            editor.putInt("OTHER_SORT", id == R.id.sortAZ ? 1 : id == R.id.sortTime ? 2 : 3).apply();
            selectSection(isSection(R.string.title_section2) ? 1 : 2);
        } else if (id == R.id.action_edit || id == R.id.action_ok || id == R.id.action_cancel) {
            editing = id == R.id.action_edit;
            supportInvalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(R.id.action_edit) != null) {
            menu.findItem(R.id.action_edit).setVisible(!editing);
            menu.findItem(R.id.action_ok).setVisible(editing);
            menu.findItem(R.id.action_cancel).setVisible(editing);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!query.isEmpty()) {
            AppConfig.searchQuery = query;
            getSupportFragmentManager().beginTransaction().replace(R.id.container, SearchFragment.newInstance()).commit();
            searchView.clearFocus();
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    // The purchase that SettingFragment starts answers here (request 1001)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && settingFragment != null)
            settingFragment.onActivityResult(requestCode, resultCode, data);
        resetAds();
    }

    // Takes the ads away from the section on screen once they are removed
    public void resetAds() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof HomeFragment)
            ((HomeFragment) fragment).resetAds();
        else if (fragment instanceof FavoritesFragment)
            ((FavoritesFragment) fragment).resetAds();
        else if (fragment instanceof DownloadListFragment)
            ((DownloadListFragment) fragment).resetAds();
        else if (fragment instanceof RecentFragment)
            ((RecentFragment) fragment).resetAds();
    }

    // Counts the favorites with new chapters for the drawer's Favorites row
    private void refreshBadge() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (String favorite : AppConfig.getInstance(MainActivity.this).getList("FAVORITES")) {
                    MangaInfo manga = MangaStorage.load(favorite);
                    count += manga != null && manga.hasUpdate ? 1 : 0;
                }
                final int badge = count;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        favoritesBadge = badge;
                        drawerAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private final BaseAdapter drawerAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return SECTION_ICONS.length + AppConfig.genreNames.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null)
                view = getLayoutInflater().inflate(R.layout.drawer_list, parent, false);
            int[] titles = {R.string.title_section1, R.string.title_section2, R.string.title_section3,
                    R.string.title_section4, R.string.title_section5};
            ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
            TextView name = (TextView) view.findViewById(R.id.textView1);
            if (position < SECTION_ICONS.length) {
                icon.setImageResource(SECTION_ICONS[position]);
                name.setText(titles[position]);
            } else {
                icon.setImageDrawable(null);
                name.setText(AppConfig.genreNames[position - SECTION_ICONS.length]);
            }
            TextView count = (TextView) view.findViewById(R.id.txt_count);
            count.setVisibility(position == 1 && favoritesBadge > 0 ? View.VISIBLE : View.GONE);
            count.setText(String.valueOf(favoritesBadge));
            return view;
        }
    };
}
