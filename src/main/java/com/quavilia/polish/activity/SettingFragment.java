/*
 * Builds the settings screen as a fixed list of rows, each identified by its icon resource, whose
 * switches, spinners and segmented control write straight to AppConfig preferences. onCreateView
 * fills items, binds SettingAdapter, which inflates and caches one view per position, and starts
 * StorageInfoTask to fill the download-size and storage rows. While StorageInfoTask refreshes, the
 * loaded flag holds back storage-spinner changes. Google sign-in, sign-out and the sync button run
 * SyncTask, which imports and may upload a backup keyed by the stored email and then refreshes the
 * storage info. The remove-ads purchase, the sign-in allow-list and sign-out all change
 * AppConfig.adsRemoved and the ads row at index 12.
 */
package com.quavilia.polish.activity;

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
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.kyleduo.switchbutton.SwitchButton;
import com.quavilia.RootActivity;
import com.quavilia.all.segmented.SegmentedRadioGroup;
import com.quavilia.manga_reader.R;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.DeviceIds;
import com.quavilia.polish.common.Manga;
import com.quavilia.polish.common.MangaRepository;
import com.quavilia.polish.common.MangaUpdateService;
import com.quavilia.polish.common.StorageLocator;
import com.quavilia.polish.notifications.NotificationEventReceiver;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment works through its host activity, held in the activity field, for preferences,
 * dialogs and threads. It shows the signed-in state from the Email key in the MangaPolishInfo
 * preferences, not from the Google client, so the two can differ until a sign-in or sign-out
 * completes.
 */
