package com.quavilia.english.activity;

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
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.quavilia.RootActivity;
import com.quavilia.all.segmented.SegmentedRadioGroup;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.manga_reader.R;

/*
 * Settings (drawer row 4): change source, and the settings that this source reads: the screen
 * orientation, the start screen, the reader's zoom controls and the auto-delete of read chapters.
 */
public class SettingFragment extends Fragment {
    private static final int[] ICONS = {R.mipmap.ic_launcher, R.drawable.orientation, R.drawable.default_screen,
            android.R.drawable.ic_menu_zoom, R.drawable.auto_delete};
    private static final int[] TITLES = {R.string.setting_mangasource, R.string.setting_orientation,
            R.string.setting_screen, R.string.setting_zoom, R.string.setting_delete};

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        ListView list = new ListView(activity);
        list.setId(R.id.listSetting);
        list.setAdapter(new SettingAdapter(activity));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    confirmChangeSource(activity);
                } else if (position >= 3) {
                    view.findViewById(R.id.switchButton).performClick();
                }
            }
        });
        return list;
    }

    // Forgets the source and goes back to RootActivity's list of sources
    private void confirmChangeSource(final Activity activity) {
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setSectionTitle(5);
    }

    private class SettingAdapter extends BaseAdapter {
        private final Context context;

        SettingAdapter(Context context) {
            this.context = context;
        }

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
            View row = LayoutInflater.from(context).inflate(R.layout.cell_setting, null);
            ((ImageView) row.findViewById(R.id.item_icon)).setImageResource(ICONS[position]);
            TextView title = (TextView) row.findViewById(R.id.item_title);
            title.setText(TITLES[position]);
            RelativeLayout.LayoutParams titleLayout = (RelativeLayout.LayoutParams) title.getLayoutParams();

            if (position == 0) {
                String source = context.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "");
                ((TextView) row.findViewById(R.id.item_value)).setText(source.toUpperCase());
            } else if (position == 1) {
                titleLayout.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                SegmentedRadioGroup group = (SegmentedRadioGroup) row.findViewById(R.id.segmentControl);
                int orientation = MangaUtils.getScreenOrientation(context);
                group.check(orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ? R.id.btnLandscape
                        : orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? R.id.btnPortrait : R.id.btnBoth);
                group.setVisibility(View.VISIBLE);
                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        MangaUtils.setScreenOrientation(context, checkedId == R.id.btnLandscape
                                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : checkedId == R.id.btnPortrait
                                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        getActivity().setRequestedOrientation(MangaUtils.getScreenOrientation(context));
                    }
                });
            } else if (position == 2) {
                titleLayout.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                Spinner spinner = (Spinner) row.findViewById(R.id.spinner);
                String[] screens = {getString(R.string.title_section1), getString(R.string.title_section2),
                        getString(R.string.title_section3), getString(R.string.title_section4)};
                ArrayAdapter<String> screensAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, screens);
                screensAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(screensAdapter);
                spinner.setSelection(MangaUtils.getDefaultScreen(context), false);
                spinner.setVisibility(View.VISIBLE);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int screen, long id) {
                        MangaUtils.setDefaultScreen(context, screen);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                final boolean zoom = position == 3;
                titleLayout.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                SwitchButton switchButton = (SwitchButton) row.findViewById(R.id.switchButton);
                switchButton.setChecked(zoom ? MangaUtils.isZoomControls(context) : MangaUtils.isAutoDelete(context));
                switchButton.setVisibility(View.VISIBLE);
                switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (zoom)
                            MangaUtils.setZoomControls(context, isChecked);
                        else
                            MangaUtils.setAutoDelete(context, isChecked);
                    }
                });
            }
            return row;
        }
    }
}
