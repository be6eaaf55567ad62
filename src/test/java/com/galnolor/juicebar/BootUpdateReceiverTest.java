/*
 * Sends boot, package-replaced and other broadcasts to BootUpdateReceiver and checks which
 * BatteryService start, if any, it asks for. The preference "serviceisenabled" and
 * ActivityManager's list of running services decide whether a start happens.
 */
package com.galnolor.juicebar;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galnolor.juicebar.receiver.BootUpdateReceiver;
import com.galnolor.juicebar.service.BatteryService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BootUpdateReceiver, reached through the manifest as Android reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class BootUpdateReceiverTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("com.galnolor.juicebar", Context.MODE_PRIVATE);
    }

    private Intent broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(app.getMainLooper()).idle();
        // Null when the receiver started nothing.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void barComesBackAfterBootAndUpdateWhenItWasOn() {
        prefs.edit().putBoolean("serviceisenabled", true).apply();
        // A boot with the bar on starts the service and stores the start intent in the preferences
        // as text.
        Intent start = broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(BatteryService.class.getName(), start.getComponent().getClassName());
        // This marks a start by the receiver, which makes the service load the saved colours and
        // settings.
        assertTrue(start.getBooleanExtra("receiver", false));
        // The saved intent is parsed back on the next start.
        assertTrue(prefs.getString("batteryintent", "").contains("BatteryService"));
        start = broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(BatteryService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("receiver", false));
    }

    @Test
    public void nothingStartsWhenTheBarWasOffOrRunsOrOnOtherActions() {
        // Nothing is saved yet, so "serviceisenabled" reads as off.
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
        prefs.edit().putBoolean("serviceisenabled", true).apply();
        // Called directly, past the manifest's filter, so the receiver must check the action
        // itself.
        new BootUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, BatteryService.class);
        // With BatteryService listed as running, a boot must start nothing even though the bar is
        // enabled.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
    }
}