public class SettingFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Takes no arguments and sets no Bundle, so every value the screen shows comes from
     * preferences and AppConfig when onCreateView runs.
     */
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    private View rootView;
    /**
     * Set in onCreateView. It falls back to AppConfig.currentActivity when getActivity() is still
     * null at that point. Background threads and callbacks use it instead of getActivity().
     */
    Activity activity;
    ListView listView;
    /**
     * Bound to the same items list the fragment owns, so a change to an item's value followed by
     * notifyDataSetChanged is enough to update a row.
     */
    SettingAdapter adapter;
    private TextView favoritesText;
    private TextView downloadText;
    private TextView recentText;
    private TextView syncDateText;
    private ImageButton syncButton;
    /**
     * Set to false by StorageInfoTask.onPreExecute and back to true in its onPostExecute.
     * SettingAdapter.onItemSelected does nothing while it is false, so spinner events fired while
     * rows are rebuilt cannot start a storage transfer.
     */
    Boolean loaded=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself; attaching here as well would add it twice.
        rootView = inflater.inflate(R.layout.settings, container, false);

        // Fragment views can be created before the fragment is attached, so the static current
        // activity is used as a fallback host.
        activity = getActivity() == null ? AppConfig.currentActivity : getActivity();

        // Set up button click handlers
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

        favoritesText = (TextView) rootView.findViewById(R.id.txtFavorites);
        downloadText = (TextView) rootView.findViewById(R.id.txtDownload);
        recentText = (TextView) rootView.findViewById(R.id.txtRecent);
        syncDateText = (TextView) rootView.findViewById(R.id.txtSyncDate);
        syncButton = (ImageButton) rootView.findViewById(R.id.btnSync);
        // The sync button runs SyncTask in the mode that keeps local data: the parameter true
        // imports the backup on top of local data and then uploads the combined result.
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Wave).duration(500).playOn(v);
                SyncTask task = new SyncTask(false);
                // THREAD_POOL_EXECUTOR lets the task run in parallel instead of waiting behind
                // other AsyncTasks on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });

        // Mode 0 is private to the app. The "removeads" key caches the last price text from
        // billing, and "$4.99" is shown only until a query has succeeded once.
        SharedPreferences settings = activity.getSharedPreferences("MangaPolishInfo", 0);
        String removeAdsPrice = settings.getString("removeads", "$4.99");
        try {
            // getView's storage row calls size() on storageOptions, so the list must be non-null
            // before the adapter is bound below.
            if(AppConfig.storageOptions==null) {
                AppConfig.storageOptions = StorageLocator.getStorageOptions(activity);
            }
            // The price query is skipped once ads are removed, because that row then shows a check
            // mark instead of a price.
            if (AppConfig.billingService != null && !AppConfig.adsRemoved) {
                ArrayList skuList = new ArrayList();
                skuList.add("removeads");

                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                // The query runs synchronously on this thread and returns a Bundle. Only a zero
                // RESPONSE_CODE is taken as a usable answer, and DETAILS_LIST then holds one JSON
                // string per requested product.
                Bundle skuDetails = AppConfig.billingService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);

                // Check the result.
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList
                            = skuDetails.getStringArrayList("DETAILS_LIST");
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        // The localized price is written back to preferences so the next opening
                        // of the screen shows it even if billing is unavailable then.
                        if (sku.equals("removeads")) {
                            SharedPreferences.Editor ed = settings.edit();
                            ed.putString("removeads", price);
                            ed.apply();
                            removeAdsPrice = price;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, such as a billing call error or malformed JSON, leaves
            // removeAdsPrice at the cached or default text, and the screen is built anyway.
            e.printStackTrace();
        }

        listView = (ListView) rootView.findViewById(R.id.listSetting);
        SharedPreferences preferences = activity.getSharedPreferences("RootInfo", 0);
        // The stored source is upper-cased and padded with two spaces for display. For example, a
        // stored "abc" shows as "ABC  ", and a missing key shows only the two spaces.
        String mangaSource = preferences.getString("MANGA-SOURCE", "").toUpperCase() + "  ";
        // items is a field that outlives the view, and onCreateView runs again whenever the view
        // is recreated. Without clearing, rows would be appended twice and the fixed indices 8, 9
        // and 12 used elsewhere would no longer point at the download, storage and ads rows.
        items.clear();
        items.add(new SettingItem(R.mipmap.ic_launcher, getString(R.string.setting_mangasource), mangaSource));
        // Rows with icon 0 are spacers: isEnabled makes them unclickable and getView draws them as
        // empty transparent gaps.
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.orientation, getString(R.string.setting_orientation), ""));
        items.add(new SettingItem(R.drawable.default_screen, getString(R.string.setting_screen), ""));
        items.add(new SettingItem(R.drawable.adult, getString(R.string.setting_adult), ""));
        items.add(new SettingItem(R.drawable.notification, getString(R.string.setting_notification), ""));
        items.add(new SettingItem(android.R.drawable.ic_menu_zoom, getString(R.string.setting_zoom), ""));
        items.add(new SettingItem(0, "", ""));
        // Index 8 is the download-size row. The "...KB" placeholder stays until
        // StorageInfoTask.onPostExecute writes the measured size.
        items.add(new SettingItem(R.drawable.db, getString(R.string.setting_db), "...KB"));
        items.add(new SettingItem(R.drawable.storage, getString(R.string.setting_storage), ""));
        items.add(new SettingItem(R.drawable.auto_delete, getString(R.string.setting_delete), ""));
        items.add(new SettingItem(0, "", ""));

        // This row lands at index 12, the position that onActivityResult, handleSignInResult and
        // SyncTask write to directly. Adding or removing a row above it breaks those writes.
        if (AppConfig.adsRemoved)
            items.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), "\u2714"));
        else
            items.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), removeAdsPrice));

        items.add(new SettingItem(R.drawable.donate, getString(R.string.setting_donate), ""));
        items.add(new SettingItem(R.drawable.rating, getString(R.string.setting_rating), ""));
        items.add(new SettingItem(R.drawable.share, getString(R.string.setting_share), ""));
        items.add(new SettingItem(R.drawable.more, getString(R.string.setting_more), ""));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.mail, getString(R.string.setting_mail), ""));
        items.add(new SettingItem(R.drawable.info, getString(R.string.setting_info), "1.1.3"));

        // The adapter shares the items list itself rather than a copy.
        adapter = new SettingAdapter(activity,
                R.layout.cell_setting,
                items);
        listView.setAdapter(adapter);
        // Rows are matched by icon resource rather than by position, so each if block stands alone
        // and reordering rows does not change which action runs. Every icon in the list appears
        // once, so at most one block acts per click.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (items.get(position).icon == R.drawable.db) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    boolean clearRecords = false;
                    // The database row clears downloaded files and download state but keeps other
                    // stored records, hence false.
                    clearDownloads(clearRecords);
                }
                if (items.get(position).icon == R.mipmap.ic_launcher) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage(getString(R.string.change_source_msg));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(R.string.yes_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    SharedPreferences preferences = activity.getSharedPreferences("RootInfo", 0);
                                    // Removing MANGA-SOURCE and restarting RootActivity with
                                    // CLEAR_TOP and CLEAR_TASK starts a fresh task without the
                                    // current screens. finish() ends this activity so back
                                    // navigation cannot return to the old source.
                                    preferences.edit().remove("MANGA-SOURCE").apply();
                                    Intent intent = new Intent(activity, RootActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    activity.finish();
                                }
                            });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.no_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
                if (items.get(position).icon == R.drawable.rating) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    // The market: scheme opens the store app. When no activity handles it,
                    // ActivityNotFoundException sends the user to the same listing on the web.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName()));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
                        startActivity(intent);
                    }
                }
                if (items.get(position).icon == R.drawable.share) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The share subject is the app name and the text is the store web link built
                    // from this package name.
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, SettingFragment.this.getResources().getString(R.string.app_name));
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            "https://play.google.com/store/apps/details?id="
                                    + activity.getPackageName());
                    startActivity(Intent.createChooser(sendIntent, "Share..."));
                }
                if (items.get(position).icon == R.drawable.more) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    // Same store-app-then-web fallback as the rating row, here for a publisher
                    // search.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=pub:Example+Publisher"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/search?q=pub:Example+Publisher"));
                        startActivity(intent);
                    }
                }
                // Once ads are removed this row does nothing on click, so a second purchase cannot
                // be started from here.
                if (items.get(position).icon == R.drawable.ads && !AppConfig.adsRemoved) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    if (AppConfig.billingService != null) {
                        try {
                            // The buy request names the "removeads" product and a fixed developer
                            // payload. Only a zero RESPONSE_CODE launches the returned BUY_INTENT,
                            // and request code 1001 is the value onActivityResult checks. The
                            // three trailing zeros pass no extra intent flags.
                            Bundle buyIntentBundle = AppConfig.billingService.getBuyIntent(3, activity.getPackageName(),
                                    "removeads", "inapp", "Example-Payload");

                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            int response = buyIntentBundle.getInt("RESPONSE_CODE");
                            if (response == 0) {
                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                        1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                        Integer.valueOf(0));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (items.get(position).icon == R.drawable.donate) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    // Opens the donation page in a browser. A failure to start it is only logged.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.paypal.me/example"));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (items.get(position).icon == R.drawable.mail) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    // The mailto URI with no body sets the recipient, and the chooser lets the
                    // user pick a mail app.
                    Intent intent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "contact@developer.example", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                }
                // For rows that carry a switch, a tap anywhere on the row clicks the switch, so
                // its change listener saves the new value. This relies on getView having tagged
                // the row view with its ViewHolder.
                if (items.get(position).icon == R.drawable.adult ||
                        items.get(position).icon == R.drawable.notification ||
                        items.get(position).icon == android.R.drawable.ic_menu_zoom ||
                        items.get(position).icon == R.drawable.auto_delete) {
                    SettingAdapter.ViewHolder vh = (SettingAdapter.ViewHolder) view.getTag();
                    vh.switchButton.performClick();
                }
            }
        });

        // First fill of the download-size and storage rows. It also sets loaded to true when it
        // finishes, which enables storage spinner changes.
        StorageInfoTask infoTask = new StorageInfoTask();
        infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Result of the remove-ads purchase started with request code 1001.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Only RESULT_OK is handled. A cancelled or failed purchase changes nothing and shows
            // nothing.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    // The product id is compared case-insensitively. A match saves the flag both
                    // in AppConfig storage and in the static field, then sets the ads row at index
                    // 12 to a check mark.
                    if (sku.equalsIgnoreCase("removeads")) {
                        AppConfig.getInstance(activity).putBoolean("removeads", true);
                        AppConfig.adsRemoved = true;
                        items.get(12).value = "\u2714";

                        adapter.notifyDataSetChanged();
                    }

                    // The thank-you dialog appears for any purchase data that parses, whether or
                    // not the product id matched.
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage("You have bought the \"RemoveAds\". Excellent choice!");
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();

                } catch (JSONException e) {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage("Failed to parse purchase data.");
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    e.printStackTrace();
                }
            }
        }

        // Result returned from launching the sign-in intent
        if (requestCode == RC_SIGN_IN) {
            // The returned intent is turned into a sign-in result and handled the same way as a
            // cached silent sign-in.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * Asks for confirmation, then resets every downloaded manga and empties the download and cover
     * folders on a worker thread behind a modal progress dialog. With clearRecords true it also
     * wipes all AppConfig records; the sign-out paths pass true and the database row passes false.
     */
    public void clearDownloads(final boolean clearRecords) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.delete_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.yes_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The last two arguments make the dialog show a spinner and make it
                        // impossible to dismiss by the user, so it stays until the worker posts
                        // back.
                        final ProgressDialog progress = ProgressDialog.show(activity,
                                null,
                                getString(R.string.wait_msg),
                                false,
                                false);
                        // File deletion and repository writes run off the UI thread. All UI work
                        // is posted back through runOnUiThread in the finally block.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // For each downloaded id, the active download is cancelled
                                    // first so it cannot write files again after the folders are
                                    // cleaned. The stored manga record is then reset to zero
                                    // downloaded pages and saved.
                                    ArrayList<String> downloaded = AppConfig.getInstance(activity).getList("DOWNLOAD");
                                    for (String result : downloaded) {
                                        AppConfig.cancelDownload(result);
                                        Manga manga = MangaRepository.getManga(result);
                                        if (manga != null) {
                                            manga.isDownloaded = false;
                                            for (Manga.Chapter chapter : manga.chapters) {
                                                chapter.downloadedCount = 0;
                                                chapter.downloadState = 0;
                                                chapter.pages.clear();
                                            }
                                            manga.storageSize = "";
                                            MangaRepository.saveManga(manga);
                                        }
                                    }
                                    File downloadFolder = new File(AppConfig.downloadPath);
                                    if (downloadFolder.exists()) {
                                        // cleanDirectory deletes the folder's contents but keeps
                                        // the folder itself, so later downloads can write into it
                                        // without recreating it.
                                        FileUtils.cleanDirectory(downloadFolder);
                                    }
                                    File coverFolder = new File(AppConfig.coverPath);
                                    if (coverFolder.exists()) {
                                        FileUtils.cleanDirectory(coverFolder);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // This block runs even if the loop or a folder clean threw.
                                    // The DOWNLOAD list is reset and the progress dialog is closed
                                    // in every case, so the dialog cannot stay stuck.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppConfig.getInstance(activity).putList("DOWNLOAD", new ArrayList<String>());
                                            if (clearRecords) {
                                                // clear() wipes every AppConfig record, not just the
                                                // DOWNLOAD list.
                                                AppConfig.getInstance(activity).clear();
                                            }

                                            progress.dismiss();
                                            // Re-measures the data folder so the size row reflects
                                            // the cleared files.
                                            StorageInfoTask infoTask = new StorageInfoTask();
                                            infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    });
                                }
                            }
                        });
                        thread.start();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.no_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(5);
    }

    private static final String TAG = "SettingFragment.SignIn";

    /**
     * Request code for the interactive sign-in intent, matched in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Created lazily by buildClient on the first sign-in or sign-out and then reused. It stays
     * null until then.
     */
    private GoogleApiClient apiClient;

    @Override
    public void onStart() {
        // The signed-in look comes from the stored Email preference. rootView is already set here
        // because onStart follows onCreateView.
        super.onStart();


        SharedPreferences settings = activity.getSharedPreferences("MangaPolishInfo", 0);

        if (settings.getString("Email","").isEmpty())
            updateSignInState(false);
        else {
            TextView statusTextView = (TextView) rootView.findViewById(R.id.status);
            statusTextView.setText(settings.getString("Email", ""));
            updateSignInState(true);
        }
    }

    /**
     * A result counts as signed in only when it succeeds and carries an account. That case stores
     * the email, checks it against a remote allow-list, offers overwrite or merge and shows the
     * signed-in views. Every other case revokes access and signs out, then clears the stored
     * identity and the ads flag and offers to clear downloads and records.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            if (acct != null) {
                TextView statusTextView = (TextView) rootView.findViewById(R.id.status);
                statusTextView.setText(acct.getDisplayName());

                SharedPreferences settings = activity.getSharedPreferences("MangaPolishInfo", 0);
                SharedPreferences.Editor ed = settings.edit();
                // Email is the key SyncTask uses to open and upload the backup, and the key
                // StorageInfoTask and onStart check to decide whether the user counts as signed
                // in.
                ed.putString("Email", acct.getEmail());
                ed.putString("EmailName", acct.getDisplayName());
                ed.apply();

                // A worker thread fetches a text list named after the package. If the stored
                // email, lowercased and trimmed, appears in it, ads are marked removed exactly as
                // after a purchase. Any network or parse failure is only logged.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String emails = AppConfig.fetchText(
                                    "http://settings.example/Setting/Email/" + activity.getPackageName() + ".vtt");

                            // Each line is one entry, and contains() needs an exact string match
                            // against the normalized email.
                            List<String> allowedEmails = Arrays.asList(emails.split("\n"));

                            SharedPreferences settings = activity.getSharedPreferences("MangaPolishInfo", 0);
                            String email = settings.getString("Email", "");
                            email = email.toLowerCase().trim();
                            if (!email.isEmpty()) {
                                if (allowedEmails.contains(email)) {
                                    AppConfig.getInstance(activity).putBoolean("removeads", true);
                                    AppConfig.adsRemoved = true;
                                    items.get(12).value = "\u2714";
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();

                // The choice dialog is shown at once. It does not wait for the allow-list thread,
                // which runs in parallel.
                showOverwriteDialog();
                updateSignInState(true);
            } else {
                // A successful result without an account is treated the same as a failed sign-in.
                updateSignInState(false);
                try {
                    revokeAccess();
                    // The callback runs after the Google sign-out completes. It removes the stored
                    // identity and restores the ads row to the cached price. clearDownloads(true)
                    // then asks before wiping downloads and all records.
                    Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status s) {
                            SharedPreferences settings = activity.getSharedPreferences("MangaPolishInfo", 0);
                            SharedPreferences.Editor ed = settings.edit();
                            ed.remove("Email");
                            ed.remove("EmailName");
                            ed.apply();
                            AppConfig.getInstance(activity).putBoolean("removeads", false);
                            AppConfig.adsRemoved = false;
                            // The ads row gets back the price text cached under "removeads" in
                            // these preferences, or the default if none was cached.
                            items.get(12).value = settings.getString("removeads", "$4.99");
                            updateSignInState(false);
                            clearDownloads(true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Failed sign-in: same clean-up as the missing-account case above.
            updateSignInState(false);
            try {
                revokeAccess();
                Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status s) {
                        SharedPreferences settings = activity.getSharedPreferences("MangaPolishInfo", 0);
                        SharedPreferences.Editor ed = settings.edit();
                        ed.remove("Email");
                        ed.remove("EmailName");
                        ed.apply();
                        AppConfig.getInstance(activity).putBoolean("removeads", false);
                        AppConfig.adsRemoved = false;
                        items.get(12).value = settings.getString("removeads", "$4.99");
                        updateSignInState(false);
                        clearDownloads(true);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches between two layouts: signed out shows only the sign-in button; signed in hides it
     * and shows the status text and sign-out controls.
     */
    private void updateSignInState(boolean signin) {
        if (signin) {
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
     * The positive "overwrite" button passes false, so SyncTask first empties local download and
     * cover folders and AppConfig, then imports the backup. The negative "merge" button passes
     * true, so the backup is imported on top of local data and the result is uploaded.
     */
    private void showOverwriteDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.data_signin_msg));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.overwrite_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SyncTask task = new SyncTask(false);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.merge_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SyncTask task = new SyncTask(false);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                    }
                });
        alertDialog.show();
    }

    /**
     * Builds and connects the client only once. Later calls reuse it, so every sign-in, revoke and
     * sign-out goes through one connection that asks for an ID token for the web client and the
     * email scope.
     */
    private void buildClient() {

        if (apiClient == null) {
            // Sign-in options with the web client id and the email scope.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestScopes(new Scope("email"))
                    .requestEmail()
                    .build();

            // Build a GoogleApiClient with the sign-in options.
            apiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            // connect() returns at once and the connection completes in the background; the Auth
            // calls that follow are queued on this client.
            apiClient.connect();
        }
    }

    /**
     * Tries a silent sign-in first. A ready result is handled immediately; otherwise the
     * interactive intent is started, and its result comes back through onActivityResult with
     * RC_SIGN_IN.
     */
    private void signIn() {
        buildClient();
        // isDone() is true when cached credentials allow an immediate answer, so no UI is needed.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(apiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.
            Log.d(TAG, "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            try {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            } catch (Exception e) {
                // The sign-in intent could not be started; wait for the pending sign-in result instead.

                final ProgressDialog progress = ProgressDialog.show(activity,
                        null,
                        getString(R.string.wait_msg),
                        false,
                        false);

                // If the intent cannot be started, the pending silent result is awaited instead
                // behind a non-cancelable progress dialog that the callback closes.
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
     * Confirming runs SyncTask in sign-out mode with no parameters, which that mode does not read.
     * The account is cleared only after the backup has been merged and uploaded.
     */
    private void showSignOutDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.data_signout_msg));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.yes_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SyncTask task = new SyncTask(true);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.no_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Revoking is asynchronous; its callback only switches the UI to signed out. Failures such as
     * an unbuilt client are logged and ignored.
     */
    private void revokeAccess() {
        try {
            Auth.GoogleSignInApi.revokeAccess(apiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status s) {
                    updateSignInState(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Syncs local data with the backup stored for the signed-in email, behind a horizontal
     * progress dialog counting to 100. Sign-out mode imports and uploads, then clears the
     * identity. Otherwise params[0] chooses between importing on top of local data and uploading
     * (true), or emptying local data and only importing (false).
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Void> {
        ProgressDialog progressDialog;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes values written in
         * the background visible to onPostExecute.
         */
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            // Progress values are percentages, so the maximum is 100.
            progressDialog.setMax(100);
            progressDialog.setMessage(SettingFragment.this.getString(R.string.wait_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        /**
         * Fixed at construction. Sign-out mode ignores the execute parameters.
         */
        boolean signOut = false;

        public SyncTask(boolean signOut) {
            this.signOut = signOut;
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            try {
                if (signOut) {
                    SharedPreferences settings = activity.getSharedPreferences("MangaPolishInfo", 0);
                    InputStream inputStream = AppConfig.openBackup(
                            settings.getString("Email", ""));
                    publishProgress(20);
                    // The task itself is passed so importBackup can report finer progress through
                    // reportProgress. Sign-out mode publishes 20, then 80 before the upload, then
                    // 100.
                    AppConfig.importBackup(inputStream, false, this);
                    publishProgress(80);
                    // The upload is labelled with the stored email and this device's id.
                    AppConfig.uploadBackup(settings.getString("Email", ""), DeviceIds.getDeviceId(activity));
                } else {
                    // In this mode a parameter is required. Executing without one throws
                    // ArrayIndexOutOfBoundsException, which the catch turns into a failed sync.
                    boolean overwrite = params[0];
                    SharedPreferences settings = activity.getSharedPreferences("MangaPolishInfo", 0);
                    InputStream inputStream = AppConfig.openBackup(
                            settings.getString("Email", ""));
                    // false empties the download and cover folders and clears all AppConfig
                    // records before importing, so the result holds only backup data and nothing
                    // is uploaded.
                    if (!overwrite) {
                        File downloadFolder = new File(AppConfig.downloadPath);
                        if (downloadFolder.exists()) {
                            FileUtils.cleanDirectory(downloadFolder);
                        }
                        File coverFolder = new File(AppConfig.coverPath);
                        if (coverFolder.exists()) {
                            FileUtils.cleanDirectory(coverFolder);
                        }
                        AppConfig.getInstance(activity).clear();
                    }
                    // Progress runs 10, 30, 80 or 90, then 100: 80 before the upload in the merge
                    // mode, 90 after the import in the replacing mode.
                    publishProgress(10);

                    if (overwrite) {
                        publishProgress(30);
                        AppConfig.importBackup(inputStream, false, this);
                        publishProgress(80);
                        AppConfig.uploadBackup(settings.getString("Email", ""), DeviceIds.getDeviceId(activity));
                    } else {
                        publishProgress(30);
                        AppConfig.importBackup(inputStream, false, this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);
            } catch (Exception e) {
                // Any failure, including opening or uploading the backup, marks the task failed
                // for onPostExecute.
                failed = true;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Each call publishes a single value, so only the first element is read.
            progressDialog.setProgress(values[0]);
        }

        /**
         * publishProgress is protected and final in AsyncTask, so this public method is the way
         * AppConfig.importBackup can push progress to the dialog.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On failure the dialog closes, a toast reports it, and storage info is reloaded. The
            // return skips the sign-out clean-up, so the account stays signed in after a failed
            // sign-out sync.
            if (failed) {
                progressDialog.dismiss();
                Toast.makeText(activity, "Failed to sync data!", Toast.LENGTH_LONG).show();
                new StorageInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
            if (signOut) {
                // After a successful sign-out sync, the stored identity and the ads flag are
                // cleared and the ads row shows the cached price. The user is then asked whether
                // to clear downloads and all records.
                try {
                    SharedPreferences settings = activity.getSharedPreferences("MangaPolishInfo", 0);
                    SharedPreferences.Editor ed = settings.edit();
                    ed.remove("Email");
                    ed.remove("EmailName");
                    ed.apply();
                    AppConfig.getInstance(activity).putBoolean("removeads", false);
                    AppConfig.adsRemoved = false;
                    items.get(12).value = settings.getString("removeads", "$4.99");
                    clearDownloads(true);
                    updateSignInState(false);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        progressDialog.dismiss();
                        // buildClient runs first because apiClient may still be null if this
                        // fragment never signed in during its lifetime. The sign-out result is not
                        // awaited.
                        buildClient();
                        Auth.GoogleSignInApi.signOut(apiClient);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                progressDialog.dismiss();
                // After a sync that is not a sign-out, the storage rows are reloaded and
                // MangaUpdateService is started with the current FAVORITES list.
                StorageInfoTask infoTask = new StorageInfoTask();
                infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                try {
                    Intent updateIntent = new Intent(getActivity(), MangaUpdateService.class);
                    updateIntent.putStringArrayListExtra("FAVORITES",
                            AppConfig.getInstance(getActivity()).getList("FAVORITES"));
                    getActivity().startService(updateIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One settings row. The icon resource doubles as the row's key for click handling and view
     * setup, and 0 marks a spacer. value is the right-hand text; extra is shown only by the
     * storage row's info text.
     */
    public class SettingItem {
        public int icon;
        public String title, value, extra;

        public SettingItem(int icon, String title, String value) {
            this.icon = icon;
            this.title = title;
            this.value = value;
            this.extra = "";
        }
    }

    /**
     * Shared by the fragment and SettingAdapter. Indices 8, 9 and 12 are written directly by
     * several methods, so the order set in onCreateView matters.
     */
    ArrayList<SettingItem> items = new ArrayList<>();

    /**
     * Measures the app's data folder and reads storage info in the background, then writes them
     * into rows 8 and 9 and rebuilds the row views. It sets loaded to false while it runs, so
     * storage spinner events are ignored until it finishes.
     */
    private class StorageInfoTask extends AsyncTask<Void, Void, String[]> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            SettingFragment.this.loaded=false;
            SharedPreferences settings = activity.getSharedPreferences("MangaPolishInfo", 0);
            // The favorites, download and recent counts and the sync date are filled only when a
            // stored email marks the user as signed in. The sync date shows "none" if none is
            // stored.
            if(!settings.getString("Email", "").isEmpty()) {
                favoritesText.setText(String.valueOf(AppConfig.getInstance(activity).getList("FAVORITES").size()));
                downloadText.setText(String.valueOf(AppConfig.getInstance(activity).getList("DOWNLOAD").size()));
                recentText.setText(String.valueOf(AppConfig.getInstance(activity).getList("RECENT").size()));
                syncDateText.setText(getString(R.string.setting_sync) + ": " + settings.getString("SyncDate", "none"));
                syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(SettingFragment.this.getString(R.string.reload_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // Both entries stay null if anything below throws, and onPostExecute then writes those
            // nulls into the rows.
            String[] values = new String[2];
            try {
                // The measured folder is the app-name folder under the current storage path. If it
                // doesn't exist yet, the size stays 0.
                String dataFolderPath = AppConfig.joinPath(
                        new String[]{AppConfig.getStoragePath(activity, false), getString(R.string.app_name)});
                File folder = new File(dataFolderPath);
                long folderSize = 0L;
                if (folder.exists()) {
                    folderSize = FileUtils.sizeOfDirectory(folder);
                }
                // byteCountToDisplaySize rounds down to whole units. For example, 0 gives "0
                // bytes" and 1536000 bytes gives "1 MB", because 1536000 / 1048576 truncates to 1.
                values[0] = FileUtils.byteCountToDisplaySize(folderSize);
                String appFolder = AppConfig.getStorageInfo(AppConfig.getStoragePath(activity, false));
                // A null storage description is shown as "Not Available!".
                values[1] = appFolder == null ? "Not Available!" : appFolder;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return values;
        }

        @Override
        protected void onPostExecute(String[] results) {

            try {
                // Re-enables storage spinner handling before the rows are rebuilt.
                loaded = true;
                items.get(8).value = results[0]; // Manga Downloads
                items.get(9).value = results[1]; // Storage Info
                progressDialog.dismiss();
                // Dropping the cached views makes getView inflate every row again, so switch
                // states and spinner lists are reloaded, not just the texts.
                adapter.clearViews();
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates each row once and keeps it in cachedViews by position, ignoring convertView, so
     * each row keeps its own listeners and control state. It also listens to the storage spinner,
     * where a new location moves downloaded files after confirmation.
     */
    private class SettingAdapter extends ArrayAdapter<SettingItem> implements AdapterView.OnItemSelectedListener{

        private List<SettingItem> items;
        private int layoutId;
        private Context context;
        /**
         * Indexed by list position, with null entries for positions not yet built.
         */
        private List<View> cachedViews;
        /**
         * Index of the storage option currently in effect. It is set when the storage row is built
         * and again after a move completes or is declined, and onItemSelected compares new
         * selections against it.
         */
        private int selectedPosition = 0;
        public SettingAdapter(Context context, int layoutResourceId, List<SettingItem> objects)
        {
            super(context, layoutResourceId, objects);
            this.items = objects;
            this.layoutId = layoutResourceId;
            this.context = context;
            this.cachedViews = new ArrayList<View>();
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Spacer rows, with icon 0, cannot be clicked or selected.
            return items.get(position).icon != 0;
        }

        public void clearViews() {
            // Forces getView to rebuild every row on its next call.
            this.cachedViews.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            final SettingItem item = items.get(position);
            // A view is built when the cache is shorter than position or holds null there.
            // Otherwise the cached view is reused and only its texts are refreshed.
            if(this.cachedViews.size() <= position || this.cachedViews.get(position) == null)
            {
                ViewHolder vh = new ViewHolder();
                try
                {
                    v = LayoutInflater.from(context).inflate(layoutId, null);
                    vh.icon = (ImageView) v.findViewById(R.id.item_icon);
                    vh.title = (TextView) v.findViewById(R.id.item_title);
                    vh.value = (TextView) v.findViewById(R.id.item_value);
                    vh.infoText = (TextView) v.findViewById(R.id.storageInfo);
                    vh.spinner = (Spinner) v.findViewById(R.id.spinner);
                    vh.segmentGroup = (SegmentedRadioGroup) v.findViewById(R.id.segmentControl);
                    vh.switchButton = (SwitchButton) v.findViewById(R.id.switchButton);
                    vh.imageButton = (ImageButton) v.findViewById(R.id.btnImage);
                    // Shared defaults for every freshly inflated row; the per-row blocks below
                    // turn on only the control that row needs.
                    vh.icon.setVisibility(View.VISIBLE);
                    vh.title.setVisibility(View.VISIBLE);
                    vh.value.setVisibility(View.VISIBLE);
                    vh.imageButton.setVisibility(View.GONE);
                    vh.spinner.setVisibility(View.GONE);
                    vh.infoText.setVisibility(View.GONE);
                    // Spacers hide every child and use a transparent background, so they show as
                    // gaps.
                    if(item.icon==0) {
                        v.setBackgroundResource(R.drawable.transparent);
                        vh.icon.setVisibility(View.GONE);
                        vh.title.setVisibility(View.GONE);
                        vh.value.setVisibility(View.GONE);
                        vh.segmentGroup.setVisibility(View.GONE);
                        vh.switchButton.setVisibility(View.GONE);
                    } else {
                        v.setBackgroundColor(Color.WHITE);
                        vh.icon.setImageResource(item.icon);
                        vh.title.setText(item.title);
                        vh.value.setText(item.value);
                        // The segmented control and switch stay INVISIBLE, not GONE, until a row
                        // block below makes its own control visible.
                        vh.segmentGroup.setVisibility(View.INVISIBLE);
                        vh.switchButton.setVisibility(View.INVISIBLE);
                    }

                    // The storage row lists the known storage locations in the spinner and selects
                    // the current storage path.
                    if(item.icon==R.drawable.storage) {
                        vh.infoText.setText(item.extra);
                        vh.infoText.setVisibility(View.VISIBLE);
                        vh.spinner.setVisibility(View.VISIBLE);
                        vh.spinner.setOnItemSelectedListener(null);
                        // An empty options list is filled again before use, so the spinner has
                        // entries whenever locations can be found.
                        if(AppConfig.storageOptions.size()==0) {
                            AppConfig.storageOptions = StorageLocator.getStorageOptions(context);
                        }
                        List<StorageLocator.StorageOption> locations = AppConfig.storageOptions;
                        String[] filenames = new String[locations.size()];
                        int selected = -1;
                        String storagePath = AppConfig.getStoragePath(context, true);
                        int counter = 0;
                        // Finds the index whose path equals the current storage path, checking
                        // every option.
                        for(StorageLocator.StorageOption location : locations) {
                            filenames[counter] = location.getPath();
                            if(storagePath != null && storagePath.contentEquals(filenames[counter])) {
                                selected = counter;
                            }
                            counter++;
                        }
                        // The current storage path is not among the locations: add it as an extra entry
                        if(selected==-1 && storagePath != null) {
                            String[] temp = filenames;
                            filenames = new String[temp.length + 1];
                            for(int i = 0; i < temp.length; i++) {
                                filenames[i] = temp[i];
                            }
                            filenames[temp.length] = storagePath;
                            selected = temp.length;
                        }
                        // With no current path and no match, the first entry is selected.
                        if(selected < 0) {
                            selected = 0;
                        }
                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context,
                                R.layout.spinner_item, filenames);
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        vh.spinner.setAdapter(spinnerArrayAdapter);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vh.title.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                        // Passing false for animate and attaching the listener only afterwards
                        // keeps this initial selection from triggering onItemSelected.
                        vh.spinner.setSelection(selected, false);
                        // The storage row records the index in effect here, which onItemSelected
                        // compares against.
                        selectedPosition = selected;
                        vh.spinner.setOnItemSelectedListener(this);
                    }

                    // The default-screen row offers four section titles. The selected index is
                    // saved directly as the default screen.
                    if(item.icon==R.drawable.default_screen) {
                        vh.spinner.setVisibility(View.VISIBLE);
                        vh.spinner.setOnItemSelectedListener(null);
                        String[] sections = {getString(R.string.title_section1),
                                getString(R.string.title_section2),
                                getString(R.string.title_section3),
                                getString(R.string.title_section4)};
                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context,
                                R.layout.spinner_item, sections);
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        vh.spinner.setAdapter(spinnerArrayAdapter);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vh.title.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                        // The listener was cleared above and is attached only after this call, so
                        // restoring the saved index does not write it back.
                        vh.spinner.setSelection(AppConfig.getDefaultScreen(context), false);
                        vh.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(view);
                                AppConfig.setDefaultScreen(context, position);
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {}
                        });
                    }

                    if(item.icon==R.drawable.auto_delete) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vh.title.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        vh.switchButton.setVisibility(View.VISIBLE);
                        // setChecked runs before the listener is attached, so showing the saved
                        // state does not fire the save or the animation.
                        vh.switchButton.setChecked(AppConfig.isAutoDeleteEnabled(activity));
                        vh.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                AppConfig.setAutoDeleteEnabled(activity, isChecked);
                            }
                        });
                    }

                    if(item.icon==R.drawable.adult) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vh.title.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        vh.switchButton.setVisibility(View.VISIBLE);
                        // Same pattern as auto-delete: show the saved state, then save each
                        // change.
                        vh.switchButton.setChecked(AppConfig.isAdultEnabled(activity));
                        vh.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                AppConfig.setAdultEnabled(activity, isChecked);
                            }
                        });
                    }

                    if(item.icon==R.drawable.orientation) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vh.title.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                        // 6 and 7 are the platform values of SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        // and SCREEN_ORIENTATION_SENSOR_PORTRAIT, the constants the listener below
                        // saves. Any other stored value selects the "both" button.
                        switch (AppConfig.getOrientation(activity)) {
                            case 6:
                                vh.segmentGroup.check(R.id.btnLandscape);
                                break;
                            case 7:
                                vh.segmentGroup.check(R.id.btnPortrait);
                                break;
                            default:
                                vh.segmentGroup.check(R.id.btnBoth);
                                break;

                        }
                        vh.segmentGroup.setVisibility(View.VISIBLE);
                        vh.segmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(group);
                                if (checkedId == R.id.btnLandscape) {
                                    AppConfig.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                } else if (checkedId == R.id.btnPortrait) {
                                    AppConfig.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                } else if (checkedId == R.id.btnBoth) {
                                    AppConfig.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                }
                                // The new orientation is applied to the host activity at once
                                // instead of waiting for the next launch.
                                activity.setRequestedOrientation(AppConfig.getOrientation(activity));
                            }
                        });
                    }

                    if(item.icon==android.R.drawable.ic_menu_zoom) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vh.title.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        vh.switchButton.setVisibility(View.VISIBLE);
                        // Same pattern as auto-delete, for the zoom setting.
                        vh.switchButton.setChecked(AppConfig.isZoomEnabled(activity));
                        vh.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                AppConfig.setZoomEnabled(activity, isChecked);
                            }
                        });
                    }

                    if(item.icon==R.drawable.notification) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vh.title.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        vh.switchButton.setVisibility(View.VISIBLE);
                        vh.switchButton.setChecked(AppConfig.isNotificationEnabled(activity));
                        vh.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                // The alarm is started or cancelled before the setting is saved,
                                // so the scheduled notifications follow the switch.
                                if (isChecked)
                                    NotificationEventReceiver.startAlarm(activity);
                                else
                                    NotificationEventReceiver.cancelAlarm(activity);
                                AppConfig.setNotificationEnabled(activity, isChecked);
                            }
                        });
                    }

                    if(item.icon==R.drawable.donate) {
                        // The donate row also gets a small button that opens the same donation
                        // page as a tap on the row.
                        vh.imageButton.setVisibility(View.VISIBLE);
                        vh.imageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(v);
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://www.paypal.me/example"));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                v.setTag(vh);
                // Pads the cache with nulls up to position. Example: with two views cached and
                // position 5, four nulls are added at indices 2 to 5, then index 5 is set.
                while (this.cachedViews.size() <= position) {
                    this.cachedViews.add(null);
                }
                this.cachedViews.set(position, v);
            }
            else {
                v = this.cachedViews.get(position);
                // Only the three texts are refreshed. Switches and spinners keep whatever state
                // they already have.
                ViewHolder vh = (ViewHolder) v.getTag();
                vh.title.setText(item.title);
                vh.value.setText(item.value);
                vh.infoText.setText(item.extra);
            }
            return v;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, final View myView, final int position, long id) {
            // Ignored during a StorageInfoTask refresh and when the same index is picked again.
            // For example, with selectedPosition 0, picking 0 does nothing and picking 1 proceeds.
            if(loaded && position!=selectedPosition) {
                final String downloadPathTemp = AppConfig.downloadPath;
                final String coverPathTemp = AppConfig.coverPath;
                // Indexes beyond the options list, such as the extra entry for an unlisted current
                // path, fall to the final else branch.
                if(position < AppConfig.storageOptions.size() && position >= 0) {
                    StorageLocator.StorageOption location = AppConfig.storageOptions.get(position);
                    // A restricted location is refused with a message and no setting is changed.
                    if (location.restricted) {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setMessage(SettingFragment.this.getString(R.string.sdcard_msg));
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        // The previous option is captured before it is replaced, so it can be
                        // restored if the move cannot fit. It is null when selectedPosition was
                        // the extra unlisted entry.
                        final StorageLocator.StorageOption previousLocation = selectedPosition < AppConfig.storageOptions.size() ? AppConfig.storageOptions.get(selectedPosition) : null;
                        // The new option and both folder paths take effect before the user answers
                        // the dialog below.
                        AppConfig.setStorageOption(context, location);
                        AppConfig.downloadPath = AppConfig.buildFolderPath(location.root,
                                SettingFragment.this.getString(R.string.app_name),
                                "MangaPolish_DL");
                        AppConfig.coverPath = AppConfig.buildFolderPath(location.root,
                                SettingFragment.this.getString(R.string.app_name),
                                "MangaPolish_CV");
                        // The size text comes from byteCountToDisplaySize, so an empty or missing
                        // folder shows "0 bytes" and no move is offered.
                        if (!items.get(8).value.startsWith("0")) {
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setMessage(getString(R.string.change_storage_msg));
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // The old download folder is measured here on the UI
                                            // thread, before any copying.
                                            File folder = new File(downloadPathTemp);
                                            long folderSize = 0L;
                                            if (folder.exists()) {
                                                folderSize = FileUtils.sizeOfDirectory(folder);
                                            }
                                            // If the new location cannot hold the old folder's
                                            // size, the previous option and both old paths are
                                            // restored and a failure message is shown. Its Ok
                                            // button reloads storage info.
                                            if (!AppConfig.hasEnoughSpace(folderSize)) {
                                                // the files stay where they are, and so does the storage setting
                                                if (previousLocation != null)
                                                    AppConfig.setStorageOption(context, previousLocation);
                                                AppConfig.downloadPath = downloadPathTemp;
                                                AppConfig.coverPath = coverPathTemp;
                                                activity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                                        alertDialog.setTitle(getString(R.string.transfer_fail_msg));
                                                        alertDialog.setMessage(getString(R.string.not_enough_sd_msg));
                                                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                                                "Ok",
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                        activity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                StorageInfoTask infoTask = new StorageInfoTask();
                                                                                infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                        alertDialog.show();
                                                    }
                                                });
                                            } else {
                                                // Non-cancelable progress dialog kept open until the
                                                // copy thread posts its finally block.
                                                final ProgressDialog progress = ProgressDialog.show(activity,
                                                        getString(R.string.tranfer_msg),
                                                        getString(R.string.wait_msg),
                                                        false,
                                                        false);
                                                Thread thread = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            File downloadFolder = new File(downloadPathTemp);
                                                            // The folder is copied and the old one deleted only
                                                            // when the paths differ, ignoring case, and the old
                                                            // folder exists. If the copy throws, the delete is
                                                            // skipped and the original files remain.
                                                            if(!downloadPathTemp.equalsIgnoreCase(AppConfig.downloadPath) && downloadFolder.exists()) {
                                                                FileUtils.copyDirectory(downloadFolder, new File(AppConfig.downloadPath));
                                                                FileUtils.deleteDirectory(downloadFolder);
                                                            }
                                                            File coverFolder = new File(coverPathTemp);
                                                            // Same move for the cover folder, done after the
                                                            // download folder.
                                                            if(!coverPathTemp.equalsIgnoreCase(AppConfig.coverPath) && coverFolder.exists()) {
                                                                FileUtils.copyDirectory(coverFolder, new File(AppConfig.coverPath));
                                                                FileUtils.deleteDirectory(coverFolder);
                                                            }
                                                        } catch (Exception e) {
                                                            // A copy or delete error is shown as a toast when it
                                                            // carries a message, and is logged.
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (e.getLocalizedMessage() != null)
                                                                        Toast.makeText(context,
                                                                                "ERROR: " + e.getLocalizedMessage(),
                                                                                Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                            e.printStackTrace();
                                                        } finally {
                                                            // Runs whether or not the move succeeded: the dialog
                                                            // closes, storage info reloads, and the new index
                                                            // becomes selectedPosition.
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    progress.dismiss();
                                                                    StorageInfoTask infoTask = new StorageInfoTask();
                                                                    infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                                    selectedPosition = position;
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                                thread.start();
                                            }
                                        }
                                    });
                            // Declining keeps the files where they are, but the new location and
                            // paths stay in effect and become the selected position.
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    StorageInfoTask infoTask = new StorageInfoTask();
                                                    infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                    selectedPosition = position;
                                                }
                                            });
                                        }
                                    });
                            alertDialog.show();
                        } else {
                            // With nothing to move, only storage info is reloaded, and
                            // selectedPosition keeps its earlier value on this path.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    StorageInfoTask infoTask = new StorageInfoTask();
                                    infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        }
                    }
                } else {
                    // An index with no matching option shows "Not Available!" in the storage row's
                    // info text.
                    items.get(9).extra = "Not Available!";
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}

        /**
         * Holds the row's child views. It is stored as the row view's tag, so the fragment's click
         * handler can reach the switch and the cached path can refresh the texts.
         */
        private class ViewHolder {
            ImageView icon;
            TextView title, value,infoText;
            Spinner spinner;
            SegmentedRadioGroup segmentGroup;
            SwitchButton switchButton;
            ImageButton imageButton;
        }
    }
}
