/*
 * Abstract base activity that makes itself the SDK delegate in onCreate and gives every
 * BSKDelegate callback a default body that writes the callback's name to the info log. Subclasses
 * override only the callbacks they react to, and the rest stay as logging stubs. The three Boolean
 * queries answer true, so a subclass that never overrides them accepts each request.
 */
package com.jalmetix.jalmetixSDK;

import android.app.Fragment;
import android.os.Bundle;

import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.mustafaferhan.debuglog.DebugLog;

public abstract class BSKBaseActivity extends MainActivity implements BSKDelegate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is set as the shared SDK delegate before super.onCreate, which already asks
        // it (a notification's content). Each new activity overwrites that delegate, so callbacks
        // go to the activity created most recently.
        // Set the delegate of the SDK to the BASE ACTIVITY
        JalmetixSDK.shared().delegate = this;
        super.onCreate(savedInstanceState);
    }

    ////////////////////////
    // Delegate interface contract
    ////////////////////

    @Override
    public void BSK_NewPhWURLRanged(String url) {
        // Each stub below only logs. An override replaces the log line unless it calls super, and
        // none of the void stubs changes any SDK state.
        DebugLog.i("BSK_NewPhWURLRanged");
    }

    /**
     * The URL group passes either a raw url string or a BSKURLContent, and these stubs ignore both
     * arguments.
     */
    @Override
    public void BSK_RangedPhWURL(BSKURLContent content) {
        DebugLog.i("BSK_RangedPhWURL");
    }

    @Override
    public void BSK_WillDownloadURLAssets() {
        DebugLog.i("BSK_WillDownloadURLAssets");
    }

    @Override
    public void BSK_DidDownloadURLAssets() {
        DebugLog.i("BSK_DidDownloadURLAssets");
    }

    @Override
    public void BSK_ShouldDisplayURL() {
        DebugLog.i("BSK_ShouldDisplayURL");
    }

    @Override
    public void BSK_ShouldDisplayURLFromNotification(BSKURLContent content) {
        DebugLog.i("BSK_ShouldDisplayURLFromNotification");
    }

    /**
     * List-item callbacks like this one hand over a BSKContentsListItem, so a subclass that
     * mirrors a list in its UI can append the item here.
     */
    @Override
    public void BSK_URLContentsListItem_Added(BSKContentsListItem list_item) {
        DebugLog.i("BSK_URLContentsListItem_Added");
    }

    /**
     * The wifi, geofence and beacon groups share one shape: argument-free zone enter and leave
     * notices, then ranged calls that carry the spot, plus a BSKContent in the WithContent
     * variants.
     */
    @Override
    public void BSK_WillEnterWifisZone() {
        DebugLog.i("BSK_WillEnterWifisZone");
    }

    @Override
    public void BSK_WillLeaveWifisZone() {
        DebugLog.i("BSK_WillLeaveWifisZone");
    }

    @Override
    public void BSK_NewWifiRanged(BSKWifi wifi) {
        DebugLog.i("BSK_NewWifiRanged");
    }

    @Override
    public void BSK_RangedWifi(BSKWifi wifi) {
        DebugLog.i("BSK_RangedWifi");
    }

    @Override
    public void BSK_RangedWifiWithContent(BSKWifi wifi, BSKContent content) {
        DebugLog.i("BSK_RangedWifiWithContent");
    }

    @Override
    public void BSK_WillEnterGeofencesZone() {
        DebugLog.i("BSK_WillEnterGeofencesZone");
    }

    @Override
    public void BSK_WillLeaveGeofencesZone() {
        DebugLog.i("BSK_WillLeaveGeofencesZone");
    }

    @Override
    public void BSK_NewGeofenceRanged(BSKGeofence geofence) {
        DebugLog.i("BSK_NewGeofenceRanged");
    }

    @Override
    public void BSK_RangedGeofence(BSKGeofence geofence) {
        DebugLog.i("BSK_RangedGeofence");
    }

    @Override
    public void BSK_RangedGeofenceWithContent(BSKGeofence geofence, BSKContent content) {
        DebugLog.i("BSK_RangedGeofenceWithContent");
    }

    @Override
    public void BSK_WillEnterBeaconsZone() {
        DebugLog.i("BSK_WillEnterBeaconsZone");
    }

    @Override
    public void BSK_WillLeaveBeaconsZone() {
        DebugLog.i("BSK_WillLeaveBeaconsZone");
    }

    @Override
    public void BSK_NewBeaconRanged(BSKBeacon beacon) {
        DebugLog.i("BSK_NewBeaconRanged");
    }

    @Override
    public void BSK_RangedBeacon(BSKBeacon beacon) {
        DebugLog.i("BSK_RangedBeacon");
    }

    @Override
    public void BSK_RangedBeaconWithContent(BSKBeacon beacon, BSKContent content) {
        DebugLog.i("BSK_RangedBeaconWithContent");
    }

    /**
     * Barcodes have only the WithContent call, with no zone notices and no plain ranged variant.
     */
    @Override
    public void BSK_RangedBarcodeWithContent(BSKBarcode barcode, BSKContent content) {
        DebugLog.i("BSK_RangedBarcodeWithContent");
    }

    /**
     * Asset download start and end arrive as a pair with no arguments, so a subclass that shows
     * progress can start it here and stop it in BSK_DidDownloadContentAssets.
     */
    @Override
    public void BSK_WillDownloadContentAssets() {
        DebugLog.i("BSK_WillDownloadContentAssets");
    }

    @Override
    public void BSK_DidDownloadContentAssets() {
        DebugLog.i("BSK_DidDownloadContentAssets");
    }

    @Override
    public void BSK_ShouldDisplayContent() {
        DebugLog.i("BSK_ShouldDisplayContent");
    }

    @Override
    public void BSK_ShouldDisplayMenu() {
        DebugLog.i("BSK_ShouldDisplayMenu");
    }

    @Override
    public void BSK_ShouldRefreshContent() {
        DebugLog.i("BSK_ShouldRefreshContent");
    }

    @Override
    public void BSK_ShouldCloseContentPreview() {
        DebugLog.i("BSK_ShouldCloseContentPreview");
    }

    @Override
    public void BSK_ShouldCloseBarcodeScannerView() {
        DebugLog.i("BSK_ShouldCloseBarcodeScannerView");
    }

    @Override
    public void BSK_ShouldCloseInAppURLView() {
        DebugLog.i("BSK_ShouldCloseInAppURLView");
    }

    /**
     * The Fragment parameter is named fragmentDelegate here and urlDisplayFragment in BSKDelegate.
     * Java matches overrides by parameter types, so either name works.
     */
    @Override
    public void BSK_ShouldDisplayInAppURLView(String url, Fragment fragmentDelegate) {
        DebugLog.i("BSK_ShouldDisplayInAppURLView");
    }

    @Override
    public void BSK_ShouldDisplayContentFromNotification(BSKContent content) {
        DebugLog.i("BSK_ShouldDisplayContentFromNotification");
    }

    @Override
    public void BSK_ShouldDisplayProfileSettings() {
        DebugLog.i("BSK_ShouldDisplayProfileSettings");
    }

    @Override
    public void BSK_ShouldDisplayProfileRegister() {
        DebugLog.i("BSK_ShouldDisplayProfileRegister");
    }

    @Override
    public void BSK_PinnedContentsListItem_Added(BSKContentsListItem list_item) {
        DebugLog.i("BSK_PinnedContentsListItem_Added");
    }

    @Override
    public void BSK_PinnedContentsListItem_Removed(BSKContentsListItem list_item) {
        DebugLog.i("BSK_PinnedContentsListItem_Removed");
    }

    @Override
    public void BSK_AllContentsListItem_Added(BSKContentsListItem list_item) {
        DebugLog.i("BSK_AllContentsListItem_Added");
    }

    @Override
    public void BSK_LoyaltyContentsListItem_Added(BSKContentsListItem list_item) {
        DebugLog.i("BSK_SLoyaltyContentsListItem_Added");
    }

    @Override
    public void BSK_OfflineStatusChanged(Boolean isOnline) {
        // String concatenation prints isOnline as true, false or null, so a null argument is
        // logged rather than thrown.
        DebugLog.i("BSK_OfflineStatusChanged: " + isOnline);
    }

    /**
     * Returns true by default, handing a yes back to the calling SDK code. Override it to return
     * false to refuse.
     */
    @Override
    public Boolean BSK_ShouldActivateBT() {
        DebugLog.i("BSK_ShouldActivateBT?");
        return true;
    }

    /**
     * Gives the same default yes as BSK_ShouldActivateBT, here for mobile data.
     */
    @Override
    public Boolean BSK_ShouldActivateMobileData() {
        DebugLog.i("BSK_ShouldActivateMobileData?");
        return true;
    }

    /**
     * Gives a default yes for sharing. content, image_path and share_text are neither logged nor
     * checked, so null arguments pass through untouched.
     */
    @Override
    public Boolean BSK_ShouldSocialShareContent(BSKContent content, String image_path, String share_text) {
        DebugLog.i("BSK_ShouldSocialShareContent?");
        return true;
    }
}
