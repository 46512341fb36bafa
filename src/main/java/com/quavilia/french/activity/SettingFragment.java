/*
 * Builds the settings screen: a list of setting rows whose switches, spinners and segmented
 * control write their choices to AppPrefs, plus a Google sign-in panel that drives a cloud backup
 * sync. onCreateView fills the shared items list, hands it to SettingAdapter and starts
 * StatsLoadTask, which later writes the folder size and storage info into fixed list positions and
 * rebuilds the cached rows. Signing in stores the account email in the MangaFrenchInfo preferences
 * and offers a SyncTask that either overwrites local data with the backup or merges them. Signing
 * out from the panel first runs a SyncTask that backs up, then clears the email, the ad-free state
 * and, after confirmation, the downloaded data. The remove-ads purchase and a remotely fetched
 * email list can both set AppPrefs.adsRemoved and put a check mark on the ads row.
 */
package com.quavilia.french.activity;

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
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.DeviceInfo;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.french.common.MangaRepository;
import com.quavilia.french.common.MangaUpdateService;
import com.quavilia.french.common.StorageUtils;
import com.quavilia.french.notifications.NotificationEventReceiver;
import com.quavilia.manga_reader.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be MainActivity (see onAttach), and most settings are read and written through the
 * static state and instance of AppPrefs rather than kept in this fragment.
 */
