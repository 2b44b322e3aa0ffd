/*
 * Robolectric tests for SwiqiSettingsService, which keeps the Settings.System value SETTING and
 * the system property MODE in step and raises the BOOT property while it runs. Boot and
 * master-reset cases go through the broadcast helper: it sends the intent, runs the main looper so
 * the receiver acts, checks that the receiver started this service, and then creates and starts
 * the service with that intent. The binder test drives the AIDL stub directly, and the destroy
 * test checks that teardown clears BOOT and stops mirroring SETTING into MODE.
 */
package com.velnenor.swiqisettingsservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SwiqiSettingsServiceTest {
    private static final String MODE = "persist.service.swiqi2.enable";
    private static final String BOOT = "sys.swiqi.service.boot";
    private static final String SETTING = "com.velnenor.swiqi2_mode";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /** Sends the broadcast as Android would, then starts the service with the intent its receiver started. */
    private ServiceController<SwiqiSettingsService> broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, SwiqiSettingsService.class), started.getComponent());
        // Flags 0 and start id 1 stand for the first delivery, so later direct onStartCommand
        // calls use id 2.
        return Robolectric.buildService(SwiqiSettingsService.class, started).create().startCommand(0, 1);
    }

    private static String masterResetAction() throws Exception {
        // Reading the private constant by reflection keeps the broadcast action identical to the
        // one the service defines.
        Field action = SwiqiSettingsService.class.getDeclaredField("MASTER_RESET");
        action.setAccessible(true);
        return (String) action.get(null);
    }

    @Test
    public void bootStartsServiceThatCopiesSettingAndSetsBootFlag() {
        // 0 is used because a freshly created service reports mode 1 through its binder, so
        // copying 0 shows that the setting was actually read.
        Settings.System.putInt(resolver, SETTING, 0);
        SwiqiSettingsService service = broadcast(Intent.ACTION_BOOT_COMPLETED).get();
        assertEquals("0", SystemProperties.get(MODE));
        assertEquals("1", SystemProperties.get(BOOT));

        // Clearing BOOT first proves that a later start with a null intent sets it again, not just
        // the first start.
        SystemProperties.set(BOOT, "0");
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        assertEquals("1", SystemProperties.get(BOOT));
    }

    @Test
    public void binderReadsAndWritesMode() throws Exception {
        SwiqiSettingsService service = Robolectric.buildService(SwiqiSettingsService.class).create().get();
        ISwiqiSettingsService binder = ISwiqiSettingsService.Stub.asInterface(service.onBind(new Intent()));
        assertEquals(1, binder.getMode());
        binder.setMode(0);
        assertEquals(0, binder.getMode());
        // MODE is only checked after idling the main looper, so the property write may be posted
        // there.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", SystemProperties.get(MODE));

        binder.setMode(1);
        binder.setMode(5);
        assertEquals(0, binder.getMode());
    }

    @Test
    public void masterResetWritesBuildPropDefaultOrMinusOne() throws Exception {
        File prop = new File("/system/build.prop");
        // The directory is removed afterwards only if this test created it.
        boolean madeDir = prop.getParentFile().mkdirs();
        Files.write(prop.toPath(), "ro.build.id=TEST\npersist.service.swiqi2.enable=0\nro.x=1\n".getBytes());
        try {
            broadcast(masterResetAction());
            // The fallback 9 makes a missing setting fail the check.
            assertEquals(0, Settings.System.getInt(resolver, SETTING, 9));
            assertEquals("0", SystemProperties.get(MODE));
        } finally {
            prop.delete();
            if (madeDir) {
                prop.getParentFile().delete();
            }
        }
        // With build.prop deleted, the key has no default, so reset is expected to store -1.
        broadcast(masterResetAction());
        assertEquals(-1, Settings.System.getInt(resolver, SETTING, 9));
    }

    @Test
    public void destroyClearsBootFlagAndStopsWatchingSetting() {
        ServiceController<SwiqiSettingsService> controller = broadcast(Intent.ACTION_BOOT_COMPLETED);
        Settings.System.putInt(resolver, SETTING, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", SystemProperties.get(MODE));

        controller.destroy();
        assertEquals("0", SystemProperties.get(BOOT));
        // Once the service is destroyed, this write must not reach MODE, which stays at 0.
        Settings.System.putInt(resolver, SETTING, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", SystemProperties.get(MODE));
    }
}
