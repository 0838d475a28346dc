/*
 * Defines the callback contract between the SDK and its host, grouped by source: PhW URLs, wifis,
 * geofences, beacons, barcodes, content and view requests, contents lists and device state.
 */
package com.jalmetix.jalmetixSDK;

import android.app.Fragment;

/**
 * Callbacks the SDK makes on JalmetixSDK.shared().delegate. BSKBaseActivity implements every one of
 * them by logging only.
 */
public interface BSKDelegate {

    void BSK_NewPhWURLRanged(String url);
    void BSK_RangedPhWURL(BSKURLContent content);
    void BSK_WillDownloadURLAssets();
    void BSK_DidDownloadURLAssets();
    void BSK_ShouldDisplayURL();
    void BSK_ShouldDisplayURLFromNotification(BSKURLContent content);
    void BSK_URLContentsListItem_Added(BSKContentsListItem list_item);

    /**
     * Wifis, geofences and beacons each use the same five-call shape: enter and leave notices, a
     * New call, a Ranged call, and a RangedWithContent call that pairs the spot with a BSKContent.
     */
    void BSK_WillEnterWifisZone();
    void BSK_WillLeaveWifisZone();
    void BSK_NewWifiRanged(BSKWifi wifi);
    void BSK_RangedWifi(BSKWifi wifi);
    void BSK_RangedWifiWithContent(BSKWifi wifi, BSKContent content);

    void BSK_WillEnterGeofencesZone();
    void BSK_WillLeaveGeofencesZone();
    void BSK_NewGeofenceRanged(BSKGeofence geofence);
    void BSK_RangedGeofence(BSKGeofence geofence);
    void BSK_RangedGeofenceWithContent(BSKGeofence geofence, BSKContent content);

    void BSK_WillEnterBeaconsZone();
    void BSK_WillLeaveBeaconsZone();
    void BSK_NewBeaconRanged(BSKBeacon beacon);
    void BSK_RangedBeacon(BSKBeacon beacon);
    void BSK_RangedBeaconWithContent(BSKBeacon beacon, BSKContent content);

    void BSK_RangedBarcodeWithContent(BSKBarcode barcode, BSKContent content);

    /**
     * Content and view callbacks return nothing, so the SDK can request an action but cannot learn
     * whether the host performed it.
     */
    void BSK_WillDownloadContentAssets();
    void BSK_DidDownloadContentAssets();
    void BSK_ShouldDisplayContent();
    void BSK_ShouldDisplayMenu();
    void BSK_ShouldRefreshContent();
    void BSK_ShouldCloseContentPreview();
    void BSK_ShouldCloseBarcodeScannerView();
    void BSK_ShouldCloseInAppURLView();
    /**
     * Implementations may rename the Fragment parameter, as BSKBaseActivity does, because only the
     * types bind an override.
     */
    void BSK_ShouldDisplayInAppURLView(String url, Fragment urlDisplayFragment);
    void BSK_ShouldDisplayContentFromNotification(BSKContent content);
    void BSK_ShouldDisplayProfileSettings();
    void BSK_ShouldDisplayProfileRegister();

    void BSK_PinnedContentsListItem_Added(BSKContentsListItem list_item);
    void BSK_PinnedContentsListItem_Removed(BSKContentsListItem list_item);

    void BSK_AllContentsListItem_Added(BSKContentsListItem list_item);

    void BSK_LoyaltyContentsListItem_Added(BSKContentsListItem list_item);

    void BSK_OfflineStatusChanged(Boolean isOnline);
    /**
     * Only these three callbacks return a value, a Boolean decision handed back to the SDK, and
     * BSKBaseActivity answers true to all three.
     */
    Boolean BSK_ShouldActivateBT();
    Boolean BSK_ShouldActivateMobileData();

    Boolean BSK_ShouldSocialShareContent(BSKContent content, String image_path, String share_text);

}
