package com.quavilia.indo.activity;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.quavilia.RootActivity;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.manga_reader.R;

/** Settings (drawer row 4): 0 change source, 1 orientation, 2 reader zoom controls, 3 auto-delete read chapters. */
public class SettingFragment extends Fragment {
    private static final String[] FLAGS = {null, null, "ZOOM", "AUTO_DELETE"};
    private static final int[] ORIENTATIONS = {ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR};
    private static final int[] ORIENTATION_BUTTONS = {R.id.btnLandscape, R.id.btnPortrait, R.id.btnBoth};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        ListView list = new ListView(activity);
        list.setId(R.id.listSetting);
        final String[] titles = {getString(R.string.setting_mangasource), getString(R.string.setting_orientation),
                getString(R.string.setting_zoom), getString(R.string.setting_delete)};
        final int[] icons = {R.drawable.flag_id, R.drawable.orientation, android.R.drawable.ic_menu_zoom, R.drawable.auto_delete};
        list.setAdapter(new ArrayAdapter<String>(activity, R.layout.cell_setting, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = LayoutInflater.from(activity).inflate(R.layout.cell_setting, parent, false);
                ((ImageView) row.findViewById(R.id.item_icon)).setImageResource(icons[position]);
                ((TextView) row.findViewById(R.id.item_title)).setText(titles[position]);
                if (position == 0)
                    ((TextView) row.findViewById(R.id.item_value)).setText("Manga Indonesia");
                if (position == 1) {
                    RadioGroup group = row.findViewById(R.id.segmentControl);
                    group.setVisibility(View.VISIBLE);
                    for (int i = 0; i < ORIENTATIONS.length; i++)
                        if (ORIENTATIONS[i] == AppSettings.getOrientation(activity))
                            group.check(ORIENTATION_BUTTONS[i]);
                    group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            for (int i = 0; i < ORIENTATIONS.length; i++)
                                if (ORIENTATION_BUTTONS[i] == checkedId)
                                    AppSettings.setOrientation(activity, ORIENTATIONS[i]);
                            activity.setRequestedOrientation(AppSettings.getOrientation(activity));
                        }
                    });
                }
                final String flag = FLAGS[position];
                if (flag != null) {
                    SwitchButton button = row.findViewById(R.id.switchButton);
                    button.setVisibility(View.VISIBLE);
                    button.setChecked(AppSettings.isOn(activity, flag));
                    button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean checked) {
                            AppSettings.setOn(activity, flag, checked);
                        }
                    });
                }
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                if (FLAGS[position] != null)
                    ((SwitchButton) row.findViewById(R.id.switchButton)).toggle();
                if (position == 0)
                    confirmChangeSource(activity);
            }
        });
        return list;
    }

    // Forgets the chosen source and goes back to RootActivity's list of sources
    private void confirmChangeSource(final Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(getString(R.string.change_source_msg));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.getSharedPreferences("RootInfo", Activity.MODE_PRIVATE).edit().remove("MANGA-SOURCE").apply();
                startActivity(new Intent(activity, RootActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                activity.finish();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(5);
    }
}
