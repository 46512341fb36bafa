/*
 * Builds and runs a settings screen with three parts: a list of setting rows told apart by their
 * icons, a Google account sign-in panel, and background jobs that measure storage, move or wipe
 * downloads, and sync reading data with the signed-in account. onCreateView fills the shared items
 * list, wraps it in SettingAdapter and starts StorageInfoTask. That task writes the download size
 * and storage text into fixed list positions and makes the adapter rebuild its cached rows.
 * Sign-in results go through handleSignInResult, which stores the account email in the
 * MangaTurkishInfo preferences and offers a SyncTask that overwrites or merges data. Purchase,
 * sign-in and sign-out paths all change the paid flag in AppSettings and the text of the ads row
 * at index 12.
 */
package com.quavilia.turkish.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.kyleduo.switchbutton.SwitchButton;
import com.quavilia.RootActivity;
import com.quavilia.all.segmented.SegmentedRadioGroup;
import com.quavilia.manga_reader.R;
import com.quavilia.turkish.common.AppSettings;
import com.quavilia.turkish.common.DeviceId;
import com.quavilia.turkish.common.Manga;
import com.quavilia.turkish.common.MangaStorage;
import com.quavilia.turkish.common.MangaUpdateService;
import com.quavilia.turkish.common.StorageUtils;
import com.quavilia.turkish.notifications.NotificationEventReceiver;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own connection-failure listener type for the Google API client. The sign-in
 * panel, the settings list and the stats text views all live in the one rootView inflated by
 * onCreateView, so methods that look up views through rootView assume onCreateView has already
 * run.
 */
public class SettingFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {
    ListView settingList;
    SettingAdapter adapter;
    /**
     * Rows in display order. The same list object is handed to SettingAdapter, so writing a row's
     * value here and calling notifyDataSetChanged updates the screen. Code elsewhere reaches rows
     * by fixed index: 8 is the download size, 9 the storage location and 12 the remove-ads row.
     * Adding or reordering rows in onCreateView shifts those indexes.
     */
    ArrayList<SettingItem> items = new ArrayList<SettingItem>();
    /**
     * False while a StorageInfoTask is running and true once its result has been applied.
     * onItemSelected ignores storage spinner events while it is false, so selections made while
     * rows are being rebuilt are not treated as a user choice.
     */
    Boolean loaded = false;
    /**
     * Host activity, captured in onCreateView, with a fallback to AppSettings.currentActivity when
     * getActivity() returns null. Dialogs, preferences and background threads all go through this
     * field.
     */
    Activity activity;
    private View rootView;
    private TextView syncDate, favoritesCount, downloadCount, recentCount;

