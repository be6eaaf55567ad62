/*
 * Shows the service switches and the bar location spinner, and lets other code read, check or
 * enable them by view id. Only the spinner saves itself: a new selection is written to the
 * "location" preference and the service is restarted. The switches get no listeners here and are
 * only set from preferences, or from whether the service is running, when the view is created.
 * Every accessor uses the views bound in onCreateView, so it must run first.
 */
package com.galnolor.juicebar.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.galnolor.juicebar.R;
import com.galnolor.juicebar.activity.MainActivity;

public class SettingsFragment extends Fragment {
    private SwitchCompat activateSwitch;
    private SwitchCompat fullscreenSwitch;
    private SwitchCompat lockscreenSwitch;
    private SwitchCompat ledSwitch;
    private Spinner locationSpinner;
    private SharedPreferences sharedPreferences;
    private MainActivity mainActivity;

    /**
     * Unknown ids, including the spinner's, return false rather than failing.
     */
    public boolean switchIsChecked(int id) {
        boolean ret;
        switch (id) {
            case R.id.activateSwitch:
                ret = activateSwitch.isChecked();
                break;
            case R.id.fullscreenSwitch:
                ret = fullscreenSwitch.isChecked();
                break;
            case R.id.lockscreenSwitch:
                ret = lockscreenSwitch.isChecked();
                break;
            case R.id.ledSwitch:
                ret = ledSwitch.isChecked();
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * The activate switch has no case here, so it cannot be disabled through this method; unknown
     * ids are ignored.
     */
    public void setViewEnabled(int id, boolean enabled) {
        switch (id) {
            case R.id.fullscreenSwitch:
                fullscreenSwitch.setEnabled(enabled);
                break;
            case R.id.lockscreenSwitch:
                lockscreenSwitch.setEnabled(enabled);
                break;
            case R.id.locationSpinner:
                locationSpinner.setEnabled(enabled);
                break;
            case R.id.ledSwitch:
                ledSwitch.setEnabled(enabled);
                break;
            default:
                break;
        }
    }

    /**
     * Only the four switches can be set; the spinner and unknown ids do nothing.
     */
    public void setSwitchChecked(int id, boolean tick) {
        switch (id) {
            case R.id.activateSwitch:
                activateSwitch.setChecked(tick);
                break;
            case R.id.fullscreenSwitch:
                fullscreenSwitch.setChecked(tick);
                break;
            case R.id.lockscreenSwitch:
                lockscreenSwitch.setChecked(tick);
                break;
            case R.id.ledSwitch:
                ledSwitch.setChecked(tick);
                break;
            default:
                break;
        }
    }

    /**
     * The position is the same index stored under the "location" preference.
     */
    public int getLocationSpinnerPosition() {
        return locationSpinner.getSelectedItemPosition();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View settingsFragmentView = inflater.inflate(R.layout.fragment_settings, container, false);
        mainActivity = (MainActivity) getActivity();
        sharedPreferences = mainActivity.getSharedPreferences("com.galnolor.juicebar", Context.MODE_PRIVATE);

        activateSwitch = settingsFragmentView.findViewById(R.id.activateSwitch);
        fullscreenSwitch = settingsFragmentView.findViewById(R.id.fullscreenSwitch);
        lockscreenSwitch = settingsFragmentView.findViewById(R.id.lockscreenSwitch);
        ledSwitch = settingsFragmentView.findViewById(R.id.ledSwitch);
        locationSpinner = settingsFragmentView.findViewById(R.id.locationSpinner);
        // The stored index is applied before the listener is attached; with nothing stored, the
        // first item is selected.
        locationSpinner.setSelection(sharedPreferences.getInt("location", 0));
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Each selection is saved at once and the service restarted so the bar moves to
                // the new location.
                sharedPreferences.edit().putInt("location", pos).apply();
                mainActivity.restartService();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Reflects whether the service is running right now, not a stored setting.
        activateSwitch.setChecked(mainActivity.isServiceRunning());
        // With nothing stored, fullscreen and lockscreen start on and led starts off.
        fullscreenSwitch.setChecked(sharedPreferences.getBoolean("showFullscreen", true));
        lockscreenSwitch.setChecked(sharedPreferences.getBoolean("lockscreen", true));
        ledSwitch.setChecked(sharedPreferences.getBoolean("led", false));
        return settingsFragmentView;
    }
}
