/*
 * Handles push intents that PushBroadcastReceiver hands over, on an IntentService worker thread.
 * It reloads cached SDK state from Main and reads the campaign_id extra. When that value is
 * non-zero it fetches the campaign through APILogic, then releases the receiver's wakelock.
 */
package com.jalmetix.jalmetixSDK.sdk.services;

import android.app.IntentService;
import android.content.Intent;

import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.mustafaferhan.debuglog.DebugLog;

public class PushHandler extends IntentService {


    public PushHandler() {
        super("PushHandler");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Main.readOfflineSelectedCategories();

        Main.readOfflineContentsList();
        Main.readOfflineMyContentsList();
        Main.readOfflineLoyaltyPointsList();
        Main.readOfflineURLContentsList();
        Main.readOfflineModules();
        Main.readOfflinePushToken();
        Main.readOfflineWelcomeContentDisplayed();
        Main.readOfflineLabeledContents();
        Main.readOfflineDevice();
        Main.readOfflineUsers();
        Main.readOfflineMaps();
        Main.readLocalProfile();

        if(intent != null) {
            // campaign_id arrives as a decimal string. A value of 0, or a missing or non-numeric
            // one, fetches no campaign.
            Long campaignID = 0L;
            try {
                // A missing extra yields null, which parseLong also rejects with
                // NumberFormatException. Example: "42" fetches campaign 42.
                campaignID = Long.parseLong(intent.getStringExtra("campaign_id"));
            } catch (NumberFormatException e) { }
            DebugLog.i("Handling push notification - campaign_id: " + campaignID);
            // The boxed Long is unboxed for this numeric comparison against 0.
            if(campaignID != 0){
                APILogic.shared().getCampaign(campaignID);
            }
        }

        // This runs even for a null intent, and runs last, so the device stays awake until the
        // fetch has been requested.
        PushBroadcastReceiver.completeWakefulIntent(intent);
    }
}
