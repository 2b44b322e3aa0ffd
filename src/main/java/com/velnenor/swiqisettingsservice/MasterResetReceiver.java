/*
 * Forwards each received broadcast to SwiqiSettingsService by retargeting the same intent, keeping
 * its action and extras.
 */
package com.velnenor.swiqisettingsservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MasterResetReceiver extends BroadcastReceiver {
    public final static boolean SWIQI_CONFIG_LOG_DEBUG = false;
    private static final String TAG = MasterResetReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent){
        // setClass makes the intent explicit, so startService reaches the service while the
        // master-reset action is preserved.
        intent.setClass(context, SwiqiSettingsService.class);
        context.startService(intent);
    }
}
