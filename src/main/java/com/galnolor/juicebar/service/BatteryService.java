/*
 * Draws a thin coloured bar as a system overlay window that never takes touch or focus, and hands
 * its row views to a BatteryScreenReceiver registered for battery, power, screen and configuration
 * broadcasts. Each start command reads its settings either from the intent's extras or, when the
 * intent is null or flagged "receiver", from the private preferences file. The location setting
 * (0–5) picks the window gravity and mirrors the container with negative scales, and centre
 * positions get doubled rows and a second charge marker. A second, empty overlay view tracks its
 * own screen position so the bar can be hidden in fullscreen. onDestroy removes both windows and
 * unregisters the receiver.
 */
package com.galnolor.juicebar.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galnolor.juicebar.R;
import com.galnolor.juicebar.receiver.BatteryScreenReceiver;

import java.util.ArrayList;
import java.util.List;

public class BatteryService extends Service {
    private WindowManager windowManager;
    private RelativeLayout powerbarContainer;
    private boolean gradient;
    private boolean lockscreen;
    private boolean led;
    private int location;
    private int windowType;
    private ArrayList<Integer> colorsList;
    private BatteryScreenReceiver receiver;
    private View detectorView;
    /**
     * Static, so it is shared by every instance; it is reassigned on each start and read later by
     * the layout listener in detectStatusBarChanges.
     */
    private static SharedPreferences sharedPreferences;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Must be set before getColors and the stored-settings branches below read from it.
        sharedPreferences = getSharedPreferences("com.galnolor.juicebar", MODE_PRIVATE);
        colorsList = new ArrayList<>();
        // A START_STICKY service restarted by the system gets a null intent, so that case falls
        // back to the stored settings.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // A "receiver" flag of true asks for the stored settings; otherwise the extras carry
            // every setting directly, and getBoolean or getInt give false or 0 for any that are
            // missing.
            if (!extras.getBoolean("receiver")) {
                colorsList = extras.getIntegerArrayList("colors");
                gradient = extras.getBoolean("gradient");
                lockscreen = extras.getBoolean("lockscreen");
                led = extras.getBoolean("led");
                location = extras.getInt("location");

            } else {
                // Stored defaults: gradient off, lockscreen on, led off, location 0 (top left).
                getColors();
                gradient = sharedPreferences.getBoolean("gradient", false);
                lockscreen = sharedPreferences.getBoolean("lockscreen", true);
                led = sharedPreferences.getBoolean("led", false);
                location = sharedPreferences.getInt("location", 0);
            }
        } else {
            getColors();
            gradient = sharedPreferences.getBoolean("gradient", false);
            lockscreen = sharedPreferences.getBoolean("lockscreen", true);
            led = sharedPreferences.getBoolean("led", false);
            location = sharedPreferences.getInt("location", 0);
        }

        // The lockscreen setting selects the window type; the same type is reused for the detector
        // window.
        windowType = lockscreen ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Unboxed into an int array because that is the form the receiver takes.
        int[] colors = new int[colorsList.size()];
        for (int i = 0; i < colorsList.size(); i++) {
            colors[i] = colorsList.get(i);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the window layout params passed to addView below decide its
        // size.
        powerbarContainer = (RelativeLayout) inflater.inflate(R.layout.juicebar_container, null);
        LinearLayout linear = powerbarContainer.findViewById(R.id.linear);
        // Full width and only as tall as its rows; not touchable and not focusable, so input
        // passes through to whatever lies beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, windowType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);

        int layoutLocationVertical;
        int layoutLocationHorizontal;

        // Right positions flip the container horizontally and bottom positions flip it vertically;
        // for example location 5 gives BOTTOM | END with both scales at -1, and any value outside
        // 0–5 falls back to top left.
        switch (location) {
            case 0: //Top Left
                layoutLocationVertical = Gravity.TOP;
                layoutLocationHorizontal = Gravity.START;
                powerbarContainer.setScaleX(1);
                powerbarContainer.setScaleY(1);
                break;
            case 1: //Top Center
                layoutLocationVertical = Gravity.TOP;
                layoutLocationHorizontal = Gravity.CENTER;
                powerbarContainer.setScaleX(1);
                powerbarContainer.setScaleY(1);
                break;
            case 2: //Top Right
                layoutLocationVertical = Gravity.TOP;
                layoutLocationHorizontal = Gravity.END;
                powerbarContainer.setScaleX(-1);
                powerbarContainer.setScaleY(1);
                break;
            case 3: //Bottom Left
                layoutLocationVertical = Gravity.BOTTOM;
                layoutLocationHorizontal = Gravity.START;
                powerbarContainer.setScaleX(1);
                powerbarContainer.setScaleY(-1);
                break;
            case 4: //Bottom Center
                layoutLocationVertical = Gravity.BOTTOM;
                layoutLocationHorizontal = Gravity.CENTER;
                powerbarContainer.setScaleX(1);
                powerbarContainer.setScaleY(-1);
                break;
            case 5: //Bottom Right
                layoutLocationVertical = Gravity.BOTTOM;
                layoutLocationHorizontal = Gravity.END;
                powerbarContainer.setScaleX(-1);
                powerbarContainer.setScaleY(-1);
                break;
            default: //Top Left Default
                layoutLocationVertical = Gravity.TOP;
                layoutLocationHorizontal = Gravity.START;
                powerbarContainer.setScaleX(1);
                powerbarContainer.setScaleY(1);
                break;
        }
        params.gravity = layoutLocationVertical | layoutLocationHorizontal;

        // Rows are 6 px high. The first is transparent and kept apart; each further colour adds a
        // row to barViews, so n colours give n - 1 list rows.
        List<View> barViews = new ArrayList<>();
        View blankBar = inflater.inflate(R.layout.juicebar, null);
        blankBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6));
        // Colour 0 is fully transparent.
        blankBar.setBackgroundColor(0);
        linear.addView(blankBar);

        // Declared outside the loop so the centre branch below carries on counting from where this
        // loop stopped.
        int i;
        for (i = 1; i < colors.length; i++) {
            View barView = inflater.inflate(R.layout.juicebar, null);
            barView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6));
            barViews.add(barView);
            linear.addView(barView);
        }

        // Centre positions double the rows: with 3 colours the first loop leaves 2 rows and i = 3,
        // size becomes 4, and this loop runs for i = 3 and 4, giving 4 rows; with one or zero
        // colours size is 0 and nothing is added.
        if (location == 1 || location == 4) { //Center
            int size = barViews.size() * 2;
            for (; i < size + 1; i++) { //Duplicates Rectangles
                View barView = inflater.inflate(R.layout.juicebar, null);
                barView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6));
                barViews.add(barView);
                linear.addView(barView);
            }
        }

        // Charge markers are 10 by 12 px white views added to the container itself rather than to
        // the row layout; edge positions get one, centre positions two.
        List<View> chargeBars = new ArrayList<>();
        View chargeBar = inflater.inflate(R.layout.juicebar, null);
        chargeBar.setLayoutParams(new ViewGroup.LayoutParams(10, 12));
        chargeBar.setBackgroundColor(Color.WHITE);
        chargeBars.add(chargeBar);
        powerbarContainer.addView(chargeBar);

        if (location == 1 || location == 4) { //Center
            View secondChargeBar = inflater.inflate(R.layout.juicebar, null);
            secondChargeBar.setLayoutParams(new ViewGroup.LayoutParams(10, 12));
            secondChargeBar.setBackgroundColor(Color.WHITE);
            powerbarContainer.addView(secondChargeBar);
            chargeBars.add(secondChargeBar);
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Shows the bar; the views passed to the receiver below are already attached to this
        // window.
        windowManager.addView(powerbarContainer, params);

        // Gets the same view objects that are in the window, plus the colours and flags.
        receiver = new BatteryScreenReceiver(barViews, blankBar, chargeBars, colors, gradient, led);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state right away.
        registerReceiver(receiver, intentFilter);

        // Needs windowManager and windowType, which are set above.
        detectStatusBarChanges();

        // Asks the system to recreate the service if it is killed; the redelivered null intent
        // then takes the stored-settings path.
        return START_STICKY;
    }

    /**
     * Rebuilds colorsList from "colorsCount" entries keyed "IntValue_0", "IntValue_1" and so on; a
     * missing entry defaults to its own index, and a count of 0 gives an empty list.
     */
    public void getColors() {
        colorsList = new ArrayList<>();
        int size = sharedPreferences.getInt("colorsCount", 0);
        for (int i = 0; i < size; i++) {
            int value = sharedPreferences.getInt("IntValue_" + i, i);
            colorsList.add(value);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // Both windows added in onStartCommand and detectStatusBarChanges are removed, and then
        // the receiver is unregistered.
        windowManager.removeView(powerbarContainer);
        windowManager.removeView(detectorView);
        unregisterReceiver(receiver);
    }

    /**
     * Adds a second empty window pinned to the top left, using the same window type as the bar,
     * and watches where it lands on screen.
     */
    private void detectStatusBarChanges() {

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.START;

        detectorView = new View(this);

        windowManager.addView(detectorView, params);

        ViewTreeObserver vto = detectorView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                int[] location = new int[2];

                // When the status bar is hidden the view sits at the very top, so its y coordinate
                // is 0.
                detectorView.getLocationOnScreen(location);

                // Read on every layout pass, so a changed setting takes effect at the next layout.
                boolean showFullscreen = sharedPreferences.getBoolean("showFullscreen", true);

                // The bar is hidden only when y is 0 and "showFullscreen" is false; every other
                // combination shows it.
                if (location[1] == 0 && !showFullscreen) {
                    powerbarContainer.setVisibility(View.GONE);
                } else {
                    powerbarContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
