/*
 * Opens MainActivity under Robolectric, drives its switches, spinner, colour rows and dialogs, and
 * checks the saved preferences and the BatteryService starts and stops it asks for. Tests seed the
 * preferences and the running-service list before open, because the screen reads them while it is
 * created. Started and stopped service intents queue up on the application shadow:
 * forgetServiceCalls drains what opening causes, and restarted reads the stop and start that one
 * setting change causes. Premium is switched on through PremiumStore and reset after every test.
 */
package com.galnolor.juicebar;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.galnolor.juicebar.activity.MainActivity;
import com.galnolor.juicebar.billing.PremiumStore;
import com.galnolor.juicebar.service.BatteryService;
import com.rarepebble.colorpicker.ColorPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen, driven through its views as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class MainActivityTest {
    private static final int RED = Color.argb(255, 255, 0, 0);
    private static final int GREEN = Color.argb(255, 0, 255, 0);
    private Application app;
    private SharedPreferences prefs;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("com.galnolor.juicebar", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // This runs even when a test fails, so a paid test leaves the next one unpaid.
        PremiumStore.setPurchasedForTest(false);
    }

    private void open() {
        // setup runs create, start and resume, and the idle lets posted work such as the spinner's
        // selection callback run.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private View row(int position) {
        RecyclerView recycler = view(R.id.colorsRecycler);
        // Throws NullPointerException when the row at that position has not been laid out.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void saveColors(int... colors) {
        SharedPreferences.Editor editor = prefs.edit().putInt("colorsCount", colors.length);
        for (int i = 0; i < colors.length; i++) editor.putInt("IntValue_" + i, colors[i]);
        editor.apply();
    }

    private ArrayList<Integer> savedColors() {
        ArrayList<Integer> colors = new ArrayList<>();
        // A missing entry reads as its index, so a gap shows up as a wrong value in the asserts.
        for (int i = 0; i < prefs.getInt("colorsCount", 0); i++) colors.add(prefs.getInt("IntValue_" + i, i));
        return colors;
    }

    private void setBarRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, BatteryService.class);
        // Makes the screen and the receiver see BatteryService as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    /** Opening the screen restarts a running bar (the spinner reports its position). */
    private void forgetServiceCalls() {
        // Starts are cleared here; stops have no clear call, so the next line drains them one by
        // one.
        shadowOf(app).clearStartedServices();
        while (shadowOf(app).getNextStoppedService() != null) ;
    }

    /** The last restart: the bar was stopped, then started again; returns the new start. */
    private Intent restarted() {
        // Fails if the change did not stop the bar first.
        assertEquals(BatteryService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        while (shadowOf(app).getNextStoppedService() != null) ;
        Intent start = null;
        // Keeps the last start, in case more than one was queued.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) start = next;
        return start;
    }

    @Test
    public void firstRunSavesTheUnpaidDefaultsAndHidesThePremiumParts() {
        open();
        // The unpaid defaults are two colours, RED then GREEN, written to the preferences on first
        // open.
        assertEquals(Arrays.asList(RED, GREEN), savedColors());
        assertEquals(2, ((RecyclerView) view(R.id.colorsRecycler)).getAdapter().getItemCount());
        assertEquals(View.GONE, view(R.id.addColorFab).getVisibility());
        assertFalse(view(R.id.gradientSwitch).isEnabled());
        // Two colours are the minimum: delete is off, and so is swiping (below).
        assertFalse(row(0).findViewById(R.id.deleteButton).isEnabled());
    }

    @Test
    public void opensWithTheSavedSettingsAndColours() {
        saveColors(Color.BLUE, RED, GREEN);
        // A running bar makes the activate switch come up checked, and with it the location
        // spinner enabled.
        prefs.edit().putBoolean("lockscreen", false).putBoolean("led", true).putBoolean("gradient", true).putInt("location", 4).apply();
        setBarRunning();
        open();
        assertTrue(((android.widget.Checkable) view(R.id.activateSwitch)).isChecked());
        assertFalse(((android.widget.Checkable) view(R.id.lockscreenSwitch)).isChecked());
        assertTrue(((android.widget.Checkable) view(R.id.ledSwitch)).isChecked());
        // "showFullscreen" was never saved, yet its switch comes up checked.
        assertTrue(((android.widget.Checkable) view(R.id.fullscreenSwitch)).isChecked());
        assertTrue(((android.widget.Checkable) view(R.id.gradientSwitch)).isChecked());
        assertEquals(4, ((Spinner) view(R.id.locationSpinner)).getSelectedItemPosition());
        assertTrue(view(R.id.locationSpinner).isEnabled());
        assertEquals(Color.BLUE, ((ColorDrawable) row(0).findViewById(R.id.colorButton).getBackground()).getColor());
        // Opening must leave a saved list of three colours as it was.
        assertEquals(Arrays.asList(Color.BLUE, RED, GREEN), savedColors());
    }

    @Test
    public void activateSwitchStartsTheBarWithTheSettingsAndStopsIt() {
        prefs.edit().putBoolean("led", true).putInt("location", 2).apply();
        open();
        // LED is saved on, but its switch is disabled while the bar is off.
        assertFalse(view(R.id.ledSwitch).isEnabled());
        // performClick toggles the switch and reaches MainActivity.onClick through
        // android:onClick.
        view(R.id.activateSwitch).performClick();
        assertTrue(prefs.getBoolean("serviceisenabled", false));
        assertTrue(view(R.id.ledSwitch).isEnabled());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BatteryService.class.getName(), start.getComponent().getClassName());
        // The start intent carries the default colours and the saved LED and location, read back
        // from the views.
        assertEquals(Arrays.asList(RED, GREEN), start.getIntegerArrayListExtra("colors"));
        assertFalse(start.getBooleanExtra("gradient", true));
        assertTrue(start.getBooleanExtra("lockscreen", false));
        assertTrue(start.getBooleanExtra("led", false));
        assertEquals(2, start.getIntExtra("location", -1));

        // The second click turns the bar off, stopping the service and greying out the settings
        // again.
        view(R.id.activateSwitch).performClick();
        assertFalse(prefs.getBoolean("serviceisenabled", true));
        assertEquals(BatteryService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(view(R.id.locationSpinner).isEnabled());
    }

    @Test
    public void settingsAreSavedAndRestartARunningBar() {
        setBarRunning();
        open();
        forgetServiceCalls();
        view(R.id.ledSwitch).performClick();
        assertTrue(prefs.getBoolean("led", false));
        assertTrue(restarted().getBooleanExtra("led", false));

        view(R.id.lockscreenSwitch).performClick();
        assertFalse(prefs.getBoolean("lockscreen", true));
        assertFalse(restarted().getBooleanExtra("lockscreen", true));

        ((Spinner) view(R.id.locationSpinner)).setSelection(5);
        // The selection listener runs from the looper, so the spinner change is saved and restarts
        // the bar only after this idle.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(5, prefs.getInt("location", 0));
        assertEquals(5, restarted().getIntExtra("location", -1));

        // The running bar reads "showFullscreen" itself: no restart.
        view(R.id.fullscreenSwitch).performClick();
        assertFalse(prefs.getBoolean("showFullscreen", true));
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void pickedColourIsSavedAndRestartsTheBar() {
        setBarRunning();
        open();
        forgetServiceCalls();
        // Opens the picker dialog for the second row, preset to that row's colour.
        row(1).findViewById(R.id.colorButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView picker = dialog.findViewById(R.id.colorPicker);
        assertEquals(GREEN, picker.getColor());
        picker.setColor(Color.BLUE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK saves the list and restarts the running bar once the looper has run.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Arrays.asList(RED, Color.BLUE), savedColors());
        assertEquals(Arrays.asList(RED, Color.BLUE), restarted().getIntegerArrayListExtra("colors"));
    }

    @Test
    public void duplicateAndDeleteEditTheSavedList() {
        saveColors(RED, Color.BLUE, GREEN);
        open();
        // Duplicate inserts a copy right after its row.
        row(1).findViewById(R.id.duplicateButton).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Arrays.asList(RED, Color.BLUE, Color.BLUE, GREEN), savedColors());
        // With four colours, delete is enabled; removing row 0 drops RED.
        row(0).findViewById(R.id.deleteButton).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Arrays.asList(Color.BLUE, Color.BLUE, GREEN), savedColors());
    }

    @Test
    public void paidStoreShowsTheAddButtonAndGradientSwitch() {
        PremiumStore.setPurchasedForTest(true);
        open();
        // A paid first run saves five default colours.
        assertEquals(5, savedColors().size());
        assertEquals(View.VISIBLE, view(R.id.addColorFab).getVisibility());
        view(R.id.addColorFab).performClick();
        assertEquals(6, savedColors().size());
        // A new colour starts as Color.GREEN and goes to the end of the list.
        assertEquals(Color.GREEN, (int) savedColors().get(5));
        view(R.id.gradientSwitch).performClick();
        assertTrue(prefs.getBoolean("gradient", false));
        // The preview now draws one gradient bar per adjacent pair of the six colours.
        assertEquals(5, ((LinearLayout) view(R.id.previewColor)).getChildCount());
    }

    @Test
    public void seekBarPreviewsTheBarAtThatLevel() {
        open();
        ((SeekBar) view(R.id.previewSeekbar)).setProgress(25);
        // Progress 25 gives a quarter of the preview width and the same RED-GREEN mix as the bar:
        // 191 red, 63 green.
        LinearLayout preview = view(R.id.previewColor);
        View bar = preview.getChildAt(0);
        assertEquals(preview.getWidth() / 4, bar.getLayoutParams().width);
        assertEquals(Color.argb(255, 191, 63, 0), ((ColorDrawable) bar.getBackground()).getColor());
    }

    private void touch(int action, float x, float y) {
        // Each event goes straight to the RecyclerView with its own coordinates, then 50 ms pass
        // so the item touch handling can react.
        long now = SystemClock.uptimeMillis();
        ((RecyclerView) view(R.id.colorsRecycler)).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    @Test
    public void dragReordersAndSwipeDeletesDownToTwoColours() {
        saveColors(RED, Color.BLUE, GREEN);
        open();
        View handle = row(0).findViewById(R.id.moveButton);
        // The coordinates are relative to the list; they hit the handle because row 0 starts at
        // the top of the list and the handle sits at its left edge.
        float x = handle.getWidth() / 2f, y = handle.getBottom() / 2f, rowHeight = row(0).getHeight();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Six quarter-row steps move the touch 1.5 rows down, past the middle of row 1, so RED
        // lands second.
        for (int step = 1; step <= 6; step++) touch(MotionEvent.ACTION_MOVE, x, y + step * rowHeight / 4);
        touch(MotionEvent.ACTION_UP, x, y + 1.5f * rowHeight);
        assertEquals(Arrays.asList(Color.BLUE, RED, GREEN), savedColors());

        // Rows 2, then 0: the moved row keeps its drop animation here, where nothing draws.
        for (int position : new int[]{2, 0}) {
            float width = row(position).getWidth(), rowY = row(position).getTop() + rowHeight / 2;
            // Swipes right from a third of the width to the far edge in eighth-width steps.
            touch(MotionEvent.ACTION_DOWN, width / 3, rowY);
            for (int step = 1; step <= 6; step++) touch(MotionEvent.ACTION_MOVE, width / 3 + step * width / 8, rowY);
            touch(MotionEvent.ACTION_UP, width, rowY);
            // A second lets the swipe-away animation and the removal finish.
            shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        // The second swipe finds swiping off at two colours.
        assertEquals(Arrays.asList(Color.BLUE, RED), savedColors());
    }
}
