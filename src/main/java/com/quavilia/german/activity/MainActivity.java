package com.quavilia.german.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.quavilia.AppExecutors;
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.MangaStorage;
import com.quavilia.german.common.MangaUpdateService;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, NavigationDrawerFragment.NavigationCallbacks {
	// list pages of the site's status lists (drawer rows 6 and 7), its genre lists and its titles by first letter
	private static final String[] STATUS_URLS = {"http://de.ninemanga.com/list/Completed", "http://de.ninemanga.com/list/Ongoing"};
	private static final String GENRE_URL = "http://de.ninemanga.com/category/";
	private static final String LETTER_URL = "http://de.ninemanga.com/search/?name_sel=begin&wd=";

	public static IInAppBillingService billingService;
	private static long lastBackPressTime = 0;

	private NavigationDrawerFragment drawerFragment;
	private CharSequence title;
	private SearchView searchView;

	ServiceConnection billingConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
			if (billingService != null)
				checkPurchases();
		}
	};

	// Ads go once the remove-ads item is owned
	void checkPurchases() {
		try {
			Bundle owned = billingService.getPurchases(3, getPackageName(), "inapp", null);
			if (owned.getInt("RESPONSE_CODE") == 0 && owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains("removeads")) {
				AppStorage.adsRemoved = true;
				refreshAdState();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Exit only on a second back press within two seconds
		if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
			super.onBackPressed();
			finish();
		} else {
			Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
		}
		lastBackPressTime = System.currentTimeMillis();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
		AppStorage.currentActivity = this;
		AppStorage.application = getApplication();
		AppStorage.searchQuery = "";
		AppStorage.clearPageCache(this);
		setContentView(R.layout.activity_main_de);

		Intent iapIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		iapIntent.setPackage("com.android.vending");
		bindService(iapIntent, billingConnection, Context.BIND_AUTO_CREATE);

		AppForegroundObserver observer = new AppForegroundObserver();
		getApplication().registerActivityLifecycleCallbacks(observer);
		getApplication().registerComponentCallbacks(observer);

		if (AppStorage.isOnline(this)) {
			Intent intent = new Intent(this, MangaUpdateService.class);
			intent.putStringArrayListExtra("FAVORITES", AppStorage.getInstance(this).getStringList("FAVORITES"));
			startService(intent);
		}
		AppStorage.processQueue();

		drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		if (title == null)
			title = getTitle();
		drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
	}

	@Override
	protected void onResume() {
		AppStorage.currentActivity = this;
		super.onResume();
		setRequestedOrientation(AppStorage.getOrientationLock(this));
	}

	@Override
	public void onNavigationDrawerItemSelected(int position, String item) {
		AppStorage.searchQuery = "";
		Fragment fragment = null;

		if (position == 0) {
			fragment = HomeFragment.newInstance();
		} else if (position == 1) {
			fragment = FavoritesFragment.newInstance();
		} else if (position == 2) {
			fragment = DownloadListFragment.newInstance();
		} else if (position == 3) {
			fragment = RecentFragment.newInstance();
		} else if (position == 4) {
			setSectionTitle(5);
			fragment = SettingFragment.newInstance();
		} else if (position == 6 || position == 7 || (position > 8 && !item.isEmpty())) {
			title = item;
			if (position < 8)
				AppStorage.searchQuery = STATUS_URLS[position - 6];
			else if (AppStorage.extraGenres.contains(item))
				AppStorage.searchQuery = LETTER_URL + item;
			else
				AppStorage.searchQuery = GENRE_URL + item;
			fragment = HomeFragment.newInstance();
		}

		if (fragment != null)
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}

	public void setSectionTitle(int number) {
		int[] titles = {R.string.title_section1, R.string.title_section2, R.string.title_section3, R.string.title_section4, R.string.title_section5};
		if (number >= 1 && number <= titles.length)
			title = getString(titles[number - 1]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (drawerFragment.isDrawerOpen()) {
			refreshFavoriteCount();
			return super.onCreateOptionsMenu(menu);
		}

		SharedPreferences settings = getSharedPreferences("MangaDeutschInfo", MODE_PRIVATE);
		if (getString(R.string.title_section4).contentEquals(title)) {
			getMenuInflater().inflate(R.menu.recent, menu);
		} else if (getString(R.string.title_section2).contentEquals(title) || getString(R.string.title_section3).contentEquals(title)) {
			getMenuInflater().inflate(getString(R.string.title_section2).contentEquals(title) ? R.menu.favorites : R.menu.download, menu);
			setupEditActions(menu);
			int[] sorts = {R.id.sortAZ, R.id.sortTime, R.id.sortRecent};
			int sortIndex = settings.getInt("OTHER_SORT", 3);
			menu.findItem(sorts[sortIndex >= 1 && sortIndex <= 3 ? sortIndex - 1 : 2]).setChecked(true);
		} else if (getString(R.string.title_section1).contentEquals(title)) {
			getMenuInflater().inflate(R.menu.main_zh, menu);
			searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
			setupSearchView();
			boolean latest = settings.getString("MANGA_SORT", AppStorage.sortOptions[0]).equals(AppStorage.sortOptions[0]);
			menu.findItem(latest ? R.id.sortTime : R.id.sortPopular).setChecked(true);
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
		return true;
	}

	private void setupEditActions(final Menu menu) {
		MenuItem.OnMenuItemClickListener toggle = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				boolean editing = menuItem.getItemId() == R.id.action_edit;
				menu.findItem(R.id.action_ok).setVisible(editing);
				menu.findItem(R.id.action_cancel).setVisible(editing);
				menu.findItem(R.id.action_edit).setVisible(!editing);
				return false;
			}
		};
		menu.findItem(R.id.action_edit).setOnMenuItemClickListener(toggle);
		menu.findItem(R.id.action_ok).setOnMenuItemClickListener(toggle);
		menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(toggle);
	}

	private void setupSearchView() {
		searchView.setIconifiedByDefault(true);
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				searchView.onActionViewCollapsed();
				AppStorage.searchQuery = "";
				getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		SharedPreferences.Editor editor = getSharedPreferences("MangaDeutschInfo", MODE_PRIVATE).edit();
		Fragment fragment = null;

		if (title.equals(getString(R.string.title_section2)) || title.equals(getString(R.string.title_section3))) {
			// 1 by title, 2 by update date, 3 in the order stored
			int sortValue = id == R.id.sortAZ ? 1 : id == R.id.sortTime ? 2 : id == R.id.sortRecent ? 3 : 0;
			if (sortValue > 0) {
				editor.putInt("OTHER_SORT", sortValue);
				fragment = title.equals(getString(R.string.title_section2)) ? FavoritesFragment.newInstance() : DownloadListFragment.newInstance();
			}
		} else if (id == R.id.sortTime || id == R.id.sortPopular) {
			editor.putString("MANGA_SORT", AppStorage.sortOptions[id == R.id.sortTime ? 0 : 1]);
			AppStorage.searchQuery = "";
			fragment = HomeFragment.newInstance();
		}

		if (fragment != null) {
			item.setChecked(true);
			editor.apply();
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (!query.isEmpty()) {
			AppStorage.searchQuery = query;
			getSupportFragmentManager().beginTransaction().replace(R.id.container, SearchFragment.newInstance()).commit();
			searchView.clearFocus();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (billingService != null)
			unbindService(billingConnection);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (billingService != null)
			checkPurchases();
	}

	// Takes the ads out of the list on screen once they are removed
	public void refreshAdState() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment instanceof HomeFragment)
			((HomeFragment) fragment).refreshAds();
		else if (fragment instanceof DownloadListFragment)
			((DownloadListFragment) fragment).clearAds();
		else if (fragment instanceof RecentFragment)
			((RecentFragment) fragment).refreshAds();
		else if (fragment instanceof FavoritesFragment)
			((FavoritesFragment) fragment).refreshAds();
	}

	// The drawer's Favorites row counts the favorites with chapters that were not seen yet
	public void refreshFavoriteCount() {
		final ArrayList<String> favorites = AppStorage.getInstance(this).getStringList("FAVORITES");
		new Thread(new Runnable() {
			@Override
			public void run() {
				int count = 0;
				for (String key : favorites) {
					MangaInfo manga = MangaStorage.loadManga(key);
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
