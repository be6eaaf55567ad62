/*
 * Keeps a row of battery bars in step with the charge level and drives a looping sweep of charge
 * markers while charging. onReceive is the single entry point. It caches the context, notification
 * manager and display metrics, then routes screen, configuration and battery broadcasts into the
 * shared level, charging and screen-off fields. updateBars sizes and colors the bars from those
 * fields, and startAnimation builds the sweep from the widths updateBars last set, so it runs
 * after it. updateChargeNotification posts or clears the LED notification, and nothing reads
 * displaymetrics or notifMgr before the first broadcast, since only onReceive sets them.
 */
package com.galnolor.juicebar.receiver;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.galnolor.juicebar.R;

import java.util.List;

/**
 * Receiver for screen on/off, configuration and battery changes.
 * Updates the battery bars to the current battery level, animates the charge bars while charging
 * and shows an LED notification when the device is charging with the screen off.
 */

public class BatteryScreenReceiver extends BroadcastReceiver {
    /**
     * Fixed id, so each post replaces, and each cancel removes, the same LED notification.
     */
    private static final int CHARGE_LED_NOTIFICATION_ID = 1234;
    /**
     * barViews are the level bars laid out by updateBars. chargeBars holds the moving markers:
     * index 0 must exist, and the two-sided animations also move index 1, so they need two.
     */
    private List<View> barViews, chargeBars;
    /**
     * Left padding for the mirrored layout; updateBars widens it so the filled part sits centered,
     * and startAnimation reads its width back.
     */
    private View blankBar;
    private Context context;
    private NotificationManager notifMgr;
    private DisplayMetrics displaymetrics;
    /**
     * Holds at least two entries after the constructor, since every color step interpolates
     * between colors[i] and colors[i + 1].
     */
    private int[] colors;
    /**
     * Used directly as a percentage from EXTRA_LEVEL, and 0 until a broadcast reports one; the
     * layout math treats it as 0..100.
     */
    private int batteryLevel;
    /**
     * screenOff and charging persist between broadcasts, so each event flips only its own flag and
     * the LED check combines them with led.
     */
    private boolean screenOff, charging, gradient, led;
    /**
     * The one running sweep; each new start cancels it first, and SweepLoop restarts whatever is
     * stored here.
     */
    private AnimatorSet animatorSet;

