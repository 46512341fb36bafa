/*
 * Builds the settings screen: a list of setting rows drawn by SettingAdapter, a Google sign-in
 * panel with counters and a last-sync date, and a sync button. onCreateView fills the shared items
 * list, queries the in-app billing price and starts StorageInfoTask, whose result refreshes the
 * size rows and rebuilds the cached row views. Sign-in runs through signIn, onActivityResult and
 * handleSignInResult and stores the account email in the MangaRussianInfo preferences; SyncTask
 * then downloads, imports and uploads the user's data. The dataLoaded flag and the adapter's
 * selectedStorage together keep storage-spinner callbacks from acting while rows are being
 * rebuilt.
 */
package com.quavilia.russian.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.DeviceInfo;
import com.quavilia.russian.common.MangaInfo;
import com.quavilia.russian.common.MangaStorage;
import com.quavilia.russian.common.MangaUpdateService;
import com.quavilia.russian.common.StorageUtils;
import com.quavilia.russian.notifications.NotificationEventReceiver;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener only to log the failure. apiClient is created lazily by
 * initGoogleClient, connected in onStart and disconnected in onStop.
 */
public class SettingFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "SettingFragment.SignIn";
    /**
     * Request code for the interactive sign-in intent. onActivityResult routes it to
     * handleSignInResult, next to 1001, which is used for the purchase flow.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Null until initGoogleClient first runs; every later call reuses this instance, so the
     * sign-in options stay fixed for the fragment's life.
     */
    private GoogleApiClient apiClient;

    private TextView favoritesText;
    private TextView downloadText;
    private TextView recentText;
    /**
     * Filled by StorageInfoTask only while an email is stored, together with the three counters
     * above.
     */
    private TextView syncDateText;
    private ImageButton syncButton;

    private View rootView;

    ListView settingsList;
    /**
     * False while StorageInfoTask is running and true once its result is applied.
     * SettingAdapter.onItemSelected returns early while it is false, so spinner callbacks caused
     * by rebuilding rows don't start a storage change.
     */
    Boolean dataLoaded = false;
    /**
     * Resolved in onCreateView, falling back to AppConfig.mainActivity when the fragment has no
     * host yet. All dialogs, preferences and UI-thread posts go through it.
     */
    Activity activity;
    /**
     * Row model shared by reference with SettingAdapter. Positions come from the add order in
     * onCreateView: 8 is the database-size row, 9 the storage row and 12 the remove-ads row. Code
     * elsewhere writes to those indexes directly, so inserting a row above them shifts every one
     * of them.
     */
    ArrayList<SettingItem> items = new ArrayList<>();
    SettingAdapter adapter;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.settings, container, false);
        activity = getActivity() == null? AppConfig.mainActivity : getActivity();

        // Button listeners
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSignOut();
            }
        });

        favoritesText = (TextView)rootView.findViewById(R.id.txtFavorites);
        downloadText = (TextView)rootView.findViewById(R.id.txtDownload);
        recentText = (TextView)rootView.findViewById(R.id.txtRecent);
        syncDateText = (TextView)rootView.findViewById(R.id.txtSyncDate);
        syncButton = (ImageButton)rootView.findViewById(R.id.btnSync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays a short wave animation on the button, then starts a merge sync. The
                // constructor argument false means this is not a sign-out, and the execute
                // argument true selects merge.
                YoYo.with(Techniques.Wave)
                        .duration(500)
                        .playOn(v);
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });

        // check purchase item
        SharedPreferences preferences = activity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
        String removeadsPrice = preferences.getString("removeads", "$4.99");

        try{
            // Storage volumes are looked up once and kept on AppConfig; the storage row's spinner
            // reads this list when it builds its entries.
            if(AppConfig.storageVolumes == null)
                AppConfig.storageVolumes = StorageUtils.getStorageVolumes(activity);

            // The price is queried only when a billing service is bound and ads are still on. The
            // query uses billing API version 3 with product type inapp, and RESPONSE_CODE 0 means
            // success in that protocol.
            if(AppConfig.billingService != null && !AppConfig.adsDisabled){
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add("removeads");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                Bundle skuDetails = AppConfig.billingService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    // Each detail entry is a JSON string. The price of the removeads entry
                    // replaces both the cached preference value and the text shown in the row.
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");

                        if (sku.equals("removeads")) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("removeads", price);
                            editor.apply();
                            removeadsPrice = price;
                        }
                    }
                }
            }
        }
        catch (Exception e){
            // Any failure here, including a missing DETAILS_LIST or bad JSON, is only logged, and
            // the cached price is kept.
            e.printStackTrace();
        }

        // setting items
        settingsList = (ListView)rootView.findViewById(R.id.listSetting);
        SharedPreferences sourcePref = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The source name from the RootInfo preferences is shown upper-cased with two trailing
        // spaces; an empty stored source shows just the spaces.
        String source = sourcePref.getString("MANGA-SOURCE", "").toUpperCase() + "  ";
        // When ads are already removed, the row shows a check mark instead of a price.
        if(AppConfig.adsDisabled)
            removeadsPrice = "\u2714";
        // Rows with icon 0 and empty text are separators, which SettingAdapter renders blank and
        // disables. Icon resources also serve as row identifiers in the click handler below, so
        // each icon must stay unique among the rows.
        items.add(new SettingItem(R.mipmap.ic_launcher, getString(R.string.setting_mangasource), source));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.orientation, getString(R.string.setting_orientation), ""));
        items.add(new SettingItem(R.drawable.default_screen, getString(R.string.setting_screen), ""));
        items.add(new SettingItem(R.drawable.adult, getString(R.string.setting_adult), ""));
        items.add(new SettingItem(R.drawable.notification, getString(R.string.setting_notification), ""));
        items.add(new SettingItem(android.R.drawable.ic_menu_zoom, getString(R.string.setting_zoom), ""));
        items.add(new SettingItem(0, "", ""));
        // Placeholder until StorageInfoTask writes the app folder size into index 8; index 9 below
        // receives the free space on the storage root.
        items.add(new SettingItem(R.drawable.db, getString(R.string.setting_db), "...KB"));
        items.add(new SettingItem(R.drawable.storage, getString(R.string.setting_storage), ""));
        items.add(new SettingItem(R.drawable.auto_delete, getString(R.string.setting_delete), ""));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), removeadsPrice));
        items.add(new SettingItem(R.drawable.donate, getString(R.string.setting_donate), ""));
        items.add(new SettingItem(R.drawable.rating, getString(R.string.setting_rating), ""));
        items.add(new SettingItem(R.drawable.share, getString(R.string.setting_share), ""));
        items.add(new SettingItem(R.drawable.more, getString(R.string.setting_more), ""));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.mail,getString(R.string.setting_mail),""));
        // The info row shows a fixed version string literal; it does not read the version from the
        // package.
        items.add(new SettingItem(R.drawable.info,getString(R.string.setting_info),"1.1.3"));

        // The adapter keeps a reference to this same items list, so a write to items followed by
        // notifyDataSetChanged is what refreshes the rows.
        adapter = new SettingAdapter(activity, R.layout.cell_setting, items);
        settingsList.setAdapter(adapter);
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Clear DB
                if(items.get(position).iconRes == R.drawable.db){
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);
                    showDeleteConfirm(false);
                }
                // Manga Source
                if(items.get(position).iconRes == R.mipmap.ic_launcher){
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);
                    // Choosing yes forgets the saved source and restarts RootActivity in a cleared
                    // task, so the source choice starts over before the main screen returns.
                    final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage(getString(R.string.change_source_msg));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("MANGA-SOURCE").apply();
                            Intent mStartActivity = new Intent(activity, RootActivity.class);
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mStartActivity);
                            activity.finish();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                // rate
                if(items.get(position).iconRes == R.drawable.rating){
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);
                    try {
                        // Tries the store app's own scheme first. If no app can handle it,
                        // ActivityNotFoundException is caught and the same listing opens as a web
                        // link.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                }
                // share
                if(items.get(position).iconRes == R.drawable.share){
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);
                    // Shares the store listing link as plain text through a chooser, with the app
                    // name as the subject.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                    startActivity(Intent.createChooser(sendIntent, "Share..."));
                }
                // more
                if(items.get(position).iconRes == R.drawable.more){
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);
                    // Same fallback as the rating row: a publisher search in the store app first,
                    // then the same search as a web page.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=pub:Example+Publisher")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/search?q=pub:Example+Publisher")));
                    }
                }
                // RemoveAds
                if(items.get(position).iconRes == R.drawable.ads && AppConfig.adsDisabled == false){
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);

                    if(AppConfig.billingService != null){
                        try {
                            // Asks the billing service for a buy intent for removeads. On
                            // RESPONSE_CODE 0 the pending intent is launched with request code
                            // 1001, which onActivityResult checks. Any other code does nothing,
                            // and exceptions are only logged.
                            Bundle buyIntentBundle = AppConfig.billingService.getBuyIntent(3, activity.getPackageName(),
                                    "removeads", "inapp", "Example-Studio");
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                            if(responseCode == 0) {
                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                        1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                        Integer.valueOf(0));
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                // Donate
                if(items.get(position).iconRes == R.drawable.donate){
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);
                    // Opens the donation page in a browser; the Donate row's own image button, set
                    // up in SettingAdapter, opens the same page.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.paypal.me/exampledev")));
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Email
                if(items.get(position).iconRes == R.drawable.mail){
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);
                    // A mailto URI with ACTION_SENDTO limits the chooser to email apps; the
                    // subject is the app name.
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto","support@mail.example", null));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    startActivity(Intent.createChooser(sendIntent, "Choose an Email client :"));
                }
                // toggle the row's switch
                if(items.get(position).iconRes == R.drawable.adult ||
                        items.get(position).iconRes == R.drawable.notification ||
                        items.get(position).iconRes == android.R.drawable.ic_menu_zoom ||
                        items.get(position).iconRes == R.drawable.auto_delete){
                    SettingAdapter.ViewHolder holder = (SettingAdapter.ViewHolder) view.getTag();
                    holder.switchButton.performClick();
                }
            }
        });

        // load storage info
        new StorageInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles the purchase started from the remove-ads row, and only when the result is
        // RESULT_OK. For a removeads product the flag is saved, ads are turned off for this run
        // and row 12 shows the check mark. The thank-you dialog appears for any purchase data that
        // parses; a JSON parse failure shows an error dialog instead.
        if (requestCode == 1001){
            int responseCode = intent.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if(sku.equalsIgnoreCase("removeads")){
                        AppConfig.getInstance().setFlag("removeads", true);
                        AppConfig.adsDisabled = true;
                        items.get(12).value = "\u2714";
                        adapter.notifyDataSetChanged();
                    }
                    final AlertDialog alex = new AlertDialog.Builder(activity).create();
                    alex.setMessage("You have bought the \"RemoveAds\". Excellent choice!");
                    alex.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alex.show();
                }
                catch (JSONException e) {
                    final AlertDialog alex = new AlertDialog.Builder(activity).create();
                    alex.setMessage("Failed to parse purchase data.");
                    alex.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alex.show();
                    e.printStackTrace();
                }
            }
        }

        if (requestCode == RC_SIGN_IN) {
            // The sign-in intent's result is turned into a GoogleSignInResult and handled the same
            // way as a silent sign-in.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            handleSignInResult(result);
        }
    }

    /**
     * Asks before wiping downloads. On yes, a worker thread marks every manga in the DOWNLOAD list
     * as not downloaded, resets each chapter's status, page count and page list, clears the
     * checksum and saves the manga, then empties the download and cover folders.
     */
    public void showDeleteConfirm(final boolean clearFavorite) {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.delete_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final ProgressDialog progress = ProgressDialog.show(activity, null,
                        getString(R.string.wait_msg), false, false);
                // delete downloaded chapters in background
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            ArrayList<String> downloadIds = AppConfig.getInstance(activity).getList("DOWNLOAD");
                            for(String id: downloadIds){
                                AppConfig.stopDownload(id);
                                MangaInfo manga = MangaStorage.load(id);
                                if(manga != null) {
                                    manga.isDownloaded = false;
                                    for (MangaInfo.ChapterInfo chapter: manga.chapters) {
                                        chapter.downloadStatus = 0;
                                        chapter.downloadedPages = 0;
                                        chapter.pages.clear();
                                    }
                                    manga.checksum = "";
                                    MangaStorage.save(manga);
                                }
                            }

                            File dlFile = new File(AppConfig.downloadPath);
                            if(dlFile.exists()) {
                                org.apache.commons.io.FileUtils.cleanDirectory(dlFile);
                            }
                            File cFile = new File(AppConfig.coverPath);
                            if(cFile.exists()) {
                                org.apache.commons.io.FileUtils.cleanDirectory(cFile);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        finally {
                            // The list and preference changes run on the UI thread after the file
                            // work, inside finally. A failure part-way still leaves the DOWNLOAD
                            // list empty, resets all data when clearFavorite is true, closes the
                            // progress dialog and reloads the storage info.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppConfig.getInstance(activity).putList("DOWNLOAD", new ArrayList<String>());
                                    if(clearFavorite)
                                        AppConfig.getInstance(activity).resetAll();
                                    progress.dismiss();
                                    new StorageInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onStop() {
        // Guarded because the client is created only in onStart or signIn; onStart connects it
        // again each time the fragment starts.
        if (apiClient != null)
            apiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity)activity).onSectionAttached(5);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client must exist before connect, and initGoogleClient creates it only on first use.
        // The sign-in panel is then drawn from the stored Email preference rather than from the
        // client, so it shows the last known state right away.
        initGoogleClient();
        apiClient.connect();
        SharedPreferences preferences = activity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
        String email = preferences.getString("Email", "");
        if(email.isEmpty())
            updateSignInUi(false);
        else{
            ((TextView) rootView.findViewById(R.id.status)).setText(preferences.getString("Email", ""));
            updateSignInUi(true);
        }
    }

    /**
     * Handles three outcomes. Success with an account stores the email and display name, checks
     * the ad-free list and offers a sync choice. Success without an account, and outright failure,
     * both revoke access, sign out, forget the stored email, turn ads back on, put the cached
     * price text back into row 12 and offer to delete downloads and data.
     */
    private void handleSignInResult(final GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            final GoogleSignInAccount acct = result.getSignInAccount();
            if(acct != null){
                ((TextView) rootView.findViewById(R.id.status)).setText(acct.getDisplayName());
                SharedPreferences preferences = activity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("Email", acct.getEmail());
                editor.putString("EmailName", acct.getDisplayName());
                editor.apply();

                // check whether the account is on the remote ad-free list
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String content = AppConfig.fetchText("http://settings.example/Setting/Email/" +
                                    activity.getPackageName() + ".vtt");
                            List<String> emails = Arrays.asList(content.split("\n"));
                            SharedPreferences settings = activity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
                            String email = settings.getString("Email", "").toLowerCase().trim();
                            if (!email.isEmpty() && emails.contains(email)) {
                                AppConfig.getInstance().setFlag("removeads", true);
                                AppConfig.adsDisabled = true;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        items.get(12).value = "\u2714";
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                // Show confirm dialog
                showDataChoiceDialog();

                updateSignInUi(true);
            }
            else{
                updateSignInUi(false);
                try{
                    // Access is revoked before signing out, and each completion callback resets
                    // the panel to its signed-out state.
                    revokeAccess();
                    // The raw ResultCallback receives a Result and casts it to Status. The status
                    // is never inspected, so the cleanup runs whether or not sign-out succeeded.
                    Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(Result result) {
                            onSignOutComplete((Status)result);
                        }
                        public void onSignOutComplete(Status status) {
                            SharedPreferences preferences = activity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("Email");
                            editor.remove("EmailName");
                            editor.apply();

                            // restore ads
                            AppConfig.getInstance().setFlag("removeads", false);
                            AppConfig.adsDisabled = false;
                            items.get(12).value = preferences.getString("removeads", "$4.99");

                            // update UI
                            updateSignInUi(false);

                            // delete confirm
                            showDeleteConfirm(true);
                        }
                    });
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        } else {
            // Sign-in failed, show unauthenticated UI.
            updateSignInUi(false);
            try{
                // Same revoke, sign-out and cleanup sequence as the branch for a success without
                // an account.
                revokeAccess();
                Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        onSignOutComplete((Status)result);
                    }
                    public void onSignOutComplete(Status status) {
                        SharedPreferences preferences = activity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();

                        // restore ads
                        AppConfig.getInstance().setFlag("removeads", false);
                        AppConfig.adsDisabled = false;
                        items.get(12).value = preferences.getString("removeads", "$4.99");

                        // update UI
                        updateSignInUi(false);

                        // delete confirm
                        showDeleteConfirm(true);
                    }
                });
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches between the sign-in button on one side and the status area plus sign-out control on
     * the other; the two groups are never visible together.
     */
    private void updateSignInUi(boolean signedIn) {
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
     * The positive button overwrites local data with the remote copy (merge false). The negative
     * button merges the remote data into local data and uploads the result (merge true).
     */
    private void showDataChoiceDialog(){
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.data_signin_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.overwrite_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.merge_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });
        alertDialog.show();
    }

    /**
     * Requests an ID token for the web client id, plus the email scope and email. It only builds
     * the client; connecting is left to onStart.
     */
    private void initGoogleClient() {
        if (apiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestScopes(new Scope("email"))
                    .requestEmail()
                    .build();
            apiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
    }

    private void signIn() {
        initGoogleClient();
        // silentSignIn returns an already completed result when cached credentials are valid, and
        // that result is handled at once without any UI.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(apiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.
            Log.d(TAG, "Got cached sign-in");
            handleSignInResult(opr.get());
        } else {
            // Otherwise start the interactive sign-in flow; if that fails,
            // wait for the pending result instead.
            try {
                // Interactive sign-in comes back through onActivityResult with RC_SIGN_IN. If
                // launching it throws, the code falls back to waiting on the silent sign-in's
                // pending result behind a progress dialog, which the callback dismisses.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
            catch (Exception e){
                // show progress
                final ProgressDialog progress = ProgressDialog.show(activity, null,
                        getString(R.string.wait_msg), false, false);

                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult result) {
                        onSignInResult(result);
                    }
                    public void onSignInResult(GoogleSignInResult result) {
                        progress.dismiss();
                        handleSignInResult(result);
                    }
                });
                e.printStackTrace();
            }
        }
    }

    /**
     * Sign-out goes ahead only after confirmation. SyncTask(true) first syncs the user's data with
     * the server, and its onPostExecute then does the actual sign-out.
     */
    private void confirmSignOut(){
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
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
     * Revocation is asynchronous and its callback only resets the sign-in panel. Exceptions thrown
     * while starting it are logged.
     */
    private void revokeAccess() {
        try{
            Auth.GoogleSignInApi.revokeAccess(apiClient).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    onRevokeComplete((Status)result);
                }
                public void onRevokeComplete(Status status) {
                    //  Reset UI
                    updateSignInUi(false);
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Connection failures are only logged; nothing in the UI changes and no retry is made.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Computes the size of the app folder and the free space on the storage root, then writes them
     * into rows 8 and 9.
     */
    private class StorageInfoTask extends AsyncTask<Void, Void, String[]>{

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            dataLoaded = false;
            SharedPreferences preferences = activity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
            // The counters and last sync date are refreshed only when an email is stored, that is,
            // when signed in; otherwise they keep their previous text.
            if(!preferences.getString("Email", "").isEmpty()) {
                favoritesText.setText(String.valueOf(AppConfig.getInstance(activity).getList("FAVORITES").size()));
                downloadText.setText(String.valueOf(AppConfig.getInstance(activity).getList("DOWNLOAD").size()));
                recentText.setText(String.valueOf(AppConfig.getInstance(activity).getList("RECENT").size()));
                syncDateText.setText(getString(R.string.setting_sync) + ": " + preferences.getString("SyncDate", "none"));
                syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            }

            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(getString(R.string.reload_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // Index 0 holds the app folder size and index 1 the free space. If an exception
            // occurs, any slot not yet filled stays null and is written into its row as is.
            String[] storageInfo = new String[2];
            try {
                // The app folder is the storage root joined with the app name. A missing folder
                // counts as 0 bytes, so byteCountToDisplaySize gives "0 bytes", which
                // onItemSelected detects by its leading 0.
                String appPath = AppConfig.joinPath(new String[]{AppConfig.getStorageRoot(activity, false),
                        getString(R.string.app_name)});
                File downloadFile = new File(appPath);
                long downloadSize = 0;
                if(downloadFile.exists()) {
                    // calculate dir size
                    downloadSize = org.apache.commons.io.FileUtils.sizeOfDirectory(downloadFile);
                }
                storageInfo[0] = org.apache.commons.io.FileUtils.byteCountToDisplaySize(downloadSize);

                String sdCardPath = AppConfig.getStorageRoot(activity, false);
                String freeSize = AppConfig.getFreeSpace(sdCardPath);

                // A null free-space result is shown as Not Available!.
                storageInfo[1] = freeSize == null? "Not Available!" : freeSize;
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return storageInfo;
        }

        @Override
        protected void onPostExecute(String[] info) {
            try {
                // dataLoaded is set before the rebuild, so user changes to the spinner go through
                // again, while the rebuild's own selection is filtered out by selectedStorage.
                // Clearing the cache before notifyDataSetChanged forces every row view to be
                // rebuilt, which is how the spinner, switches and values pick up fresh state.
                dataLoaded = true;
                items.get(8).value = info[0];
                items.get(9).value = info[1];
                progressDialog.dismiss();
                adapter.clearCache();
                adapter.notifyDataSetChanged();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Syncs user data with the server. The constructor chooses sign-out mode; otherwise the first
     * execute argument chooses merge (true) or overwrite (false). Progress is shown as a
     * horizontal 0–100 bar, and any exception sets failed instead of propagating.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Void>{
        ProgressDialog progressDialog;
        boolean signOut = false;
        boolean failed = false;

        public SyncTask(boolean signOut){
            this.signOut = signOut;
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
        protected Void doInBackground(Boolean... merge) {
            try {
                // Sign-out mode downloads the remote data, imports it and uploads the data with
                // device info, and then onPostExecute logs the user out. This mode ignores the
                // merge argument, so confirmSignOut can execute the task with none.
                if(signOut){
                    SharedPreferences preferences = activity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
                    InputStream data = AppConfig.downloadUserData(preferences.getString("Email", ""));
                    publishProgress(20);
                    AppConfig.importUserData(data, false, this);
                    publishProgress(80);
                    AppConfig.uploadUserData(preferences.getString("Email", ""), DeviceInfo.getInfo(activity));
                }
                else {
                    // merge[0] is read only in this branch, so a task that is not a sign-out must
                    // be executed with one Boolean. With none, the index access throws and is
                    // caught as a failure.
                    boolean toMerge = merge[0];
                    InputStream remote = null;
                    // Overwrite mode downloads the remote copy before wiping the download and
                    // cover folders and resetting local data, so an exception from the download
                    // leaves local data untouched.
                    if (!toMerge) {
                        remote = AppConfig.downloadUserData(activity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE).getString("Email", ""));
                        File dlFile = new File(AppConfig.downloadPath);
                        if (dlFile.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(dlFile);
                        }
                        File cFile = new File(AppConfig.coverPath);
                        if (cFile.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(cFile);
                        }
                        // reset local data
                        AppConfig.getInstance(activity).resetAll();
                    }
                    // Progress goes 10, 30, 80, then 100 for merge, or 10, 30, 90, then 100 for
                    // overwrite. importUserData can report values in between through
                    // reportProgress.
                    publishProgress(10);
                    SharedPreferences preferences = activity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
                    // Merge imports the remote data on top of local data and then uploads the
                    // result. Overwrite only imports the copy downloaded earlier and uploads
                    // nothing.
                    if (toMerge) {
                        InputStream data = AppConfig.downloadUserData(preferences.getString("Email", ""));
                        publishProgress(30);
                        AppConfig.importUserData(data, false, this);
                        publishProgress(80);
                        AppConfig.uploadUserData(preferences.getString("Email", ""), DeviceInfo.getInfo(activity));
                    } else {
                        publishProgress(30);
                        AppConfig.importUserData(remote, false, this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);
            }
            catch (Exception e){
                failed = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        /**
         * publishProgress is protected, so this public wrapper lets AppConfig.importUserData,
         * which receives this task, report progress.
         */
        public void reportProgress(int p) {
            publishProgress(p);
        }

        @Override
        protected void onPostExecute(Void result) {
            // A failed sign-out sync stops here and keeps the user signed in. A failed normal sync
            // still falls through to refresh the screen and restart the update service.
            if(failed){
                Toast.makeText(activity, "Sync failed!", Toast.LENGTH_LONG).show();
                if(signOut){
                    progressDialog.dismiss();
                    return;
                }
            }
            // Clears the stored account, turns ads back on with the cached price text in row 12,
            // offers to delete downloads and all data, and resets the panel. The finally block
            // always closes the dialog and signs out of the Google client, creating the client
            // first if needed.
            if(signOut){
                try {
                    // log out
                    SharedPreferences preferences = activity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();

                    // restore ads
                    AppConfig.getInstance().setFlag("removeads", false);
                    AppConfig.adsDisabled = false;
                    items.get(12).value = preferences.getString("removeads", "$4.99");

                    // delete confirm
                    showDeleteConfirm(true);

                    // update UI
                    updateSignInUi(false);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                finally {
                    try {
                        progressDialog.dismiss();
                        initGoogleClient();
                        Auth.GoogleSignInApi.signOut(apiClient);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            else {
                progressDialog.dismiss();
                // update setting info
                new StorageInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                try {
                    // Restarts MangaUpdateService with the current favorites list, which the
                    // import may have changed.
                    Intent backgroundService = new Intent(SettingFragment.this.getActivity(), MangaUpdateService.class);
                    backgroundService.putStringArrayListExtra("FAVORITES",
                            AppConfig.getInstance(SettingFragment.this.getActivity()).getList("FAVORITES"));
                    SettingFragment.this.getActivity().startService(backgroundService);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Row model: iconRes identifies the row (0 marks a separator), value is the right-hand text,
     * and detail is extra text shown only on the storage row.
     */
    public class SettingItem{
        public String title;
        public String value;
        public String detail;
        public int iconRes;
        public SettingItem(int iconRes, String title, String value){
            this.iconRes = iconRes;
            this.title = title;
            this.value = value;
            detail = "";
        }
    }

    /**
     * Builds each row view once per position and caches it. Later getView calls reuse the cached
     * view and only refresh its title, value and detail, so the controls keep their state until
     * clearCache forces a rebuild. The adapter also listens to the storage spinner and moves app
     * data between volumes.
     */
    private class SettingAdapter extends ArrayAdapter<SettingItem> implements AdapterView.OnItemSelectedListener {
        private List<SettingItem> items;
        private int layoutRes;
        private Context context;

        /**
         * Index of the storage entry last shown or accepted. onItemSelected ignores a selection
         * equal to it and uses it to find the volume to fall back to.
         */
        private int selectedStorage = 0;
        /**
         * Indexed by row position, where a null slot means not yet built. Views are kept
         * regardless of convertView, so the ListView's own recycling is bypassed.
         */
        private List<View> cachedViews;

        private class ViewHolder
        {
            ImageView icon;
            TextView title;
            TextView value;
            TextView storageInfo;
            Spinner spinner;
            SegmentedRadioGroup segmentControl;
            SwitchButton switchButton;
            ImageButton button;
        }

        public SettingAdapter(Context context, int resource, List<SettingItem> objects) {
            super(context, resource, objects);
            items = objects;
            layoutRes = resource;
            this.context = context;
            cachedViews = new ArrayList<>();
        }

        @Override
        public boolean isEnabled(int position) {
            if(items.get(position).iconRes == 0)
                return false;
            else
                return true;
        }

        public void clearCache(){
            cachedViews.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            SettingItem item = items.get(position);
            // Pads the cache with nulls so that the slot for position exists. For example, a first
            // request for position 3 on an empty cache adds four nulls, for indexes 0 to 3.
            while(cachedViews.size() <= position)
                cachedViews.add(null);
            if(cachedViews.get(position) == null) {
                ViewHolder viewHolder = new ViewHolder();
                try {
                    view = LayoutInflater.from(context).inflate(layoutRes, null);
                    viewHolder.icon = (ImageView) view.findViewById(R.id.item_icon);
                    viewHolder.title = (TextView) view.findViewById(R.id.item_title);
                    viewHolder.value = (TextView) view.findViewById(R.id.item_value);
                    viewHolder.storageInfo = (TextView) view.findViewById(R.id.storageInfo);

                    viewHolder.spinner = (Spinner) view.findViewById(R.id.spinner);
                    viewHolder.segmentControl = (SegmentedRadioGroup) view.findViewById(R.id.segmentControl);
                    viewHolder.switchButton = (SwitchButton) view.findViewById(R.id.switchButton);
                    viewHolder.button = (ImageButton) view.findViewById(R.id.btnImage);

                    // reset UI
                    viewHolder.icon.setVisibility(View.VISIBLE);
                    viewHolder.title.setVisibility(View.VISIBLE);
                    viewHolder.value.setVisibility(View.VISIBLE);
                    viewHolder.button.setVisibility(View.GONE);
                    viewHolder.spinner.setVisibility(View.GONE);
                    viewHolder.storageInfo.setVisibility(View.GONE);

                    if(item.iconRes == 0){
                        view.setBackgroundResource(R.drawable.transparent);
                        viewHolder.icon.setVisibility(View.GONE);
                        viewHolder.title.setVisibility(View.GONE);
                        viewHolder.value.setVisibility(View.GONE);
                        viewHolder.segmentControl.setVisibility(View.GONE);
                        viewHolder.switchButton.setVisibility(View.GONE);
                    }
                    else{
                        view.setBackgroundColor(Color.WHITE);
                        viewHolder.icon.setImageResource(item.iconRes);
                        viewHolder.title.setText(item.title);
                        viewHolder.value.setText(item.value);
                        // On normal rows the segment control and switch are INVISIBLE rather than
                        // GONE, so they still take up layout space until a branch below shows
                        // them.
                        viewHolder.segmentControl.setVisibility(View.INVISIBLE);
                        viewHolder.switchButton.setVisibility(View.INVISIBLE);
                    }

                    // storage location spinner
                    if(item.iconRes == R.drawable.storage){
                        // Lists each storage volume's display path and selects the one equal to
                        // the current storage root. If the root matches no volume, it is appended
                        // as an extra entry and selected: with two volumes and an unmatched root,
                        // the array grows to three entries and index 2 is selected. With no root,
                        // the first entry is selected.
                        viewHolder.storageInfo.setText(item.detail);
                        viewHolder.storageInfo.setVisibility(View.VISIBLE);

                        viewHolder.spinner.setVisibility(View.VISIBLE);
                        // The listener is removed while the adapter and selection are set and is
                        // reattached at the end. selectedStorage is set to the index shown, so a
                        // delayed callback for that same index is ignored by onItemSelected.
                        viewHolder.spinner.setOnItemSelectedListener(null);
                        if(AppConfig.storageVolumes.size() == 0) // retry when the list came back empty
                            AppConfig.storageVolumes = StorageUtils.getStorageVolumes(context);
                        // This local array shadows the adapter's items field inside this block
                        // only.
                        String[] items = new String[AppConfig.storageVolumes.size()];
                        int selectedIndex = -1;
                        String selectedPath = AppConfig.getStorageRoot(context, true);
                        int i = 0;
                        for(StorageUtils.StorageVolume volume: AppConfig.storageVolumes){
                            items[i] = volume.getDisplayPath();
                            if(selectedPath != null && selectedPath.contentEquals(items[i]))
                                selectedIndex = i;
                            i++;
                        }
                        if(selectedIndex == -1 && selectedPath != null){
                            String[] storages = new String[items.length + 1];
                            for(int j=0; j<items.length; j++){
                                storages[j] = items[j];
                            }
                            selectedIndex = items.length;
                            storages[items.length] = selectedPath;
                            items = storages;
                        }
                        if(selectedIndex < 0)
                            selectedIndex = 0;

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                                R.layout.spinner_item, items);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        viewHolder.spinner.setAdapter(adapter);
                        // Placing the title to the left of the spinner keeps a long title from
                        // running under it. The switch and segment rows below use the same rule
                        // with their own control.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.title.getLayoutParams();
                        params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                        viewHolder.spinner.setSelection(selectedIndex, false);

                        selectedStorage = selectedIndex;
                        viewHolder.spinner.setOnItemSelectedListener(this);
                    }

                    // Default Section
                    if(item.iconRes == R.drawable.default_screen){
                        viewHolder.spinner.setVisibility(View.VISIBLE);
                        viewHolder.spinner.setOnItemSelectedListener(null);

                        String[] titles = {getString(R.string.title_section1),
                                getString(R.string.title_section2),
                                getString(R.string.title_section3),
                                getString(R.string.title_section4)};

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                                R.layout.spinner_item, titles);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        viewHolder.spinner.setAdapter(adapter);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.title.getLayoutParams();
                        params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                        // The saved default-screen index selects one of the four section titles;
                        // picking a title saves its position as the new default.
                        viewHolder.spinner.setSelection(AppConfig.getDefaultScreen(context), false);

                        viewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                YoYo.with(Techniques.Tada)
                                        .duration(500)
                                        .playOn(view);
                                AppConfig.setDefaultScreen(context, position);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }

                    // Auto Delete Downloads
                    if(item.iconRes == R.drawable.auto_delete){
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.title.getLayoutParams();
                        params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        viewHolder.switchButton.setVisibility(View.VISIBLE);
                        // Each switch row sets its checked state before attaching the listener, so
                        // drawing the row never triggers a save or an animation.
                        viewHolder.switchButton.setChecked(AppConfig.isDeleteReadChapters(activity));
                        viewHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada)
                                        .duration(500)
                                        .playOn(buttonView);
                                AppConfig.setAutoDelete(activity, isChecked);
                            }
                        });
                    }

                    // View Adult
                    if(item.iconRes == R.drawable.adult){
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.title.getLayoutParams();
                        params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        viewHolder.switchButton.setVisibility(View.VISIBLE);
                        viewHolder.switchButton.setChecked(AppConfig.isAdultEnabled(activity));
                        viewHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada)
                                        .duration(500)
                                        .playOn(buttonView);
                                AppConfig.setAdultEnabled(activity, isChecked);
                            }
                        });
                    }

                    // Orientation
                    if(item.iconRes == R.drawable.orientation){
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.title.getLayoutParams();
                        params.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                        // Any stored orientation other than sensor landscape or sensor portrait
                        // shows as Both. The check happens before the listener is attached, so it
                        // isn't saved back.
                        switch (AppConfig.getOrientation(activity)){
                            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                                viewHolder.segmentControl.check(R.id.btnLandscape);
                                break;
                            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                                viewHolder.segmentControl.check(R.id.btnPortrait);
                                break;
                            default:
                                viewHolder.segmentControl.check(R.id.btnBoth);
                                break;
                        }
                        viewHolder.segmentControl.setVisibility(View.VISIBLE);
                        viewHolder.segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                YoYo.with(Techniques.Tada)
                                        .duration(500)
                                        .playOn(group);
                                if(checkedId == R.id.btnLandscape) // landscape
                                    AppConfig.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                else if(checkedId == R.id.btnPortrait) // portrait
                                    AppConfig.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                else if(checkedId == R.id.btnBoth) // both
                                    AppConfig.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                // The stored value is read back and applied to the host activity
                                // at once, so the change takes effect without leaving the screen.
                                activity.setRequestedOrientation(AppConfig.getOrientation(activity));
                            }
                        });
                    }

                    // Zoom
                    if(item.iconRes == android.R.drawable.ic_menu_zoom){
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.title.getLayoutParams();
                        params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        viewHolder.switchButton.setVisibility(View.VISIBLE);
                        viewHolder.switchButton.setChecked(AppConfig.isShowZoomControls(activity));
                        viewHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada)
                                        .duration(500)
                                        .playOn(buttonView);
                                AppConfig.setZoomEnabled(activity, isChecked);
                            }
                        });
                    }

                    // Notification
                    if(item.iconRes == R.drawable.notification){
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.title.getLayoutParams();
                        params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        viewHolder.switchButton.setVisibility(View.VISIBLE);
                        viewHolder.switchButton.setChecked(AppConfig.isNotificationEnabled(activity));
                        viewHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada)
                                        .duration(500)
                                        .playOn(buttonView);

                                // Turning notifications on schedules the alarm and turning them
                                // off cancels it; the choice is saved afterwards.
                                if(isChecked)
                                    NotificationEventReceiver.setupAlarm(activity);
                                else
                                    NotificationEventReceiver.cancelAlarm(activity);

                                AppConfig.setNotificationEnabled(activity, isChecked);
                            }
                        });
                    }

                    // Donate
                    if(item.iconRes == R.drawable.donate){
                        // The Donate row also gets a visible image button that opens the same page
                        // as a click on the row.
                        viewHolder.button.setVisibility(View.VISIBLE);
                        viewHolder.button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                YoYo.with(Techniques.Tada)
                                        .duration(500)
                                        .playOn(v);
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://www.paypal.me/exampledev")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                // The ViewHolder tag is what the fragment's click handler reads to reach a row's
                // switch.
                view.setTag(viewHolder);
                cachedViews.set(position, view);
            }
            else{
                // A reused row only gets its texts refreshed; the spinner, switch and segment
                // state are those from when the view was built.
                view = cachedViews.get(position);
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                viewHolder.title.setText(item.title);
                viewHolder.value.setText(item.value);
                viewHolder.storageInfo.setText(item.detail);
            }
            return view;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
            if(!dataLoaded || position == selectedStorage) { // ignore calling when viewcreated
                return;
            }
            // The current paths are saved before they change, so they can be restored if the new
            // volume lacks space, or used as the source when moving files.
            final String downloadPath = AppConfig.downloadPath;
            final String coverPath = AppConfig.coverPath;

            // An index past the volume list is the appended current-root entry from getView. It is
            // reported on the storage row as Not Available!, and nothing changes.
            if(position >= AppConfig.storageVolumes.size() || position < 0) { // out of range
                items.get(9).detail = "Not Available!";
                adapter.notifyDataSetChanged();
                return;
            }

            final StorageUtils.StorageVolume storageVolume = AppConfig.storageVolumes.get(position);
            // volume cannot be used for storage
            if(storageVolume.readOnly){

                // Read-only volumes are rejected with a message, and storage stays as it was.
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage(getString(R.string.sdcard_msg));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();

                // revert old value
                adapter.notifyDataSetChanged();
                return;
            }

            // The fallback volume comes from selectedStorage only when that is a real volume
            // index. An appended-root index gives null, and then only the paths are restored on
            // failure.
            final StorageUtils.StorageVolume previousVolume = selectedStorage < AppConfig.storageVolumes.size() ? AppConfig.storageVolumes.get(selectedStorage) : null;
            // app storage
            AppConfig.setStorage(context, storageVolume);
            // The new folders are under the volume path, in the app-name folder: MangaRussian_DL
            // for downloads and MangaRussian_CV for covers.
            AppConfig.downloadPath = AppConfig.joinPath(storageVolume.path, getString(R.string.app_name), "MangaRussian_DL");
            AppConfig.coverPath = AppConfig.joinPath(storageVolume.path, getString(R.string.app_name), "MangaRussian_CV");
            // Row 8 holds the app folder size, so a value such as "0 bytes" means there is nothing
            // to move. selectedStorage is then set when the reload rebuilds the spinner row.
            if(items.get(8).value.startsWith("0")){
                // no files,  should reload
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new StorageInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
            else{
                // ask user to transfer files...
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage(getString(R.string.change_storage_msg));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The size of the old download folder decides whether the new volume has
                        // room; the cover folder is not counted.
                        File dlFile = new File(downloadPath);
                        long dlSize = dlFile.exists()? org.apache.commons.io.FileUtils.sizeOfDirectory(dlFile) : 0;
                        // With too little space, the previous volume and both old paths are
                        // restored and selectedStorage is left unchanged. A failure dialog is then
                        // shown, and closing it reloads the info.
                        if(!AppConfig.hasEnoughSpace(dlSize)){
                            // not enough sdcard storage, keep the previous one
                            if(previousVolume != null)
                                AppConfig.setStorage(context, previousVolume);
                            AppConfig.downloadPath = downloadPath;
                            AppConfig.coverPath = coverPath;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final AlertDialog confirm = new AlertDialog.Builder(context).create();
                                    confirm.setTitle(getString(R.string.transfer_fail_msg));
                                    confirm.setMessage(getString(R.string.not_enough_sd_msg));
                                    confirm.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface confirmDialog, int whichButton) {
                                            confirmDialog.dismiss();
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new StorageInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                }
                                            });
                                        }
                                    });
                                    confirm.show();
                                }
                            });
                        }
                        else{
                            // show progress
                            final ProgressDialog progress = ProgressDialog.show(activity,
                                    getString(R.string.tranfer_msg), getString(R.string.wait_msg), false, false);

                            // move files in background
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        File oldDownloadFolder = new File(downloadPath);
                                        // A folder is copied and then deleted only when it exists
                                        // and its path actually changed, compared ignoring case.
                                        // An exception stops the remaining steps and is shown as a
                                        // toast when it has a message.
                                        if(!downloadPath.equalsIgnoreCase(AppConfig.downloadPath) && oldDownloadFolder.exists()){
                                            org.apache.commons.io.FileUtils.copyDirectory(oldDownloadFolder, new File(AppConfig.downloadPath));
                                            org.apache.commons.io.FileUtils.deleteDirectory(oldDownloadFolder);
                                        }

                                        File oldCoverFolder = new File(coverPath);
                                        if(!coverPath.equalsIgnoreCase(AppConfig.coverPath) && oldCoverFolder.exists()){
                                            org.apache.commons.io.FileUtils.copyDirectory(oldCoverFolder, new File(AppConfig.coverPath));
                                            org.apache.commons.io.FileUtils.deleteDirectory(oldCoverFolder);
                                        }
                                    }
                                    catch (final Exception e) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(e.getLocalizedMessage() != null)
                                                    Toast.makeText(context, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        e.printStackTrace();
                                    }
                                    finally {
                                        // Whatever happened, the progress dialog closes, the info
                                        // is reloaded and the chosen index becomes
                                        // selectedStorage.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progress.dismiss();
                                                new StorageInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                selectedStorage = position;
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
                        // Declining keeps the new storage without moving anything, so the old
                        // download and cover folders stay where they were.
                        dialog.dismiss();
                        // just reload info
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new StorageInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                selectedStorage = position;
                            }
                        });
                    }
                });
                alertDialog.show();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
