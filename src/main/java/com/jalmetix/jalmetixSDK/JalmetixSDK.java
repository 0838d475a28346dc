/*
 * Static facade over the SDK's shared state and logic singletons: its setters write straight into
 * fields of Main.shared() and WLSConfig, and its actions hand work to FlowLogic, ContentLogic, the
 * list logics, BarcodesLogic and APILogic. Screens are opened in two steps: a show* method asks
 * the host delegate to segue, and a matching get*Fragment method builds the fragment from the
 * current process or URL content. Content-list methods take the public list-item and content
 * types, look up the stored model by content ID or URL, and act only when a matching model is
 * found. Profile methods update the shared profile, save it locally and then trigger device
 * registration.
 */
package com.jalmetix.jalmetixSDK;

import android.app.Fragment;

import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.BarcodeScanFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_url;
import com.jalmetix.jalmetixSDK.sdk.interfaces.MainActivityDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.BarcodesLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.URLContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyModel;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class JalmetixSDK {

	/**
	 * Created lazily by shared(); every other member is static, so this object mainly carries the
	 * delegate field.
	 */
	private static JalmetixSDK instance = null;
	public BSKDelegate delegate = null;

	/**
	 * Valid gender codes; setUserProfile treats only values from 1 to 2 as a gender.
	 */
	public static int BSKPROFILE_GENDER_MALE = 1;
	public static int BSKPROFILE_GENDER_FEMALE = 2;

	//Constructor
	private JalmetixSDK() {}
	/**
	 * Synchronized so two threads calling this first at the same time cannot each create an
	 * instance.
	 */
	public static synchronized JalmetixSDK shared() {
		if (instance == null) {
			instance = new JalmetixSDK();
		}
		return instance;
	}

	public static Boolean isDebugMode() { return Main.shared().debugMode; }
	public static void setDebugMode(Boolean t) { Main.shared().debugMode = t; }

	public static void setAppName(String app_name) { WLSConfig.BSK_APP_NAME = app_name; }
	public static void setShowNotifications(Boolean t) { Main.shared().showNotifications = t; }
	public static void setCollectAnalytics(Boolean t) { Main.shared().collectAnalytics = t; }
	public static void setRangeWifis(Boolean t) { Main.shared().rangeWifis = t; }
	public static void setRangePhysicalWebURLs(Boolean t) { Main.shared().rangePhysicalWebURLs = t; }

	public static void setDoNotDisturbMode(Boolean t) { Main.setDoNotDisturbMode(t); }
	public static Boolean isDoNotDisturbMode() { return Main.isDontDisturbMode(); }

	public static ArrayList<Integer> getSelectedCategories() { return Main.shared().selectedCategories; }
	public static Boolean isSelectedCategory(Integer idx) { return Main.isSelectedCategory(idx); }
	public static void setSelectedCategories(ArrayList<Integer> selCats) { Main.setSelectedCategories(selCats); }

	public static void setShowHeaderPinBtn(Boolean t) { Main.shared().showHeaderPinButton = t; }
	public static void setShowHeaderMenuBtn(Boolean t) { Main.shared().showHeaderMenuButton = t; }
	public static void setShowHeadeShareBtn(Boolean t) { Main.shared().showHeaderShareButton = t; }

	public static void setAutoCommunicationStates(Boolean t) { Main.shared().autoCommunicationStates = t; }

	/**
	 * The key is stored before welcomeFlow runs, so it is already set when the flow starts.
	 */
	public static void initWithAPIKey(String api_key) {
		Main.shared().wlsApiKey = api_key;
		FlowLogic.shared().welcomeFlow();
	}

	/**
	 * True selects the base screen and false the list screen; no other screen is reachable from
	 * here.
	 */
	public static void setNearbyMode(Boolean t) {
		if (t) {
			FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_BASE);
		}
		else {
			FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LIST);
		}
	}

	public static void showCurrentContentView(MainActivityDelegate host) {
		host.segueToContent();
	}
	/**
	 * Returns null unless a current process with content exists; isContentSwitching is set before
	 * the themed fragment is built.
	 */
	public static Fragment getCurrentContentFragment() {
		Fragment fragment = null;
		if (Main.shared().currentProcess != null && Main.shared().currentProcess.content != null) {
			FlowLogic.shared().isContentSwitching = true;
			fragment = (ThemeFragmentBase) Main.getThemeContentFragment();
		}
		return fragment;
	}

	public static void showCurrentURLContentView(MainActivityDelegate host) {
		host.segueToURLContent();
	}
	/**
	 * Needs a current URL content with a non-null, non-empty url, otherwise returns null.
	 */
	public static Fragment getCurrentURLContentFragment() {
		Fragment fragment = null;
		if (Main.shared().currentURLContent != null && Main.shared().currentURLContent.url != null && !Main.shared().currentURLContent.url.isEmpty()) {
			fragment = new ThemeFragment_url();
		}
		return fragment;
	}

	public static Boolean handleScannedBarcodeWithCode(String code) { return BarcodesLogic.shared().didDetermineBarcode(code); }

	public static void showBarcodeScannerView(MainActivityDelegate host) {
		host.segueToBarcodeScanner();
	}
	public static Fragment getBarcodeScannerFragment() {
		return new BarcodeScanFragment();
	}

	/**
	 * URL items are previewed only when a stored item with a URL is found. Other items are looked
	 * up by content ID, and the stored content plus its loyalty entry become a new process. The
	 * screen is set to preview before showUserContent is called at high priority. A null item, or
	 * an ID with no match, does nothing.
	 */
	public static void contentListItem_prepareView(BSKContentsListItem item) {
		CurrentProcessModel process = new CurrentProcessModel();

		if (item != null) {

			if (item.isURLContent()) {
				ContentsListItemModel bap_item = URLContentsListLogic.findItemWithURL(item.urlContent.url);
				if (bap_item != null && bap_item.urlContent != null && bap_item.urlContent.url != null) {
					URLContentsListLogic.previewURLContentsListItem(item.urlContent.url);
				} 
			} 
			else {

				ContentsListItemModel bap_item = ContentsListLogic.findItemWithContentID(item.content.ID);
				if (bap_item != null && bap_item.content != null) {
					process.content = bap_item.content;
					process.loyalty = Main.getLoyaltyPointsItemWithID(bap_item.content.loyaltyID);
					FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
					ContentLogic.shared().showUserContent(process, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
				}
			}

		}

	}

	/**
	 * content must be non-null because its ID is read directly; a stored item without content also
	 * yields null.
	 */
	public static BSKContentsListItem contentsListItem_findForContent(BSKContent content) {
		ContentsListItemModel bap_item = ContentsListLogic.findItemWithContentID(content.ID);
		return (bap_item != null && bap_item.content != null) ? bap_item.objBSKContentsListItem() : null;
	}

	public static BSKContentsListItem contentsListItem_findForURL(String url) {
		ContentsListItemModel bap_item = URLContentsListLogic.findItemWithURL(url);
		return (bap_item != null && bap_item.urlContent != null) ? bap_item.objBSKContentsListItem() : null;
	}

	/**
	 * The venue comes from the stored item's content user, not from the content passed in; any
	 * missing link gives null.
	 */
	public static BSKVenue contentsListItem_getVenue(BSKContent content) {
		BSKVenue venue = null;
		if (content != null) {
			ContentsListItemModel bap_item = ContentsListLogic.findItemWithContentID(content.ID);
			if (bap_item != null && bap_item.content != null && bap_item.content.user != null) {
				venue = bap_item.content.user.objBSKVenue();
			} 
		}
		return venue;
	}

	/**
	 * Returns false for a null item or a missing payload, otherwise whatever the list logic
	 * reports for the toggle.
	 */
	public static Boolean contentsListItem_togglePinned(BSKContentsListItem item) {
		if (item == null) return false;
		if (item.isURLContent()) {
			if (item.urlContent == null) {
				return false;
			}
			return URLContentsListLogic.toggleItemPinned(item.urlContent.url);
		} 
		else {
			if (item.content == null) {
				return false;
			}
			return ContentsListLogic.toggleItemPinned(item.content.ID);
		}

	}

	/**
	 * Null items and items without a payload are ignored without an error.
	 */
	public static void contentsListItem_remove(BSKContentsListItem item) {
		if (item != null) {
			if (item.isURLContent()) {
				if (item.urlContent != null) {
					URLContentsListLogic.removeItemWithURL(item.urlContent.url);
				}
			}
			else {
				if (item.content != null) {
					ContentsListLogic.removeItemWithContentID(item.content.ID);
				}
			}
		}
	}

	public static ArrayList<BSKContentsListItem> getPinnedContentsListItems() {
		return Main.BSK_PinnedContentsListItems();
	}
	public static ArrayList<BSKContentsListItem> getAllContentsListItems() {
		return Main.BSK_AllContentsListItems();
	}
	public static ArrayList<BSKContentsListItem> getLoyaltyContentsListItems() {
		return Main.BSK_LoyaltyContentsListItems();
	}
	public static ArrayList<BSKContentsListItem> getURLContentsListItems() {
		return Main.BSK_URLContentsListItems();
	}


	/**
	 * A loyaltyID of 0 or below means the content has no loyalty entry, so null is returned
	 * without a lookup.
	 */
	public static BSKLoyalty getLoyaltyForContent(BSKContent content) {
		BSKLoyalty loyalty = null;
		if (content != null) {
			if (content.loyaltyID > 0) {
				LoyaltyModel loyaltyModel = Main.getLoyaltyPointsItemWithID(content.loyaltyID);
				if (loyaltyModel != null) {
					loyalty = loyaltyModel.objBSKLoyalty();
				}
			}
		}
		return loyalty;
	}

	/**
	 * Years before 1900 or after the current year become 0, which clears birthDate. For example,
	 * 1985 is parsed as "1985" with a US-locale "yyyy" pattern, giving January 1, 1985. A parse
	 * failure leaves birthDate unchanged.
	 */
	public static void setUserProfile(int gender, int year, ArrayList<Integer> selectedCategories) {
		if (year < 1900) year = 0;
		else if (year > Calendar.getInstance().get(Calendar.YEAR)) year = 0;

		if (year > 0) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy", Locale.US);
			try {
				if (Main.shared().currentProfile == null) Main.shared().currentProfile = new ProfileModel();
				Main.shared().currentProfile.birthDate = formatter.parse(String.valueOf(year));
			} 
			catch (ParseException e) {}
		} 
		else {
			if (Main.shared().currentProfile == null) Main.shared().currentProfile = new ProfileModel();
			Main.shared().currentProfile.birthDate = null;
		}

		// A gender outside 1..2, for example 0, still changes birthDate in memory, but nothing is
		// saved, categories are not set and no registration happens.
		if (gender >= BSKPROFILE_GENDER_MALE && gender <= BSKPROFILE_GENDER_FEMALE) {
			Main.shared().currentProfile.gender = gender;

			Main.saveLocalProfile();
			Main.setSelectedCategories(selectedCategories);

			// Runs last, so registration sees the saved profile and the new categories.
			FlowLogic.shared().registerDevice();
		}
	}
	/**
	 * Creates the profile if needed and saves it before registering, unlike setUserProfile, which
	 * registers through FlowLogic.
	 */
	public static void registerUser(String firstName, String lastName, String email) {
		if (Main.shared().currentProfile == null) Main.shared().currentProfile = new ProfileModel();
		Main.shared().currentProfile.name = firstName;
		Main.shared().currentProfile.surname = lastName;
		Main.shared().currentProfile.email = email;
		Main.saveLocalProfile();
		APILogic.shared().registerDevice();
	}
	/**
	 * Does nothing when there is no profile; gender and birthDate are kept and only the identity
	 * fields are cleared.
	 */
	public static void signOutUser() {
		if (Main.shared().currentProfile != null) {
			Main.shared().currentProfile.name = null;
			Main.shared().currentProfile.surname = null;
			Main.shared().currentProfile.email = null;
			Main.saveLocalProfile();
		}
	}


	public static void triggerCampaignWithID(long campaign_id) {
		APILogic.shared().getCampaign(campaign_id);
	}

	/**
	 * An item already in the local list is shown by recording its ID and selecting menu item 3 for
	 * loyalty content, or 1 otherwise. This happens only when a main activity delegate is set.
	 * Unknown IDs are fetched from the API instead.
	 */
	public static void triggerContentWithID(long content_id) {
		ContentsListItemModel item = ContentsListLogic.findItemWithContentID(content_id);
		if (item != null && item.content != null) {
			Main.shared().contentFromID = item.content.ID;
			if (FlowLogic.shared().mainActivityDelegate != null) {
				if (item.content.isLoyalty) FlowLogic.shared().mainActivityDelegate.selectMenuItem(3);
				else FlowLogic.shared().mainActivityDelegate.selectMenuItem(1);
			}
		} 
		else {
			APILogic.shared().getContent(content_id);
		}
	}

}
