/*
 * Shows the shared current URL item from Main.shared().currentURLContent in a WebView, with a
 * header showing its title, URL, description and host, and back, pin, share and open-in-browser
 * buttons. When the page asks for a file, the WebChromeClient starts the camera, which writes a
 * JPEG to a timestamped path under external storage. onActivityResult then registers that file
 * with MediaStore and passes the resulting content URI to the pending WebView callback. The
 * filePath and upload-callback fields carry state between the chooser call and that result, and
 * each callback is cleared once answered.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.components.HighlightButton;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.ContentFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.URLContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Takes no arguments: all content comes from the Main singleton, so currentURLContent must be set
 * before the view is created.
 */
public class ThemeFragment_url extends ContentFragment {
	
    View _view = null;
    protected static final String TAG = "ThemeFragment_url";
    /**
     * Callback from the single-Uri openFileChooser path; kept until onActivityResult answers it,
     * then set to null.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Callback from onShowFileChooser, which expects an array of URIs; answered and cleared the
     * same way in onActivityResult.
     */
    private ValueCallback<Uri[]> mUploadMessage5;
	/**
	 * onActivityResult picks which pending callback to answer by comparing its request code with
	 * these constants.
	 */
	private final static int FILECHOOSER_RESULTCODE = 2888;
	private final static int CAPTURE_RESULTCODE = 2888;
	private final static int CAPTURE_RESULTCODE_5 = 2889;
	private Uri mCapturedImageURI = null;
	/**
	 * Path of the JPEG the camera was last asked to write; each chooser call replaces it, and
	 * onActivityResult reads it to test existence and register the image.
	 */
	private String filePath;
	private WebView  webView;	
	
