package com.quavilia.italian.activity;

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
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.quavilia.RootActivity;
import com.quavilia.all.segmented.SegmentedRadioGroup;
import com.quavilia.italian.common.AppConfig;
import com.quavilia.manga_reader.R;

// Settings: 0 change source (back to RootActivity's list), 1 screen orientation, 2 zoom controls in the
// reader, 3 delete the downloads of read chapters when a chapter is opened.
public class SettingFragment extends Fragment {
    private static final int[] ICONS = {R.mipmap.ic_launcher, R.drawable.orientation, android.R.drawable.ic_menu_zoom, R.drawable.auto_delete};
    private static final int[] TITLES = {R.string.setting_mangasource, R.string.setting_orientation, R.string.setting_zoom, R.string.setting_delete};

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setCurrentSection(5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_it, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.listSetting);
        list.setAdapter(new SettingAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                    changeSource();
            }
        });
        return rootView;
    }

    private void changeSource() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setMessage(getString(R.string.change_source_msg));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().getSharedPreferences("RootInfo", 0).edit().remove("MANGA-SOURCE").apply();
                startActivity(new Intent(getActivity(), RootActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                getActivity().finish();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    private class SettingAdapter extends BaseAdapter {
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
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.cell_setting, parent, false);
            ((ImageView) view.findViewById(R.id.item_icon)).setImageResource(ICONS[position]);
            TextView title = (TextView) view.findViewById(R.id.item_title);
            title.setText(TITLES[position]);
            if (position == 0)
                ((TextView) view.findViewById(R.id.item_value)).setText(
                        getActivity().getSharedPreferences("RootInfo", 0).getString("MANGA-SOURCE", ""));

            if (position == 1) {
                SegmentedRadioGroup group = (SegmentedRadioGroup) view.findViewById(R.id.segmentControl);
                ((RelativeLayout.LayoutParams) title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                int orientation = AppConfig.getOrientation(getActivity());
                group.check(orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ? R.id.btnLandscape
                        : orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? R.id.btnPortrait : R.id.btnBoth);
                group.setVisibility(View.VISIBLE);
                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        AppConfig.setOrientation(getActivity(), checkedId == R.id.btnLandscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                : checkedId == R.id.btnPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        getActivity().setRequestedOrientation(AppConfig.getOrientation(getActivity()));
                    }
                });
            }

            if (position >= 2) {
                SwitchButton switchButton = (SwitchButton) view.findViewById(R.id.switchButton);
                ((RelativeLayout.LayoutParams) title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                switchButton.setVisibility(View.VISIBLE);
                switchButton.setChecked(position == 2 ? AppConfig.isZoomControlsShown(getActivity()) : AppConfig.isAutoCleanEnabled(getActivity()));
                switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (position == 2)
                            AppConfig.setZoomControlsShown(getActivity(), isChecked);
                        else
                            AppConfig.setAutoClean(getActivity(), isChecked);
                    }
                });
            }
            return view;
        }
    }
}
