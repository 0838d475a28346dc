/*
 * Maintains Main's shared list of URL content items, matching items by URL while ignoring case.
 * addItemWithURL inserts new items at the front and calls loadHead on their content.
 * updateItemWithURLContent swaps in content for an item already in the list and may notify through
 * sendNotification, which records the notification time via setItemNotifDate. refreshOutList ages
 * items on each call and drops unpinned ones past the configured maximum, while re-adding or
 * toggling a pin resets the age. Methods that search the list create an empty one when Main's list
 * is null and return without a match.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import com.jalmetix.jalmetixSDK.BSKContentsListItem;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Date;

public class URLContentsListLogic {
	private static final String TAG = URLContentsListLogic.class.getSimpleName();

	
	/**
	 * Of these levels, only NOTIFY_ALWAYS is compared, in updateItemWithURLContent, where it
	 * decides whether the notification throttle is bypassed.
	 */
	public static int NOTIFY_NEVER = 1;
	public static int NOTIFY_NORMAL = 2;
	public static int NOTIFY_ALWAYS = 3;
	
	
	private static URLContentsListLogic instance = null;

	private URLContentsListLogic() {
	}

	public static synchronized URLContentsListLogic shared() {
		if (instance == null) {
			instance = new URLContentsListLogic();
		}

		return instance;
	}

	
	
	// INTERNAL
	public static Boolean addItemWithURL(String url) {
		// Returns true only when a new item was inserted. An existing item just has its age reset
		// and its head reloaded, and false is returned.
		Boolean ret = false;
		
		ContentsListItemModel item = findItemWithURL(url);

		if (item == null) {
			item = new ContentsListItemModel();
			item.urlContent = new URLContentModel();
			item.urlContent.url = url;

			if (Main.shared().urlContentsList == null) {		
				Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
			}

			// An empty URL leaves the new item out of the list, so the method returns false.
			if (item.urlContent != null && !item.urlContent.url.isEmpty()) {

				Main.shared().urlContentsList.add(0, item);
				
				// The delegate is called only if it implements the method with a
				// BSKContentsListItem parameter, and it gets the converted item.
				if (Main.hasBSKDelegateMethod("BSK_URLContentsListItem_Added", new Class[]{BSKContentsListItem.class})) {
					JalmetixSDK.shared().delegate.BSK_URLContentsListItem_Added(item.objBSKContentsListItem());
				}
				
				
				// update
				item.out_counter = 0;
				// The item is inserted before its head is loaded, since updateItemWithURLContent
				// only updates items already in the list.
				item.urlContent.loadHead();
				ret = true;
			}
			
		} else {
			// update
			item.out_counter = 0;
			item.urlContent.loadHead();
		}
		
		
		return ret;

	}
	
	
	/**
	 * Each call counts one more round since the item was last added. With a maximum of 3, an item
	 * not re-added is removed on the 4th call. Pinned items keep counting but are never removed,
	 * and the list is saved only when something was removed.
	 */
	public static void refreshOutList() {
		
		if (Main.shared().urlContentsList == null) { 
			Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
			return;					
		}
		
		DebugLog.i("RefreshOutList");

		// idx follows each item's position, so to_remove ends up holding ascending indices.
		int idx = 0;
		ArrayList<Integer> to_remove = new ArrayList<Integer>();
		for (ContentsListItemModel l_item : Main.shared().urlContentsList) {
			
			l_item.out_counter = l_item.out_counter + 1;
			DebugLog.i("url_item out_counter: " + l_item.out_counter);
			
			if (l_item.out_counter <= WLSConfig.BSKPHYSICAL_WEB_OUT_COUNTER_MAX || l_item.isPinned == true) {
				idx = idx + 1;
				continue;
			}
			

			
			to_remove.add(idx);
			
			idx = idx + 1;
		}
		
		if (to_remove.size() > 0) {
			
			// remove from the highest index down so earlier removals don't shift the rest
			for (int k = to_remove.size() - 1; k >= 0; k--) {
				// intValue() selects remove(int); passing the Integer would call remove(Object)
				// and search for an equal element instead.
				Main.shared().urlContentsList.remove(to_remove.get(k).intValue());
			}
			
			Main.saveOfflineURLContentsList();
		}
	}
	
	


	/**
	 * Skips items without content or a title. The throttle measures the time since notifDate
	 * against NOTIFICATION_BLOCK_TIME in seconds: with 60, a notification 30 s ago gives 30000 <=
	 * 60000 and is suppressed. always=true ignores notifDate.
	 */
	public static void sendNotification(ContentsListItemModel item, Boolean always) {
		if (item.urlContent == null || item.urlContent.title == null) {			// no url content
			return;
		}
		
		Date date = item.notifDate;
		
		if (always == true) {
			date = null;
		}
		
		boolean should_notify = true;
		Date now = new Date();
		
		long notif_block_time = Main.shared().NOTIFICATION_BLOCK_TIME;
		
		
		if (date != null) {	
			if ((now.getTime() - date.getTime()) <= (1000 * notif_block_time)) {
				should_notify = false;				
			}
		}

		if (should_notify) {
			
			DebugLog.i("Should send notification");
			
			
			// Builds "title (url)", or just the URL when the title is empty.
			String msg = (item.urlContent.title.isEmpty() ? "" : item.urlContent.title+" (") + item.urlContent.url + 
						(item.urlContent.title.isEmpty() ? "" : ")");
			
			// The system notification is posted only in background mode "all".
			if (Main.isBackgroundModeAll()) {

				// do regular notification via android notification system 
				Base.postNotification(msg, false, 0L, true, false, item.urlContent.url);

			}		

			// The notification date is updated even when no system notification was posted, so the
			// throttle window restarts either way.
			URLContentsListLogic.setItemNotifDate(now, item.urlContent.url);
		}
	}

	// protocol helpers
	public static void removeItemWithURL(String url) {
		
		// Removes only the first case-insensitive match and saves only when one was found.
		if (url == null || url.isEmpty()) {
			return;
		}
		
		
		ContentsListItemModel item = null;
		
		if (Main.shared().urlContentsList == null) { 
			Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
			return;					
		}
		
		int idx = 0;

		for (ContentsListItemModel l_item : Main.shared().urlContentsList) {
			
			if (l_item.urlContent == null) {
				continue;
			}
			
			
			if (l_item.urlContent.url.equalsIgnoreCase(url)) {
				item = l_item; 
				break; 
			}
			idx = idx + 1;
		}
		
		
		if (item != null) { 
			Main.shared().urlContentsList.remove(item);
			
			Main.saveOfflineURLContentsList();
		}
	}
	

	public static void setItemNotifDate(Date date, String url) {

		if (url == null || url.isEmpty()) {
			return;
		}
		
		
		ContentsListItemModel item = null;
		
		
		if (Main.shared().urlContentsList == null) { 
			Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
			return;
		}

		
		
		int idx = 0;
		for (ContentsListItemModel l_item : Main.shared().urlContentsList) {
			
			
			// Skipped items still advance idx, so idx equals the matched item's position for the
			// set below.
			if (l_item.urlContent == null || l_item.urlContent.url == null) {
				idx += 1;
				continue;
			}
			
			if (l_item.urlContent.url.equalsIgnoreCase(url)) {
				item = l_item; 
				break; 
			}
			
			idx += 1;
		}
		
		if (item != null) {
			item.notifDate = date;
			Main.shared().urlContentsList.set(idx, item);

			Main.saveOfflineURLContentsList();
		}		
	}
	
	/**
	 * Returns the first item whose URL equals the argument ignoring case, or null for a null or
	 * empty URL or when nothing matches.
	 */
	public static ContentsListItemModel findItemWithURL(String url) {
		ContentsListItemModel ret = null;
		
		
		if (url == null || url.isEmpty()) {
			return ret;
		}
		
		if (Main.shared().urlContentsList == null) { 
			Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
			return ret;
		}
		

		for (ContentsListItemModel l_item : Main.shared().urlContentsList) {

			if (l_item.urlContent != null && l_item.urlContent.url.equalsIgnoreCase(url)) {		
				ret = l_item; break; 
			}
		}
		
		
		
		
		return ret;
	}
	
	/**
	 * Replaces the matched item's content object and returns the item, or null when the URL is not
	 * listed. notify is NOTIFY_NORMAL, so the throttle applies. The list is saved here only
	 * through setItemNotifDate when a notification goes out.
	 */
	public static ContentsListItemModel updateItemWithURLContent(URLContentModel urlContent) {
		ContentsListItemModel ret = null;
		
		if (urlContent == null || urlContent.url == null || urlContent.url.isEmpty()) {
			return ret;
		}
		
		if (Main.shared().urlContentsList == null) { 
			Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
			return ret;
		}
		
		ContentsListItemModel item = null;
		int idx = 0;
		
		for (ContentsListItemModel l_item : Main.shared().urlContentsList) {
		
			
			if (l_item.urlContent == null) {
				idx += 1;
				continue;
			}
			
			if (l_item.urlContent.url.equalsIgnoreCase(urlContent.url)) {
				item = l_item;
				break;
			}
			
			idx += 1;
		}
		
		if (item != null) {
			
			int notify = NOTIFY_NORMAL;
			
			item.urlContent = urlContent; 
			
			Main.shared().urlContentsList.set(idx, item); 
			
			ret = item;
			sendNotification(item, notify == NOTIFY_ALWAYS);	
		}
		
		
		return ret;
	}
	
	/**
	 * Flips the pin, resets the age, saves, and mirrors the change into My Contents. Returns the
	 * new pin state, or false when the URL is not found.
	 */
	public static Boolean toggleItemPinned(String url) {
		Boolean ret = false;

		if (url == null || url.isEmpty()) {
			return ret;
		}
		
		if (Main.shared().urlContentsList == null) { 
			Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
			return ret;
		}

		ContentsListItemModel item = null;
		int idx = 0;

		for (ContentsListItemModel l_item : Main.shared().urlContentsList) {
			
			if (l_item.urlContent == null) {
				idx += 1;
				continue;
			}
			
			if (l_item.urlContent.url.equalsIgnoreCase(url)) {item = l_item; break; }
			idx += 1;
		}
		
		if (item != null) {
			
			item.isPinned = !item.isPinned;
			
			item.out_counter = 0;
			
			Main.shared().urlContentsList.set(idx, item); 
			
			Main.saveOfflineURLContentsList();
			
			if (item.isPinned) {
				Main.addMyContentsItem(item);
			} else {
				Main.removeMyContentsItem(item);
			}
			
			ret = item.isPinned;
		}
		
		
		return ret;
		
	}
	
	/**
	 * Sets the flag and saves, but leaves out_counter and the My Contents list unchanged.
	 */
	public static void setItemPinned(Boolean pinned, String url) {
		if (url == null || url.isEmpty()) {
			return;
		}
		
		if (Main.shared().urlContentsList == null) { 
			Main.shared().urlContentsList = new ArrayList<ContentsListItemModel>();
			return;
		}

		ContentsListItemModel item = null;
		int idx = 0;

		for (ContentsListItemModel l_item : Main.shared().urlContentsList) {
			
			
			if (l_item.urlContent == null) {
				idx += 1;
				continue;
			}
			
			if (l_item.urlContent.url.equalsIgnoreCase(url)) {item = l_item; break;}
			idx += 1;
		}
		
		if (item != null) {
			
			item.isPinned = pinned;
			Main.shared().urlContentsList.set(idx, item); 
			
			Main.saveOfflineURLContentsList();
		}
		
	}
	
	/**
	 * For a listed URL, stores its content as current, marks the preview screen and segues there;
	 * an unknown URL does nothing.
	 */
	public static void previewURLContentsListItem(String url) {
		ContentsListItemModel item = findItemWithURL(url);
		
		if (item != null && item.urlContent != null) {
			Main.shared().currentURLContent = item.urlContent;

			FlowLogic.shared().current_screen = FlowLogic.CURRENT_SCREEN_PREVIEW;
			
			((MainActivity) FlowLogic.shared().mainActivityDelegate).segueToURLContent();
						
			
		}
	}
}
