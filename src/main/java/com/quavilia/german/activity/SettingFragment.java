package com.quavilia.german.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.kyleduo.switchbutton.SwitchButton;
import com.quavilia.RootActivity;
import com.quavilia.german.common.AppStorage;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

// The settings screen (drawer row 4): change source, and the settings that this source reads
public class SettingFragment extends Fragment {
    private final List<View> rows = new ArrayList<>();

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        String source = context.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toUpperCase();

        addRow(inflater, R.mipmap.ic_launcher, R.string.setting_mangasource, source);
        addRow(inflater, 0, 0, "");
        RadioGroup orientation = (RadioGroup) addRow(inflater, R.drawable.orientation, R.string.setting_orientation, "").findViewById(R.id.segmentControl);
        final Spinner startScreen = (Spinner) addRow(inflater, R.drawable.default_screen, R.string.setting_screen, "").findViewById(R.id.spinner);
        SwitchButton adult = (SwitchButton) addRow(inflater, R.drawable.adult, R.string.setting_adult, "").findViewById(R.id.switchButton);
        SwitchButton zoom = (SwitchButton) addRow(inflater, android.R.drawable.ic_menu_zoom, R.string.setting_zoom, "").findViewById(R.id.switchButton);
        SwitchButton autoDelete = (SwitchButton) addRow(inflater, R.drawable.auto_delete, R.string.setting_delete, "").findViewById(R.id.switchButton);
        addRow(inflater, 0, 0, "");
        addRow(inflater, R.drawable.ads, R.string.setting_ads, AppStorage.adsRemoved ? "\u2714" : "");

        int orientationValue = AppStorage.getOrientationLock(context);
        orientation.setVisibility(View.VISIBLE);
        orientation.check(orientationValue == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ? R.id.btnLandscape
                : orientationValue == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? R.id.btnPortrait : R.id.btnBoth);
        orientation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                YoYo.with(Techniques.Tada).duration(500).playOn(group);
                AppStorage.setOrientationLock(context, checkedId == R.id.btnLandscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        : checkedId == R.id.btnPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                getActivity().setRequestedOrientation(AppStorage.getOrientationLock(context));
            }
        });

        String[] screens = {getString(R.string.title_section1), getString(R.string.title_section2), getString(R.string.title_section3), getString(R.string.title_section4)};
        ArrayAdapter<String> screenAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, screens);
        screenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        startScreen.setVisibility(View.VISIBLE);
        startScreen.setAdapter(screenAdapter);
        startScreen.setSelection(AppStorage.getSavedPosition(context), false);
        startScreen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppStorage.setSavedPosition(context, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        adult.setChecked(AppStorage.isAdultAllowed(context));
        zoom.setChecked(AppStorage.isZoomControlsEnabled(context));
        autoDelete.setChecked(AppStorage.isCacheEnabled(context));
        CompoundButton.OnCheckedChangeListener switched = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                YoYo.with(Techniques.Tada).duration(500).playOn(button);
                int row = rows.indexOf(button.getParent());
                if (row == 4)
                    AppStorage.setAdultAllowed(context, isChecked);
                else if (row == 5)
                    AppStorage.setZoomControlsEnabled(context, isChecked);
                else
                    AppStorage.setCacheEnabled(context, isChecked);
            }
        };
        for (SwitchButton switchButton : new SwitchButton[]{adult, zoom, autoDelete}) {
            switchButton.setVisibility(View.VISIBLE);
            switchButton.setOnCheckedChangeListener(switched);
        }

        ListView list = new ListView(context);
        list.setId(R.id.listSetting);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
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
            public boolean isEnabled(int position) {
                return position == 0 || position == 8;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rows.get(position);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                YoYo.with(Techniques.Wave).duration(500).playOn(view);
                if (position == 0)
                    confirmChangeSource();
                else if (position == 8 && !AppStorage.adsRemoved)
                    buyRemoveAds();
            }
        });
        return list;
    }

    private View addRow(LayoutInflater inflater, int icon, int title, String value) {
        View row = inflater.inflate(R.layout.cell_setting, null);
        if (icon == 0) {
            row.setBackgroundResource(R.drawable.transparent);
            row.findViewById(R.id.segmentControl).setVisibility(View.GONE);
        } else {
            row.setBackgroundColor(Color.WHITE);
            ((ImageView) row.findViewById(R.id.item_icon)).setImageResource(icon);
            ((TextView) row.findViewById(R.id.item_title)).setText(title);
            ((TextView) row.findViewById(R.id.item_value)).setText(value);
        }
        rows.add(row);
        return row;
    }

    // Back to RootActivity's list of sources, which opens the chosen one
    private void confirmChangeSource() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setMessage(getString(R.string.change_source_msg));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("MANGA-SOURCE").apply();
                startActivity(new Intent(getActivity(), RootActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                getActivity().finish();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    // Starts Play's purchase of the remove-ads item; MainActivity checks the purchases when it returns
    private void buyRemoveAds() {
        try {
            Bundle buy = MainActivity.billingService == null ? new Bundle()
                    : MainActivity.billingService.getBuyIntent(3, getActivity().getPackageName(), "removeads", "inapp", "");
            PendingIntent intent = buy.getParcelable("BUY_INTENT");
            if (intent != null) {
                getActivity().startIntentSenderForResult(intent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(getActivity(), "In-app billing is not available.", Toast.LENGTH_SHORT).show();
    }
}
