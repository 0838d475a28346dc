/*
 * Keeps the shared content list stored at Main.shared().contentsList and changes it by content ID.
 * It can add or refresh items, remove them, look them up by content or user ID, and flag them as
 * viewed, pinned or notified. Each lookup scans the list in order and uses the first item whose
 * content ID matches. A null list is first replaced by an empty ArrayList, so lookups on it find
 * nothing. Most changes are saved at once through Main.saveOfflineContentsList. addItemWithContent
 * is the main path: it refreshes or inserts an item, fires delegate callbacks, loads assets and
 * may then call sendNotification, which limits repeat notifications using the item's last
 * notification date.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import com.jalmetix.jalmetixSDK.BSKContentsListItem;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltySpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Date;

public class ContentsListLogic {
    private static final String TAG = "ContentsListLogic";

    /**
     * Created lazily by shared(). Every other member is static, so this instance carries no state.
     */
    private static ContentsListLogic instance = null;

    /**
     * Notification modes for addItemWithContent: NEVER sends nothing, NORMAL respects the block
     * time, and ALWAYS ignores the last notification date.
     */
    public static int NOTIFY_NEVER   = 1;
    public static int NOTIFY_NORMAL  = 2;
    public static int NOTIFY_ALWAYS  = 3;

    private ContentsListLogic() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized ContentsListLogic shared() {
        if (ContentsListLogic.instance == null) {
            ContentsListLogic.instance = new ContentsListLogic();
        }
        return ContentsListLogic.instance;
    }

    /**
     * Refreshes an existing item with the same content ID or inserts a new one, saves the list,
     * loads the content's assets, then notifies according to the notify mode when notifications
     * are enabled.
     */
    public static void addItemWithContent(ContentModel content, int notify) {
        DebugLog.d("content add item with content");
        ContentsListItemModel item = ContentsListLogic.updateItemWithContent(content);
        // A null result means the content ID was not positive or no list item had that ID, so a
        // new item is built.
        if (item == null) {
            item = new ContentsListItemModel();
            item.content = content;
            if (Main.shared().contentsList == null) { Main.shared().contentsList = new ArrayList<ContentsListItemModel>(); }
            if (item.content == null) { return; }
            // New items go in at index 0, so the newest additions come first. Refreshed items keep
            // their current position.
            Main.shared().contentsList.add(0, item);
            // Delegate callbacks fire only for newly inserted items, only when BSKIS_SDK is set,
            // and only if the delegate has the matching method. Loyalty and non-loyalty content
            // use different callbacks.
            if (WLSConfig.BSKIS_SDK) {
                if (item.content.isLoyalty) {
                    if (Main.hasBSKDelegateMethod("BSK_LoyaltyContentsListItem_Added", new Class[]{BSKContentsListItem.class})) {
                        JalmetixSDK.shared().delegate.BSK_LoyaltyContentsListItem_Added(item.objBSKContentsListItem());
                    }
                }
                else {
                    if (Main.hasBSKDelegateMethod("BSK_AllContentsListItem_Added", new Class[]{BSKContentsListItem.class})) {
                        JalmetixSDK.shared().delegate.BSK_AllContentsListItem_Added(item.objBSKContentsListItem());
                    }
                }
            }
        }
        // This save also covers refreshed items, because updateItemWithContent does not save.
        Main.saveOfflineContentsList();
        item.content.loadAssets(null);
        if(Main.shared().showNotifications) {

            // For example, NOTIFY_NORMAL (2) sends with always=false, so the block time still
            // applies. NOTIFY_ALWAYS (3) sends with always=true.
            if (notify != ContentsListLogic.NOTIFY_NEVER) {

                boolean isAlwaysNotify = notify == ContentsListLogic.NOTIFY_ALWAYS;
                ContentsListLogic.sendNotification(item, isAlwaysNotify);
            }
        }
    }

    /**
     * Posts a notification for the item unless one was sent within the block time, then records
     * the current time as the item's notification date.
     */
    public static void sendNotification(ContentsListItemModel item, Boolean always) {
        // Returns only when pushText is present but empty. A null pushText goes on to the time
        // check.
        if (item.content.contentLang().pushText != null && item.content.contentLang().pushText.isEmpty()) { return;}

        Date notifDate = item.notifDate;

        // Clearing the remembered date makes the time check below pass unconditionally.
        if(always) {
            notifDate = null;
        }

        Date now = new Date();

        long notif_block_time =  Main.shared().NOTIFICATION_BLOCK_TIME;
        // A positive per-content block time, in seconds, overrides the global one. With 300 the
        // window is 300000 ms: a notification 240000 ms ago blocks this one, while one 360000 ms
        // ago lets it through.
        if(item.content.notification_block_time > 0) { notif_block_time = item.content.notification_block_time; }
        if (notifDate == null || (now.getTime() - notifDate.getTime()) > (notif_block_time * 1000)) {
            DebugLog.i("Should send notification");
            // The post happens only in full background mode, but the date is still recorded, so a
            // post that was skipped here also starts a new block window.
            if (Main.isBackgroundModeAll()) {
                Base.postNotification(item.content.contentLang().pushText, item.content.isLoyalty, item.content.ID, item.content.isBeaconTriggered, item.content.isGeofenceTriggered, "");
            }
            // Stores the time through a fresh lookup by content ID, which also saves the list.
            ContentsListLogic.setItemNotifDate(now, item.content.ID);
        }
    }

    /**
     * Removes the first item whose content ID matches and saves the list. Nothing happens for
     * non-positive IDs or when no item matches.
     */
    public static void removeItemWithContentID(long contentID) {
        ContentsListItemModel item = null;
        if (contentID > 0) {
            int idx = 0;
            if (Main.shared().contentsList == null) { Main.shared().contentsList = new ArrayList<ContentsListItemModel>(); }
            else{
                for (ContentsListItemModel l_item : Main.shared().contentsList) {
                    if (l_item.content == null) { continue; }

                    if (l_item.content.ID == contentID) {
                        item = l_item;
                        break;
                    }
                    idx += 1;
                }

                if (item != null) {
                    // Removal is by object reference, so the first matching element is the one
                    // removed.
                    Main.shared().contentsList.remove(item);
                    Main.saveOfflineContentsList();
                }
            }

        }
    }

    /**
     * Sets the notification date on the first item with this content ID and saves. Does nothing
     * for non-positive IDs or unknown IDs.
     */
    public static void setItemNotifDate(Date notifDate, long contentID) {
        ContentsListItemModel item = null;
        if (contentID > 0) {
            int idx = 0;
            if (Main.shared().contentsList == null) { Main.shared().contentsList = new ArrayList<ContentsListItemModel>(); }
            else{
                for (ContentsListItemModel l_item : Main.shared().contentsList) {
                    // The index is advanced even for items without content, so it matches the list
                    // position used by set().
                    if (l_item.content == null) { idx += 1; continue; }

                    if (l_item.content.ID == contentID) {
                        item = l_item;
                        break;
                    }
                    idx += 1;
                }

                if (item != null) {
                    item.notifDate = notifDate;
                    // Writes the item back at the position found by the scan.
                    Main.shared().contentsList.set(idx, item);
                    Main.saveOfflineContentsList();
                }
            }

        }
    }

    /**
     * Same lookup and save pattern as setItemNotifDate, but updates the viewed flag instead.
     */
    public static void setItemViewed(Boolean viewed, long contentID) {
        ContentsListItemModel item = null;
        if (contentID > 0) {
            int idx = 0;
            if (Main.shared().contentsList == null) { Main.shared().contentsList = new ArrayList<ContentsListItemModel>(); }
            else{
                for (ContentsListItemModel l_item : Main.shared().contentsList) {
                    if (l_item.content == null) { idx += 1; continue; }

                    if (l_item.content.ID == contentID) {
                        item = l_item;
                        break;
                    }
                    idx += 1;
                }

                if (item != null) {
                    item.isViewed = viewed;
                    Main.shared().contentsList.set(idx, item);
                    Main.saveOfflineContentsList();
                }
            }

        }
    }

    /**
     * Flips the pinned flag, saves, and returns the new state. Returns false for a non-positive
     * ID, a missing or empty list, or an unknown ID.
     */
    public static Boolean toggleItemPinned(long contentID) {
        ContentsListItemModel item = null;
        if (contentID > 0) {
            int idx = 0;
            if (Main.shared().contentsList == null) { Main.shared().contentsList = new ArrayList<ContentsListItemModel>(); }
            else{
                for (ContentsListItemModel l_item : Main.shared().contentsList) {
                    if (l_item.content == null) { idx += 1; continue; }

                    if (l_item.content.ID == contentID) {
                        item = l_item;
                        break;
                    }
                    idx += 1;
                }

                if (item != null) {
                    item.isPinned = !item.isPinned;
                    Main.shared().contentsList.set(idx, item);
                    Main.saveOfflineContentsList();
                    // Keeps the My Contents collection in step with the flag: pinning adds the
                    // item and unpinning removes it.
                    if(item.isPinned) {
                        Main.addMyContentsItem(item);
                    }
                    else {
                        Main.removeMyContentsItem(item);
                    }

                    return item.isPinned;
                }
                else {
                    return false;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Sets the pinned flag directly. Unlike toggleItemPinned, it does not add to or remove from My
     * Contents.
     */
    public static void setItemPinned(Boolean pinned, long contentID) {
        ContentsListItemModel item = null;
        if (contentID > 0) {
            int idx = 0;
            if (Main.shared().contentsList == null) { Main.shared().contentsList = new ArrayList<ContentsListItemModel>(); }
            else{
                for (ContentsListItemModel l_item : Main.shared().contentsList) {
                    if (l_item.content == null) { idx += 1; continue; }

                    if (l_item.content.ID == contentID) {
                        item = l_item;
                        break;
                    }
                    idx += 1;
                }

                if (item != null) {
                    item.isPinned = pinned;
                    Main.shared().contentsList.set(idx, item);
                    Main.saveOfflineContentsList();
                }
            }

        }
    }

    /**
     * Returns the first item with this content ID, or null for a non-positive ID or when no item
     * matches. Items without content are skipped.
     */
    public static ContentsListItemModel findItemWithContentID(long contentID) {
        ContentsListItemModel item = null;
        if (contentID > 0) {
            if (Main.shared().contentsList == null) { Main.shared().contentsList = new ArrayList<ContentsListItemModel>(); }
            else {
                for (ContentsListItemModel l_item : Main.shared().contentsList) {
                    if (l_item.content != null) {
                        if (l_item.content.ID == contentID) {
                            return l_item;
                        }
                    }
                }

            }
        }
        return item;
    }

    /**
     * Collects every item whose content belongs to the user. Always returns a new list, which is
     * empty for a non-positive user ID or when nothing matches.
     */
    public static ArrayList<ContentsListItemModel> findItemsWithUserID(long userID) {
        ArrayList<ContentsListItemModel> ret = new ArrayList<ContentsListItemModel>();

        if (userID > 0) {
            if (Main.shared().contentsList == null) { Main.shared().contentsList = new ArrayList<ContentsListItemModel>(); }
            else {
                for (ContentsListItemModel l_item : Main.shared().contentsList) {
                    if (l_item.content != null) {
                        if (l_item.content.userID == userID) {
                            ret.add(l_item);
                        }
                    }
                }

            }
        }

        return ret;
    }

    /**
     * Replaces the content of the first item with the same ID and returns that item, without
     * saving. Returns null when the ID is not positive or no item matches. The content argument
     * must not be null.
     */
    public static ContentsListItemModel updateItemWithContent(ContentModel content) {

        ContentsListItemModel item = null;
        if (content.ID > 0) {
            int idx = 0;
            if (Main.shared().contentsList == null) { Main.shared().contentsList = new ArrayList<ContentsListItemModel>(); }
            else {
                for (ContentsListItemModel l_item : Main.shared().contentsList) {
                    if (l_item.content == null) { idx += 1; continue; }

                    if (l_item.content.ID == content.ID) {
                        item = l_item;
                        break;
                    }
                    idx += 1;
                }

                if (item != null) {
                    item.content = content;
                    Main.shared().contentsList.set(idx, item);
                }
            }
        }
        return item;
    }

    /**
     * Shows a stored item as a preview. It builds a process from the item's content and parent
     * spot, plus loyalty data for loyalty content.
     */
    public static void previewContentsListItem(long contentID) {
        ContentsListItemModel item = ContentsListLogic.findItemWithContentID(contentID);
        CurrentProcessModel process = new CurrentProcessModel();

        if (item != null && item.content != null) {

            process.content = item.content;
            process.spot = new SpotModel(process.content.parentSpotID, process.content.parentSpotType);

            if (item.content.isLoyalty) {
                // Finds the loyalty entry by the content's loyaltyID and attaches it both to the
                // process and to a new loyalty spot on the spot.
                process.loyalty = Main.getLoyaltyPointsItemWithID(item.content.loyaltyID);

                if (process.spot != null) {
                    process.spot.loyaltySpot = new LoyaltySpotModel();
                    process.spot.loyaltySpot.loyalty = process.loyalty;
                }
            }
            // Switches the flow to the preview screen first, then asks ContentLogic to show the
            // content with high priority.
            FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
            ContentLogic.shared().showUserContent(process, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
        }
    }


}
