/*
 * Starts BatteryService under Robolectric with a settings intent, then sends battery, screen and
 * preference changes and checks the overlay windows the service adds. start records the bar
 * container, its row layout and the fullscreen detector, and the later helpers read widths,
 * colours and marker positions from those fields, so start must run first in each test. The clock
 * moves by hand in 20 ms frames, and every broadcast is followed by one frame so the service's
 * layout pass runs before the asserts.
 */
package com.galnolor.juicebar;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galnolor.juicebar.service.BatteryService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bar: BatteryService's overlay and the BatteryScreenReceiver that it registers, driven by
 * broadcasts as Android sends them. The screen here is 320 px wide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class BatteryServiceTest {
    private static final int RED = Color.argb(255, 255, 0, 0);
    private static final int GREEN = Color.argb(255, 0, 255, 0);
    private Application app;
    private ViewGroup container;
    private ViewGroup rows;
    private View detector;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Frames run only as the clock is moved on, so the looping sweep lets idle() return.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Lockscreen is always on here; location is the index of the bar's place, and the colours go
     * in the order the bar draws them from low to high level.
     */
    private Intent settings(boolean gradient, boolean led, int location, Integer... colors) {
        return new Intent(app, BatteryService.class).putIntegerArrayListExtra("colors", new ArrayList<>(Arrays.asList(colors)))
                .putExtra("gradient", gradient).putExtra("lockscreen", true).putExtra("led", led).putExtra("location", location);
    }

    private void start(Intent intent) {
        // Creates the service and delivers one start command, as startService would, with flags 0
        // and start id 1.
        BatteryService service = Robolectric.buildService(BatteryService.class, intent).create().startCommand(0, 1).get();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Counting from the end picks the windows of this start even when an earlier start in the
        // same test added its own.
        container = (ViewGroup) windows.get(windows.size() - 2); // then the fullscreen detector
        detector = windows.get(windows.size() - 1);
        rows = container.findViewById(R.id.linear);
        idle();
    }

    /** One frame: a pending layout holds back other messages until the next frame. */
    private void idle() {
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Frame by frame, as a device runs them: a sweep that restarts itself waits for the next one. */
    private void run(int millis) {
        // run(3800) is 190 frames; any remainder under 20 ms is dropped.
        for (int frame = 0; frame < millis / 20; frame++) idle();
    }

    private void battery(int level, int status) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
        idle();
    }

    private View row(int index) {
        return rows.getChildAt(index + 1); // child 0 is the blank bar
    }

    private View chargeBar(int index) {
        return container.getChildAt(index + 1); // child 0 is the row layout
    }

    private static int colorOf(View view) {
        // Throws ClassCastException on a gradient row, so it suits solid bars and the charge
        // markers.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void overlayHasARowPerColourPairAtTheChosenPlace() {
        // Location 5 sits at the bottom end and mirrors the bar on both axes; three colours make
        // two pairs, so there are two rows after the blank bar and one charge marker.
        start(settings(false, false, 5, RED, Color.BLUE, GREEN));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.END, params.gravity);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, params.type);
        assertEquals(-1f, container.getScaleX(), 0);
        assertEquals(-1f, container.getScaleY(), 0);
        assertEquals(1 + 2, rows.getChildCount());
        assertEquals(1 + 1, container.getChildCount());
    }

    @Test
    public void centrePlacesDoubleTheRowsAndChargeMarkers() {
        // Location 1 is a centre place: the same two pairs are doubled to four rows, and there is
        // a marker for each half.
        start(settings(false, false, 1, RED, Color.BLUE, GREEN));
        assertEquals(Gravity.TOP | Gravity.CENTER, ((WindowManager.LayoutParams) container.getLayoutParams()).gravity);
        assertEquals(1f, container.getScaleX(), 0);
        assertEquals(1 + 4, rows.getChildCount());
        assertEquals(1 + 2, container.getChildCount());
    }

    @Test
    public void solidBarFollowsTheBatteryLevel() {
        start(settings(false, false, 0, RED, GREEN));
        battery(25, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The width is the level's share of 320 px, so 25 % gives 80. The colour is mixed 75 % RED
        // and 25 % GREEN: 255 x 0.75 = 191.25 and 255 x 0.25 = 63.75, both cut down to whole
        // numbers.
        assertEquals(80, row(0).getLayoutParams().width);
        assertEquals(Color.argb(255, 191, 63, 0), colorOf(row(0)));
        battery(100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(320, row(0).getLayoutParams().width);
        assertEquals(GREEN, colorOf(row(0)));
    }

    @Test
    public void gradientFillsWholeSegmentsThenAPartOne() {
        start(settings(true, false, 0, RED, Color.BLUE, GREEN, Color.WHITE));
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Four colours give three segments of 320 / 3 = 106.67 px, cut to 106; level 50 fills the
        // first one, RED to BLUE, completely.
        assertEquals(106, row(0).getLayoutParams().width);
        assertArrayEquals(new int[]{RED, Color.BLUE}, ((GradientDrawable) row(0).getBackground()).getColors());
        // Level 50 is half of the second segment (33.3 to 66.7).
        assertEquals(53, row(1).getLayoutParams().width);
        // The part segment ends halfway between BLUE and GREEN: 255 / 2 = 127.5, cut to 127 in
        // each channel.
        assertArrayEquals(new int[]{Color.BLUE, Color.argb(255, 0, 127, 127)}, ((GradientDrawable) row(1).getBackground()).getColors());
        // The third segment starts at 66.7, above the level, so its row is hidden.
        assertEquals(View.GONE, row(2).getVisibility());
    }

    @Test
    public void centreBarsGrowFromTheMiddle() {
        start(settings(false, false, 4, RED, GREEN));
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // A solid centre bar at 50 % is 160 px wide and starts at (320 - 160) / 2 = 80; the second
        // row of the doubled pair is not used.
        assertEquals(160, row(0).getLayoutParams().width);
        assertEquals(80f, row(0).getX(), 0);
        assertEquals(View.GONE, row(1).getVisibility());

        start(settings(true, false, 1, RED, Color.BLUE, GREEN));
        battery(75, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Four rows: 0 and 1 grow left from the middle, 2 and 3 grow right; the blank bar pads the left.
        assertEquals(40, rows.getChildAt(0).getLayoutParams().width);
        assertEquals(80, row(1).getLayoutParams().width);
        assertEquals(80, row(2).getLayoutParams().width);
        assertEquals(40, row(0).getLayoutParams().width);
        assertEquals(40, row(3).getLayoutParams().width);
        // Left-side gradients run right to left, so their colours also start at the middle.
        assertEquals(GradientDrawable.Orientation.RIGHT_LEFT, ((GradientDrawable) row(0).getBackground()).getOrientation());
    }

    @Test
    public void chargeMarkersSweepWhileChargingAndHideAfter() {
        start(settings(false, false, 0, RED, GREEN));
        // The markers stay hidden until a charging status arrives.
        assertEquals(View.GONE, chargeBar(0).getVisibility());
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(View.VISIBLE, chargeBar(0).getVisibility());
        // At 50 % the marker takes the bar's colour, halfway from RED to GREEN.
        assertEquals(Color.argb(255, 127, 127, 0), colorOf(chargeBar(0)));
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms the sweep has moved the marker right, and another 300 ms must move it
        // again.
        float first = chargeBar(0).getTranslationX();
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(first > 0);
        assertNotEquals(first, chargeBar(0).getTranslationX(), 0);
        // Full: the markers stay, but the sweep stops.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(3000));
        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        float full = chargeBar(0).getTranslationX();
        // 200 frames with no movement show that the sweep is not restarted at full.
        run(4000);
        assertEquals(View.VISIBLE, chargeBar(0).getVisibility());
        assertEquals(full, chargeBar(0).getTranslationX(), 0);
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(View.GONE, chargeBar(0).getVisibility());
    }

    @Test
    public void centreMarkersLoopUntilUnplugged() {
        start(settings(true, false, 1, RED, Color.BLUE, GREEN));
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
        battery(60, BatteryManager.BATTERY_STATUS_CHARGING); // a new level replaces the sweep
        run(3800); // one loop at 60 % takes 1200 + 1500 + 500 ms; this is 600 ms into the next
        float left = chargeBar(0).getTranslationX(), right = chargeBar(1).getTranslationX();
        // Both markers still move one frame later, so the sweep loops rather than stopping after
        // one pass.
        idle();
        assertNotEquals(left, chargeBar(0).getTranslationX(), 0);
        assertNotEquals(right, chargeBar(1).getTranslationX(), 0);
        // Same level, no longer charging: the markers must then stay where they are for 4000 ms.
        battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING);
        left = chargeBar(0).getTranslationX();
        right = chargeBar(1).getTranslationX();
        run(4000);
        assertEquals(left, chargeBar(0).getTranslationX(), 0);
        assertEquals(right, chargeBar(1).getTranslationX(), 0);
    }

    @Test
    public void ledLightsInTheLevelColourWhileChargingWithTheScreenOff() {
        start(settings(false, true, 0, RED, GREEN));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(0, shadowOf(notifications).size());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Notification led = shadowOf(notifications).getAllNotifications().get(0);
        // The LED takes the bar colour at 50 %, the same mix the marker uses, and blinks with 500
        // ms off.
        assertEquals(Color.argb(255, 127, 127, 0), led.ledARGB);
        assertEquals(500, led.ledOffMS);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(0, shadowOf(notifications).size());
        // The screen goes off unplugged, then the charger is put in.
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Charging that starts with the screen already off posts the LED at once.
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void barHidesInFullscreenOnlyWhenAskedTo() {
        // Here the detector window always sits at the top, which the service takes as fullscreen.
        SharedPreferences prefs = app.getSharedPreferences("com.galnolor.juicebar", Context.MODE_PRIVATE);
        // With "showFullscreen" false, the detector's fullscreen reading hides the bar right after
        // start.
        prefs.edit().putBoolean("showFullscreen", false).apply();
        start(settings(false, false, 0, RED, GREEN));
        assertEquals(View.GONE, container.getVisibility());
        prefs.edit().putBoolean("showFullscreen", true).apply();
        // The key is read again when the detector lays out, so a new layout pass is forced before
        // the check.
        detector.requestLayout();
        idle();
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void stoppingRemovesBothWindowsAndTheReceiver() {
        // destroy must remove the overlay, the detector and the battery receiver that create and
        // startCommand set up.
        BatteryService service = Robolectric.buildService(BatteryService.class, settings(false, false, 0, RED, GREEN)).create().startCommand(0, 1).destroy().get();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews().isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
    }

    @Test
    public void receiverStartReadsTheSavedSettings() {
        app.getSharedPreferences("com.galnolor.juicebar", Context.MODE_PRIVATE).edit()
                .putInt("colorsCount", 2).putInt("IntValue_0", Color.BLUE).putInt("IntValue_1", GREEN)
                .putBoolean("lockscreen", false).putInt("location", 4).apply();
        // The "receiver" extra makes the service take its settings from the preferences instead of
        // the intent.
        start(new Intent(app, BatteryService.class).putExtra("receiver", true));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
        // With "lockscreen" false the overlay uses TYPE_SYSTEM_ALERT rather than
        // TYPE_SYSTEM_OVERLAY, and location 4 is bottom centre.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params.type);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, params.gravity);
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The saved BLUE and GREEN mixed at 50 % give 127 in both green and blue.
        assertEquals(Color.argb(255, 0, 127, 127), colorOf(row(0)));
    }
}
