/*
 * Starts BootstrapAllService whenever this receiver gets a broadcast; the intent's action is never
 * checked.
 */
package com.jalmetix.jalmetixSDK.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mustafaferhan.debuglog.DebugLog;

public class Autostart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.i("Service starting");

        Intent bootstrapAllService = new Intent(context, BootstrapAllService.class);
        // The service is created later on the main thread, so "Service started" only means the
        // request was sent.
        context.startService(bootstrapAllService);

        DebugLog.i("Service started");
    }
}
