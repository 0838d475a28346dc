/*
 * Displays Main.shared().urlToDisplay in a WebView with JavaScript, zoom and file access enabled,
 * plus a back button, a reload button and a progress bar shown from page start to page finish.
 * When a page asks for a file, the legacy openFileChooser overloads and onShowFileChooser store
 * the WebView's callback, build a timestamped JPEG path in an app-named folder on external
 * storage, and launch the camera to write there. onActivityResult registers that path with
 * MediaStore and hands the content URI to the stored callback matching the request code, then
 * clears that callback. The back action depends on FlowLogic's current screen and on whether
 * WLSConfig marks the build as an SDK.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;

public class UrlDisplayFragment extends BaseFragment {
	protected static final String TAG = "UrlDisplayFragment";
	
    public View _view = null;
    private WebView webView;
    
    /**
     * Callback from the single-URI legacy chooser; set in openFileChooser and cleared in
     * onActivityResult once answered.
     */
    private ValueCallback<Uri> mUploadMessage;
    private static final int FILECHOOSER_RESULTCODE = 2888;
    private static final int CAPTURE_RESULTCODE = 2888;
    private Uri mCapturedImageURI = null;
    
    /**
     * Callback from onShowFileChooser, which takes an array of URIs; set there and cleared once
     * onActivityResult answers it.
     */
    private ValueCallback<Uri[]> mUploadMessage5;
    private static final int CAPTURE_RESULTCODE_5 = 2889;
    /**
     * Path of the photo the camera is asked to write; set just before the camera is launched and
     * read when the result arrives, so a second chooser request before then replaces it.
     */
    private String filePath;
    
    public static UrlDisplayFragment newInstance() {
        return new UrlDisplayFragment();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	_view = inflater.inflate(R.layout.url_display, container, false);

        ImageButton backBtn = (ImageButton)_view.findViewById(R.id.backBtn);
        if (backBtn != null) {
            backBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setAlpha(0.5f);
                            goBack();
                            break;
                        case MotionEvent.ACTION_UP:
                        default:
                            v.setAlpha(1.0f);
                            break;
                    }
                    return false;
                }
            });
        }

        ImageButton refreshBtn = (ImageButton)_view.findViewById(R.id.refreshBtn);
        if (refreshBtn != null) {
            refreshBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setAlpha(0.5f);
                            if (webView != null) {
                                webView.reload();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        default:
                            v.setAlpha(1.0f);
                            break;
                    }
                    return false;
                }
            });
        }

        final ProgressBar loadingBar = (ProgressBar) _view.findViewById(R.id.loadingBar);
        
        // Captured once so the error toast in onReceivedError has a context.
        final Activity activity = getActivity();

        webView = (WebView) _view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(false);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSupportZoom(true);
        
        webView.setWebChromeClient(new WebChromeClient() {
                  // Legacy file chooser callback, not part of the public API
	          public void openFileChooser(ValueCallback<Uri> uploadMsg) {
	        	  
	        	  // The two longer overloads below ignore acceptType and capture and call this
	        	  // one, so every legacy request opens the camera rather than a file picker.
	        	  mUploadMessage = uploadMsg;
	        	  // Create app folder on external storage
	        	  File imageStorageDir = new File(
	                        Environment.getExternalStorageDirectory(), _view.getResources().getString(R.string.BSK_app_name));
	                if (!imageStorageDir.exists()) {
	                    imageStorageDir.mkdirs();
	                }
	                // Create camera captured image file path and name
	                filePath = imageStorageDir
	                        + File.separator + "IMG_"
	                        + String.valueOf(System.currentTimeMillis())
	                        + ".jpg";
	                
	                // The name is "IMG_" plus System.currentTimeMillis() plus ".jpg", so requests
	                // made in different milliseconds get different files.
	                File file = new File(filePath);
	                DebugLog.i("onActivity: file: " + file.getAbsolutePath());
	                
	                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
	                
	                // The result comes back to this fragment's onActivityResult under
	                // FILECHOOSER_RESULTCODE.
	                startActivityForResult(captureIntent, FILECHOOSER_RESULTCODE);
	          }

	          public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
	              openFileChooser(uploadMsg);
	          }

	          public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
	              openFileChooser(uploadMsg);
	          }
	          
	          @Override
	          public boolean onShowFileChooser(
	                  WebView webView, ValueCallback<Uri[]> filePathCallback,
	                  FileChooserParams fileChooserParams) {
	      	        mUploadMessage5 = filePathCallback;
	      	        // Create app folder on external storage
	      	        File imageStorageDir = new File(
	                  Environment.getExternalStorageDirectory(), _view.getResources().getString(R.string.BSK_app_name));
	      		if (!imageStorageDir.exists()) {
	      		    imageStorageDir.mkdirs();
	      		}
	      		// Create camera captured image file path and name
	      		filePath = imageStorageDir
	      		        + File.separator + "IMG_"
	      		        + String.valueOf(System.currentTimeMillis())
	      		        + ".jpg";              
	      		File file = new File(filePath);
	      		DebugLog.i("onActivity: file: " + file.getAbsolutePath());      
	      		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	      		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
	      		 
	      		startActivityForResult(captureIntent, CAPTURE_RESULTCODE_5);
	              // Returning true tells WebView that this client has taken the request and will
	              // answer filePathCallback later, which onActivityResult does.
	              return true;
	          }
        });
        
        webView.setWebViewClient(new WebViewClient(){
           @Override
           public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	   // Shows the WebView's error description as a short toast.
        	   Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
           }
           
           @Override
           public void onPageFinished(WebView view, String url) {
	            super.onPageFinished(view, url);
	            if (loadingBar != null) {
	            	loadingBar.setVisibility(View.INVISIBLE);
	            }
	        }
	       
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);
	            if (loadingBar != null) {
	            	loadingBar.setVisibility(View.VISIBLE);
	            }
	        }
        });
        
		// With no urlToDisplay nothing is loaded.
		if (Main.shared().urlToDisplay != null) {
			webView.loadUrl(Main.shared().urlToDisplay);
		}
        
        return _view;
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	        
    	DebugLog.i("LOG: before onActivityResult: " + requestCode + " : " + resultCode);
    	        
    	if (requestCode == FILECHOOSER_RESULTCODE) {
	      	// With no pending legacy callback the result is ignored.
	      	if (null == mUploadMessage) return;
	      	
	      	// Accepts the photo when the camera reports RESULT_OK or, whatever the result code,
	      	// when the file exists at filePath. Inserting a MediaStore row whose DATA is that path
	      	// yields the content URI handed to the page.
	      	if (resultCode==Activity.RESULT_OK || new File(filePath).exists()) {
	      		
	      		DebugLog.i("LOG: onActivityResult: ");   
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, filePath);
                Uri imageUriResult = getActivity().getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                mUploadMessage.onReceiveValue(imageUriResult);
	      	} else {
	      		mUploadMessage.onReceiveValue(null);
	      	}
	      	
	      	// Clearing the callback means a later result with the same request code returns early
	      	// above.
	      	mUploadMessage = null;
    	} else if (requestCode == CAPTURE_RESULTCODE_5) {
    		if (null == mUploadMessage5) return;
            // use the file
            if (resultCode == Activity.RESULT_OK || new File(filePath).exists()) {
                // get uri and set in upload message as result
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, filePath);
                Uri imageUriResult = getActivity().getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert gives null, which is passed as a null array rather than an array
                // holding null.
                mUploadMessage5.onReceiveValue(imageUriResult == null ? null : new Uri[] {imageUriResult});
            } else {
                mUploadMessage5.onReceiveValue(null);
            }
            
            mUploadMessage5 = null;
        }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the sidebar closed in the shared Main state when this fragment is created.
        Main.shared().isSidebarOpen = false;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (_view != null) {
            ViewGroup parentViewGroup = (ViewGroup) _view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    public void goBack() {
        // Outside the preview screen, back asks the SDK delegate to show the menu or, in a non-SDK
        // build, toggles MainActivity's sidebar; on the preview screen it asks the delegate to
        // close the in-app URL view or calls selectSameMenuItem. In an SDK build whose delegate
        // lacks the named method, nothing happens.
        if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_PREVIEW) {
        	// Go back
        	if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldDisplayMenu")) {
                JalmetixSDK.shared().delegate.BSK_ShouldDisplayMenu();
            } else if (!WLSConfig.BSKIS_SDK) {
            	MainActivity activity = (MainActivity) getActivity();
                activity.sidebarToggle();
            }
        } else {
        	if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_ShouldCloseInAppURLView")) {
                JalmetixSDK.shared().delegate.BSK_ShouldCloseInAppURLView();
            } else if (!WLSConfig.BSKIS_SDK) {
            	MainActivity activity = (MainActivity) getActivity();
                activity.selectSameMenuItem();
            }
        }
    }

}