    public BatteryScreenReceiver(List<View> barViews, View blankBar, List<View> chargeBars, int[] colors, boolean gradient, boolean led) {
        this.blankBar = blankBar;
        // Starts with no padding; only the mirrored gradient layout sets a width later.
        this.blankBar.getLayoutParams().width = 0;
        this.barViews = barViews;
        this.chargeBars = chargeBars;
        // Markers stay hidden until a battery broadcast reports charging.
        toggleChargeBars(false);
        this.gradient = gradient;
        this.led = led;
        // One color is doubled into a flat range, and none falls back to opaque red-to-green, so
        // interpolation has a pair.
        if (colors.length > 1) this.colors = colors;
        else if (colors.length == 1) this.colors = new int[] {colors[0], colors[0]};
        else this.colors = new int[] {Color.argb(255, 255, 0, 0), Color.argb(255, 0, 255, 0)};
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // These are refreshed on every broadcast; the other methods rely on them and on the width
        // being current, e.g. after rotation.
        this.context = context;
        notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        displaymetrics= context.getResources().getDisplayMetrics();

        String action = intent.getAction();
        // Screen-off is noted while not charging too, so plugging in later lights the LED.
        if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
            screenOff = true;
            updateChargeNotification();
        } else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
            screenOff = false;
            updateChargeNotification();
        } else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            // Widths depend on the screen width, so a configuration change re-lays out the bars
            // and then rebuilds the sweep from the new sizes.
            updateBars();
            if (batteryLevel == 100)  {// No animation if the device is fully charged
                if (animatorSet != null) animatorSet.cancel();
            }
            else startAnimation();
            updateChargeNotification();
        } else { // Battery changed
            // -1 marks a missing extra and is ignored; an unchanged level skips the re-layout and
            // the animation restart.
            int newBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            if (newBatteryLevel != -1 && newBatteryLevel != batteryLevel) { // Check if battery level changed
                batteryLevel = newBatteryLevel;
                updateBars();
                // Changing layout params alone does not re-measure the views, so a layout pass is
                // requested.
                barViews.get(0).requestLayout();
                // At 100 the sweep is stopped rather than rebuilt; any other new level rebuilds it
                // with the matching distance and duration.
                if (batteryLevel == 100) {
                    if (animatorSet != null) animatorSet.cancel();
                }
                else startAnimation();
            }

            // Check charging status
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery still counts as charging, so the markers and LED stay on while
            // plugged in at 100.
            boolean newCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;

            // Only a transition acts, so repeated charging broadcasts do not restart the sweep.
            if (charging != newCharging) { // Check if charging status changed
                charging = newCharging;
                if (charging) {
                    toggleChargeBars(true);
                    startAnimation();
                } else {
                    // Cancel before hiding, so SweepLoop does not restart the set after
                    // unplugging.
                    if (animatorSet != null) animatorSet.cancel();
                    toggleChargeBars(false);
                }
            }
            // Runs on every battery broadcast, so the LED color and blink rate follow the level
            // even when the charging state is unchanged.
            updateChargeNotification();
        }
    }

    // Toggle charge bar visibility
    private void toggleChargeBars(boolean state) {
        // A second marker is toggled only when the list holds exactly two.
        chargeBars.get(0).setVisibility(state ? View.VISIBLE : View.GONE);
        if (chargeBars.size() == 2) {
            chargeBars.get(1).setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }

    // Illuminate the LED when the device is charging, the screen is off and LED mode is turned on
    private void updateChargeNotification() {
        // Cancel LED notification
        notifMgr.cancel(CHARGE_LED_NOTIFICATION_ID);
        // Cancelled first, so the LED goes off as soon as any of the three conditions fails, and a
        // re-post picks up the current color and level.
        if (charging && screenOff && led) {
            int color = Color.RED;
            // The marker's background is a ColorDrawable after updateBars calls setBackgroundColor
            // on it, so the LED takes the interpolated bar color; otherwise it stays red.
            if (chargeBars != null && !chargeBars.isEmpty()) {
                Drawable filled = chargeBars.get(0).getBackground();
                if (filled instanceof ColorDrawable) {
                    color = ((ColorDrawable) filled).getColor();
                }
            }
            // Android treats 1 ms on and 0 ms off as a steady light, so a full battery glows
            // solidly while lower levels blink 1000 ms on and 500 ms off.
            int on = batteryLevel == 100 ? 1 : 1000, off = batteryLevel == 100 ? 0 : 500;
            // Ongoing, so it cannot be swiped away; the vibration pattern holds one zero-length
            // delay and no buzz.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.juicebar)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText("LED Notification")
                    .setVibrate(new long[] { 0L })
                    .setLights(color, on, off)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("LED Notification"));

            notifMgr.notify(CHARGE_LED_NOTIFICATION_ID, notification.build());
        }
    }

    // Update all barViews and charge bars with the appropriate color, width, and visibility
    private void updateBars() {
        // Three layouts: one bar per color step, the mirrored center-out gradient when bar and
        // color counts differ, and a single solid bar when gradient is off.
        int screenWidth = displaymetrics.widthPixels;
        if (gradient) {
            // Bar j covers the percent range ending at (j + 1) / n * 100. E.g. 3 colors, 2 bars,
            // 1080 px, level 75: bar 0 (ending at 50) gets the full colors[0]-colors[1] gradient
            // at 540 px, and bar 1 (50..100) has fraction 0.5, so it ends halfway between
            // colors[1] and colors[2] and is 270 px wide.
            if (barViews.size() == colors.length - 1) {
                double lowerBound = 0;
                int j;
                for (j = 0; j < barViews.size(); j++) {
                    View barView = barViews.get(j);
                    barView.setVisibility(View.VISIBLE);
                    barView.getLayoutParams().width = screenWidth / barViews.size();

                    int lowerColor = colors[j], higherColor = colors[j + 1];
                    double upperBound = 1.0 * (j + 1) / barViews.size() * 100;
                    // The first bar whose range reaches the level holds the tip; at level 0, bar 0
                    // matches with fraction 0 and width 0.
                    if (upperBound >= batteryLevel) {
                        double percentage = (batteryLevel - lowerBound) / (upperBound - lowerBound);
                        double red = Color.red(lowerColor) + (Color.red(higherColor) - Color.red(lowerColor)) * percentage;
                        double green = Color.green(lowerColor) + (Color.green(higherColor) - Color.green(lowerColor)) * percentage;
                        double blue = Color.blue(lowerColor) + (Color.blue(higherColor) - Color.blue(lowerColor)) * percentage;
                        // Channels are truncated to int; the tip color becomes both the gradient
                        // end and the marker color.
                        higherColor = Color.argb(255, (int) red, (int) green, (int) blue);

                        chargeBars.get(0).setBackgroundColor(higherColor);

                        Drawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {lowerColor, higherColor});
                        barView.setBackground(d);
                        barView.getLayoutParams().width = (int) ((screenWidth / barViews.size()) * percentage);
                        // Leaving j on the tip bar lets the hide loop start just past it after
                        // j++.
                        break;
                    }
                    // Bars fully below the level keep their equal share and the unscaled gradient.
                    lowerBound = upperBound;
                    Drawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {lowerColor, higherColor});
                    barView.setBackground(d);
                }
                // Hide the bars past the current battery level
                for (j++; j < barViews.size(); j++) {
                    barViews.get(j).setVisibility(View.GONE);
                }
            } else {
                // The right half counts up from index size / 2 and the left half counts down from
                // size / 2 - 1; each color step fills one bar on each side.
                int hideIndex = barViews.size();
                double lowerBound = 0;
                for (int j = 0; j < barViews.size(); j++) {
                    View barView = barViews.get(j);
                    barView.setVisibility(View.VISIBLE);
                    barView.getLayoutParams().width = screenWidth / barViews.size();
                }

                for (int i = 0; i < colors.length - 1; i++) {
                    int lowerColor = colors[i], higherColor = colors[i + 1];

                    // Halving uses integer division. With 4 bars and 3 colors each step spans 50
                    // percent, so at 1080 px and level 75 step 0 fills bars 2 and 1 fully, and
                    // step 1 gives bars 3 and 0 fraction 0.5, i.e. 135 px each.
                    double upperBound = (1.0 * (i + 1)) / (barViews.size() / 2) * 100;
                    hideIndex = barViews.size() / 2 + i;
                    View barView = barViews.get(hideIndex);
                    View mirroredBarView = barViews.get(barViews.size() / 2 - (i + 1));
                    if (upperBound >= batteryLevel) {
                        double percentage = (batteryLevel - lowerBound) / (upperBound - lowerBound);
                        double red = Color.red(lowerColor) + (Color.red(higherColor) - Color.red(lowerColor)) * percentage;
                        double green = Color.green(lowerColor) + (Color.green(higherColor) - Color.green(lowerColor)) * percentage;
                        double blue = Color.blue(lowerColor) + (Color.blue(higherColor) - Color.blue(lowerColor)) * percentage;
                        higherColor = Color.argb(255, (int) red, (int) green, (int) blue);
                        chargeBars.get(0).setBackgroundColor(higherColor);
                        if (chargeBars.size() == 2)
                            chargeBars.get(1).setBackgroundColor(higherColor);

                        barView.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {lowerColor, higherColor}));
                        barView.getLayoutParams().width = (int) ((screenWidth / barViews.size()) * percentage);

                        // RIGHT_LEFT makes the left copy run from the center outward, like its
                        // right twin.
                        mirroredBarView.setBackground(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {lowerColor, higherColor}));
                        mirroredBarView.getLayoutParams().width = (int) ((screenWidth / barViews.size()) * percentage);
                        // Padding is half the unfilled share, so at 1080 px and level 75 it is 540
                        // - 405 = 135, and the 810 px of bars sit centered.
                        blankBar.getLayoutParams().width = (int) ((screenWidth / 2) - (screenWidth / 2) * (batteryLevel / 100.0));
                        break;
                    }
                    lowerBound = upperBound;
                    barView.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {lowerColor, higherColor}));
                    mirroredBarView.setBackground(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {lowerColor, higherColor}));
                }

                // Hide the bars past the current battery level on both sides
                for (int i = hideIndex + 1; i < barViews.size(); i++) {
                    barViews.get(i).setVisibility(View.GONE);
                    // Index size/2 - 1 - (i - size/2) is the left-half mirror of right-half bar i,
                    // the same pairing as mirroredBarView.
                    barViews.get(barViews.size() / 2 - 1 - (i - barViews.size() / 2)).setVisibility(View.GONE);
                }
            }
        } else {
            // Solid mode shows bar 0 only, sized to the level's share of the width.
            for (int i = 1; i < barViews.size(); i++) {
                barViews.get(i).setVisibility(View.GONE);
            }
            View barView = barViews.get(0);
            barView.setVisibility(View.VISIBLE);

            barView.getLayoutParams().width = (int) (screenWidth * (batteryLevel / 100.0));

            double lowerBound = 0;
            // Colors are evenly spaced stops across 0..100. E.g. red then green at level 40:
            // fraction 0.4 gives red 255 - 255 * 0.4 = 153 and green 102.
            for (int i = 1; i < colors.length; i++) {
                int lowerColor = colors[i - 1], higherColor = colors[i];
                double upperBound = 1.0 * i / (colors.length - 1) * 100;
                if (upperBound >= batteryLevel) {
                    double percentage = (batteryLevel - lowerBound) / (upperBound - lowerBound);
                    double red = Color.red(lowerColor) + (Color.red(higherColor) - Color.red(lowerColor)) * percentage;
                    double green = Color.green(lowerColor) + (Color.green(higherColor) - Color.green(lowerColor)) * percentage;
                    double blue = Color.blue(lowerColor) + (Color.blue(higherColor) - Color.blue(lowerColor)) * percentage;
                    higherColor = Color.argb(255, (int) red, (int) green, (int) blue);
                    chargeBars.get(0).setBackgroundColor(higherColor);
                    if (chargeBars.size() == 2)
                        chargeBars.get(1).setBackgroundColor(higherColor);
                    barView.setBackgroundColor(higherColor);
                    // When the counts differ, the bar is centered by position, which matches the
                    // leftMargin used by the middle-out animation.
                    if (barViews.size() != colors.length - 1)
                        barView.setX((screenWidth - barView.getLayoutParams().width) / 2);
                    break;
                }
                lowerBound = upperBound;
            }
        }
    }

    /**
     * Makes a sweep loop. It reads the field, so it restarts whichever set is stored there when a
     * run ends; cancel() also ends a run, but that one stays ended.
     */
    private class SweepLoop extends AnimatorListenerAdapter {
        /**
         * Each startAnimation attaches a fresh listener, so cancelling an old set marks only that
         * listener's flag.
         */
        private boolean cancelled;

        @Override
        public void onAnimationCancel(Animator animator) {
            cancelled = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Android calls onAnimationEnd after onAnimationCancel too, so this flag keeps a
            // cancelled run from looping.
            if (!cancelled) animatorSet.start();
        }
    }

    private void startAnimation() {
        // Cancelling first marks the old listener, so it stops restarting when its run ends.
        if (animatorSet != null) {
            animatorSet.cancel();
        }

        int screenWidth = displaymetrics.widthPixels;

        // When the bar count matches the color steps, one marker sweeps rightward; the mirrored
        // gradient and the centered solid bar get two markers moving out from the middle.
        if (barViews.size() == colors.length - 1) {
            // Animate rightward
            int newWidth = (int) (screenWidth * (batteryLevel / 100f));
            // Time scales with distance: level 50 gives 1000 ms of travel.
            int duration = (int) (2000 * (batteryLevel / 100.0));
            ObjectAnimator translate = ObjectAnimator.ofFloat(chargeBars.get(0), "translationX", 0, newWidth + 5);
            translate.setDuration(duration);
            translate.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator invisible = ObjectAnimator.ofFloat(chargeBars.get(0), View.ALPHA, 1, 0);
            invisible.setStartDelay(0L);
            invisible.setDuration(500L);
            // Two reverse repeats play 1 to 0, 0 to 1, then 1 to 0: three 500 ms blinks ending
            // hidden, which visible then restores. At level 50 one loop lasts 1000 + 1500 + 500 =
            // 3000 ms.
            invisible.setRepeatCount(2);
            invisible.setRepeatMode(ValueAnimator.REVERSE);

            ObjectAnimator visible = ObjectAnimator.ofFloat(chargeBars.get(0), View.ALPHA, 0, 1);
            visible.setStartDelay(0L);
            visible.setDuration(500L);

            animatorSet = new AnimatorSet();
            animatorSet.playSequentially(translate, invisible, visible);

            animatorSet.addListener(new SweepLoop());
            animatorSet.start();
        } else if (gradient) {
            // Animate left and right
            int chargeWidth = chargeBars.get(0).getLayoutParams().width;
            // Read from the widths updateBars set, so this branch is current only after updateBars
            // has run at the present level.
            int blankWidth = blankBar.getLayoutParams().width;
            int effectiveScreenWidth = screenWidth - blankWidth;
            int duration = (int) (2000 * (batteryLevel / 100.0));

            // Marker 0 stops just left of the filled part and marker 1 just right of it; e.g. 1080
            // px, padding 135 and charge width 10 give 120 and 950.
            ObjectAnimator translateOne = ObjectAnimator.ofFloat(chargeBars.get(0), "translationX", screenWidth / 2, blankWidth - chargeWidth - 5);
            translateOne.setDuration(duration);
            translateOne.setInterpolator(new AccelerateDecelerateInterpolator());

            // Clones keep the duration and interpolator; only the target and end points change.
            ObjectAnimator translateTwo = translateOne.clone();
            translateTwo.setTarget(chargeBars.get(1));
            translateTwo.setFloatValues(screenWidth / 2, effectiveScreenWidth + 5);

            ObjectAnimator invisible = ObjectAnimator.ofFloat(chargeBars.get(0), View.ALPHA, 1, 0);
            invisible.setStartDelay(0L);
            invisible.setDuration(500L);
            invisible.setRepeatCount(2);
            invisible.setRepeatMode(ValueAnimator.REVERSE);

            ObjectAnimator invisibleTwo = invisible.clone();
            invisibleTwo.setTarget(chargeBars.get(1));

            ObjectAnimator visible = ObjectAnimator.ofFloat(chargeBars.get(0), View.ALPHA, 0, 1);
            visible.setStartDelay(0L);
            visible.setDuration(500L);

            ObjectAnimator visibleTwo = visible.clone();
            visibleTwo.setTarget(chargeBars.get(1));

            final AnimatorSet left = new AnimatorSet();
            left.playSequentially(translateOne, invisible, visible);

            final AnimatorSet right = new AnimatorSet();
            right.playSequentially(translateTwo, invisibleTwo, visibleTwo);

            animatorSet = new AnimatorSet();
            animatorSet.playTogether(left, right);
            // The whole pair loops, as the single sweep does, so cancelling it stops both sides.
            animatorSet.addListener(new SweepLoop());
            animatorSet.start();
        } else {
            // Line from middle to left and right
            int leftMargin = (screenWidth - barViews.get(0).getLayoutParams().width) / 2;
            int chargeWidth = chargeBars.get(0).getLayoutParams().width;
            // The centered bar starts at leftMargin, so rightPoint is half a charge
            // width past its right edge; e.g. 1080 wide, level 50, charge width 10 gives margin
            // 270, rightPoint 815, leftPoint 260, just touching the left edge.
            int rightPoint = (int) (screenWidth * (batteryLevel / 100f) + leftMargin) + chargeWidth / 2;
            // Marker 1 ends a bar width plus two charge widths left of marker 0, at 260 in the
            // example above.
            int leftPoint = rightPoint - barViews.get(0).getLayoutParams().width - (2 * chargeWidth);
            int duration = (int) (2000 * (batteryLevel / 100.0));

            ObjectAnimator translateOne = ObjectAnimator.ofFloat(chargeBars.get(0), "translationX", screenWidth / 2, rightPoint);
            translateOne.setDuration(duration);
            translateOne.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator translateTwo = translateOne.clone();
            translateTwo.setTarget(chargeBars.get(1));
            translateTwo.setFloatValues(screenWidth / 2, leftPoint);

            ObjectAnimator invisible = ObjectAnimator.ofFloat(chargeBars.get(0), View.ALPHA, 1, 0);
            invisible.setStartDelay(0L);
            invisible.setDuration(500L);
            invisible.setRepeatCount(2);
            invisible.setRepeatMode(ValueAnimator.REVERSE);

            ObjectAnimator invisibleTwo = invisible.clone();
            invisibleTwo.setTarget(chargeBars.get(1));

            ObjectAnimator visible = ObjectAnimator.ofFloat(chargeBars.get(0), View.ALPHA, 0, 1);
            visible.setStartDelay(0L);
            visible.setDuration(500L);

            ObjectAnimator visibleTwo = visible.clone();
            visibleTwo.setTarget(chargeBars.get(1));

            final AnimatorSet left = new AnimatorSet();
            left.playSequentially(translateOne, invisible, visible);

            final AnimatorSet right = new AnimatorSet();
            right.playSequentially(translateTwo, invisibleTwo, visibleTwo);

            animatorSet = new AnimatorSet();
            animatorSet.playTogether(left, right);
            // The whole pair loops, as the single sweep does, so cancelling it stops both sides.
            animatorSet.addListener(new SweepLoop());
            animatorSet.start();
        }
    }
}
