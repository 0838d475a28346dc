/*
 * Hosts the SDK's main screen, swapping fragments into content_frame according to a sidebar index,
 * notification extras and the state kept in the FlowLogic.shared() and Main.shared() singletons.
 * onCreate registers the activity as FlowLogic's mainActivityDelegate, so logic classes can call
 * its segue, switch and select methods later. When WLSConfig.BSKIS_SDK is false it also builds a
 * left SlidingMenu sidebar and handles routes from VIEW intents. Many actions branch on that flag:
 * in SDK mode they go to JalmetixSDK's delegate if it has the named method, otherwise they are
 * handled locally. current_screen, sidebarCurrentItem, currentFragment and orientationChangingFlag
 * tie the back button, rotation handling and screen selection together.
 */
package com.jalmetix.jalmetixSDK.sdk.activities;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.BSKContentsListItem;
import com.jalmetix.jalmetixSDK.BSKURLContent;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.AllOffersFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.BarcodeScanFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.LoadingFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.LoyaltiesFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.MyOffersFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.NearbyMapFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.NoContentFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.SettingsProfileFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.SidebarFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.fragments.URLsFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.UrlDisplayFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.WelcomeFragment;
import com.jalmetix.jalmetixSDK.sdk.fragments.themes.ThemeFragment_url;
import com.jalmetix.jalmetixSDK.sdk.interfaces.MainActivityDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.URLContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.mustafaferhan.debuglog.DebugLog;

public class MainActivity extends BaseActivity implements MainActivityDelegate{
	
	/**
	 * Set only by switchContent, and cleared by backToBase and segueToNoContent; refreshContent
	 * forwards to it, so after a reset refreshing does nothing.
	 */
	private ThemeFragmentBase _currentContentFragment;
	/**
	 * Stays null in SDK mode because onCreate builds it only in the other branch, so every use
	 * null-checks it.
	 */
	private SlidingMenu _sidebar;
	private SidebarFragment _sidebarFragment;
	/**
	 * The last fragment placed in content_frame by switchFragment or selectMenuItem, mirrored into
	 * FlowLogic.shared().currentFragment.
	 */
	private Fragment _currentFragment = null;	
	/**
	 * Last index passed to selectMenuItem, -1 before any selection; written to the saved state
	 * under "menuItemIdx".
	 */
	private int _menuItemIdx = -1;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the activity,
	 * which is the main thread.
	 */
	public Handler mainHandler = new Handler ();

	/**
	 * 	Data Save
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putInt("menuItemIdx", this._menuItemIdx);
		Log.i("", "onSaveInstanceState");
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	    super.onActivityResult(requestCode, resultCode, data);  
	    DebugLog.i("LOG: main onActivityResult");
	    
	    // Results are passed on to whatever fragment currently fills content_frame; before the
	    // first swap there is none and the result stops here.
	    if (this._currentFragment != null){
	    	this._currentFragment.onActivityResult(requestCode, resultCode, data);
	    }
	}
	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        DebugLog.i("L2: MainActivity onCreate");
        
        // The layout supplies the R.id.content_frame container that every fragment swap in this
        // class replaces.
        setContentView(R.layout.content_frame);
        
        // Set before newIntent and the sidebar setup run, so logic triggered further down already
        // calls back into this instance; a newer instance overwrites it.
        FlowLogic.shared().mainActivityDelegate = this;
        // Only a referrer named in the intent counts: Activity.getReferrer also names the launcher.
        Main.shared().intentReferrer = Base.getReferrerCompatible(this);
        
        // SDK mode only records notification extras and informs the delegate; no sidebar is built,
        // no screen is chosen and the index returned by newIntent is dropped.
        if(WLSConfig.BSKIS_SDK){
            Intent intent = this.getIntent();
            if(intent != null && intent.hasExtra("contentID") || intent.hasExtra("url")){
                newIntent(this.getIntent());
            }
        }else{
            // ON START:
            if(FlowLogic.shared().orientationChangingFlag == FlowLogic.ORIENTATION_CHANGING_STATE_NONE){
                FlowLogic.shared().current_screen = FlowLogic.CURRENT_SCREEN_LOADING;
                
                Intent intent = this.getIntent();
                if(intent != null && intent.hasExtra("contentID") || intent.hasExtra("url")){
                    // Stored so a later selectSameMenuItem opens it: for example, contentID 42
                    // with isLoyalty true yields 3, which selectMenuItem maps to
                    // LoyaltiesFragment.
                    FlowLogic.shared().sidebarCurrentItem = newIntent(intent);
                }
            }
    		
    		/**
    		 * Sidebar setup
    		 */
    		
