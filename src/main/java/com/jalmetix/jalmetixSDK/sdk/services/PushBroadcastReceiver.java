package com.jalmetix.jalmetixSDK.sdk.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.mustafaferhan.debuglog.DebugLog;

public class PushBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that PushHandler will handle the intent.
        DebugLog.i("Push notification received");

        // The intent is sent to PushHandler in this package. startWakefulService keeps a wake lock
        // until PushHandler calls completeWakefulIntent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                PushHandler.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
