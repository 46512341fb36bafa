/*
 * The settings screen (drawer section 5): change the manga source (back to the source list) and
 * the settings that this source reads: screen orientation, read mode, auto scroll, zoom controls,
 * deleting read chapters and the start screen. A tap on a row changes its value.
 */
package com.quavilia.arabic.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.RootActivity;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.manga_reader.R;

public class SettingFragment extends Fragment {
    private static final int[] ORIENTATIONS = {ActivityInfo.SCREEN_ORIENTATION_SENSOR,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE};
    private static final int[] SECTIONS = {R.string.title_section1, R.string.title_section2,
            R.string.title_section3, R.string.title_section4};
    private static final int[] TITLES = {R.string.setting_mangasource, R.string.setting_orientation,
            R.string.ar_setting_read_mode, R.string.ar_setting_auto_scroll, R.string.setting_zoom,
            R.string.setting_delete, R.string.setting_screen};

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString(TITLES[i]);

        final ListView list = new ListView(context);
        list.setId(R.id.listSetting);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_2, android.R.id.text1, titles) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                view = super.getView(position, view, parent);
                ((TextView) view.findViewById(android.R.id.text2)).setText(value(context, position));
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                change(context, position);
                ((ArrayAdapter) list.getAdapter()).notifyDataSetChanged();
            }
        });
        return list;
    }

    private String value(Context context, int row) {
        switch (row) {
            case 0:
                return context.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toUpperCase();
            case 1:
                return getResources().getStringArray(R.array.ar_orientations)[orientationIndex(context)];
            case 2:
                return getResources().getStringArray(R.array.ar_read_modes)[AppPrefs.getReadMode(context)];
            case 3:
                return AppPrefs.isAutoScroll(context) ? "\u2714" : "";
            case 4:
                return AppPrefs.isZoomControlsShown(context) ? "\u2714" : "";
            case 5:
                return AppPrefs.isAutoDeleteEnabled(context) ? "\u2714" : "";
            default:
                return getString(SECTIONS[AppPrefs.getSavedPosition(context)]);
        }
    }

    private static int orientationIndex(Context context) {
        int orientation = AppPrefs.getOrientation(context);
        return orientation == ORIENTATIONS[1] ? 1 : orientation == ORIENTATIONS[2] ? 2 : 0;
    }

    private void change(final Context context, int row) {
        switch (row) {
            case 0:
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setMessage(getString(R.string.change_source_msg));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("MANGA-SOURCE").apply();
                        startActivity(new Intent(context, RootActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        getActivity().finish();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg), (DialogInterface.OnClickListener) null);
                dialog.show();
                break;
            case 1:
                AppPrefs.setOrientation(context, ORIENTATIONS[(orientationIndex(context) + 1) % ORIENTATIONS.length]);
                getActivity().setRequestedOrientation(AppPrefs.getOrientation(context));
                break;
            case 2:
                AppPrefs.setReadMode(context, 1 - AppPrefs.getReadMode(context));
                break;
            case 3:
                AppPrefs.setAutoScroll(context, !AppPrefs.isAutoScroll(context));
                break;
            case 4:
                AppPrefs.setZoomControlsShown(context, !AppPrefs.isZoomControlsShown(context));
                break;
            case 5:
                AppPrefs.setAutoDeleteEnabled(context, !AppPrefs.isAutoDeleteEnabled(context));
                break;
            default:
                AppPrefs.setSavedPosition(context, (AppPrefs.getSavedPosition(context) + 1) % SECTIONS.length);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).selectNavigationItem(5);
    }
}
