/*
 * Adapts a MoPub native ad into a BravoTra NativeAd through the CustomEventNative interface. load
 * accepts only an Activity context. It requests a MoPub ad, reads that ad's raw JSON from the
 * private "mJsonObject" field by reflection, and copies the click link, trackers, texts and images
 * into a NativeAd sent to listener.onNativeReady. registerViewForInteraction depends on the
 * context, listener and ad stored by a successful load. It opens the ad link when the view is
 * clicked and reports the click.
 */
package com.bravotra.sdk.customevents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.bravotra.sdk.nativeads.ImageItem;
import com.bravotra.sdk.nativeads.NativeAd;
import com.bravotra.sdk.nativeads.TextItem;
import com.bravotra.sdk.nativeads.Tracker;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoPubmNative implements CustomEventNative {

    /**
     * Stays null until a MoPub ad has been converted, and registerViewForInteraction refuses to
     * run while it is null.
     */
    NativeAd bravoTraNativeAd = null;
    Context context;
    CustomEventNativeListener listener;
    Activity activity;

    @Override
    public void load(Context context, final CustomEventNativeListener listener, String serverExtra, List<Tracker> trackerList, Map<String, Object> localExtras) {
        this.context = context;
        this.listener = listener;

        // Any other Context type is reported at once as an error, and no request is made.
        if(context instanceof Activity){
            activity = (Activity)context;
            MoPubNative.MoPubNativeNetworkListener moPubNativeNetworkListener = new MoPubNative.MoPubNativeNetworkListener() {
                @Override
                public void onNativeLoad(com.mopub.nativeads.NativeAd nativeAd) {
                    Log.d("BravoTraNative","BravoTra MoPubNative Custom >> load");
                    try {
                        // A click seen by MoPub is reported to the BravoTra listener with this
                        // adapter as the source. Impressions are ignored.
                        nativeAd.setMoPubNativeEventListener(new com.mopub.nativeads.NativeAd.MoPubNativeEventListener() {
                            @Override
                            public void onImpression(View view) {
                            }

                            @Override
                            public void onClick(View view) {
                                listener.onNativeClicked(MoPubmNative.this);
                            }
                        });

                        // Reads the private field from the concrete class of the base ad. If that
                        // class has no such field, the exception below is printed and passed to
                        // the listener as an error.
                        Field declaredField = nativeAd.getBaseNativeAd().getClass().getDeclaredField("mJsonObject");
                        declaredField.setAccessible(true);
                        JSONObject jsonObject = (JSONObject) declaredField.get(nativeAd.getBaseNativeAd());
                        NativeAd bravoTraNativeAd = new NativeAd();

                        // "clk" is required. Without it, the listener gets the "no click url
                        // defined" error.
                        if(jsonObject.has("clk")) {
                            bravoTraNativeAd.setLink(jsonObject.getString("clk"));

                            List<Tracker> tmpTrackerList = new ArrayList<>();

                            // Trackers are kept in this order: click tracker, then the impression
                            // trackers, then the caller's trackers. For example, clktracker "c",
                            // imptracker ["i1","i2"] and a caller list [t] give [tracker c,
                            // imptracker i1, imptracker i2, t].
                            if(jsonObject.has("clktracker")) {
                                tmpTrackerList.add(new Tracker("tracker", jsonObject.getString("clktracker")));
                                if (jsonObject.has("imptracker")) {
                                    // An imptracker value that is not an array of strings is
                                    // logged and skipped, and the load still goes on with the
                                    // click tracker.
                                    try {
                                        JSONArray array = jsonObject.getJSONArray("imptracker");
                                        for(int i = 0; i < array.length(); i++) {
                                            tmpTrackerList.add(new Tracker("imptracker", array.getString(i)));
                                        }
                                    } catch (JSONException ex) {
                                        Log.d("BravoTraNative", "BravoTra MoPubNative Custom >> imptracker json exception");
                                    }
                                }
                                if(trackerList != null && trackerList.size() > 0){
                                    tmpTrackerList.addAll(trackerList);
                                }
                                bravoTraNativeAd.setTrackerList(tmpTrackerList);
                            } else {
                                listener.onNativeError(new Exception("no click tracker defined"));
                                return;
                            }

                            // Each text is optional and added only when its key exists, under the
                            // names cta, text and title, so the list can be empty.
                            List<TextItem> textItems = new ArrayList<>();

                            if(jsonObject.has("ctatext")) {
                                textItems.add(new TextItem("cta", jsonObject.getString("ctatext")));
                            }
                            if(jsonObject.has("text")) {
                                textItems.add(new TextItem("text", jsonObject.getString("text")));
                            }
                            if(jsonObject.has("title")) {
                                textItems.add(new TextItem("title", jsonObject.getString("title")));
                            }

                            bravoTraNativeAd.setTexts(textItems);


                            // Both images are optional, so the list can be empty.
                            List<ImageItem> imageItems = new ArrayList<>();

                            if(jsonObject.has("mainimage")) {
                                imageItems.add(new ImageItem("mainimage", jsonObject.getString("mainimage"), 0, 0));
                            }

                            if(jsonObject.has("iconimage")) {
                                imageItems.add(new ImageItem("iconimage", jsonObject.getString("iconimage"), 0, 0));
                            }

                            bravoTraNativeAd.setImages(imageItems);

                            // Reached only when both "clk" and "clktracker" exist.
                            MoPubmNative.this.bravoTraNativeAd = bravoTraNativeAd;
                            listener.onNativeReady(MoPubmNative.this, bravoTraNativeAd);
                        } else {
                            listener.onNativeError(new Exception("no click url defined"));
                            return;
                        }
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                        listener.onNativeError(e);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        listener.onNativeError(e);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onNativeError(e);
                    }
                }

                @Override
                public void onNativeFail(NativeErrorCode errorCode) {
                    Log.d("BravoTraNative","BravoTra MoPubNative Custom >> fail " + errorCode);
                    // The MoPub error code goes into the message of the exception passed on.
                    listener.onNativeError(new Exception("BravoTra MoPubNative Custom >> fail " + errorCode));
                }
            };
            // serverExtra is passed to MoPub as the ad unit id.
            MoPubNative moPubNative = new MoPubNative(activity, serverExtra, moPubNativeNetworkListener);
            // This class never asks MoPub to render a view. It only reads the loaded ad's JSON.
            MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(null);
            moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);
            // Sends default request parameters with nothing set.
            RequestParameters.Builder builder = new RequestParameters.Builder();
            RequestParameters rparams = builder.build();
            moPubNative.makeRequest(rparams);
        } else {
            listener.onNativeError(new Exception("bravoTra >> MoPubNative error: must pass activity to loadInterstitial"));
        }

    }

    @Override
    public void registerViewForInteraction(View view) {
        // The checks run in order: view, then loaded ad, then context. Each one that fails reports
        // through the listener if there is one, and returns without attaching a click handler.
        if(view == null) {
            Log.d("BravoTraNative","layout is null");
            if(listener != null) {
                listener.onNativeError(new Exception("layout is null"));
            }
            return;
        }

        if(bravoTraNativeAd == null) {
            Log.d("BravoTraNative","please load before registerViewForInteraction");
            if(listener != null) {
                listener.onNativeError(new Exception("please load before registerViewForInteraction"));
            }
            return;
        }

        if(context == null) {
            Log.d("BravoTraNative","please load before registerViewForInteraction");
            if(listener != null) {
                listener.onNativeError(new Exception("please load before registerViewForInteraction"));
            }
            return;
        }

        // Replaces any click listener already set on the view.
        view.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                try {
                    Uri uri = Uri.parse(bravoTraNativeAd.getLink());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // FLAG_ACTIVITY_NEW_TASK lets the browser start from whatever Context was
                    // stored.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch(Exception e) {
                    Log.d("BravoTraNative","browser activity failed");
                } catch(Throwable t) {
                    Log.d("BravoTraNative","browser activity failed");
                }

                // The click is reported even when the browser could not be opened.
                listener.onNativeClicked(MoPubmNative.this);
            }
        });
    }
}