public class SettingFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    ListView settingList;
    /**
     * Built on each onCreateView over the shared items list; StatsLoadTask, the purchase result
     * and the storage move call notifyDataSetChanged on it after editing entries.
     */
    SettingAdapter adapter;
    /**
     * Host activity, or AppPrefs.appContext when getActivity() is null at view creation. Dialogs,
     * preferences and worker threads all go through this field, not getActivity(); only SyncTask's
     * service start uses getActivity().
     */
    Activity activity;
    private View rootView;

    /**
     * Created lazily by buildGoogleClient and then reused for silent sign-in, the sign-in intent,
     * revoke and sign-out; it stays null until the first sign-in attempt or sign-out sync.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Counters of the signed-in panel; StatsLoadTask fills them only when an email is stored.
     */
    private TextView favoritesCount;
    private TextView downloadCount;
    private TextView recentCount;
    private TextView syncDateText;
    private ImageButton syncButton;

    /**
     * False while StatsLoadTask runs and true once it has posted its results.
     * SettingAdapter.onItemSelected ignores storage spinner events until it is true, so a
     * selection event raised while rows are being rebuilt does not start a storage move.
     */
    Boolean dataLoaded = false;

    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.settings, container, false);

        // The result is stored in an Activity field, so AppPrefs.appContext has to be typed as an
        // Activity for this to compile; the fallback applies only when the fragment has no host
        // yet.
        activity = (getActivity() == null) ? AppPrefs.appContext : getActivity();

        rootView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                signIn();
            }
        });

        // Sign-out goes through a confirmation dialog and then a backup SyncTask, never straight
        // to Google sign-out.
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmSignOut();
            }
        });

        favoritesCount = (TextView) rootView.findViewById(R.id.txtFavorites);
        downloadCount = (TextView) rootView.findViewById(R.id.txtDownload);
        recentCount = (TextView) rootView.findViewById(R.id.txtRecent);
        syncDateText = (TextView) rootView.findViewById(R.id.txtSyncDate);

        syncButton = (ImageButton) rootView.findViewById(R.id.btnSync);
        // Tapping the sync button animates it and runs SyncTask in merge mode: the Boolean
        // argument true makes doInBackground download the backup, import it and upload the
        // combined result.
        syncButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                YoYo.with(Techniques.Wave)
                        .duration(500)
                        .playOn(v);

                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });

        // The remove-ads price is cached under the key "removeads" in MangaFrenchInfo, so the row
        // can show the last known store price without a store query. The default is shown only
        // before any price was fetched. This string key is separate from the boolean that
        // AppPrefs.getInstance(...).putBoolean stores under the same name.
        SharedPreferences mainInfo = activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
        String removeAdsPrice = mainInfo.getString("removeads", "$4.99");

        try {
            // Storage volumes are listed once and kept in AppPrefs; SettingAdapter.getView reuses
            // them for the storage spinner.
            if (AppPrefs.storageVolumes == null) {
                AppPrefs.storageVolumes = StorageUtils.getStorageVolumes(activity);
            }

            // The store is queried only when a billing service is bound and ads are still on. Any
            // failure in the query or in parsing is caught below, and the cached price stays in
            // use.
            if (AppPrefs.billingService != null && !AppPrefs.adsRemoved) {
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add("removeads");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                // In-app billing API version 3 query for the single SKU "removeads". RESPONSE_CODE
                // 0 is the billing OK result, and each DETAILS_LIST entry is a JSON string holding
                // productId and price.
                Bundle skuDetails = AppPrefs.billingService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        if (sku.equals("removeads")) {
                            // The fetched price updates both the text used for this view and the
                            // cached copy that later launches read.
                            removeAdsPrice = price;
                            SharedPreferences.Editor editor = mainInfo.edit();
                            editor.putString("removeads", price);
                            editor.apply();
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        settingList = (ListView) rootView.findViewById(R.id.listSetting);

        SharedPreferences info = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The stored source name is shown in upper case followed by two spaces; when no source is
        // set the value is just the two spaces.
        String sourceName = info.getString("MANGA-SOURCE", "").toUpperCase() + "  ";

        // The list is a field that outlives the view, so it is cleared before rows are added;
        // otherwise a second onCreateView would append a second copy of every row. Rows are
        // identified by iconRes in the click and setup code, but several methods also index this
        // list directly: 8 is the database size row, 9 the storage row and 12 the remove-ads row.
        // Entries with icon 0 are blank separators, so adding or removing a row above index 12
        // shifts those indexes.
        items.clear();
        items.add(new SettingItem(R.mipmap.ic_launcher, getString(R.string.setting_mangasource), sourceName));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.orientation, getString(R.string.setting_orientation), ""));
        items.add(new SettingItem(R.drawable.default_screen, getString(R.string.setting_screen), ""));
        items.add(new SettingItem(R.drawable.adult, getString(R.string.setting_adult), ""));
        items.add(new SettingItem(R.drawable.notification, getString(R.string.setting_notification), ""));
        items.add(new SettingItem(android.R.drawable.ic_menu_zoom, getString(R.string.setting_zoom), ""));
        items.add(new SettingItem(0, "", ""));
        // The "...KB" placeholder stays until StatsLoadTask replaces item 8's value with the
        // measured folder size.
        items.add(new SettingItem(R.drawable.db, getString(R.string.setting_db), "...KB"));
        items.add(new SettingItem(R.drawable.storage, getString(R.string.setting_storage), ""));
        items.add(new SettingItem(R.drawable.auto_delete, getString(R.string.setting_delete), ""));
        items.add(new SettingItem(0, "", ""));
        // Once ads are removed, the row shows a check mark instead of a price, and the ads click
        // branch does nothing.
        if (AppPrefs.adsRemoved) {
            items.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), "✔"));
        } else {
            items.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), removeAdsPrice));
        }
        items.add(new SettingItem(R.drawable.donate, getString(R.string.setting_donate), ""));
        items.add(new SettingItem(R.drawable.rating, getString(R.string.setting_rating), ""));
        items.add(new SettingItem(R.drawable.share, getString(R.string.setting_share), ""));
        items.add(new SettingItem(R.drawable.more, getString(R.string.setting_more), ""));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.mail, getString(R.string.setting_mail), ""));
        items.add(new SettingItem(R.drawable.info, getString(R.string.setting_info), "1.1.3"));

        // The adapter receives this same list object, so edits to items by index are what the
        // adapter shows.
        adapter = new SettingAdapter(activity, R.layout.cell_setting, items);
        settingList.setAdapter(adapter);

        // Dispatches on the tapped row's iconRes rather than its position, so each branch matches
        // exactly one row. Separator rows never arrive here because SettingAdapter.isEnabled
        // returns false for icon 0.
        settingList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (items.get(position).iconRes == R.drawable.db) {
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);
                    // The database row passes false, so after confirmation downloads are deleted
                    // but AppPrefs is not committed.
                    clearData(false);
                }

                if (items.get(position).iconRes == R.mipmap.ic_launcher) {
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);

                    // Changing the source is confirmed first; declining only closes the dialog.
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage(getString(R.string.change_source_msg));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    SharedPreferences rootInfo = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                                    // MANGA-SOURCE is removed, then RootActivity is started with
                                    // CLEAR_TOP and CLEAR_TASK, which discards the current task so
                                    // Back cannot return to screens of the old source;
                                    // activity.finish() ends this host as well.
                                    rootInfo.edit().remove("MANGA-SOURCE").apply();

                                    Intent mainIntent = new Intent(activity, RootActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(mainIntent);
                                    activity.finish();
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }

                if (items.get(position).iconRes == R.drawable.rating) {
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);

                    // Tries the store app first; if no activity handles the market URI,
                    // ActivityNotFoundException is caught and the same details page opens in a
                    // browser.
                    final String appPackageName = activity.getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
                if (items.get(position).iconRes == R.drawable.share) {
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);
                    final String appPackageName = activity.getPackageName();

                    // Shares the app's store page as plain text, with the app name as subject,
                    // through a chooser.
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareSub = getResources().getString(R.string.app_name);
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + appPackageName);
                    startActivity(Intent.createChooser(sharingIntent, "Share..."));
                }
                if (items.get(position).iconRes == R.drawable.more) {
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);
                    try {
                        // Same store-app-then-browser fallback as the rating row, here for the
                        // publisher search.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Publisher")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Sample+Publisher")));
                    }
                }

                // Buying is offered only while ads are on and a billing service is bound. A
                // RESPONSE_CODE of 0 launches the purchase sender on the activity with request
                // code 1001, the value onActivityResult checks; any other code, or an exception,
                // leaves the row as it was.
                if (items.get(position).iconRes == R.drawable.ads) {
                    if (!AppPrefs.adsRemoved) {
                        YoYo.with(Techniques.Wave)
                                .duration(500)
                                .playOn(view);
                        if (AppPrefs.billingService != null) {
                            try {
                                Bundle buyIntentBundle = AppPrefs.billingService.getBuyIntent(3, activity.getPackageName(), "removeads", "inapp", "Sample-Payload");
                                PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                                if (response == 0) {
                                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                if (items.get(position).iconRes == R.drawable.donate) {
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);
                    try {
                        // Opens the donation page in a browser; a missing handler is only logged.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://donate.example/reader")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (items.get(position).iconRes == R.drawable.mail) {
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);

                    // A mailto URI restricts the chooser to mail clients; the subject is the app
                    // name.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                }

                // For the four switch rows, a tap anywhere on the row toggles the switch, which
                // fires that switch's own listener set up in getView. The holder comes from the
                // row tag that getView sets on every row it builds.
                if(items.get(position).iconRes == R.drawable.adult
                        || items.get(position).iconRes == R.drawable.notification
                        || items.get(position).iconRes ==  android.R.drawable.ic_menu_zoom
                        || items.get(position).iconRes == R.drawable.auto_delete ) {
                    SettingAdapter.ViewHolder holder = (SettingAdapter.ViewHolder) view.getTag();
                    holder.switchButton.performClick();
                }
            }
        });


        // Runs on the thread pool so it does not wait behind other AsyncTasks on the default
        // serial executor; it fills items 8 and 9 and sets dataLoaded.
        new StatsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code the ads click branch uses to launch the purchase flow. The
        // purchase JSON is parsed only on RESULT_OK; a productId equal to "removeads", ignoring
        // case, sets the stored flag, the static flag and item 12's check mark. The thank-you
        // dialog appears for any parsable purchase data.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if (sku.equalsIgnoreCase("removeads")) {
                        AppPrefs.getInstance(activity).putBoolean("removeads", true);
                        AppPrefs.adsRemoved = true;
                        items.get(12).value = "✔";
                        adapter.notifyDataSetChanged();
                    }

                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage("You have bought the \"RemoveAds\". Excellent choice!");
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();

                } catch (JSONException e) {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage("Failed to parse purchase data.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    e.printStackTrace();
                }
            }
        }

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The sign-in result for RC_SIGN_IN goes through the same handling as a cached silent
            // sign-in.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * Asks for confirmation, then on a worker thread resets every downloaded manga and empties the
     * download and cover folders while a non-cancelable progress dialog covers the screen.
     * clearStore decides whether AppPrefs is committed at the end: the sign-out paths pass true,
     * the database row passes false. Declining changes nothing.
     */
    public void clearData(final boolean clearStore) {

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.delete_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        final android.app.ProgressDialog ringProgressDialog = android.app.ProgressDialog.show(activity, null, getString(R.string.wait_msg), false, false);
                        final Thread clearThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // For each title in the DOWNLOAD list the title is removed
                                    // from the download queue. If the repository knows it, it is
                                    // marked as not downloading, every chapter is reset to 0
                                    // downloaded pages, status 0 and an empty page list, its
                                    // storage size is cleared and it is saved. Titles the
                                    // repository cannot find are only dropped from the queue.
                                    ArrayList<String> downloadedManga = AppPrefs.getInstance(activity).getStringList("DOWNLOAD");
                                    for (String mangaTitle : downloadedManga) {
                                        AppPrefs.removeFromQueue(mangaTitle);

                                        MangaInfo currentManga = MangaRepository.findManga(mangaTitle);
                                        if (currentManga != null) {
                                            currentManga.downloading = false;
                                            for (MangaInfo.ChapterInfo chapter : currentManga.chapters) {
                                                chapter.downloadedPages = 0;
                                                chapter.status = 0;
                                                chapter.pages.clear();
                                            }

                                            currentManga.storageSize = "";
                                            MangaRepository.saveManga(currentManga);
                                        }
                                    }

                                    // Remove App Download Directory
                                    File dir = new File(AppPrefs.downloadPath);
                                    // cleanDirectory deletes the folder's contents but keeps the
                                    // folder itself; a folder that does not exist is skipped.
                                    if (dir.exists()) {
                                        org.apache.commons.io.FileUtils.cleanDirectory(dir);
                                    }

                                    // Remove App Cache Directory
                                    File cacheDir = new File(AppPrefs.coverPath);
                                    if (cacheDir.exists()) {
                                        org.apache.commons.io.FileUtils.cleanDirectory(cacheDir);
                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    // The finally block runs even when a manga or folder step
                                    // throws, so the DOWNLOAD list is always emptied and the
                                    // dialog always dismissed. It is posted to the UI thread
                                    // because it touches views and starts StatsLoadTask, which has
                                    // to be started from there.
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // Remove Download Records
                                            AppPrefs.getInstance(activity).putStringList("DOWNLOAD", new ArrayList<String>());
                                            if (clearStore) {
                                                AppPrefs.getInstance(activity).commit();
                                            }

                                            ringProgressDialog.dismiss();
                                            new StatsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    });
                                }
                            }
                        });
                        clearThread.start();

                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Link Settings Tab
        ((MainActivity) activity).onSectionAttached(5);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored Email decides which panel shows: empty means signed out; otherwise the email
        // becomes the status text and the signed-in panel is shown. This runs on every start, so
        // the panel follows sign-in changes made while the fragment was stopped.
        SharedPreferences mainInfo = activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
        if (mainInfo.getString("Email", "").isEmpty()) {
            updateSignInView(false);
        } else {
            ((TextView) rootView.findViewById(R.id.status)).setText(mainInfo.getString("Email", ""));
            updateSignInView(true);
        }
    }

    /**
     * Three outcomes. Success with an account signs the user in. Success without an account and a
     * failed result both revoke access, sign out of Google and, in the sign-out callback, remove
     * the stored account, reset the ad-free state and offer to clear downloaded data with a
     * committed store.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(SIGN_IN_TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                ((TextView) rootView.findViewById(R.id.status)).setText(acct.getDisplayName());

                SharedPreferences mainInfo = activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mainInfo.edit();
                // Email is the key the other methods read to decide whether the user is signed in
                // and which backup to download or upload.
                editor.putString("Email", acct.getEmail());
                editor.putString("EmailName", acct.getDisplayName());
                editor.apply();

                // Validate Purchase
                final Thread purchaseValidator = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String urlData = AppPrefs.fetchText("http://config.example/Setting/Email/" + activity.getPackageName() + ".vtt");
                            List<String> filist = Arrays.asList(urlData.split("\n"));

                            SharedPreferences mainInfo = activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                            String givenEmail = mainInfo.getString("Email", "").toLowerCase().trim();
                            if (!givenEmail.isEmpty() && filist.contains(givenEmail)) {
                                AppPrefs.getInstance(activity).putBoolean("removeads", true);
                                AppPrefs.adsRemoved = true;
                                items.get(12).value = "✔";
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                purchaseValidator.start();

                // The sync dialog opens right away, without waiting for the purchase check thread.
                showSyncDialog();

                updateSignInView(true);

            } else {
                updateSignInView(false);

                try {
                    // signOutGoogle sends a revoke request with its own callback; the signOut call
                    // below is a separate request whose callback does the local cleanup.
                    signOutGoogle();
                    Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            onSignedOut(status);
                        }

                        public void onSignedOut(Status status) {
                            SharedPreferences mainInfo = activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);

                            SharedPreferences.Editor editor = mainInfo.edit();
                            editor.remove("Email");
                            editor.remove("EmailName");
                            editor.apply();

                            AppPrefs.getInstance(activity).putBoolean("removeads", false);
                            AppPrefs.adsRemoved = false;
                            // Puts the cached store price back into the ads row in place of the
                            // check mark.
                            items.get(12).value = mainInfo.getString("removeads", "$4.99");

                            updateSignInView(false);
                            // clearData(true) shows its confirmation dialog; downloads are deleted
                            // and AppPrefs committed only if the user agrees.
                            clearData(true);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            // An unsuccessful result goes through the same revoke, sign-out and local cleanup as a
            // success without an account.
            updateSignInView(false);

            try {
                signOutGoogle();
                Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        onSignedOut(status);
                    }

                    public void onSignedOut(Status status) {
                        SharedPreferences mainInfo = activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = mainInfo.edit();
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();

                        AppPrefs.getInstance(activity).putBoolean("removeads", false);
                        AppPrefs.adsRemoved = false;
                        items.get(12).value = mainInfo.getString("removeads", "$4.99");

                        updateSignInView(false);
                        clearData(true);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Switches between the sign-in button and the status and sign-out panel, so that after each
     * call exactly one of the two is visible.
     */
    private void updateSignInView(boolean signedIn) {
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
     * Shown right after sign-in. The positive button (overwrite) runs SyncTask with false: the
     * local download and cover folders are emptied, AppPrefs is committed, then the backup is
     * downloaded and imported without uploading. The negative button (merge) passes true, and the
     * imported result is uploaded again. Closing the dialog any other way runs no sync.
     */
    private void showSyncDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.data_signin_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.overwrite_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.merge_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                    }
                });
        alertDialog.show();
    }

    /**
     * Builds and connects the client on the first call only; later calls reuse it. The options
     * request an ID token for the web client id from resources plus the email scope and address,
     * so the account in handleSignInResult carries the email that gets stored.
     */
    private void buildGoogleClient() {
        if (googleApiClient == null) {
            // Sign-in options with the web client id and the email scope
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
     * Tries a silent sign-in first. A result that is already available is handled at once.
     * Otherwise the interactive sign-in screen is started with RC_SIGN_IN and its result arrives
     * in onActivityResult. Only if starting that screen throws does it show a progress dialog and
     * wait for the pending silent result instead.
     */
    private void signIn() {
        buildGoogleClient();

        final android.app.ProgressDialog progressDialog;
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        if (opr.isDone()) {
            // Use the cached sign-in result
            Log.d(SIGN_IN_TAG, "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);

        } else {

            try {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            } catch (Exception e) {
                progressDialog = android.app.ProgressDialog.show(activity, null, getString(R.string.wait_msg), false, false);
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult result) {
                        onSignInResult(result);
                    }

                    public void onSignInResult(GoogleSignInResult googleSignInResult) {
                        progressDialog.dismiss();
                        handleSignInResult(googleSignInResult);
                    }
                });
                e.printStackTrace();
            }
        }
    }

    /**
     * On confirmation, SyncTask(true) backs up before anything local is removed. It is executed
     * with no arguments because the sign-out branch of doInBackground never reads params.
     */
    private void confirmSignOut() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.data_signout_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    private void signOutGoogle() {
        try {
            // Revokes the app's access for the signed-in account; the callback only resets the
            // panel, and an exception from the call is logged.
            Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    onDisconnected(status);
                }

                public void onDisconnected(Status status) {
                    updateSignInView(false);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(SIGN_IN_TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Runs a backup sync behind a horizontal progress dialog from 0 to 100. The constructor flag
     * selects sign-out mode; otherwise the first execute argument selects merge (true) or
     * overwrite (false). failed records any exception so onPostExecute can react to it.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Void> {
        ProgressDialog progressDialog;
        boolean signOut = false;
        boolean failed = false;

        public SyncTask(boolean signout) {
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
        protected Void doInBackground(Boolean... params) {
            try {
                if (signOut) {
                    SharedPreferences mainInfo = activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                    // Sign-out mode, progress 20, 80, 100: downloads the backup for the stored
                    // email, imports it (importData can report its own progress through
                    // reportProgress), then uploads the combined data with this device's id.
                    InputStream stream = AppPrefs.downloadBackup(mainInfo.getString("Email", ""));
                    publishProgress(20);
                    AppPrefs.importData(stream, false, this);
                    publishProgress(80);
                    AppPrefs.uploadBackup(mainInfo.getString("Email", ""), DeviceInfo.getDeviceId(activity));
                } else {
                    // Overwrite first empties the local folders and commits AppPrefs, then only
                    // downloads and imports, with progress 10, 30, 90, 100 and no upload. Merge
                    // downloads, imports and uploads, with progress 10, 30, 80, 100.
                    boolean mergeData = params[0];
                    if (!mergeData) {
                        // Remove App Download Directory
                        File dir = new File(AppPrefs.downloadPath);
                        if (dir.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(dir);
                        }

                        // Remove App Cache Directory
                        File cacheDir = new File(AppPrefs.coverPath);
                        if (cacheDir.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(cacheDir);
                        }

                        AppPrefs.getInstance(activity).commit();
                    }

                    publishProgress(10);
                    SharedPreferences mainInfo = activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                    if (mergeData) {
                        InputStream stream = AppPrefs.downloadBackup(mainInfo.getString("Email", ""));
                        publishProgress(30);
                        AppPrefs.importData(stream, false, this);
                        publishProgress(80);
                        AppPrefs.uploadBackup(mainInfo.getString("Email", ""), DeviceInfo.getDeviceId(activity));

                    } else {
                        InputStream stream = AppPrefs.downloadBackup(mainInfo.getString("Email", ""));
                        publishProgress(30);
                        AppPrefs.importData(stream, false, this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);
            } catch (Exception ex) {
                // An exception in any mode sets failed, but only sign-out mode acts on it; the
                // sync modes close the dialog just as after success.
                failed = true;
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        /**
         * Public wrapper because publishProgress is protected; it lets AppPrefs.importData, which
         * receives this task, move the dialog's bar from the background thread.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            // A failed backup returns here before any sign-out step, so the user stays signed in
            // and all local data is kept.
            if (signOut && failed) {
                progressDialog.dismiss();
                Toast.makeText(activity, "Backup failed. Please try again.", Toast.LENGTH_LONG).show();
                return;
            }
            // After a successful backup: remove the stored account, reset the ad-free state and
            // put the price back in the ads row, offer to clear downloads with a committed store,
            // and switch the panel to signed out. The finally block then dismisses the dialog and
            // signs out of Google, building the client first so googleApiClient is not null in a
            // session that never signed in.
            if (signOut) {
                try {
                    SharedPreferences mainInfo = activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = mainInfo.edit();
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();

                    AppPrefs.getInstance(activity).putBoolean("removeads", false);
                    AppPrefs.adsRemoved = false;
                    items.get(12).value = mainInfo.getString("removeads", "$4.99");

                    clearData(true);
                    updateSignInView(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        progressDialog.dismiss();
                        buildGoogleClient();
                        Auth.GoogleSignInApi.signOut(googleApiClient);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The sync modes reload the stats and start MangaUpdateService with the current
                // FAVORITES list. This branch uses getActivity() rather than the activity field,
                // and the try block catches any failure there, including a detached fragment.
                progressDialog.dismiss();

                new StatsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                try {
                    Intent serviceIntent = new Intent(getActivity(), MangaUpdateService.class);
                    serviceIntent.putStringArrayListExtra("FAVORITES", AppPrefs.getInstance(getActivity()).getStringList("FAVORITES"));
                    getActivity().startService(serviceIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Measures the app's folder on the current storage path and reads storage info in the
     * background, then writes the results into items 8 and 9 and rebuilds every row. A spinner
     * dialog is shown while it runs.
     */
    private class StatsLoadTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // dataLoaded goes false before the rows are rebuilt, so storage spinner events fired
            // during the rebuild are ignored until onPostExecute.
            dataLoaded = false;
            SharedPreferences mainInfo = activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);

            // The counters and the last sync date are refreshed only when an email is stored; a
            // missing SyncDate shows as "none".
            if (!mainInfo.getString("Email", "").isEmpty()) {
                favoritesCount.setText(String.valueOf(AppPrefs.getInstance(activity).getStringList("FAVORITES").size()));
                downloadCount.setText(String.valueOf(AppPrefs.getInstance(activity).getStringList("DOWNLOAD").size()));
                recentCount.setText(String.valueOf(AppPrefs.getInstance(activity).getStringList("RECENT").size()));
                syncDateText.setText(getString(R.string.setting_sync) + ": " + mainInfo.getString("SyncDate", "none"));
                syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            }

            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(getString(R.string.reload_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // Index 0 is the readable folder size and index 1 the storage description; if anything
            // throws, the entries not yet filled stay null.
            String[] results = new String[2];

            try {
                String fullPath = AppPrefs.buildPath(AppPrefs.getStoragePath(activity, false), getString(R.string.app_name));

                File dir = new File(fullPath);
                long size;
                if (dir.exists()) {
                    size = org.apache.commons.io.FileUtils.sizeOfDirectory(dir);
                } else {
                    size = 0;
                }
                // byteCountToDisplaySize rounds down to whole units: 0 gives "0 bytes" and 1536
                // gives "1 KB". onItemSelected reads a value starting with "0" as an empty folder.
                results[0] = org.apache.commons.io.FileUtils.byteCountToDisplaySize(size);

                fullPath = AppPrefs.readStorageInfo(AppPrefs.getStoragePath(activity, false));
                // A null storage description is shown as "Not Available!".
                if (fullPath == null) {
                    results[1] = "Not Available!";
                } else {
                    results[1] = fullPath;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        @Override
        protected void onPostExecute(String[] result) {

            try {
                // dataLoaded is set before any row is rebuilt. clearViews drops every cached row
                // so getView inflates them again with fresh switch states, spinner contents and
                // values; notifyDataSetChanged alone would only refresh the texts of cached rows.
                dataLoaded = true;
                items.get(8).value = result[0];
                items.get(9).value = result[1];

                progressDialog.dismiss();

                adapter.clearViews();
                adapter.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps one inflated row per position in cachedViews instead of recycling convertView, so each
     * row's switch, spinner and listeners are set up once, when the row is first drawn. Rows are
     * rebuilt only after clearViews; in between, getView refreshes just the title, value and
     * storage texts. It is also the listener of the storage spinner, where picking another volume
     * can move the downloaded files.
     */
    private class SettingAdapter extends ArrayAdapter<SettingItem> implements Spinner.OnItemSelectedListener {

        /**
         * Widgets of one row, stored as the row's tag; the row click handler reaches the switch
         * through it.
         */
        private class ViewHolder {
            ImageView iconView;
            TextView titleView;
            TextView valueView;
            TextView storageView;
            Spinner spinner;
            SegmentedRadioGroup segmentControl;
            SwitchButton switchButton;
            ImageButton imageButton;
        }

        private Context context;
        private List<SettingItem> items;
        private int layoutRes;
        /**
         * Indexed by list position; null gaps mean that position has not been built yet.
         */
        private List<View> cachedViews;
        /**
         * Index of the storage spinner entry in use. It is set when the storage row is built and
         * when a move is declined or its worker thread finishes, and a selection equal to it is
         * ignored.
         */
        private int selectedPosition = 0;

        public SettingAdapter(Context context, int layoutResourceId,
                              List<SettingItem> objects) {
            super(context, layoutResourceId, objects);

            items = objects;
            layoutRes = layoutResourceId;
            this.context = context;

            cachedViews = new ArrayList<View>();
        }

        @Override
        public boolean isEnabled(int position) {
            // Separator rows (icon 0) cannot be clicked or focused.
            return items.get(position).iconRes != 0;
        }

        /**
         * Forgets all built rows; the next getView for each position inflates and sets up the row
         * again.
         */
        public void clearViews() {
            cachedViews.clear();
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final SettingItem item = items.get(position);
            View row = convertView;
            ViewHolder holder;
            // Builds a row when none is cached for this position; convertView is ignored and a new
            // view is inflated. For example, the first call for position 9 with 3 cached entries
            // pads the list with nulls up to index 9 and stores the new row there.
            if (cachedViews.size() <= position || cachedViews.get(position) == null) {
                holder = new ViewHolder();

                try {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    row = inflater.inflate(layoutRes, null);

                    holder.iconView = (ImageView) row.findViewById(R.id.item_icon);
                    holder.titleView = (TextView) row.findViewById(R.id.item_title);
                    holder.valueView = (TextView) row.findViewById(R.id.item_value);
                    holder.storageView = (TextView) row.findViewById(R.id.storageInfo);
                    holder.spinner = (Spinner) row.findViewById(R.id.spinner);
                    holder.segmentControl = (SegmentedRadioGroup) row.findViewById(R.id.segmentControl);
                    holder.switchButton = (SwitchButton) row.findViewById(R.id.switchButton);
                    holder.imageButton = (ImageButton) row.findViewById(R.id.btnImage);

                    // Every row starts with icon, title and value visible and with the spinner,
                    // storage text and image button hidden; the cases below show what each row
                    // needs.
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.valueView.setVisibility(View.VISIBLE);
                    holder.imageButton.setVisibility(View.GONE);

                    holder.spinner.setVisibility(View.GONE);
                    holder.storageView.setVisibility(View.GONE);
                    // A separator hides all its widgets on a transparent background. Other rows
                    // keep the switch and segment INVISIBLE, not GONE, so they still take their
                    // layout space until a case below shows one.
                    if (item.iconRes == 0) {
                        row.setBackgroundResource(R.drawable.transparent);

                        holder.iconView.setVisibility(View.GONE);
                        holder.titleView.setVisibility(View.GONE);
                        holder.valueView.setVisibility(View.GONE);

                        holder.segmentControl.setVisibility(View.GONE);
                        holder.switchButton.setVisibility(View.GONE);
                    } else {
                        row.setBackgroundColor(Color.WHITE);
                        holder.iconView.setImageResource(item.iconRes);
                        holder.titleView.setText(item.title);
                        holder.valueView.setText(item.value);

                        holder.segmentControl.setVisibility(View.INVISIBLE);
                        holder.switchButton.setVisibility(View.INVISIBLE);
                    }

                    // The storage row lists the known volume paths in a spinner. Its listener is
                    // removed while the adapter and selection are set, so setup does not call
                    // onItemSelected, and it is attached again as the last step.
                    if (item.iconRes == R.drawable.storage) {
                        holder.storageView.setText(item.storageInfo);
                        holder.storageView.setVisibility(View.VISIBLE);
                        holder.spinner.setVisibility(View.VISIBLE);
                        holder.spinner.setOnItemSelectedListener(null);

                        // An empty volume list is queried again before the choices are built.
                        if (AppPrefs.storageVolumes.size() == 0) {
                            AppPrefs.storageVolumes = StorageUtils.getStorageVolumes(context);
                        }

                        String[] paths = new String[AppPrefs.storageVolumes.size()];
                        String path = AppPrefs.getStoragePath(context, true);
                        int pathPos = -1;
                        int index = 0;
                        for (StorageUtils.StorageVolume storage : AppPrefs.storageVolumes) {
                            paths[index] = storage.getPath();
                            // pathPos becomes the index of the volume whose path equals the stored
                            // storage path; it stays -1 when none does.
                            if (path != null && path.contentEquals(paths[index])) {
                                pathPos = index;
                            }

                            index++;
                        }

                        // Add the current path if it is not among the listed volumes
                        if (pathPos == -1 && path != null) {
                            String[] extraPaths = new String[paths.length + 1];
                            for (int ii = 0; ii < paths.length; ii++) {
                                extraPaths[ii] = paths[ii];
                            }
                            pathPos = paths.length;
                            extraPaths[paths.length] = path;
                            paths = extraPaths;
                        }

                        // With no stored path and no match, the first volume is selected.
                        if (pathPos < 0) {
                            pathPos = 0;
                        }

                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, paths);
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.spinner.setAdapter(spinnerArrayAdapter);

                        // The title is laid out left of the spinner so a long title does not run
                        // underneath it.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                        // The selection is set without animation, and selectedPosition mirrors it
                        // so a later event for the same index is ignored.
                        holder.spinner.setSelection(pathPos, false);
                        selectedPosition = pathPos;
                        holder.spinner.setOnItemSelectedListener(this);
                    }

                    // Offers the four section titles. The stored index is selected before the
                    // listener is attached, so building the row does not write it back; each later
                    // pick is saved with AppPrefs.setSection.
                    if (item.iconRes == R.drawable.default_screen) {
                        holder.spinner.setVisibility(View.VISIBLE);
                        holder.spinner.setOnItemSelectedListener(null);

                        String[] sectionTitles = {getString(R.string.title_section1), getString(R.string.title_section2),
                                getString(R.string.title_section3), getString(R.string.title_section4)};

                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, sectionTitles);
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.spinner.setAdapter(spinnerArrayAdapter);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                        holder.spinner.setSelection(AppPrefs.getSection(context), false);

                        holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                YoYo.with(Techniques.Tada)
                                        .duration(500)
                                        .playOn(view);

                                AppPrefs.setSection(context, position);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }

                    // Each switch row shows its current preference and writes the new value on
                    // every toggle, whether the switch itself was tapped or the row click called
                    // performClick.
                    if (item.iconRes == R.drawable.auto_delete) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);
                        holder.switchButton.setChecked(AppPrefs.isAutoDelete(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada)
                                        .duration(500)
                                        .playOn(buttonView);
                                AppPrefs.setAutoDelete(activity, isChecked);
                            }
                        });
                    }

                    if (item.iconRes == R.drawable.adult) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);
                        holder.switchButton.setChecked(AppPrefs.isAdult(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada)
                                        .duration(500)
                                        .playOn(buttonView);
                                AppPrefs.setAdult(activity, isChecked);
                            }
                        });
                    }

                    if (item.iconRes == R.drawable.orientation) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

                        // The segment is checked before its listener is attached, so building the
                        // row does not write the preference. A stored SENSOR_LANDSCAPE checks
                        // landscape, SENSOR_PORTRAIT checks portrait, and any other value,
                        // including SENSOR, checks both.
                        int orientation = AppPrefs.getOrientationLock(activity);
                        switch (orientation) {
                            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                                holder.segmentControl.check(R.id.btnLandscape);
                                break;
                            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                                holder.segmentControl.check(R.id.btnPortrait);
                                break;
                            default:
                                holder.segmentControl.check(R.id.btnBoth);
                                break;
                        }

                        holder.segmentControl.setVisibility(View.VISIBLE);
                        holder.segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup segmentControl, int checkedId) {
                                YoYo.with(Techniques.Tada)
                                        .duration(500)
                                        .playOn(segmentControl);

                                if (checkedId == R.id.btnLandscape) {
                                    AppPrefs.setOrientationLock(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                } else if (checkedId == R.id.btnPortrait) {
                                    AppPrefs.setOrientationLock(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                } else if (checkedId == R.id.btnBoth) {
                                    AppPrefs.setOrientationLock(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                }
                                // Applies the new lock to the host activity at once, reading it
                                // back from AppPrefs after the write.
                                activity.setRequestedOrientation(AppPrefs.getOrientationLock(activity));
                            }
                        });
                    }

                    if (item.iconRes == android.R.drawable.ic_menu_zoom) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);
                        holder.switchButton.setChecked(AppPrefs.isZoomControlsEnabled(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada)
                                        .duration(500)
                                        .playOn(buttonView);
                                AppPrefs.setZoom(activity, isChecked);
                            }
                        });
                    }

                    if (item.iconRes == R.drawable.notification) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);
                        holder.switchButton.setChecked(AppPrefs.isNotificationEnabled(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada)
                                        .duration(500)
                                        .playOn(buttonView);

                                // Turning notifications on schedules the repeating alarm and
                                // turning them off cancels it, before the preference is saved.
                                if (isChecked) {
                                    NotificationEventReceiver.scheduleRepeatingAlarm(activity);
                                } else {
                                    NotificationEventReceiver.cancelAlarm(activity);
                                }
                                AppPrefs.setNotifications(activity, isChecked);
                            }
                        });
                    }

                    // The donate row's image button opens the same donation page as tapping the
                    // row.
                    if (item.iconRes == R.drawable.donate) {
                        holder.imageButton.setVisibility(View.VISIBLE);
                        holder.imageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                YoYo.with(Techniques.Tada)
                                        .duration(500)
                                        .playOn(v);

                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://donate.example/reader")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The holder is tagged on the row and the row is stored at its position, with the
                // list padded by nulls up to that index.
                row.setTag(holder);
                while (cachedViews.size() <= position) {
                    cachedViews.add(null);
                }
                cachedViews.set(position, row);
            } else {
                // For a cached row only the three texts are refreshed, so values changed in items
                // appear after notifyDataSetChanged without rebuilding the row.
                row = cachedViews.get(position);
                holder = (ViewHolder) row.getTag();
                holder.titleView.setText(item.title);
                holder.valueView.setText(item.value);
                holder.storageView.setText(item.storageInfo);
            }

            return row;
        }

        /**
         * Handles the storage spinner. It acts only after the stats have loaded and when the pick
         * differs from selectedPosition. A read-only volume only shows a message. A writable
         * volume becomes the storage volume at once, and the download and cover paths move to
         * subfolders under the app name on it. If the old download folder is not empty the user
         * chooses whether to move the files; otherwise only the stats are reloaded.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
            // Open Popup Here!
            if (dataLoaded && pos != selectedPosition) {
                // The old paths are kept before AppPrefs changes, because both the file move and
                // the rollback need them.
                final String currentDownloadPath = AppPrefs.downloadPath;
                final String currentCachePath = AppPrefs.coverPath;

                if (pos < AppPrefs.storageVolumes.size() && pos >= 0) {
                    final StorageUtils.StorageVolume storage = AppPrefs.storageVolumes.get(pos);
                    if (storage.readOnly) {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setMessage(getString(R.string.sdcard_msg));
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        adapter.notifyDataSetChanged();
                    } else {

                        // previousStorage is what the rollback restores when space runs out; it is
                        // null when selectedPosition points at the extra entry that is not a
                        // listed volume.
                        final StorageUtils.StorageVolume previousStorage = selectedPosition < AppPrefs.storageVolumes.size() ? AppPrefs.storageVolumes.get(selectedPosition) : null;
                        AppPrefs.setStorageVolume(context, storage);
                        AppPrefs.downloadPath = AppPrefs.buildPath(storage.path, getString(R.string.app_name), "MangaFrench_DL");
                        AppPrefs.coverPath = AppPrefs.buildPath(storage.path, getString(R.string.app_name), "MangaFrench_CV");

                        // Item 8 holds the displayed folder size; a value starting with "0", such
                        // as "0 bytes", means there is nothing to move.
                        if (!items.get(8).value.startsWith("0")) {

                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setMessage(getString(R.string.change_storage_msg));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            final File downloadDir = new File(currentDownloadPath);
                                            // Check for storage space
                                            if (!AppPrefs.hasEnoughSpace(downloadDir.exists() ? org.apache.commons.io.FileUtils.sizeOfDirectory(downloadDir) : 0)) {
                                                // the files stay where they are, and so does the storage setting
                                                if (previousStorage != null)
                                                    AppPrefs.setStorageVolume(context, previousStorage);
                                                AppPrefs.downloadPath = currentDownloadPath;
                                                AppPrefs.coverPath = currentCachePath;
                                                activity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                                        alertDialog.setTitle(getString(R.string.transfer_fail_msg));
                                                        alertDialog.setMessage(getString(R.string.not_enough_sd_msg));
                                                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok",
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();

                                                                        activity.runOnUiThread(new Runnable() {
                                                                            public void run() {
                                                                                new StatsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                        alertDialog.show();
                                                    }
                                                });

                                            } else {

                                                // The move runs off the UI thread behind a
                                                // non-cancelable progress dialog. Each folder is
                                                // copied and its source then deleted, but only if it
                                                // exists and the new path differs ignoring case. An
                                                // exception shows its message as a toast; in every
                                                // case the finally block dismisses the dialog,
                                                // reloads the stats and records pos as the selected
                                                // entry.
                                                final android.app.ProgressDialog ringProgressDialog = android.app.ProgressDialog.show(activity, getString(R.string.tranfer_msg), getString(R.string.wait_msg), false, false);
                                                final Thread downloadThread = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // Moving Download Directory
                                                            File dir = new File(currentDownloadPath);
                                                            if (!currentDownloadPath.equalsIgnoreCase(AppPrefs.downloadPath) && dir.exists()) {
                                                                org.apache.commons.io.FileUtils.copyDirectory(dir, new File(AppPrefs.downloadPath));
                                                                org.apache.commons.io.FileUtils.deleteDirectory(dir);
                                                            }

                                                            // Moving Cache Directory
                                                            dir = new File(currentCachePath);
                                                            if (!currentCachePath.equalsIgnoreCase(AppPrefs.coverPath) && dir.exists()) {
                                                                org.apache.commons.io.FileUtils.copyDirectory(dir, new File(AppPrefs.coverPath));
                                                                org.apache.commons.io.FileUtils.deleteDirectory(dir);
                                                            }

                                                        } catch (Exception e) {
                                                            activity.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    if (e.getLocalizedMessage() != null) {
                                                                        Toast.makeText(context, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                            e.printStackTrace();
                                                        } finally {
                                                            activity.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    ringProgressDialog.dismiss();
                                                                    new StatsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                                                    selectedPosition = pos;
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                                downloadThread.start();
                                            }

                                        }
                                    });
                            // Declining keeps the new volume and paths without moving anything, so
                            // the old files stay where they were; pos becomes the selected entry
                            // and the stats reload.
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    new StatsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                                    selectedPosition = pos;
                                                }
                                            });
                                        }
                                    });
                            alertDialog.show();

                        } else {
                            // An empty old folder needs no move, so only the stats are reloaded
                            // for the new location.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    new StatsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        }
                    }

                } else {
                    // An index outside the volume list, which is the appended current path, marks
                    // the storage row's info text as unavailable.
                    items.get(9).storageInfo = "Not Available!";
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * One list row. iconRes doubles as the row's identity for click dispatch and row setup, and 0
     * marks a separator. value is the right-hand text; storageInfo starts empty and is shown only
     * on the storage row.
     */
    public class SettingItem {
        public int iconRes;
        public String title;
        public String value;
        public String storageInfo;

        public SettingItem(int icon, String item, String value) {
            iconRes = icon;
            title = item;
            this.value = value;
            this.storageInfo = "";
        }
    }

    /**
     * Shared with SettingAdapter, which holds the same list object; code that edits entries by
     * index has to call notifyDataSetChanged before the change is shown.
     */
    ArrayList<SettingItem> items = new ArrayList<>();

    private static final String SIGN_IN_TAG = "SettingFragment.SignIn";
    /**
     * Identifies the sign-in screen's result in onActivityResult and differs from 1001, the
     * request code of the purchase flow.
     */
    private static final int RC_SIGN_IN = 9001;

}