    /**
     * Built lazily by buildGoogleClient the first time sign-in or sign-out needs it and
     * disconnected in onDestroy. It stays null until then, which is why onDestroy checks it.
     */
    private GoogleApiClient googleApiClient;
    private ImageButton syncButton;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * Inflates the layout and wires the sign-in panel and sync button. It then queries the
     * remove-ads price, builds the fixed list of rows, attaches the row click handling and starts
     * the first StorageInfoTask.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.settings, container, false);
        // Get main activity
        activity = getActivity() == null ? AppSettings.currentActivity : getActivity();

        // Only the button listeners are set here; onStart shows or hides the sign-in and sign-out
        // views through updateSignInVisibility.
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignOutDialog();
            }
        });
        favoritesCount = (TextView) rootView.findViewById(R.id.txtFavorites);
        downloadCount = (TextView) rootView.findViewById(R.id.txtDownload);
        recentCount = (TextView) rootView.findViewById(R.id.txtRecent);
        syncDate = (TextView) rootView.findViewById(R.id.txtSyncDate);
        syncButton = (ImageButton) rootView.findViewById(R.id.btnSync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Wave).duration(500).playOn(v);
                // Runs a merge sync on the thread pool; the true argument becomes mergeData in
                // SyncTask.doInBackground. When that task finishes it refreshes the stats itself.
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });

        SharedPreferences prefs = activity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
        // Price text for the ads row. It starts from the value cached under "removeads" by an
        // earlier billing query and falls back to a fixed string on first run. This preference
        // holds a price string, while the purchase flag with the same name lives in
        // AppSettings.database.
        String price = prefs.getString("removeads", "$4.99");

        // Get item details
        try {
            // The storage volume list is loaded once and kept in AppSettings, so the storage
            // spinner built later in getView can read it without scanning again.
            if (AppSettings.storageVolumes == null)
                AppSettings.storageVolumes = StorageUtils.getStorageVolumes(activity);
            // The billing query is skipped once ads are removed or when no billing service is
            // bound. Any failure, including a remote or JSON error, is caught below and leaves
            // price at its cached or default value.
            if (AppSettings.billingService != null && !AppSettings.adsRemoved) {
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add("removeads");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                // Asks the in-app billing service (API version 3) for the details of the
                // "removeads" product of type "inapp". The call runs on the UI thread inside
                // onCreateView.
                Bundle skuDetails = AppSettings.billingService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);

                // A RESPONSE_CODE of 0 is the billing service's success code; any other value
                // leaves the price untouched.
                if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String skuPrice = object.getString("price");
                        // Store removeads price in the preferences
                        if (sku.equals("removeads")) {
                            // Caching the localized price lets later visits show it before the
                            // query returns. It also lets the sign-out paths restore the row text
                            // from preferences.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("removeads", skuPrice);
                            editor.apply();
                            price = skuPrice;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Create items
        settingList = (ListView) rootView.findViewById(R.id.listSetting);
        // Create sections
        String source = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toUpperCase() + "  ";
        // The value is the stored source name in upper case plus two spaces; an empty stored value
        // gives a row whose value is just the spaces.
        items.add(new SettingItem(R.mipmap.ic_launcher, getString(R.string.setting_mangasource), source));
        // An item with icon 0 is a separator. SettingAdapter draws it as a blank transparent row,
        // and isEnabled makes it unclickable.
        items.add(new SettingItem(0, "", ""));

        // Create settings
        items.add(new SettingItem(R.drawable.orientation, getString(R.string.setting_orientation), ""));
        items.add(new SettingItem(R.drawable.default_screen, getString(R.string.setting_screen), ""));
        items.add(new SettingItem(R.drawable.adult, getString(R.string.setting_adult), ""));
        items.add(new SettingItem(R.drawable.notification, getString(R.string.setting_notification), ""));
        items.add(new SettingItem(android.R.drawable.ic_menu_zoom, getString(R.string.setting_zoom), ""));
        items.add(new SettingItem(0, "", ""));

        // Storage information
        items.add(new SettingItem(R.drawable.db, getString(R.string.setting_db), "...KB"));
        // StorageInfoTask replaces the placeholder on the row above and this row's empty value, at
        // indexes 8 and 9. The adapter also adds the storage location spinner to this row.
        items.add(new SettingItem(R.drawable.storage, getString(R.string.setting_storage), ""));
        items.add(new SettingItem(R.drawable.auto_delete, getString(R.string.setting_delete), ""));
        items.add(new SettingItem(0, "", ""));

        // Details
        if (AppSettings.adsRemoved)
            items.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), "\u2714"));
        else
            items.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), price));
        // Besides row clicks, the donate row gets its own image button in getView that opens the
        // same page.
        items.add(new SettingItem(R.drawable.donate, getString(R.string.setting_donate), ""));
        items.add(new SettingItem(R.drawable.rating, getString(R.string.setting_rating), ""));
        items.add(new SettingItem(R.drawable.share, getString(R.string.setting_share), ""));
        items.add(new SettingItem(R.drawable.more, getString(R.string.setting_more), ""));
        items.add(new SettingItem(0, "", ""));

        // Contact and app info
        items.add(new SettingItem(R.drawable.mail, getString(R.string.setting_mail), ""));
        items.add(new SettingItem(R.drawable.info, getString(R.string.setting_info), "1.1.3"));

        // The adapter gets the same items list, so later index-based edits of items are seen by
        // it.
        adapter = new SettingAdapter(activity, R.layout.cell_setting, items);
        settingList.setAdapter(adapter);
        // Rows are told apart by their icon resource, not their position, so every check below
        // runs on each click and a given row matches at most one of them. Separators never arrive
        // here, because isEnabled rejects them.
        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Check if the user clicks on "Clear downloads"
                if (items.get(position).icon == R.drawable.db) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    // Passing false leaves the rest of AppSettings.database intact; only the
                    // sign-out paths pass true to wipe it as well.
                    showClearDownloadsDialog(false);
                }

                // Check if the user clicks on "Change Source"
                if (items.get(position).icon == R.mipmap.ic_launcher) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage(getString(R.string.change_source_msg));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Display main activity
                            activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("MANGA-SOURCE").apply();
                            // After MANGA-SOURCE is removed, RootActivity is restarted on a
                            // cleared task with no stored source. Finishing this activity takes it
                            // off the back stack.
                            Intent intent = new Intent(activity, RootActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            activity.finish();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialog.show();
                }

                // Check if the user clicks on "Rating"
                if (items.get(position).icon == R.drawable.rating) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    try {
                        // The market scheme opens the store app. When nothing handles it,
                        // ActivityNotFoundException is caught and the same listing is opened as a
                        // web page.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                }

                // Check if the user clicks on "Share"
                if (items.get(position).icon == R.drawable.share) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                    startActivity(Intent.createChooser(intent, "Share..."));
                }

                // Check if the user clicks on "More apps"
                if (items.get(position).icon == R.drawable.more) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    try {
                        // Same store-app-then-web fallback as the rating row, here for the
                        // publisher search.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Example+Studio")));
                    }
                }

                // Check if the user clicks on "Ads"
                if (items.get(position).icon == R.drawable.ads && !AppSettings.adsRemoved) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    // Buying is only offered while ads are not yet removed and a billing service
                    // is bound; otherwise the click just plays the animation.
                    if (AppSettings.billingService != null) {
                        try {
                            Bundle buyIntentBundle = AppSettings.billingService.getBuyIntent(3, activity.getPackageName(), "removeads", "inapp", "Example-Studio");
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                                // The purchase screen is started through the activity with request
                                // code 1001, the code that onActivityResult checks for. The three
                                // zeros are the flags mask, flag values and extra flags, so the
                                // fill-in intent adds nothing.
                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Check if the user clicks on "Donate"
                if (items.get(position).icon == R.drawable.donate) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    try {
                        // The exception catch keeps a device with no handler for the page from
                        // crashing the screen.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.me/examplestudio")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Check if the user clicks on "Mail"
                if (items.get(position).icon == R.drawable.mail) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    // A mailto URI with ACTION_SENDTO limits the chooser to email apps.
                    Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@studio.example", null));
                    Email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    startActivity(Intent.createChooser(Email, "Choose an Email client :"));
                }

                // Toggle the switch of the switch rows when the row is clicked
                if (items.get(position).icon == R.drawable.adult || items.get(position).icon == R.drawable.notification || items.get(position).icon == android.R.drawable.ic_menu_zoom || items.get(position).icon == R.drawable.auto_delete) {
                    // On the four switch rows, a click anywhere on the row toggles the switch.
                    // performClick goes through the switch's own checked-change listener set in
                    // getView, so the setting is saved the same way as a direct tap. The cast
                    // relies on the ViewHolder tag that getView sets on each row.
                    SettingAdapter.ViewHolder holder = (SettingAdapter.ViewHolder) view.getTag();
                    holder.switchButton.performClick();
                }
            }
        });
        // Load extra stats info
        new StorageInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    /**
     * Handles both the purchase flow (request 1001) and the Google sign-in screen (RC_SIGN_IN);
     * any other request code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If in app purchase request
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            AlertDialog alert;
            // Only RESULT_OK is handled; a cancelled or failed purchase shows nothing.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String productId = jo.getString("productId");
                    // The product id is matched without regard to case. On a match the flag is
                    // saved in AppSettings.database and copied to the static field, and row 12
                    // changes from the price to a check mark.
                    if (productId.equalsIgnoreCase("removeads")) {
                        AppSettings.database(activity).putBoolean("removeads", true);
                        AppSettings.adsRemoved = true;
                        // Reload view
                        items.get(12).value = "\u2714";
                        adapter.notifyDataSetChanged();
                    }

                    // The confirmation dialog is shown for any purchase whose data parses,
                    // whatever its product id.
                    alert = new AlertDialog.Builder(activity).create();
                    alert.setMessage("You have bought the \"RemoveAds\". Excellent choice!");
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();

                } catch (JSONException e) {
                    // Malformed purchase JSON lands here and leaves the paid state unchanged.
                    alert = new AlertDialog.Builder(activity).create();
                    alert.setMessage("Failed to parse purchase data.");
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                    e.printStackTrace();
                }
            }
        }
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // The sign-in result arrives here because signIn starts the screen from this fragment
            // with RC_SIGN_IN.
            handleSignInResult(result);
        }
    }

    /**
     * Asks for confirmation, then wipes downloaded content on a worker thread. Every manga in the
     * DOWNLOAD list has its download cancelled and its saved chapter state reset, and the download
     * and cover directories are emptied. With clearDownloads true, the whole AppSettings database
     * is also cleared afterwards; the sign-out paths pass true.
     */
    public void showClearDownloadsDialog(final boolean clearDownloads) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.delete_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This progress dialog can't be cancelled, so it blocks the screen until the
                // finally block below dismisses it.
                final ProgressDialog progressDialog = ProgressDialog.show(activity, null, getString(R.string.wait_msg), false, false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reset every downloaded manga
                            List<String> mangaIds = AppSettings.database(activity).getStringList("DOWNLOAD");
                            for (String item : mangaIds) {
                                AppSettings.cancelDownload(item);
                                Manga mangaFile = MangaStorage.load(item);
                                // Ids whose manga file no longer loads are skipped. For the
                                // others, each chapter's page list and counters are cleared and
                                // the last-read chapter is emptied before the file is saved back.
                                if (mangaFile != null) {
                                    mangaFile.downloaded = false;
                                    for (Manga.ChapterInfo chapter : mangaFile.chapters) {
                                        chapter.downloadedCount = 0;
                                        chapter.totalPages = 0;
                                        chapter.pages.clear();
                                    }
                                    mangaFile.lastReadChapter = "";
                                    MangaStorage.save(mangaFile);
                                }
                            }
                            // cleanDirectory empties the folder but keeps the folder itself; a
                            // folder that doesn't exist is skipped.
                            File downloadDirectory = new File(AppSettings.downloadPath);
                            if (downloadDirectory.exists())
                                org.apache.commons.io.FileUtils.cleanDirectory(downloadDirectory);
                            File coverDirectory = new File(AppSettings.coverPath);
                            if (coverDirectory.exists())
                                org.apache.commons.io.FileUtils.cleanDirectory(coverDirectory);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block always posts to the UI thread, even after a
                            // failure. So the DOWNLOAD list is emptied, the dialog dismissed and
                            // the stats refreshed whether or not the files were removed.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reset the default download info
                                    AppSettings.database(activity).putStringList("DOWNLOAD", new ArrayList<String>());
                                    if (clearDownloads)
                                        AppSettings.database(activity).clear();
                                    // Dismiss progress indicator
                                    progressDialog.dismiss();
                                    // Reset the storage info
                                    new StorageInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });

                        }

                    }
                }).start();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * The cast assumes the host is MainActivity and throws ClassCastException otherwise. Section
     * number 5 is passed to the host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.onSectionAttached(5);
    }

    @Override
    public void onDestroy() {
        // Stays null when no sign-in or sign-out was attempted during this fragment's life.
        if (googleApiClient != null)
            googleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences prefs = activity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
        // Signed-in state comes only from a non-empty stored Email, not from the Google client.
        // The status line then shows that email.
        if (prefs.getString("Email", "").isEmpty())
            updateSignInVisibility(false);
        else {
            TextView status = (TextView) rootView.findViewById(R.id.status);
            status.setText(prefs.getString("Email", ""));
            updateSignInVisibility(true);
        }
    }

    /**
     * Refreshes the stats panel and the two storage rows, and runs again after download wipes,
     * storage changes and data syncs. onPreExecute fills the counts on the UI thread and
     * doInBackground measures the download folder. onPostExecute writes rows 8 and 9 and drops the
     * adapter's row cache, so every row, including the storage spinner, is rebuilt from the
     * current settings.
     */
    private class StorageInfoTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Clearing loaded first means storage spinner events during the refresh are ignored
            // until onPostExecute sets it again.
            loaded = false;
            SharedPreferences prefs = activity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
            // The favorites, downloads and recent counts and the sync date are only written when
            // an email is stored; otherwise those views keep whatever text they had.
            if (!prefs.getString("Email", "").isEmpty()) {
                favoritesCount.setText(String.valueOf(AppSettings.database(activity).getStringList("FAVORITES").size()));
                downloadCount.setText(String.valueOf(AppSettings.database(activity).getStringList("DOWNLOAD").size()));
                recentCount.setText(String.valueOf(AppSettings.database(activity).getStringList("RECENT").size()));

                // When no SyncDate is stored, the line shows the word "none".
                syncDate.setText(getString(R.string.setting_sync) + ": " + prefs.getString("SyncDate", "none"));
                syncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            }
            // Each run creates and shows its own dialog and dismisses it in onPostExecute, so runs
            // that overlap each handle their own.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(getString(R.string.reload_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // result[0] is the formatted download size for row 8 and result[1] the storage text
            // for row 9. An entry stays null if an exception is thrown before it is set.
            String[] result = new String[2];
            try {
                // Get download size
                File downDir = new File(AppSettings.joinPath(new String[]{AppSettings.getStoragePath(activity, false), getString(R.string.app_name)}));
                // The measured folder is the app-named folder under the chosen storage path.
                // byteCountToDisplaySize truncates to whole units, so 1536 bytes gives "1 KB" and
                // a missing folder gives "0 bytes". onItemSelected tests that text with
                // startsWith("0") to decide whether there is anything to move.
                result[0] = org.apache.commons.io.FileUtils.byteCountToDisplaySize(downDir.exists() ? org.apache.commons.io.FileUtils.sizeOfDirectory(downDir) : 0);
                // Get storage capacity + chosen storage location
                String storage = AppSettings.getStorageInfo(AppSettings.getStoragePath(activity, false));
                // When getStorageInfo returns null, the row shows "Not Available!" instead.
                result[1] = storage != null ? storage : "Not Available!";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                // loaded is set first inside the try, so it becomes true even if the row updates
                // below throw.
                loaded = true;
                // Update view
                items.get(8).value = result[0];
                items.get(9).value = result[1];
                // Hide progress indicator
                progressDialog.dismiss();
                // Clearing the cache makes getView inflate and configure every row again. That is
                // how new values and the current storage selection reach rows that were already
                // built; cached rows would otherwise only have their texts reset.
                adapter.clearRowCache();
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws each SettingItem with one layout whose spinner, segmented group, switch and image
     * button are shown or hidden by the row's icon. Each position's view is built once and cached
     * in rowViews, so switches and spinners keep their listeners, and clearRowCache forces a
     * rebuild. The adapter is also the item-selected listener of the storage spinner.
     */
    private class SettingAdapter extends ArrayAdapter<SettingItem> implements AdapterView.OnItemSelectedListener {
        /**
         * Spinner index of the storage location in effect. It is set when the storage row is built
         * and after a move is finished or declined. onItemSelected compares against it so that
         * reselecting the same entry is ignored.
         */
        private int selectedIndex = 0;
        private List<SettingItem> items;
        private int layoutResourceId;
        private Context context;
        /**
         * One row view per list position, padded with nulls; rows are reused by position only,
         * never between positions.
         */
        private List<View> rowViews;

        public SettingAdapter(Context context, int layoutResourceId, List<SettingItem> objects) {
            super(context, layoutResourceId, objects);
            this.items = objects;
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.rowViews = new ArrayList<View>();
        }

        @Override
        public boolean isEnabled(int position) {
            // Separators (icon 0) are disabled, so the list view neither highlights them nor
            // reports clicks on them.
            return (items.get(position).icon != 0);
        }

        public void clearRowCache() {
            rowViews.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            final SettingItem item = items.get(position);
            // A position is rebuilt when nothing is cached for it yet. The cache can be shorter
            // than the position because the list view asks for rows in its own order, for example
            // only those on screen first.
            if (rowViews.size() <= position || rowViews.get(position) == null) {
                holder = new ViewHolder();
                try {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    row = inflater.inflate(layoutResourceId, null);

                    holder.icon = (ImageView) row.findViewById(R.id.item_icon);
                    holder.title = (TextView) row.findViewById(R.id.item_title);
                    holder.value = (TextView) row.findViewById(R.id.item_value);
                    holder.storageInfo = (TextView) row.findViewById(R.id.storageInfo);
                    holder.spinner = (Spinner) row.findViewById(R.id.spinner);
                    holder.segmentControl = (SegmentedRadioGroup) row.findViewById(R.id.segmentControl);
                    holder.switchButton = (SwitchButton) row.findViewById(R.id.switchButton);
                    holder.imageButton = (ImageButton) row.findViewById(R.id.btnImage);

                    // Every row starts with icon, title and value shown and with image button,
                    // spinner and storage text hidden. The branches below then turn on only the
                    // controls that row needs.
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.title.setVisibility(View.VISIBLE);
                    holder.value.setVisibility(View.VISIBLE);
                    holder.imageButton.setVisibility(View.GONE);
                    holder.spinner.setVisibility(View.GONE);
                    holder.storageInfo.setVisibility(View.GONE);

                    // Separators hide everything and use a transparent background. Other rows get
                    // a white background and keep the segment control and switch INVISIBLE rather
                    // than GONE, so those controls still take up layout space.
                    if (item.icon == 0) {
                        row.setBackgroundResource(R.drawable.transparent);
                        holder.icon.setVisibility(View.GONE);
                        holder.title.setVisibility(View.GONE);
                        holder.value.setVisibility(View.GONE);
                        holder.segmentControl.setVisibility(View.GONE);
                        holder.switchButton.setVisibility(View.GONE);
                    } else {
                        row.setBackgroundColor(Color.WHITE);
                        holder.icon.setImageResource(item.icon);
                        holder.title.setText(item.title);
                        holder.value.setText(item.value);

                        holder.segmentControl.setVisibility(View.INVISIBLE);
                        holder.switchButton.setVisibility(View.INVISIBLE);
                    }

                    // If this is the storage type
                    if (item.icon == R.drawable.storage) {
                        // storageInfo is set only by onItemSelected, when an entry outside the
                        // volume list is chosen; otherwise it holds the empty string from the
                        // SettingItem constructor.
                        holder.storageInfo.setText(item.storageInfo);
                        // Populate spinner
                        holder.storageInfo.setVisibility(View.VISIBLE);
                        holder.spinner.setVisibility(View.VISIBLE);
                        // The listener is removed before the adapter and selection are set and
                        // attached again afterwards, so building the row does not fire a storage
                        // change.
                        holder.spinner.setOnItemSelectedListener(null);
                        // Check if we have storage volumes available
                        if (AppSettings.storageVolumes.size() == 0)
                            AppSettings.storageVolumes = StorageUtils.getStorageVolumes(context);
                        // Each volume adds its display path; if the stored custom path equals one
                        // of them exactly, that index is selected.
                        String[] storageNames = new String[AppSettings.storageVolumes.size()];
                        String customPath = AppSettings.getStoragePath(context, true);
                        int i = 0;
                        int storagePosition = -1;
                        for (StorageUtils.StorageVolume volume : AppSettings.storageVolumes) {
                            storageNames[i] = volume.getDisplayPath();
                            if (customPath != null && customPath.contentEquals(storageNames[i]))
                                storagePosition = i;
                            i++;
                        }
                        // Check if the restored location exists in the storage volumes
                        if (storagePosition == -1 && customPath != null) {
                            // A stored path that matches no known volume is added as an extra last
                            // entry and selected. With two volumes and an unmatched path, the
                            // array grows to three and storagePosition becomes 2. Choosing that
                            // entry later falls outside storageVolumes, and onItemSelected marks
                            // the row "Not Available!".
                            String[] extendedNames = new String[storageNames.length + 1];
                            for (int j = 0; j < storageNames.length; j++)
                                extendedNames[j] = storageNames[j];
                            storagePosition = storageNames.length;
                            extendedNames[storageNames.length] = customPath;
                            storageNames = extendedNames;
                        }
                        // When no custom path is stored, the first volume is shown as selected.
                        if (storagePosition < 0) storagePosition = 0;
                        // Set the adapter
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, storageNames);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.spinner.setAdapter(adapter);
                        ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                        holder.spinner.setSelection(storagePosition, false);
                        // selectedIndex follows the entry just shown, so onItemSelected treats
                        // only a different entry as a change.
                        selectedIndex = storagePosition;
                        holder.spinner.setOnItemSelectedListener(this);
                    }

                    // If this is the default screen preference
                    if (item.icon == R.drawable.default_screen) {
                        holder.spinner.setVisibility(View.VISIBLE);
                        holder.spinner.setOnItemSelectedListener(null);
                        // Set adapter
                        String[] items = {getString(R.string.title_section1), getString(R.string.title_section2), getString(R.string.title_section3), getString(R.string.title_section4)};
                        // The spinner position is stored as-is: the entry at position n is saved
                        // as default screen n, from 0 to 3 for these four sections.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, items);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.spinner.setAdapter(adapter);
                        ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                        holder.spinner.setSelection(AppSettings.getDefaultScreen(context), false);
                        holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(view);
                                AppSettings.setDefaultScreen(context, position);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    }

                    // If this is the auto delete preference
                    if (item.icon == R.drawable.auto_delete) {
                        ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);
                        // Each switch row reads its current value from AppSettings before its
                        // listener is attached, so setChecked here does not write the setting
                        // back.
                        holder.switchButton.setChecked(AppSettings.isAutoDelete(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                AppSettings.setAutoDelete(activity, isChecked);
                            }
                        });
                    }
                    // If this is the adult preference
                    if (item.icon == R.drawable.adult) {
                        ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);
                        holder.switchButton.setChecked(AppSettings.isAdultEnabled(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                AppSettings.setAdultEnabled(activity, isChecked);
                            }
                        });
                    }

                    // If this is the reader orientation preference
                    if (item.icon == R.drawable.orientation) {
                        ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                        // Saved orientation values map to the three segments; any value other than
                        // sensor landscape or sensor portrait selects the Both segment. check()
                        // runs before the listener is attached, so this saves nothing.
                        int orientation = AppSettings.getOrientation(activity);
                        switch (orientation) {
                            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                                holder.segmentControl.check(R.id.btnLandscape);
                                break;
                            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                                holder.segmentControl.check(R.id.btnPortrait);
                                break;
                            default:
                                holder.segmentControl.check(R.id.btnBoth);
                        }
                        holder.segmentControl.setVisibility(View.VISIBLE);
                        holder.segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(group);
                                if (checkedId == R.id.btnLandscape)
                                    AppSettings.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                else if (checkedId == R.id.btnPortrait)
                                    AppSettings.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                else if (checkedId == R.id.btnBoth)
                                    AppSettings.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                                // The choice is applied to the current activity at once by reading
                                // it back from AppSettings, so the setting and the screen agree.
                                activity.setRequestedOrientation(AppSettings.getOrientation(activity));
                            }
                        });
                    }

                    // If this is the zoom preference
                    if (item.icon == android.R.drawable.ic_menu_zoom) {
                        ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);
                        holder.switchButton.setChecked(AppSettings.isZoomEnabled(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                AppSettings.setZoomEnabled(activity, isChecked);
                            }
                        });
                    }

                    // If this is the notification preference
                    if (item.icon == R.drawable.notification) {
                        ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);
                        holder.switchButton.setChecked(AppSettings.isNotificationEnabled(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                // The alarm is set up or cancelled before the flag is saved, which
                                // keeps the scheduled notifications in step with the switch.
                                if (isChecked)
                                    NotificationEventReceiver.setupAlarm(activity);
                                else
                                    NotificationEventReceiver.cancelAlarm(activity);
                                AppSettings.setNotificationEnabled(activity, isChecked);
                            }
                        });
                    }

                    // If this is the donate preference
                    if (item.icon == R.drawable.donate) {
                        // The donate row gets an extra image button that opens the same page as a
                        // click on the row itself.
                        holder.imageButton.setVisibility(View.VISIBLE);
                        holder.imageButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(v);
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.me/examplestudio")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure while setting up a row is only logged. The row is still tagged
                    // and cached below, so a half-built row stays in use until the cache is
                    // cleared.
                    e.printStackTrace();
                }
                row.setTag(holder);
                // Pads the cache with nulls up to this position so set() can store the row at its
                // own index.
                while (rowViews.size() <= position)
                    rowViews.add(null);
                rowViews.set(position, row);
            } else {
                // Cached rows only get their texts refreshed, while spinner selections, switch
                // states and listeners stay as built. StorageInfoTask clears the cache when those
                // need to change.
                row = rowViews.get(position);
                holder = (ViewHolder) row.getTag();

                // Reset text
                holder.title.setText(item.title);
                holder.value.setText(item.value);
                holder.storageInfo.setText(item.storageInfo);
            }
            return row;
        }

        /**
         * Handles a user's choice of storage location. A writable volume becomes the stored
         * volume, and the download and cover paths are rebuilt under it at once. If anything has
         * been downloaded, the user is asked whether to move it. Confirming checks free space,
         * then either rolls back to the old volume and paths or copies and deletes the old folders
         * on a worker thread; declining keeps the new location without moving files.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
            // Events while a StorageInfoTask is running, or for the entry already in effect, are
            // ignored.
            if (loaded && position != selectedIndex) {
                // The current download & cover directory
                final String downloadPath = AppSettings.downloadPath;
                final String coverPath = AppSettings.coverPath;
                // Check if this is a valid storage location
                if (position < AppSettings.storageVolumes.size() && position >= 0) {
                    StorageUtils.StorageVolume storageVolume = AppSettings.storageVolumes.get(position);
                    // A read-only volume is refused: nothing is stored, and the paths keep
                    // pointing at the old location.
                    if (storageVolume.readOnly) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setMessage(getString(R.string.sdcard_msg));
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        adapter.notifyDataSetChanged();
                    } else {
                        // The previous volume is looked up by selectedIndex. When that index is
                        // the added custom-path entry there is no volume to restore, and a
                        // rollback then restores only the old paths.
                        final StorageUtils.StorageVolume previousVolume = selectedIndex < AppSettings.storageVolumes.size() ? AppSettings.storageVolumes.get(selectedIndex) : null;
                        AppSettings.setStorageVolume(context, storageVolume);
                        // Refresh settings
                        AppSettings.downloadPath = AppSettings.buildPath(storageVolume.path, getString(R.string.app_name), "MangaTurkish_DL");
                        AppSettings.coverPath = AppSettings.buildPath(storageVolume.path, getString(R.string.app_name), "MangaTurkish_CV");
                        // Row 8 reads "0 bytes" when the old download folder is empty or missing;
                        // then no move is offered.
                        if (!items.get(8).value.startsWith("0")) {
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setMessage(getString(R.string.change_storage_msg));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Calculate download size and make sure new storage location has enough space
                                    File downDir = new File(downloadPath);
                                    // The size of the old download folder is measured on the UI
                                    // thread, inside the click handler, and checked with
                                    // hasEnoughSpace.
                                    long downloadSpace = downDir.exists() ? org.apache.commons.io.FileUtils.sizeOfDirectory(downDir) : 0;
                                    if (!AppSettings.hasEnoughSpace(downloadSpace)) {
                                        // Restore the previous storage location
                                        if (previousVolume != null)
                                            AppSettings.setStorageVolume(context, previousVolume);
                                        // Rollback restores the previous volume, when known, and
                                        // both old paths before the error is shown, so nothing
                                        // points at the new location.
                                        AppSettings.downloadPath = downloadPath;
                                        AppSettings.coverPath = coverPath;
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                final AlertDialog errorDialog = new AlertDialog.Builder(context).create();
                                                errorDialog.setTitle(getString(R.string.transfer_fail_msg));
                                                errorDialog.setMessage(getString(R.string.not_enough_sd_msg));
                                                errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // Return the UI to the old state
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // After the error is closed, a refresh rebuilds the
                                                                // storage row from the stored settings.
                                                                new StorageInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                            }
                                                        });
                                                    }
                                                });
                                                errorDialog.show();
                                            }
                                        });
                                    } else {
                                        // This progress dialog can't be cancelled and stays up
                                        // until the worker thread's finally block dismisses it.
                                        final ProgressDialog progressDialog = ProgressDialog.show(activity, getString(R.string.tranfer_msg), getString(R.string.wait_msg), false, false);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Each folder is moved only when its path actually
                                                    // changed, compared without case. A move is
                                                    // copyDirectory followed by deleteDirectory, so a
                                                    // failed copy throws before the old folder is
                                                    // deleted.
                                                    File downDirectory = new File(downloadPath);
                                                    // Move the old location into the new one
                                                    if (!downloadPath.equalsIgnoreCase(AppSettings.downloadPath)) {
                                                        if (downDirectory.exists()) {
                                                            org.apache.commons.io.FileUtils.copyDirectory(downDirectory, new File(AppSettings.downloadPath));
                                                            org.apache.commons.io.FileUtils.deleteDirectory(downDirectory);
                                                        }
                                                    }
                                                    File covDirectory = new File(coverPath);
                                                    // Move the old location into the new one
                                                    if (!coverPath.equalsIgnoreCase(AppSettings.coverPath)) {
                                                        if (covDirectory.exists()) {
                                                            org.apache.commons.io.FileUtils.copyDirectory(covDirectory, new File(AppSettings.coverPath));
                                                            org.apache.commons.io.FileUtils.deleteDirectory(covDirectory);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // The toast has to be shown on the UI thread, and a
                                                    // failure message appears only when the exception
                                                    // carries one.
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (e.getLocalizedMessage() != null)
                                                                Toast.makeText(context, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                    e.printStackTrace();

                                                } finally {
                                                    // Whether or not the move succeeded, the dialog is
                                                    // dismissed, the stats refreshed and selectedIndex
                                                    // advanced to the new entry.
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressDialog.dismiss();
                                                            new StorageInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                            // Store selected index
                                                            selectedIndex = position;
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            });
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining keeps the new volume and paths without moving
                                    // files, so the earlier downloads stay in the old folder.
                                    dialog.dismiss();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new StorageInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            // Store selected index
                                            selectedIndex = position;
                                        }
                                    });
                                }
                            });
                            alertDialog.show();
                        } else
                            activity.runOnUiThread(new Runnable() {
                                // With nothing downloaded no dialog is shown. The refresh rebuilds
                                // the storage row, which sets selectedIndex again from the stored
                                // path.
                                @Override
                                public void run() {
                                    new StorageInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                    }
                } else {
                    // Choosing the added custom-path entry only sets this row's storageInfo text;
                    // the stored volume and paths are unchanged.
                    items.get(9).storageInfo = "Not Available!";
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        /**
         * Holds the controls found once when a row is inflated. It is stored in the row's tag and
         * read back for cached rows and for row clicks.
         */
        private class ViewHolder {
            ImageView icon;
            TextView title;
            TextView value;
            TextView storageInfo;
            Spinner spinner;
            SegmentedRadioGroup segmentControl;
            SwitchButton switchButton;
            ImageButton imageButton;
        }
    }

    /**
     * icon serves as the row's identity for click handling and adapter setup, and 0 marks a
     * separator. value is the right-hand text that the background tasks overwrite, and storageInfo
     * is the extra storage text, empty by default.
     */
    public class SettingItem {
        public int icon;
        public String title;
        public String value;
        public String storageInfo;

        public SettingItem(int icon, String title, String value) {
            super();
            this.icon = icon;
            this.title = title;
            this.value = value;
            this.storageInfo = "";
        }
    }

    /**
     * A successful result with an account stores the email and display name, starts a background
     * check that may unlock ad removal, offers the sync choice and shows the signed-in panel. A
     * successful result with no account and a failed result take the same path. Access is revoked
     * and the Google session signed out, and in the sign-out callback the stored account and paid
     * flag are reset and a full wipe is offered.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("SettingFragment.SignIn", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                TextView status = (TextView) rootView.findViewById(R.id.status);
                // Here the status line shows the display name, while onStart shows the stored
                // email on later visits.
                status.setText(acct.getDisplayName());

                SharedPreferences.Editor editor = activity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE).edit();
                editor.putString("Email", acct.getEmail());
                editor.putString("EmailName", acct.getDisplayName());
                editor.apply();

                // The account check downloads a newline-separated list from a fixed server address
                // off the UI thread. Any network or parse error is only logged, and the paid state
                // stays as it was.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<String> accounts = Arrays.asList(AppSettings.readUrl("http://accounts.example/Setting/Email/" + activity.getPackageName() + ".vtt").split("\n"));
                            // Mark the user as paid if the account is on the downloaded list
                            String emailAddress = activity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE).getString("Email", "").toLowerCase().trim();
                            // The stored email is lowercased and trimmed before an exact lookup,
                            // so a list entry matches only if it is lowercase with nothing around
                            // it.
                            if (!emailAddress.isEmpty() && accounts.contains(emailAddress)) {
                                AppSettings.database(activity).putBoolean("removeads", true);
                                AppSettings.adsRemoved = true;
                                // Row 12 and the adapter are changed on the UI thread, because
                                // this code runs on the worker thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        items.get(12).value = "\u2714";
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                // The sync dialog is shown at once, without waiting for the account check to
                // finish.
                showSyncChoiceDialog();
                updateSignInVisibility(true);
            } else {
                updateSignInVisibility(false);
                try {
                    // revokeAccess and signOut are both asynchronous. Both callbacks hide the
                    // signed-in panel, but only the signOut callback clears stored data and offers
                    // the wipe.
                    revokeAccess();
                    Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(Result result) {
                            handleStatus((Status) result);
                        }

                        public void handleStatus(Status result) {
                            // Now sign out
                            final SharedPreferences prefs = activity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("Email");
                            editor.remove("EmailName");
                            editor.apply();
                            // Reset paid status
                            AppSettings.database(activity).putBoolean("removeads", false);
                            AppSettings.adsRemoved = false;
                            // The ads row goes back to the price string cached in preferences, or
                            // the fixed fallback when none was cached.
                            items.get(12).value = prefs.getString("removeads", "$4.99");
                            // Update the views
                            updateSignInVisibility(false);
                            // Passing true makes a confirmed wipe clear the AppSettings database
                            // too.
                            showClearDownloadsDialog(true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            updateSignInVisibility(false);
            try {
                // Same reset as in the no-account branch, here for a failed sign-in result.
                revokeAccess();
                Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        handleStatus((Status) result);
                    }

                    public void handleStatus(Status result) {
                        // Now sign out
                        final SharedPreferences prefs = activity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();
                        // Reset paid status
                        AppSettings.database(activity).putBoolean("removeads", false);
                        AppSettings.adsRemoved = false;
                        items.get(12).value = prefs.getString("removeads", "$4.99");
                        // Update the views
                        updateSignInVisibility(false);
                        showClearDownloadsDialog(true);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Signed in hides the sign-in button and shows the status and sign-out views; signed out does
     * the reverse.
     */
    private void updateSignInVisibility(boolean signedIn) {
        if (signedIn) {
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.status_info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.status_info).setVisibility(View.GONE);
            rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
        }
    }

    /**
     * Overwrite (positive button) runs SyncTask with mergeData false, which empties local
     * downloads and settings before importing the account data. Merge (negative button) passes
     * true, imports on top of the local data and then syncs back to the account.
     */
    private void showSyncChoiceDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.data_signin_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.overwrite_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.merge_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });
        alertDialog.show();
    }

    /**
     * Builds the client only once. It requests an ID token for the web client id resource plus the
     * email scope and address. connect() returns without waiting, so the sign-in calls that follow
     * may run while the connection is still being made.
     */
    private void buildGoogleClient() {
        if (googleApiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestScopes(new Scope("email"))
                    .requestEmail()
                    .build();
            googleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            googleApiClient.connect();
        }
    }

    /**
     * Request code for the sign-in screen; onActivityResult uses it to send the result to
     * handleSignInResult.
     */
    private static final int RC_SIGN_IN = 9001;

    private void signIn() {
        buildGoogleClient();
        // silentSignIn gives a finished result at once when cached credentials are valid;
        // otherwise the interactive screen is launched below.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.
            Log.d("SettingFragment.SignIn", "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            try {
                // Otherwise show the sign-in screen; if it cannot be started, wait for the pending result
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                // Starting from the fragment delivers the result to this fragment's
                // onActivityResult with RC_SIGN_IN.
                startActivityForResult(signInIntent, RC_SIGN_IN);
            } catch (Exception e) {
                // If the sign-in screen cannot be launched, the pending silent sign-in is awaited
                // instead, behind a progress dialog that can't be cancelled.
                final ProgressDialog progress = ProgressDialog.show(activity, null, getString(R.string.wait_msg), false, false);
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult googleSignInResult) {
                        progress.dismiss();
                        handleSignInResult(googleSignInResult);
                    }
                });
                e.printStackTrace();
            }
        }
    }

    /**
     * Confirming runs SyncTask in sign-out mode with no arguments, which works because that mode
     * never reads its parameters. The stored account is cleared in onPostExecute only when the
     * sync did not fail.
     */
    private void showSignOutDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.data_signout_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * The revocation result arrives asynchronously and only hides the signed-in panel; errors
     * while starting the call are logged.
     */
    private void revokeAccess() {
        try {
            Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    handleStatus((Status) result);
                }

                public void handleStatus(Status result) {
                    // Update the views
                    updateSignInVisibility(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connection failures are only logged; the panel's state is left unchanged.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d("SettingFragment.SignIn", "onConnectionFailed:" + connectionResult);
    }

    /**
     * Moves reading data between this device and the account named by the stored email. Sign-out
     * mode imports the account's data and syncs the device's data back before onPostExecute clears
     * the account. Otherwise the Boolean parameter chooses merge (import, then sync back) or
     * overwrite (fetch, wipe local files and database, then import). failed records any exception
     * for onPostExecute.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Void> {
        ProgressDialog progressDialog;
        boolean signOut = false;
        boolean failed = false;

        public SyncTask(boolean signout) {
            super();
            this.signOut = signout;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setMessage(getString(R.string.wait_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Boolean... arg0) {
            try {
                // If we are signing out, sync the data with the account first
                if (signOut) {
                    SharedPreferences prefs = activity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
                    InputStream iStream = AppSettings.fetchUserData(prefs.getString("Email", ""));
                    // Update progress
                    publishProgress(20);
                    // Import the account data
                    AppSettings.importUserData(iStream, false, this);
                    // Update progress
                    publishProgress(80);
                    // Sync the data with the account
                    AppSettings.syncUserData(prefs.getString("Email", ""), DeviceId.get(activity));
                } else {
                    // Runs that aren't sign-outs need one Boolean argument: true merges, false
                    // overwrites.
                    boolean mergeData = arg0[0];
                    InputStream remoteStream = null;
                    // For an overwrite the account data is fetched before anything local is
                    // deleted, so if fetchUserData throws, local files and settings are still
                    // intact.
                    if (!mergeData) {
                        // Fetch the account data before the local data is deleted
                        remoteStream = AppSettings.fetchUserData(activity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE).getString("Email", ""));
                        // Delete main & cover directories
                        File downloadDirectory = new File(AppSettings.downloadPath);
                        if (downloadDirectory.exists())
                            org.apache.commons.io.FileUtils.cleanDirectory(downloadDirectory);
                        File coverDirectory = new File(AppSettings.coverPath);
                        if (coverDirectory.exists())
                            org.apache.commons.io.FileUtils.cleanDirectory(coverDirectory);
                        // Init default settings
                        AppSettings.database(activity).clear();
                    }
                    // Update progress
                    publishProgress(10);
                    SharedPreferences prefs = activity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
                    if (mergeData) {
                        // Fetch the account data
                        InputStream iStream = AppSettings.fetchUserData(prefs.getString("Email", ""));
                        // Update progress
                        publishProgress(30);

                        // The task passes itself in, which gives the import access to
                        // reportProgress.
                        AppSettings.importUserData(iStream, false, this);
                        // Update progress
                        publishProgress(80);
                        // Sync the data with the account
                        AppSettings.syncUserData(prefs.getString("Email", ""), DeviceId.get(activity));
                    } else {
                        // Update progress
                        publishProgress(30);
                        // Import the account data
                        AppSettings.importUserData(remoteStream, false, this);
                        // Update progress
                        publishProgress(90);
                    }
                }
                // Update progress
                publishProgress(100);
            } catch (Exception e) {
                // Any exception skips the remaining steps, including the final 100, and
                // onPostExecute reports it.
                failed = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Each published value becomes the dialog position out of 100. A merge reports 10, 30,
            // 80 and 100, an overwrite 10, 30, 90 and 100, and a sign-out 20, 80 and 100, plus
            // anything the import reports in between.
            progressDialog.setProgress(values[0]);
        }

        /**
         * Public wrapper for the protected publishProgress, so code outside the task that holds it
         * can move the dialog.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            // A failed sign-out sync stops here, dismissing the dialog and keeping the account
            // signed in. A failed merge or overwrite shows the same toast but still goes on to the
            // refresh below.
            if (failed) {
                Toast.makeText(activity, "Sync failed!", Toast.LENGTH_LONG).show();
                if (signOut) {
                    progressDialog.dismiss();
                    return;
                }
            }
            if (signOut) {
                try {
                    SharedPreferences prefs = activity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    // Reset paid status
                    AppSettings.database(activity).putBoolean("removeads", false);
                    AppSettings.adsRemoved = false;
                    items.get(12).value = prefs.getString("removeads", "$4.99");
                    // The wipe dialog gets true, so confirming it also clears the AppSettings
                    // database.
                    showClearDownloadsDialog(true);
                    updateSignInVisibility(false);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        progressDialog.dismiss();
                        // The Google session is signed out in finally even when clearing local
                        // state threw. buildGoogleClient makes sure a client exists when no
                        // sign-in was attempted during this fragment's life.
                        buildGoogleClient();
                        Auth.GoogleSignInApi.signOut(googleApiClient);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            // This is a merge or data refresh operation
            else {
                progressDialog.dismiss();
                // The refresh rebuilds the counts, sizes and storage row from whatever the sync
                // left in the database and folders.
                new StorageInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // check for updates
                try {
                    Intent startService = new Intent(getActivity(), MangaUpdateService.class);
                    // The update service receives the favorites list from the freshly synced
                    // database; any failure starting it is only logged.
                    startService.putStringArrayListExtra("FAVORITES", AppSettings.database(getActivity()).getStringList("FAVORITES"));
                    getActivity().startService(startService);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
