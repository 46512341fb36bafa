/*
 * The source's settings section: change source (back to RootActivity's list of sources), and the
 * settings that this source reads: the screen orientation, the reader's zoom controls and the
 * auto-delete of read chapters' downloads.
 */
package com.quavilia.thai.activity;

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
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.quavilia.RootActivity;
import com.quavilia.manga_reader.R;
import com.quavilia.thai.common.AppSettings;

public class SettingFragment extends Fragment {
    private static final int[] ICONS = {R.mipmap.ic_launcher, R.drawable.orientation, R.drawable.setting, R.drawable.auto_delete};
    private static final int[] TITLES = {R.string.setting_mangasource, R.string.setting_orientation, R.string.setting_zoom, R.string.setting_delete};
    private static final int[] ORIENTATIONS = {ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR};
    private static final int[] ORIENTATION_BUTTONS = {R.id.btnLandscape, R.id.btnPortrait, R.id.btnBoth};

    private Activity activity;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        ((MainActivity) activity).onSectionAttached(5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(activity);
        list.setId(R.id.listSetting);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return ICONS.length;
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
            public View getView(int position, View convertView, ViewGroup parent) {
                return settingRow(position, parent);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                    askChangeSource();
                else if (position > 1)
                    ((SwitchButton) view.findViewById(R.id.switchButton)).toggle();
            }
        });
        return list;
    }

    private View settingRow(final int position, ViewGroup parent) {
        View row = LayoutInflater.from(activity).inflate(R.layout.cell_setting, parent, false);
        ((ImageView) row.findViewById(R.id.item_icon)).setImageResource(ICONS[position]);
        ((TextView) row.findViewById(R.id.item_title)).setText(TITLES[position]);
        if (position == 1) {
            RadioGroup segments = (RadioGroup) row.findViewById(R.id.segmentControl);
            segments.setVisibility(View.VISIBLE);
            int orientation = AppSettings.getOrientation(activity);
            for (int i = 0; i < ORIENTATIONS.length; i++)
                if (ORIENTATIONS[i] == orientation)
                    segments.check(ORIENTATION_BUTTONS[i]);
            segments.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    for (int i = 0; i < ORIENTATIONS.length; i++) {
                        if (ORIENTATION_BUTTONS[i] == checkedId) {
                            AppSettings.setOrientation(activity, ORIENTATIONS[i]);
                            activity.setRequestedOrientation(ORIENTATIONS[i]);
                        }
                    }
                }
            });
        } else if (position > 1) {
            SwitchButton switchButton = (SwitchButton) row.findViewById(R.id.switchButton);
            switchButton.setVisibility(View.VISIBLE);
            switchButton.setChecked(position == 2 ? AppSettings.isZoomControlsShown(activity) : AppSettings.isAutoDeleteEnabled(activity));
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (position == 2)
                        AppSettings.setZoomControlsShown(activity, checked);
                    else
                        AppSettings.setAutoDeleteEnabled(activity, checked);
                }
            });
        }
        return row;
    }

    // Forgets the chosen source and opens RootActivity's list of sources
    private void askChangeSource() {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(getString(R.string.change_source_msg));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("MANGA-SOURCE").apply();
                startActivity(new Intent(activity, RootActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                activity.finish();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg), (DialogInterface.OnClickListener) null);
        dialog.show();
    }
}
