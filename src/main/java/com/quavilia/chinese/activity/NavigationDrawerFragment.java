/*
 * Builds the navigation drawer list and tells the host activity, through
 * NavigationDrawerCallbacks, which entry was chosen. The list starts with six fixed entries, five
 * sections and a genres heading at index 5, and a background task appends one [name, id] pair per
 * genre when the network is available. The chosen position lives in currentPosition, is saved and
 * restored with the instance state, and is mirrored into selectedHolder, which the DrawerAdapter
 * receives along with the badge and icon arrays. onCreateView selects the starting entry and
 * setUp, given the DrawerLayout, wires the action bar toggle; selectItem null-checks the views so
 * either may run first.
 */
package com.quavilia.chinese.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavilia.chinese.adapter.DrawerAdapter;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment {
	private NavigationDrawerCallbacks callbacks;

	private ListView drawerList;
	private DrawerLayout drawerLayout;
	private View fragmentContainerView;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Set once the drawer has been opened; persisted under navigation_drawer_learned so later
	 * launches skip the automatic opening in setUp.
	 */
	private boolean userLearnedDrawer;
	/**
	 * True when onCreate restored a position, which then takes priority over the starting-section
	 * rules in onCreateView and stops setUp from opening the drawer.
	 */
	private boolean fromSavedState;
	private int currentPosition = 0;
	private DrawerAdapter drawerAdapter;
	private List<String[]> genreItems;
	private String[] badges;
	private int[] iconIds;
	/**
	 * One-element array holding the highlighted position; it is written in place so the array
	 * given to the adapter carries the new value.
	 */
	private int[] selectedHolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);

		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
			fromSavedState = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		drawerList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Index 5 is the genres heading and selects nothing.
				if (position == 5) {
					return;
				}

				if (position == 0) {
					iconIds[0] = R.drawable.home_icon;
					iconIds[1] = R.drawable.favorites_icon;
					iconIds[2] = R.drawable.download_green;
					iconIds[3] = R.drawable.recent_icon;
					iconIds[4] = R.drawable.setting;
				} else if (position == 1) {
					iconIds[0] = R.drawable.home_icon;
					iconIds[1] = R.drawable.favorites_icon;
					iconIds[2] = R.drawable.download_green;
					iconIds[3] = R.drawable.recent_icon;
					iconIds[4] = R.drawable.setting;
				} else if (position == 2) {
					iconIds[0] = R.drawable.home_icon;
					iconIds[1] = R.drawable.favorites_icon;
					iconIds[2] = R.drawable.download_green;
					iconIds[3] = R.drawable.recent_icon;
					iconIds[4] = R.drawable.setting;
				} else if (position == 3) {
					iconIds[0] = R.drawable.home_icon;
					iconIds[1] = R.drawable.favorites_icon;
					iconIds[2] = R.drawable.download_green;
					iconIds[3] = R.drawable.recent_icon;
					iconIds[4] = R.drawable.setting;
				}

				// Records the highlight for the adapter and redraws before reporting the choice
				// through selectItem.
				selectedHolder[0] = position;
				drawerAdapter.notifyDataSetChanged();
				selectItem(position);
			}
		});

		// Drawer adapter
		iconIds = new int[] { R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting };
		// Starting entry: a restored position wins, then a launch from a notification opens
		// section 1, then the saved default section when online, and section 2 when offline.
		if (fromSavedState) {
			// Keeps the position onCreate restored.
		} else if (getActivity().getIntent().getBooleanExtra("Notification", false)) {
			currentPosition = 1;
		} else if (AppPrefs.isNetworkAvailable(getContext())) {
			currentPosition = AppPrefs.getDefaultSection(getContext());
		} else {
			currentPosition = 2;
		}
		selectedHolder = new int[] { currentPosition };
		// Five badge slots, one per fixed section, all empty until setBadge fills slot 1.
		badges = new String[] { null, null, null, null, null };
		genreItems = new ArrayList<>();
		// Each entry is a [title, id] pair; the fixed ones use "0" as id, while genres appended
		// later carry the id from AppPrefs.genreIds.
		genreItems.add(new String[] { getString(R.string.title_section1), "0" });
		genreItems.add(new String[] { getString(R.string.title_section2), "0" });
		genreItems.add(new String[] { getString(R.string.title_section3), "0" });
		genreItems.add(new String[] { getString(R.string.title_section4), "0" });
		genreItems.add(new String[] { getString(R.string.title_section5), "0" });
		genreItems.add(new String[] { getString(R.string.genres_name), "0" });
		drawerAdapter = new DrawerAdapter(getActivity(), genreItems, badges, iconIds, selectedHolder);
		drawerList.setAdapter(drawerAdapter);
		drawerList.setItemChecked(currentPosition, true);
		if (AppPrefs.isNetworkAvailable(getContext())) {
			new GenreLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Reports the starting entry to the host; callbacks were set in onAttach, which runs
		// before onCreateView.
		selectItem(currentPosition);
		return drawerList;
	}

	public void setBadge(int updateCount) {
		// A count of zero or less clears the badge on entry 1.
		if (updateCount > 0) {
			badges[1] = String.valueOf(updateCount);
		} else {
			badges[1] = null;
		}
		drawerAdapter.notifyDataSetChanged();
	}

	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Needs the fragment attached, since it looks the container up in the activity.
		fragmentContainerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer opens
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		ActionBar actionBar = obtainActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.mipmap.ic_drawer);

		drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, R.mipmap.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!isAdded()) {
					return;
				}

				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				if (!userLearnedDrawer) {
					userLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean("navigation_drawer_learned", true).commit();
				}

				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}
		};

		// Opens the drawer on a fresh start until the user has opened it once.
		if (!userLearnedDrawer && !fromSavedState) {
			this.drawerLayout.openDrawer(fragmentContainerView);
		}

		// Defer code dependent on restoration of previous instance state.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});

		this.drawerLayout.setDrawerListener(drawerToggle);
	}

	private void selectItem(int position) {
		currentPosition = position;
		if (drawerList != null) {
			drawerList.setItemChecked(position, true);
		}
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(fragmentContainerView);
		}
		if (callbacks != null) {
			// genreItems include 6 fix entries
			if (genreItems != null && genreItems.size() > position) {
				callbacks.onDrawerItemSelected(position, genreItems.get(position));
			} else {
				callbacks.onDrawerItemSelected(position, null);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the callback interface; otherwise attaching fails
			// with this message.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so selectItem stops reporting to a detached activity.
		callbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selected_navigation_drawer_position", currentPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Forward the new configuration the drawer toggle component.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// If the drawer is open, show the global app actions in the action bar.
		if (drawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.global, menu);
			restoreActionBar();

			// Six entries means no genres were appended yet, so opening the drawer retries the
			// load; a result arriving after another has already been appended is dropped by
			// applyGenres.
			if (genreItems.size() <= 6 && AppPrefs.isNetworkAvailable(getContext())) {
				new GenreLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the toggle consume the home button so it opens and closes the drawer.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// Handle other action bar items...
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Updates the action bar to show the app title.
	 */
	private void restoreActionBar() {
		ActionBar actionBar = obtainActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.app_name);
	}

	private ActionBar obtainActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		void onDrawerItemSelected(int position, String[] genreInfo);
	}

	private class GenreLoadTask extends AsyncTask<String, Integer, List<String[]>> {

		@Override
		protected List<String[]> doInBackground(String... params) {
			return loadGenres(params);
		}

		@Override
		protected void onPostExecute(List<String[]> genres) {
			applyGenres(genres);
		}

		/**
		 * Pairs genreNames[i] with genreIds[i]; if that throws, for instance when genreIds is
		 * shorter, the pairs built so far are still returned.
		 */
		protected List<String[]> loadGenres(String... params) {
			List<String[]> _genres = new ArrayList<>();

			try {
				for (int i = 0; i < AppPrefs.genreNames.length; i++) {
					_genres.add(new String[] { AppPrefs.genreNames[i], AppPrefs.genreIds[i] });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return _genres;
		}

		protected void applyGenres(List<String[]> genres) {
			// Populate into main list
			if (genres != null && genreItems.size() <= 6) {
				genreItems.addAll(genres);
			}

			if (drawerAdapter != null) {
				drawerAdapter.notifyDataSetChanged();
			}
		}
	}
}