    		this._sidebar = new SlidingMenu(this);
    	    // The menu slides in from the left with a 15-pixel shadow. The content keeps 150
    	    // pixels visible while the menu is open, and fades by 0.35 as it moves.
    	    this._sidebar.setMode(SlidingMenu.LEFT);
    	    this._sidebar.setShadowWidth(15);
    	    this._sidebar.setShadowDrawable(R.drawable.shadow);
    	    this._sidebar.setBehindOffset(150);
    	    this._sidebar.setFadeDegree(0.35f);
    	    this._sidebar.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
    	    this._sidebar.setMenu(R.layout.menu_frame);
    	    
    	    this._sidebarFragment = new SidebarFragment();
    	    // The same SidebarFragment hears both open and close events of the menu it is placed
    	    // into.
    	    this._sidebar.setOnOpenListener(this._sidebarFragment);
    	    this._sidebar.setOnCloseListener(this._sidebarFragment);
    	    
    	    this.getFragmentManager().beginTransaction()
            	.replace(R.id.menu_frame, this._sidebarFragment)
            	.commit();
    	    
    	    // Fullscreen touch mode lets a swipe anywhere over the content open the menu, not only
    	    // from the edge.
    	    this._sidebar.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

    		Intent intent = this.getIntent();
    		if (intent != null) {
    			String action = intent.getAction();
    			// With the universal_links module, a VIEW intent's URI path is handed unchanged to
    			// Main.handleRoute; a null or empty path is ignored.
    			if (Main.hasModule("universal_links")) {
    				if (action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
    					Uri uri = intent.getData();
    					if (uri != null && !uri.getPath().isEmpty()) {
    						Main.handleRoute(uri.getPath());
    					}
    				}
    			}
    		}
    	}
    }
	
	
	/**
	 * Does nothing in SDK mode, where _sidebar is null.
	 */
	public void sidebarToggle(){
		if(this._sidebar != null){
			this._sidebar.toggle();
		}
	}
	
	public SlidingMenu getSidebar(){
		return this._sidebar;
	}

	/**
	 * Wires the backBtn found in the given view only when the header menu button is enabled; if
	 * that view lacks the button, nothing is attached.
	 */
	public void registerSidebarBtn(View rootView){
		if(Main.shared().showHeaderMenuButton){
			ImageButton backbtn = (ImageButton)rootView.findViewById(R.id.backBtn);
			if(backbtn != null){
				backbtn.setOnTouchListener(new View.OnTouchListener() {
					@Override
				    public boolean onTouch(View v, MotionEvent event) {
				        switch (event.getAction()) {
				            // The action runs on touch-down, not on release, and dims the button
				            // to half alpha while it is held.
				            case MotionEvent.ACTION_DOWN:
				            	v.setAlpha(0.5f);
				            	if(WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayMenu")){
				            		JalmetixSDK.shared().delegate.BSK_ShouldDisplayMenu();
				            	}else if(!WLSConfig.BSKIS_SDK){
				            		MainActivity.this.sidebarToggle();
				            	}

				                break;
	
				            // Any other touch action, including up and cancel, restores full
				            // alpha.
				            default:
				            	//set alpha back to normal
				            	v.setAlpha(1);
				                break;
				        }
				        // Returning false leaves the event unconsumed, so the view's own click and
				        // press handling still runs.
				        return false;
				    }
				});
			}
		}
		
	}
	
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent (intent);
		DebugLog.i("L2: onNewIntent");
		int itemidx = newIntent(intent);
		this.selectMenuItem(itemidx);
    }
	
	/**
	 * Turns launch extras into a sidebar index: a nonzero contentID wins over url and gives 1 (3
	 * if isLoyalty), a non-empty url gives 6, anything else gives 0. The id or URL is left in
	 * Main.shared() for the fragments to pick up.
	 */
	public int newIntent(Intent intent){
        long intentContentID = intent.getLongExtra("contentID", 0);
        Boolean intentIsLoyalty = intent.getBooleanExtra("isLoyalty", false);
        Boolean intentIsBeaconTriggered = intent.getBooleanExtra("isBeaconTriggered", false);
        Boolean intentIsGeofenceTriggered =  intent.getBooleanExtra("isGeofenceTriggered", false);
        String urlFromNotification = intent.getStringExtra("url");
        
        DebugLog.i("L2: newIntent");
        
        int itemidx = 0;
        // The getLongExtra default of 0 means an id of 0 is treated the same as no id.
        if(intentContentID != 0){
        	DebugLog.i("SHOWING CONTENT FROM NOTIFICATION: id= " + intentContentID);
            
            Main.shared().contentFromID = intentContentID;
            
            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayContentFromNotification", BSKContent.class)){
            	ContentsListItemModel contentItem = ContentsListLogic.findItemWithContentID(intentContentID);

            	// The delegate is told only when the id matches an item already held by
            	// ContentsListLogic and that item carries content.
            	if(contentItem != null){
            		BSKContentsListItem bskItem = contentItem.objBSKContentsListItem();
            		if(bskItem != null && bskItem.content != null){
            			JalmetixSDK.shared().delegate.BSK_ShouldDisplayContentFromNotification(bskItem.content);
            		}
            	}
            }
            
            
            if(intentIsLoyalty){
            	itemidx = 3;
            }else{
            	itemidx = 1;
            }
        }else if(urlFromNotification != null && !urlFromNotification.isEmpty()){
        	DebugLog.i("SHOWING CONTENT FROM URL: "  + urlFromNotification);
    		
    		Main.shared().contentFromURL = urlFromNotification;
    		
    		if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayURLFromNotification", BSKURLContent.class)){
            	// The URL is matched the same way through URLContentsListLogic; unmatched URLs
            	// still select index 6.
            	ContentsListItemModel contentItem = URLContentsListLogic.findItemWithURL(urlFromNotification);

            	if(contentItem != null){
            		BSKContentsListItem bskItem = contentItem.objBSKContentsListItem();
            		if(bskItem != null && bskItem.urlContent != null){
            			JalmetixSDK.shared().delegate.BSK_ShouldDisplayURLFromNotification(bskItem.urlContent);
            		}
            	}
            }
        	
    		itemidx = 6;
    	}
        
        return itemidx;
	}
	
	
	@Override
	public void onBackPressed(){
		DebugLog.i("L2: onBackPressed: " + FlowLogic.shared().current_screen);
		
		// When a referrer was recorded at creation, back closes the activity at once. This branch
		// is the only place where back finishes it, because super.onBackPressed is never called.
		if (Main.shared().intentReferrer != null) {
			finish();
		} else {
			
		
			/**
			 * Overriding back button event
			 */
			
			Boolean backHandled = false;
	
			// Content and preview screens first let the shown fragment consume back: a URL page
			// steps back in its history, labeled content steps back, or a registered CTA listener
			// reacts.
			if(FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT || FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW){
				if(FlowLogic.shared().currentFragment != null){
					// URL content Back Button
					if(FlowLogic.shared().currentFragment.getClass().getSimpleName().equalsIgnoreCase("urldisplayfragment")){
						UrlDisplayFragment displayF = ((UrlDisplayFragment)FlowLogic.shared().currentFragment);
						displayF.goBack();
						backHandled = true;
					}else if(Main.shared().currentProcess != null && Main.shared().currentProcess.isLabeledContent){
						ThemeFragmentBase contentF = ((ThemeFragmentBase)FlowLogic.shared().currentFragment);
						contentF.goBack();
						backHandled = true;
					}else if (FlowLogic.shared().ctaBackPressedListener != null) {
						FlowLogic.shared().ctaBackPressedListener.onBackPressed();
						backHandled = true;
					}
				}
			}
			
			if(!backHandled){
				// Top-level screens toggle the sidebar on back instead of leaving, and do nothing
				// in SDK mode.
				if(FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_BASE || 
						FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_LIST || 
						FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_SETTINGS){
					if (this._sidebar != null){ this._sidebar.toggle();}
				}else if(FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW){
					// An unhandled back from a preview reopens the last sidebar screen as a fresh
					// fragment.
					this.selectSameMenuItem();
				}else if(FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_LOADING || 
						FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_WELCOME){
					
					// On loading or welcome screens, back asks the loading delegate to proceed.
					if (FlowLogic.shared().loadingDelegate != null) {
						FlowLogic.shared().loadingDelegate.go();
					}
				}else{
					backToBase();
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	
	    DebugLog.i("L2: MainActivity onResume => " + FlowLogic.shared().orientationChangingFlag);
	    
	    if(FlowLogic.shared().orientationChangingFlag == FlowLogic.ORIENTATION_CHANGING_STATE_NONE){
	    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        if(Main.shared().contentFromID == 0){
	        }
	    }else{
	    	int orchange = FlowLogic.shared().orientationChangingFlag;
	        if(orchange == FlowLogic.ORIENTATION_CHANGING_STATE_CONTENT){
	            ContentLogic.shared().showCurrentContent();
	        }else if(orchange == FlowLogic.ORIENTATION_CHANGING_STATE_LIST){
	            this.selectSameMenuItem();
	        }else if(orchange == FlowLogic.ORIENTATION_CHANGING_STATE_BASE){
	            this.backToBase();
	        }else if(orchange == FlowLogic.ORIENTATION_CHANGING_STATE_ACTION){
	            // DO NOTHING
	        }
	        FlowLogic.shared().orientationChangingFlag = FlowLogic.ORIENTATION_CHANGING_STATE_NONE;
	    }
	}

    
    /**
     * Uses commitAllowingStateLoss so a swap requested after onSaveInstanceState does not throw;
     * that swap may be lost if the activity is restored. Unlike selectMenuItem it leaves
     * sidebarCurrentItem alone, so back and selectSameMenuItem return to the prior list.
     */
    private void switchFragment(Fragment fr){
		this.getFragmentManager().beginTransaction()
			.setCustomAnimations(R.animator.fadein_fragment, R.animator.fadeout_fragment)
			.replace(R.id.content_frame, fr)
			.commitAllowingStateLoss();
		
		DebugLog.i("L4: switchFragment: " + this._currentFragment + " => " + fr);
		
		this._currentFragment = fr;
		FlowLogic.shared().currentFragment = this._currentFragment;
	}
	
	public void selectSameMenuItem(){
		DebugLog.i("Log: selectsamemenuitem");
		// Re-creates a new fragment for the stored index instead of restoring the old one.
		this.selectMenuItem(FlowLogic.shared().sidebarCurrentItem);
	}
	
	@Override
	public void selectMenuItem(int idx){
		
		this._menuItemIdx = idx;
		Fragment newFragment = null;
		
		switch(idx){
			case -1:
				newFragment = new LoadingFragment();
				break;
			case 0:
				newFragment = new WelcomeFragment();
				break;
			case 1:
				newFragment = new AllOffersFragment();
				break;
			case 2:
				newFragment = new MyOffersFragment();
				break;
			case 3:
				newFragment = new LoyaltiesFragment();
				break;
			case 4:
				newFragment = new SettingsProfileFragment();
				break;
			case 5:
				newFragment = new BarcodeScanFragment();
				break;
			case 6:
				newFragment = new URLsFragment();
				break;
			case 7:
				newFragment = new UrlDisplayFragment();
				break;
			case 8:
				if(Main.hasModule("g_map") || Main.hasModule("indoor_maps")){
					newFragment = new NearbyMapFragment();
				}
				break;
		}
		
		// The isDestroyed check keeps a late call from committing a transaction on a finished
		// activity.
		if(newFragment != null && isDestroyed() == false){
			FlowLogic.shared().sidebarCurrentItem = idx;

			this.getFragmentManager().beginTransaction()
		      .replace(R.id.content_frame, newFragment)
		      .commitAllowingStateLoss();
			
			this._currentFragment = newFragment;
			FlowLogic.shared().currentFragment = this._currentFragment;
			
			if(this._sidebar != null){this._sidebar.showContent();}
		}
		
		
	}
	
	
	
	@Override
	public void switchContent(){
		if(!Main.isBackgroundModeAll()){
			if(Main.shared().currentProcess != null){
				if(Main.shared().currentProcess.content != null){
					DebugLog.i("L4: switchContent");
					FlowLogic.shared().isContentSwitching = true;
					this._currentContentFragment = (ThemeFragmentBase) Main.getThemeContentFragment();
					if(this._currentContentFragment != null){
						DebugLog.i("L4: SWITCHING CONTENT: current_screen: " + FlowLogic.shared().current_screen);
						this.switchFragment(this._currentContentFragment);
					}
				}
			}
		}
	}
	
	@Override
	public void displayUrl(){
		
		if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayInAppURLView", String.class, Fragment.class)){
			JalmetixSDK.shared().delegate.BSK_ShouldDisplayInAppURLView(Main.shared().urlToDisplay, new UrlDisplayFragment());
        }else if(!WLSConfig.BSKIS_SDK){
        	this.switchFragment(new UrlDisplayFragment());
        }
		
	}
	
	/**
	 * Going through index 7 also records it as sidebarCurrentItem, unlike displayUrl.
	 */
	public void displaySidebarUrl(){
		this.selectMenuItem(7);
	}
	
	@Override
	public void backToBase(){
		
		DebugLog.i("LOG: backToBase");
		
		if(isDestroyed() == false){
			this._currentContentFragment = null;//current fragment for content
			FlowLogic.shared().current_screen = FlowLogic.CURRENT_SCREEN_BASE;
			this.switchFragment(new WelcomeFragment());
		}
	}
	
	
	@Override
	public void refreshContent(){
		if(this._currentContentFragment != null){
			this._currentContentFragment.refreshContent();
		}
	}

	
	public ThemeFragmentBase getCurrentContentFragment() {
		return this._currentContentFragment;
	}
	
	/**
	 * Outside SDK mode it starts the activity named by Main.activitiesPackage plus
	 * ".RegisterProfileActivity".
	 */
	public void gotoRegisterView(){
		if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayProfileRegister")){
			JalmetixSDK.shared().delegate.BSK_ShouldDisplayProfileRegister();
        }else if(!WLSConfig.BSKIS_SDK){
        	Base.startActivityByName(this, Main.activitiesPackage + ".RegisterProfileActivity");
        }
	}
	
	/**
	 * Outside SDK mode this is the same as choosing sidebar index 4.
	 */
	public void gotoProfileSettings(){
		if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayProfileSettings")){
			JalmetixSDK.shared().delegate.BSK_ShouldDisplayProfileSettings();
        }else if(!WLSConfig.BSKIS_SDK){
        	MainActivity.this.selectMenuItem(4);
        }
	}
	
    /**
     * Reports false whenever no sidebar exists, as in SDK mode.
     */
    public Boolean isSidebarShowing(){
    	Boolean result = false;
    	if(this._sidebar == null){
    		result = false;
    	}else{
    		result = this._sidebar.isMenuShowing();
    	}
    	return result;
    }
    

	@Override
	public void segueToContent() {
		this.switchContent();
	}

	@Override
	public void segueToNoContent() {
		if(isDestroyed() == false){
			this._currentContentFragment = null;//current fragment for content
			this.switchFragment(new NoContentFragment());
		}
	}

	@Override
	public void segueToURLContent() {
		if(!Main.isBackgroundModeAll()){
			if(Main.shared().currentURLContent != null){
				if(Main.shared().currentURLContent.url != null){
					if(!Main.shared().currentURLContent.url.isEmpty()){
						this.switchFragment(new ThemeFragment_url());
					}
				}
			}

		}
		
	}

	@Override
	public void segueToBarcodeScanner() {
		if(!Main.isBackgroundModeAll()){
			this.switchFragment(new BarcodeScanFragment());
		}
		
	}
    
}
