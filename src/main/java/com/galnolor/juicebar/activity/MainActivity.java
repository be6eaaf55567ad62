/*
 * Keeps the bar's settings in the "com.galnolor.juicebar" preferences and drives BatteryService
 * from them. Switch clicks arrive at onClick, which saves the matching key. For settings that the
 * running bar takes from its start intent, onClick then stops the service and starts it again with
 * an intent rebuilt from the two fragments' current views. The fragments can only be found after
 * setContentView, and the service settings are greyed out whenever the activate switch is off.
 */
package com.galnolor.juicebar.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.galnolor.juicebar.R;
import com.galnolor.juicebar.billing.PremiumStore;
import com.galnolor.juicebar.fragments.ColorFragment;
import com.galnolor.juicebar.fragments.SettingsFragment;
import com.galnolor.juicebar.receiver.BootUpdateReceiver;
import com.galnolor.juicebar.service.BatteryService;

/**
 * Shows the settings above the colour list, handles the clicks of their switches and of the add
 * button, and starts, stops and restarts BatteryService with the current settings.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The activate switch is left out of this list, so it stays usable while the other service
     * settings are greyed out.
     */
    private static final int[] SERVICE_SETTINGS = {R.id.fullscreenSwitch, R.id.lockscreenSwitch, R.id.ledSwitch, R.id.locationSpinner};
    private SharedPreferences sharedPreferences;
    private SettingsFragment settingsFragment;
    private ColorFragment colorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("com.galnolor.juicebar", MODE_PRIVATE);
        setContentView(R.layout.activity_main);
        // Until these assignments colorFragment is null, which is what restartService checks when
        // ColorFragment calls it during inflation.
        settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
        colorFragment = (ColorFragment) getSupportFragmentManager().findFragmentById(R.id.colorFragment);
        colorFragment.setPremium(isPremium());
        // Uses the activate switch's restored state, so on a first run with the bar off, the
        // location spinner and the other service switches open disabled.
        setSettingsEnabled(settingsFragment.switchIsChecked(R.id.activateSwitch));
    }

    public boolean isPremium() {
        return PremiumStore.isPremiumPurchased();
    }

    public boolean isServiceRunning() {
        return BootUpdateReceiver.isServiceRunning(this);
    }

    /**
     * Restarts a running bar with the current settings. ColorFragment calls this while its view is
     * still being built, before the fragments are known here; the bar is restarted after layout.
     */
    public void restartService() {
        // Does nothing while the bar is off, so a setting change never turns the bar on by itself.
        if (colorFragment != null && isServiceRunning()) {
            stopService(new Intent(this, BatteryService.class));
            startBatteryService();
        }
    }

    public void updateColors() {
        colorFragment.updateColors();
    }

    /**
     * Named by android:onClick of the switches and the add button in the fragments' layouts.
     */
    public void onClick(View view) {
        // False for the add button and any other view that is not a switch; only the switch cases
        // read it.
        boolean checked = view instanceof SwitchCompat && ((SwitchCompat) view).isChecked();
        switch (view.getId()) {
            case R.id.activateSwitch:
                // The boot and update receiver brings the bar back only when this key is true.
                sharedPreferences.edit().putBoolean("serviceisenabled", checked).apply();
                if (checked) {
                    startBatteryService();
                } else {
                    stopService(new Intent(this, BatteryService.class));
                }
                setSettingsEnabled(checked);
                break;
            case R.id.fullscreenSwitch:
                // No restart: the running bar reads this key from the preferences itself.
                sharedPreferences.edit().putBoolean("showFullscreen", checked).apply();
                break;
            case R.id.lockscreenSwitch:
                sharedPreferences.edit().putBoolean("lockscreen", checked).apply();
                restartService();
                break;
            case R.id.ledSwitch:
                sharedPreferences.edit().putBoolean("led", checked).apply();
                restartService();
                break;
            case R.id.gradientSwitch:
                sharedPreferences.edit().putBoolean("gradient", checked).apply();
                colorFragment.updateColors();
                break;
            case R.id.addColorFab:
                colorFragment.addColor();
                break;
            default:
                break;
        }
    }

    private void startBatteryService() {
        Intent intent = new Intent(this, BatteryService.class);
        // These extra keys must match what BatteryService reads; "location" is the spinner
        // position, which picks the bar's place on screen.
        intent.putIntegerArrayListExtra("colors", colorFragment.getColorList());
        intent.putExtra("gradient", colorFragment.isGradientChecked());
        intent.putExtra("lockscreen", settingsFragment.switchIsChecked(R.id.lockscreenSwitch));
        intent.putExtra("led", settingsFragment.switchIsChecked(R.id.ledSwitch));
        intent.putExtra("location", settingsFragment.getLocationSpinnerPosition());
        startService(intent);
    }

    private void setSettingsEnabled(boolean enabled) {
        for (int id : SERVICE_SETTINGS) {
            settingsFragment.setViewEnabled(id, enabled);
        }
    }
}
