/*
 * Starts SwiqiSettingsService for each broadcast received, retargeting the same intent so that its
 * action reaches onStartCommand.
 */
package com.velnenor.swiqisettingsservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SwiqiSettingsServiceReceiver extends BroadcastReceiver {
    /* Change these settings for debugging: */
    public static final boolean SWIQI_SETTING_SERVICE_LOG_ERROR = true;
    public static final boolean SWIQI_SETTING_SERVICE_LOG_WARN  = true;
    /**
     * Each lower level is ANDed with the one above and with false, so INFO, DEBUG and VERBOSE are
     * all false while ERROR and WARN stay true.
     */
    public final static boolean SWIQI_SETTING_SERVICE_LOG_INFO  = SWIQI_SETTING_SERVICE_LOG_WARN && false;
    public final static boolean SWIQI_SETTING_SERVICE_LOG_DEBUG = SWIQI_SETTING_SERVICE_LOG_INFO && false;
    public final static boolean SWIQI_SETTING_SERVICE_LOG_VERBOSE = SWIQI_SETTING_SERVICE_LOG_DEBUG && false;

    private static final String TAG = SwiqiSettingsServiceReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, SwiqiSettingsService.class);
        context.startService(intent);
    }
}