	public static ThemeFragment_url newInstance() {
		return new ThemeFragment_url();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		_view = super.onCreateView(inflater, container, savedInstanceState);
		// Without a usable URL the fragment falls back to the base view (none) and sets up no
		// WebView, buttons or header.
		if (Main.shared().currentURLContent == null || Main.shared().currentURLContent.url == null || Main.shared().currentURLContent.url.isEmpty()) 
		{
			return _view;
		}
		// Replaces the base view with the URL layout; every findViewById below depends on this
		// layout's ids.
		_view = inflater.inflate(R.layout.theme_url, container, false);
		
		ProgressBar loadingBar = (ProgressBar)_view.findViewById(R.id.loadingBar);
		
		final Activity activity = getActivity();
		webView = (WebView) _view.findViewById(R.id.webView);
		// Passing true also deletes cached files on disk, so each created view loads the page
		// without cached resources.
		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		
		webView.setWebChromeClient(new WebChromeClient(){
			
		    // Both overloads with extra parameters pass only the callback on, so the accept type
		    // and capture hints never change the outcome: the camera always opens.
		    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		        this.openFileChooser(uploadMsg); 
		    }   

		    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		        this.openFileChooser(uploadMsg); 
		    }

	        public void openFileChooser(ValueCallback<Uri> uploadMsg) { 
	            mUploadMessage = uploadMsg;
	            // The folder is named by the app-name string resource and sits at the external
	            // storage root; mkdirs also creates any missing parent folders.
	            File imageStorageDir = new File(Environment.getExternalStorageDirectory(), _view.getResources().getString(R.string.BSK_app_name));
	            if (!imageStorageDir.exists()) {
	                imageStorageDir.mkdirs();
	            }
	            // The name is IMG_ plus the current millisecond count, e.g. IMG_123456.jpg, so a
	            // later request writes a new file.
	            filePath = imageStorageDir + File.separator + "IMG_"
	                    + String.valueOf(System.currentTimeMillis())
	                    + ".jpg";    
	            
	            File file = new File(filePath);
				DebugLog.i("onActivity: file: " + file.getAbsolutePath());
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
				// EXTRA_OUTPUT makes the camera write the full image to this file, which is why
				// onActivityResult works from filePath and never reads the returned intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, FILECHOOSER_RESULTCODE);
	        }		

			// Returning true tells WebView that this client owns the callback and will call
			// onReceiveValue, which onActivityResult does.
			@Override
			public boolean onShowFileChooser(WebView webView,
					ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
				mUploadMessage5 = uploadMsg;
				File imageStorageDir = new File(Environment.getExternalStorageDirectory(), _view.getResources().getString(R.string.BSK_app_name));
				if (!imageStorageDir.exists()) {
				    imageStorageDir.mkdirs();
				}
				filePath = imageStorageDir + File.separator + "IMG_"
				        + String.valueOf(System.currentTimeMillis())
				        + ".jpg";

				// Create camera captured image file path and name
				File file = new File(filePath);
				DebugLog.i("onActivity: file: " + file.getAbsolutePath());
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, CAPTURE_RESULTCODE_5);
				return true;
			}        
		}); 

		// setwebview
		webView.setWebViewClient(new WebViewClient(){
			 @Override
			    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			        // Each load error is shown as a short toast with WebView's description text.
			        // The page is not replaced.
			        Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
			    }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // The bar shows while a page loads and is hidden when it finishes.
                if(loadingBar != null)
                    loadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if(loadingBar != null)
                    loadingBar.setVisibility(View.GONE);
            }
		});
		
		// The fragment supplies its own header and back button, so the activity's action bar is
		// hidden.
		setActionBarVisible(false);
		
		setupThemeUI(_view);
		
        ImageButton pinBtn = (ImageButton)_view.findViewById(R.id.pinBtn);
        final ImageButton shareBtn = (ImageButton)_view.findViewById(R.id.shareBtn);
        final ImageButton backBtn = (ImageButton)_view.findViewById(R.id.backBtn);
        final HighlightButton browserBtn = (HighlightButton)_view.findViewById(R.id.open_browser_btn);

        // INVISIBLE rather than GONE keeps the button's space, so the other header items stay in
        // place.
        if(!WLSConfig.BSKHAS_SHARE_MODULE && shareBtn != null)
        {
        	shareBtn.setVisibility(View.INVISIBLE);
        }

        if(backBtn != null)
        {
	        // On the preview screen the back icon becomes a remove icon, found by name in the main
	        // activity's package.
	        if(FlowLogic.shared().current_screen==FlowLogic.CURRENT_SCREEN_PREVIEW)
	        {
	        	int img = _view.getResources().getIdentifier("icon_remove_white", "drawable", ((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
	        	backBtn.setImageResource(img);
	        }

        	// The action runs on ACTION_DOWN, so a press fires it before release. Any other event
        	// restores full alpha. Returning false leaves the event unconsumed.
        	backBtn.setOnTouchListener(new View.OnTouchListener() 
	        {
	  	          @Override
	  	          public boolean onTouch(View v, MotionEvent event) 
	  	          {
	  	        	  switch(event.getAction())
	  	        	  {
	  	        	  	case MotionEvent.ACTION_DOWN:
	  	        	  		v.setAlpha(0.5f);
	  	        	  		goBack();
	  	  	            break;
	  	        	  	default:
	  	        	  		v.setAlpha(1.0f);
	  	  	            break;
	  	        	  }
	  	        	  return false;
	  	          }
	  	    });
        }

    	if(pinBtn != null)
    	{
	        pinBtn.setOnTouchListener(new View.OnTouchListener() 
	        {
	  	          @Override
	  	          public boolean onTouch(View v, MotionEvent event) 
	  	          {
	  	        	  switch(event.getAction())
	  	        	  { 
	  	        	  	case MotionEvent.ACTION_DOWN:
	  	        	  		v.setAlpha(0.5f);
	  	        	  		// toggleItemPinned returns the new state: true selects
	  	        	  		// icon_pinned_white, false selects icon_pin_white, so the icon follows
	  	        	  		// the stored pin state.
	  	        	  		Boolean pinned = URLContentsListLogic.toggleItemPinned(Main.shared().currentURLContent.url);
	  	        	  		int img = v.getResources().getIdentifier("icon_"+(pinned==true?"pinned_white":"pin_white"), "drawable", ((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
	  	        	  		pinBtn.setImageResource(img);
	  	  	            break;
	  	        	  	default:
	  	        	  		v.setAlpha(1.0f);
	  	  	            break;
	  	        	  }
	  	        	  return false;
	  	          }
	  	    });

    		pinBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
				}
				
			});    	        	
    	}
    	
    	if(shareBtn != null)
    	{
	        shareBtn.setOnTouchListener(new View.OnTouchListener() 
	        {
	  	          @Override
	  	          public boolean onTouch(View v, MotionEvent event) 
	  	          {
	  	        	  switch(event.getAction())
	  	        	  {
	  	        	  	case MotionEvent.ACTION_DOWN:
	  	        	  		v.setAlpha(0.5f);
	  	        	  		share();
	  	  	            break;
	  	        	  	default:
	  	        	  		v.setAlpha(1.0f);
	  	  	            break;
	  	        	  }
	  	        	  return false;
	  	          }
	  	    });
    	}
    	
    	if(browserBtn != null)
    	{
			browserBtn.setOnTouchListener(new View.OnTouchListener() 
	        {
	  	          @Override
	  	          public boolean onTouch(View v, MotionEvent event) 
	  	          {
	  	        	  switch(event.getAction())
	  	        	  {
	  	        	  	case MotionEvent.ACTION_DOWN:
	  	        	  		v.setAlpha(0.5f);
	  	        	  		String strUrl = Main.shared().currentURLContent.url;
	  	        	  		if(!strUrl.startsWith("http://") && !strUrl.startsWith("https://"))
	  	        	  			strUrl = "http://" + strUrl;
	  	        	  		Uri uri = Uri.parse(strUrl);
	  	        	  		((MainActivity)FlowLogic.shared().mainActivityDelegate).startActivity(new Intent(Intent.ACTION_VIEW, uri));  	        	  		
	  	  	            break;
	  	        	  	default:
	  	        	  		v.setAlpha(1.0f);
	  	  	            break;
	  	        	  }
	  	        	  return false;
	  	          }
	  	    });
    	}

		
		// The WebView loads the stored URL as it is; the scheme prefix above is added only for the
		// outside browser.
		webView.loadUrl( Main.shared().currentURLContent.url );

		return _view;		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		DebugLog.i("LOG: before onActivityResult: " + requestCode + " : " + resultCode);
		if (requestCode == FILECHOOSER_RESULTCODE) 
		{
			
			if (null == this.mUploadMessage) {
			    return;
			}
			// Success means an OK result code or the target file existing on disk, so a photo
			// written despite a non-OK code is still delivered.
			if (resultCode == Activity.RESULT_OK||new File(filePath).exists()) {
			    DebugLog.i("LOG: onActivityResult: " );
			    ContentValues values = new ContentValues();
			    // The DATA column registers the file's path, and insert returns the new content
			    // URI. Here that URI is passed on even if it is null.
			    values.put(MediaStore.Images.Media.DATA, filePath);
			    Uri result = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			    mUploadMessage.onReceiveValue(result);
			} else {
			    if (mUploadMessage != null) {
			        mUploadMessage.onReceiveValue(null);
			    }
			}
			// Clearing the callback makes a repeat result with no new chooser call return early at
			// the null check.
			mUploadMessage = null;
		}else if(requestCode == CAPTURE_RESULTCODE_5){
			if (null == this.mUploadMessage5) {
			    return;
			}
			if (resultCode == Activity.RESULT_OK||new File(filePath).exists()) {
			    ContentValues values = new ContentValues();
			    values.put(MediaStore.Images.Media.DATA, filePath);
			    Uri result = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				// A failed insert is reported as null rather than as an array holding a null
				// entry.
				mUploadMessage5.onReceiveValue(result == null ? null : new Uri[]{result});
			} else {
			    if (mUploadMessage5 != null) {
			    	mUploadMessage5.onReceiveValue(null);
			    }
			}
			mUploadMessage5 = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onPause() 
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// contentFromURL is cleared each time this fragment resumes, not only on first display.
		Main.shared().contentFromURL = null;
	}

	/**
	 * Does nothing when no main activity is registered. Outside preview it toggles the sidebar; in
	 * preview it reselects the current menu item to leave.
	 */
	public void goBack()
    {
    	if(FlowLogic.shared().mainActivityDelegate != null)
    	{
			if(FlowLogic.shared().current_screen!=FlowLogic.CURRENT_SCREEN_PREVIEW)
			   ((MainActivity)FlowLogic.shared().mainActivityDelegate).sidebarToggle();
			else
			   ((MainActivity)FlowLogic.shared().mainActivityDelegate).selectSameMenuItem();
    	}		
    }
    
    /**
     * Acts only when the requested state differs from the current one, so repeated calls are
     * harmless.
     */
    public void setActionBarVisible(Boolean show)
    {
    	ActionBar actionBar = getActivity().getActionBar();
    	if(actionBar!=null)
    	{
	        if(show==true && actionBar.isShowing()==false)
	        	actionBar.show();
    		else
	        if(show==false && actionBar.isShowing()==true)
	        	actionBar.hide();
    	}
    }
    
    public void share()
    {
    	// With the share module enabled, the title becomes the subject and the URL the body of a
    	// plain-text share, offered through a chooser.
    	if(WLSConfig.BSKHAS_SHARE_MODULE)
    	{
	        Intent i = new Intent(android.content.Intent.ACTION_SEND);
	        i.setType("text/plain");
	        
	        
	        i.putExtra(android.content.Intent.EXTRA_SUBJECT,
	                Main.shared().currentURLContent.title);
	        
	        i.putExtra(android.content.Intent.EXTRA_TEXT, Main.shared().currentURLContent.url);
        
	        startActivity(Intent.createChooser(i, getResources().getString(R.string.CONTENT_SHARE_WITH)));
    	}
    }

	
	/**
	 * Same guard as onCreateView, so without a URL none of the header views are looked up.
	 */
	public void setupThemeUI(View container)
	{
		if (Main.shared().currentURLContent == null || Main.shared().currentURLContent.url == null || Main.shared().currentURLContent.url.isEmpty()) 
		{
			return;
		}
		
		
		URLContentModel content = Main.shared().currentURLContent;

	    TextView titleTV = (TextView)container.findViewById(R.id.titleTV);
		titleTV.setText(content.title);
		
		TextView subtitleTV = (TextView)container.findViewById(R.id.subtitleTV);
		subtitleTV.setText(content.url);

		TextView textTV = (TextView)container.findViewById(R.id.textTV);
		textTV.setText(content.description);
		
		titleTV.setTypeface(Main.font_Black);
		// setTextSize(float) uses scaled pixels, so these sizes follow the user's font-scale
		// setting.
		titleTV.setTextSize(21);
		subtitleTV.setTypeface(Main.font_Light);
		subtitleTV.setTextSize(16);
		textTV.setTypeface(Main.font_Light);
		textTV.setTextSize(16);
		
		
		TextView headerTitle = (TextView)container.findViewById(R.id.headerTitle);
		try
		{
			URL    u_url    = new URL(content.url);
			String baseUrl  = u_url.getHost();
			headerTitle.setVisibility(View.VISIBLE);
			
			headerTitle.setText(baseUrl);
			headerTitle.setTypeface(Main.font_Regular);
			headerTitle.setTextSize(17);
		} 
		catch (MalformedURLException e) 
		{
			headerTitle.setVisibility(View.INVISIBLE);
		}
		
		// Reads from the _view field, not the container parameter, so onCreateView must assign
		// _view before calling this method.
		HighlightButton btn = (HighlightButton)_view.findViewById(R.id.open_browser_btn);
		btn.setTypeface(Main.font_Regular);
	}	
}
