/*
 * Keeps the SwIQI mode in the system settings table and mirrors it into a persistent system
 * property. On creation it registers an observer on the settings key so that each reported change
 * is copied to the property, and it raises a boot flag property that onDestroy clears. Bound
 * clients read and write only the settings value through the binder. A master-reset intent writes
 * the value found in /system/build.prop back into the settings table.
 */
package com.velnenor.swiqisettingsservice;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public final class SwiqiSettingsService extends Service{

    public static final int IQI_OFF = 0;
    public static final int IQI_ON = 1;

    private ContentObserver mObserver;
    private static final String SWIQI2_MODE = "persist.service.swiqi2.enable";
    private static final String SWIQI2_MODE_SYSTEM_SETTINGS = "com.velnenor.swiqi2_mode";
    private static final String FN_BUILD_PROP = "/system/build.prop";
    private static final String MASTER_RESET = "com.sonyericsson.settings.MASTERRESET";
    private static final String SWIQI_SETTINGS_SERVICE_BOOT = "sys.swiqi.service.boot";

    private static final boolean DEBUG_LOG = false;
    private static final String TAG = "SwIqiSettingsService";

    /**
     * Binder calls touch only the settings table; the property catches up through the observer's
     * call to update rather than being set here.
     */
    private final ISwiqiSettingsService.Stub mBinder = new ISwiqiSettingsService.Stub() {
        @Override
        public int getMode() throws RemoteException {
            return getSwiqiModeOnSettingsDb();
        }
        @Override
        public void setMode(int aMode) throws RemoteException {
            setSwiqiModeOnSettingsDb(aMode);
        }
    };

    @Override
    public void onCreate(){
        super.onCreate();
        // The Handler binds to the thread running onCreate, so onChange and update run on the
        // service's main thread.
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange){
                update();
            }
        };
        getContentResolver().registerContentObserver(
          Settings.System.getUriFor(SWIQI2_MODE_SYSTEM_SETTINGS), false, mObserver);
        // Syncs the property once at start, because the observer reports only later changes.
        update();
        setSwIqiSettingServiceBootFlag(true);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId){
        // Raised here as well as in onCreate, so each start command leaves the flag at 1.
        setSwIqiSettingServiceBootFlag(true);
        if (i != null) {
            String action = i.getAction();
            if (action != null && action.equals(MASTER_RESET)) {
                masterReset();
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, possibly
        // delivering a null intent, which is why i is checked.
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        getContentResolver().unregisterContentObserver(mObserver);
        setSwIqiSettingServiceBootFlag(false);
        super.onDestroy();
    }

    private void update(){
        setSwiqiModeOnSystemProperties(getSwiqiModeOnSettingsDb());
    }

    private static void setSwiqiModeOnSystemProperties(int aMode){
        SystemProperties.set(SWIQI2_MODE, String.valueOf(aMode));
    }

    private static void setSwIqiSettingServiceBootFlag(boolean enabled) {
        SystemProperties.set(SWIQI_SETTINGS_SERVICE_BOOT, enabled ? "1" : "0");
    }

    private int getSwiqiModeOnSettingsDb(){
        // An absent key reads as IQI_ON, so a settings table that has never been written enables
        // the mode.
        return Settings.System.getInt(
                         getContentResolver(), SWIQI2_MODE_SYSTEM_SETTINGS, IQI_ON);
    }

    private void setSwiqiModeOnSettingsDb(int aMode){
        int mode = aMode;
        // Any value other than 0 or 1 is stored as IQI_OFF; for example, setMode(5) writes 0.
        if (aMode != IQI_OFF && aMode != IQI_ON) {
            mode = IQI_OFF;
        }
        Settings.System.putInt(getContentResolver(), SWIQI2_MODE_SYSTEM_SETTINGS, mode);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Scans build.prop line by line for the first line containing the enable key and parses the
     * text after the first '='; "persist.service.swiqi2.enable=1" yields 1. Returns -1 when the
     * file is missing or no line matches.
     */
    private int getSwiqiEnableDefault() {
        int val = -1;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(FN_BUILD_PROP));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (br != null) {
            try {
                String r;
                while ((r = br.readLine()) != null) {
                    if (r.contains("persist.service.swiqi2.enable=")) {
                        val = Integer.valueOf(r.split("=")[1]);
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Closes the reader after the scan, whether or not reading failed.
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    private void masterReset() {
        int mode = getSwiqiEnableDefault();
        // The property is written directly only for 0 or 1. The settings write below happens
        // unconditionally and triggers the observer, whose update then mirrors the stored value
        // into the property.
        if (mode == IQI_OFF || mode == IQI_ON) {
            SystemProperties.set(SWIQI2_MODE, Integer.toString(mode));
        }
        Settings.System.putInt(getContentResolver(), SWIQI2_MODE_SYSTEM_SETTINGS, mode);
    }
}
