/*
 * Collects app-wide Android helpers: notification posting, SharedPreferences-backed settings,
 * screenshots and image loading, dp/px conversion, time-of-day arithmetic, referrer and package
 * lookups, and toast prompts. Most members are static and reach the platform through
 * App.getContext(), so the application context must exist before they are called. Instance state
 * lives in a lazily created singleton returned by shared(). It holds a notification counter that
 * postNotification advances and the settings-file name that the local-setting methods and
 * checkFirstRunOrUpdate read and write.
 */
package com.jalmetix.jalmetixSDK.sdk.core;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.App;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.mustafaferhan.debuglog.DebugLog;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Base {
	
	/**
	 * Counter used by postNotification: its value before each call becomes the PendingIntent
	 * request code, and the incremented value becomes the notification id.
	 */
	public int notificationID = 0;
	
	/**
	 * Private so that the only instance comes from shared().
	 */
	private Base() {}
	 
	/**
	 * Synchronized lazy creation, so concurrent first calls still produce a single instance,
	 * stored in the static field declared further down.
	 */
	public static synchronized Base shared() {
		if(instance == null)
			instance = new Base();
		
		return instance;
	}
	
	public static boolean hasPermissions(String ... permissions) {
	    return true;
	}
	
	/**
	 * Resolves the activity class from its fully qualified name through reflection; a missing
	 * class is only printed, not rethrown.
	 */
	public static void startActivityByName(Context host, String destActivityName) {
		
		Class c = null;
		
		if(destActivityName != null) {
			try {
				c = Class.forName(destActivityName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		Intent intent = new Intent(host, c);
		host.startActivity(intent);
	}
	
	/**
	 * Converts using the current display density and truncates toward zero: 10 dp at density 1.5
	 * gives 15 px, and 3 dp at 1.5 gives 4 (4.5 truncated).
	 */
	public static int dp2px(int dp) {
		int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, App.getContext().getResources().getDisplayMetrics());
		return px;
	}
	/**
	 * Posts an update prompt whose tap opens the app's store page. The fixed code 999999 serves as
	 * both request code and notification id, so a later call replaces the earlier notification
	 * instead of adding another.
	 */
	public static void postAppUpdateNotification(String text, String package_name) {
		Notification.Builder mBuilder = new Notification.Builder(App.getContext())
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(WLSConfig.BSK_APP_NAME)
			.setContentText(text);

		String url = "";

		// getPackageInfo throws when the Play Store package is absent, which switches the link
		// from the market: scheme to the web URL.
		try {
			App.getContext().getPackageManager()
					.getPackageInfo("com.android.vending", 0);
			url = "market://details?id=" + package_name;
		} catch (Exception e) {
			url = "https://play.google.com/store/apps/details?id=" + package_name;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		App.getContext().startActivity(intent);		
		PendingIntent pending = PendingIntent.getActivity(App.getContext(), 999999, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pending);
		mBuilder.setLights(0xFF0000FF, 500, 500);
		mBuilder.setVibrate(new long[] { 500, 500 });
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);

		NotificationManager mNotificationManager =
		    (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(999999, mBuilder.build());
	}
	
	/**
	 * Builds a notification that reopens MainActivity with the given extras. FLAG_UPDATE_CURRENT
	 * would overwrite the extras of an earlier PendingIntent that has the same request code, so
	 * the request code comes from the advancing counter.
	 */
	public static int postNotification(String text, Boolean isLoyalty, long contentID, Boolean isBeaconTriggered, Boolean isGeofenceTriggered, String url) {
		Notification.Builder mBuilder = new Notification.Builder(App.getContext())
			.setSmallIcon(R.drawable.ic_stat_notificationicon)
			.setContentTitle(WLSConfig.BSK_APP_NAME)
			.setContentText(text);

		// The notification accent color exists only from Lollipop on; WLSConfig.BSKBASE_COLOR must
		// be a string that Color.parseColor accepts, or this call throws.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setColor(Color.parseColor(WLSConfig.BSKBASE_COLOR));
		}
		
		Intent notificationIntent = new Intent(App.getContext(), MainActivity.class);
		// SINGLE_TOP lets a MainActivity already on top receive these extras through onNewIntent
		// instead of being recreated.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("url"   		, url);
		notificationIntent.putExtra("contentID" 	, Long.valueOf(contentID));
		notificationIntent.putExtra("isLoyalty" 	, isLoyalty);
		notificationIntent.putExtra("isBeaconTriggered" , isBeaconTriggered);
		notificationIntent.putExtra("isGeofenceTriggered" , isGeofenceTriggered);
		
		// Example: with notificationID 0, the PendingIntent uses request code 0, the counter then
		// becomes 1, and 1 is both the posted id and the return value. The next call uses request
		// code 1 and id 2.
		PendingIntent pending = PendingIntent.getActivity(App.getContext(), Base.shared().notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pending);
		mBuilder.setLights(0xFF0000FF, 500, 500);
		mBuilder.setVibrate(new long[] { 500, 500 });
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);

		NotificationManager mNotificationManager =
		    (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		Base.shared().notificationID++;
		mNotificationManager.notify(Base.shared().notificationID, mBuilder.build());
		// The returned id identifies this notification for later cancel or update calls on
		// NotificationManager.
		return Base.shared().notificationID;
	}
	
	/**
	 * Removes every notification this app has posted, including the fixed-id update prompt.
	 */
	public static void clearAllNotifications() {
		NotificationManager mNotificationManager =
		    (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	}
	
	/**
	 * Draws the view at its current layout onto a new ARGB_8888 bitmap. Anything beyond width and
	 * height is clipped, and a zero or negative size makes createBitmap throw.
	 */
	public static Bitmap loadBitmapFromView(View v, int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
         
		v.draw(c);
		return b;
	}
	 
	/**
	 * Renders the view at its current size to a full-quality JPEG in external storage, named from
	 * a string resource. The same file is overwritten on each call. Returns the file's path, or an
	 * empty string on any failure.
	 */
	public static String saveScreenshot(View view) {
		Date date = new Date();
	 
		String imagePath = "";
		FileOutputStream outputStream = null;
		
	    try {
	        imagePath = Environment.getExternalStorageDirectory().toString() 
	        + "/" + view.getResources().getString(R.string.CONTENT_SHARE_FILENAME) + ".jpg";
	 
	        // A view that has not been laid out yet has width or height 0, so createBitmap throws
	        // and the catch block returns an empty path.
	        Bitmap bitmap = Base.loadBitmapFromView(view, view.getWidth(), view.getHeight());
	 
	        File imageFile = new File(imagePath);
	 
	        outputStream = new FileOutputStream(imageFile);
	        int quality = 100;
	        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
	        outputStream.flush();
	        outputStream.close();
	    } catch (Exception e) {
	    	DebugLog.i("saveScreenshot error " + e.getMessage());
	    	imagePath = "";
	    	// Closes the stream if it was opened before the failure; errors from that close are
	    	// ignored.
	    	try {
	    		if (outputStream != null) outputStream.close();
	    	} catch (IOException ce) {
	    	}
	    }
	    
	    return imagePath;
	}
	
	/**
	 * Returns false when the file is missing or the id names no view in host. True only means
	 * Picasso has started the load, which completes asynchronously.
	 */
	public static Boolean setImageFileForID(View host, int id, File imgFile) {
		if(!imgFile.exists())
	        return false;
		
		ImageView imageView = (ImageView) host.findViewById(id);
		if(imageView == null) {
			return false;
		} else {
	        Picasso.with(host.getContext()).load(imgFile).into(imageView);
	        return true;
		}
	}
	
	/**
	 * Requires id to name an ImageView inside host; the lookup result is used without a null
	 * check.
	 */
	public static void setImageDrawableForID(View host, int id, int drawableID) {
		ImageView imageView = (ImageView)host.findViewById(id);
		imageView.setImageResource(drawableID);
	}
	
	/**
	 * Looks up a drawable by resource name in the main activity's package; getIdentifier returns 0
	 * when no such drawable exists. FlowLogic.shared().mainActivityDelegate must be an Activity,
	 * or the cast throws.
	 */
	public static int getDrawableId(String resName) {
		int rid = App.getContext().getResources().getIdentifier(resName, "drawable", ((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
		return rid;
	}
	
	/**
	 * Settings go to the private preferences file named by LSSettingsFile, which readLocalSetting
	 * and checkFirstRunOrUpdate also use.
	 */
	public void saveLocalSetting(String key, String value) {
		saveLocalFile(LSSettingsFile, key, value);
	}
	
	public String readLocalSetting(String key) {
		return readLocalFile(LSSettingsFile, key);
	}
	
	/**
	 * commit writes synchronously before returning; its success flag is not checked.
	 */
	public void saveLocalFile(String file_name, String key, String value) {
		SharedPreferences settings = App.getContext().getSharedPreferences(file_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Returns null when the key is absent, so callers can tell a missing key from a stored empty
	 * string. The "" default never applies, because contains was checked first.
	 */
	public String readLocalFile(String file_name, String key) {
		SharedPreferences settings = App.getContext().getSharedPreferences(file_name, Context.MODE_PRIVATE);
		String ret = null;
		if(!settings.contains(key)){
			return ret;
		}
		ret = settings.getString(key, "");
		return ret;
	}
	
	/**
	 * Resolves a string resource by its name. An unknown name gives id 0, and getString then
	 * throws Resources.NotFoundException.
	 */
	public  static String localizedString(String string_name){
		Resources res = App.getContext().getResources();
		int id = res.getIdentifier(string_name, "string", App.getContext().getPackageName());
		return res.getString(id);
	}
	  
	/**
	 * Reads 1024-byte chunks until read returns -1 and returns everything read; an empty stream
	 * gives an empty array. The stream is left open for the caller to close.
	 */
	public static byte[] getBytesFromStream(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf, 0, buf.length)) != -1) {
			bos.write(buf, 0, len);
		}
		return bos.toByteArray();    
	}
    
    /**
     * Writes the whole array to path, replacing any existing file. Failures are printed rather
     * than thrown, so the caller cannot tell whether the write happened.
     */
    public static void saveBytesToFile(byte[] bytes, String path) {
        FileOutputStream fileOuputStream = null;
		try {
			fileOuputStream = new FileOutputStream(path);
	        fileOuputStream.write(bytes);
	        fileOuputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fileOuputStream.close();
			} catch (IOException ce) {
			}
		}
    }
    
	/**
	 * Compares the stored app_version_code with the fixed value 527. A stored "527" returns false.
	 * A missing key, or any other number, stores "527" and returns true, so only the first call
	 * after a change reports it.
	 */
	public Boolean checkFirstRunOrUpdate(){
		
		String ver_code = Base.shared().readLocalSetting("app_version_code");

		Boolean didUpdate = false;
		
		if (ver_code != null) {
			// A stored value that is not a number makes Integer.valueOf throw
			// NumberFormatException.
			int v_code = Integer.valueOf(ver_code);
			if (527 == v_code) {
				didUpdate = false;
			} else {
				Base.shared().saveLocalSetting("app_version_code",Integer.toString(527));
				didUpdate = true;
			}
		} else {
			Base.shared().saveLocalSetting("app_version_code",Integer.toString(527));
			didUpdate = true;
		}
		return didUpdate;
	}
	
	 /**
	  * Uses the label resource when one is set (labelRes non-zero); otherwise it uses the plain,
	  * non-localized label.
	  */
	 public static String  getApplicationName() {
	     ApplicationInfo applicationInfo = App.getContext().getApplicationInfo();
	     int stringId = applicationInfo.labelRes;
	     return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : App.getContext().getString(stringId);
	 }

	 /**
	  * Always posts to the main looper's queue, so the runnable runs later even when this is
	  * called from the main thread.
	  */
	 public static void runOnMainThread(Runnable runnable) {
		Handler mainHandler = new Handler(App.getContext().getMainLooper());
		mainHandler.post(runnable);
	}
	 
	
	/**
	 * Calls the hidden ConnectivityManager.getMobileDataEnabled through reflection; if the method
	 * is missing or the call fails, the result stays false.
	 */
	public static Boolean getMobileDataEnabled(){
		ConnectivityManager cm = (ConnectivityManager)App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		Boolean mobileDataEnabled = false; // Assume disabled
		Method iMthd = null;
		try {
			iMthd = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(iMthd != null){
			iMthd.setAccessible(true);
			try {
				mobileDataEnabled = (Boolean)iMthd.invoke(cm);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	    return mobileDataEnabled;
	}	
	
	/**
	 * Invokes the hidden setMobileDataEnabled through reflection with the given flag; reflection
	 * failures are printed and otherwise ignored.
	 */
	public static void setMobileDataEnabled(Boolean enabled){
		ConnectivityManager iMgr = (ConnectivityManager)App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    Method iMthd = null;
	    try {
			iMthd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    if(iMthd != null){
	    	iMthd.setAccessible(false);
			if(enabled) {
				try {
					iMthd.invoke(iMgr, true);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} else {
				try {
					iMthd.invoke(iMgr, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    }
	}	
	
	/**
	 * Each prompt helper looks up its message by resource name and hands it to showAlert.
	 */
	public static void offlineAlert(){
		showAlert(localizedString("OFFLINE_PROMPT"), localizedString("PROMPT_OK"));
	}
	
	public static void bluetoothAlert(){
		showAlert(localizedString("BLUETOOTH_PROMPT"), localizedString("PROMPT_OK"));
	}
	
	public static void wifiAndBTAlert(){
		showAlert(localizedString("WIFI_BLUETOOTH_PROMPT"), localizedString("PROMPT_OK"));		
	}
	
	public static void wifiAlert(){
		showAlert(localizedString("WIFI_PROMPT"), localizedString("PROMPT_OK"));
	}
	
	/**
	 * Shows the message as a short toast.
	 */
	public static void showAlert(String message, String okButton){
		toastMessage(message);
	}
	  
	public static void toastMessage(String text){
		Context context = App.getContext();
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}
	
	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or null
	 * if MD5 is unavailable.
	 */
	public static String md5Hash(String input) {
	    String md5 = null;
	    try {

	        //Create MessageDigest object for MD5
	        MessageDigest digest = MessageDigest.getInstance("MD5");

	        //Converts message digest value in base 16 (hex) 
	        md5 = new BigInteger(1, digest.digest(input.getBytes())).toString(16);            
	        // BigInteger.toString(16) drops leading zeros, so a digest starting with byte 0x0a
	        // yields 31 digits, and one "0" is prepended to restore 32.
	        while (md5.length() < 32 ) { //Add back the necessary leading zeroes
	            md5 = "0" + md5;
	        }                       
	    } catch (NoSuchAlgorithmException ne) {
	        Log.e("MD5", ne.getLocalizedMessage());
	    }
	    return md5;
	}	
	
	/**
	 * Makes the same choice as postAppUpdateNotification: it opens the Play Store app page when
	 * com.android.vending is installed, and the web page otherwise.
	 */
	public static void openGooglePlayLink(Activity context, String package_name) {
		String url = "";

		try {
			context.getPackageManager()
					.getPackageInfo("com.android.vending", 0);
			url = "market://details?id=" + package_name;
		} catch (Exception e) {
			url = "https://play.google.com/store/apps/details?id=" + package_name;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		context.startActivity(intent);		
	}	
	
	private static Base instance = null;
	
	/**
	 * Preferences file name used by every local-setting call; it is built once, when the singleton
	 * is created.
	 */
	private String LSSettingsFile = WLSConfig.BSK_APP_NAME + "_settings";
	
	  /**
	   * Same conversion and truncation as dp2px.
	   */
	  public static int dpToPx(int dp){
		  return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, App.getContext().getResources().getDisplayMetrics());
	  }
	  
	  /**
	   * Divides by density and truncates: 300 px at density 2.0 gives 150 dp, and 5 px gives 2.
	   */
	  public static int pxToDp(int px){
		  return (int) (px / App.getContext().getResources().getDisplayMetrics().density);
	  }
	  
	/**
	 * Fills in metrics for the default display. If act or its window manager is null, the
	 * NullPointerException is swallowed and the unfilled DisplayMetrics is returned.
	 */
	public static DisplayMetrics displayMetrics(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		try {
			act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		} catch (NullPointerException npe) {
		}
		return dm;
	}
	
	/**
	 * Reads the platform dimen navigation_bar_height. Returns 0 for a null context or a missing
	 * resource (id 0). The value is the resource size, whether or not a bar is shown.
	 */
	public static int navigationBarHeight(Context context) {
	    int result = 0;
	    if (context != null) {
	        Resources resources = context.getResources();
	        int resourceId = resources.getIdentifier("navigation_bar_height",
		            "dimen", "android");
	        if (resourceId > 0) {
	            result = resources.getDimensionPixelSize(resourceId);
	        }
	    }
	    return result;
	}
  
	/**
	 * Parses "H", "H:M" or "H:M:S" into milliseconds, with missing parts counted as 0. "01:30:15"
	 * gives 15 + 30*60 + 1*3600 = 5415 s, returned as 5415000. An empty or non-numeric part makes
	 * Integer.valueOf throw.
	 */
	public static long getMilisecondsFromTimeString(String timeString) {
		
		String[] blockTm_a = timeString.split(":");
		long h = 0;
		long m = 0;
		long s = 0;
		
		if(blockTm_a.length > 0)
			h = Integer.valueOf(blockTm_a[0]);
		if(blockTm_a.length > 1)
			m = Integer.valueOf(blockTm_a[1]);
		if(blockTm_a.length > 2)
			s = Integer.valueOf(blockTm_a[2]);					
			
		s += m * 60 + h * 60 * 60;
		return s * 1000;		
	}
	  
	/**
	 * Formats as HH:mm and parses the result back. This gives a Date on 1 January 1970 in the
	 * default time zone with the same hour and minute, dropping seconds and milliseconds. Returns
	 * null if parsing fails.
	 */
	public static Date onlyTimeDate(Date dt) {
		Date ret = null;
		
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
			ret = formatter.parse(formatter.format(dt));
		} catch (ParseException e) {
			// do nothing
		}
		
		 return ret;
	} 
	    
	/**
	 * Returns the difference in milliseconds between the two times of day measured in UTC,
	 * ignoring the dates. Adding three days (259200000 ms) first keeps timestamps slightly before
	 * the epoch from producing a negative remainder, since % keeps the dividend's sign. Example:
	 * 10:00 and 09:00 UTC on any dates give 36000000 - 32400000 = 3600000.
	 */
	public static int compareTimes(Date d1, Date d2) {
		
		long d1t = 3 * (1000 * 60 * 60 * 24);
		d1t += d1.getTime();
		long d2t = 3 * (1000 * 60 * 60 * 24);
		d2t += d2.getTime();
		
		int t1 = (int) (d1t % 86400000l);
		int t2 = (int) (d2t % 86400000l);
		return t1-t2;
	}
	  
	/**
	 * Compares at minute precision in local time through onlyTimeDate; equal minutes give false
	 * for both the before and the after check.
	 */
	public static Boolean onlyTimeBefore(Date d1, Date d2) {
		return onlyTimeDate(d1).before(onlyTimeDate(d2));
	}
		  
	public static Boolean onlyTimeAfter(Date d1, Date d2) {
		return onlyTimeDate(d1).after(onlyTimeDate(d2));
	}
	
	/**
	 * Four-digit year of dt in the default time zone.
	 */
	public static int getYear(Date dt)
	{
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy", Locale.US);
	    return Integer.valueOf(formatter.format(dt));
	}	  	
	  
	/**
	 * Remaps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7: Sunday (1) becomes 7 and
	 * Monday (2) becomes 1.
	 */
	public static int getWeekDay(Date dt) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(dt);
	    int day = calendar.get(Calendar.DAY_OF_WEEK);
	    if(day == 1)
	    	day = 7;
	    else
	    	day -= 1;
	    return day;
	}	
	
	/**
	 * of_day true gives HOUR_OF_DAY, 0-23. False gives Calendar.HOUR, 0-11, so both midnight and
	 * noon return 0.
	 */
	public static int getHour(Date dt, Boolean of_day) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(dt);
	    if(of_day)
	    	return calendar.get(Calendar.HOUR_OF_DAY);
	    else
	    	return calendar.get(Calendar.HOUR);
	}

	
	/**
	 * Activity.getReferrer exists from API 22; older versions read the referrer extras directly.
	 */
	public static android.net.Uri getReferrer(Activity activity) {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1){
			return activity.getReferrer();
		} else {
			return getReferrerCompatible(activity);
		}
	}
	
	/**
	 * Tries EXTRA_REFERRER as a Uri first, then EXTRA_REFERRER_NAME as a string parsed into a Uri;
	 * returns null when neither extra is set.
	 */
	public static android.net.Uri getReferrerCompatible(Activity activity){
		Intent intent = activity.getIntent();
		android.net.Uri referrerUri = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
		if (referrerUri == null) {
			String referrerRawStr = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
			if (referrerRawStr != null){
				try {
					referrerUri = android.net.Uri.parse(referrerRawStr);
				} catch (Exception e){ //ignore the exception
				}
			}
		}
		return referrerUri;
	}	
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
	 * the only path to false.
	 */
	public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
	    boolean found = true;
	    try {
	        packageManager.getPackageInfo(packagename, 0);
	    } catch (PackageManager.NameNotFoundException e) {
	        found = false;
	    }
	    return found;
	}	
	
	/**
	 * Logs the Base64 SHA-1 digest of each signing certificate of the com.jalmetix.jalmetix
	 * package; lookup and digest failures are silently ignored.
	 */
	public static void logKeyHash(Activity activity){
	    try {
	        PackageInfo info = activity.getPackageManager().getPackageInfo(
	                "com.jalmetix.jalmetix", PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            DebugLog.e("KeyHash: "+ Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
	    } catch (PackageManager.NameNotFoundException e) {

	    } catch (NoSuchAlgorithmException e) {

	    }
	}
	
	/**
	 * Scales only the alpha channel, rounding the result: alpha 255 with factor 0.5 gives
	 * round(127.5) = 128, while red, green and blue are kept.
	 */
	public static int adjustColorAlpha(int color, float factor) {
		int alpha = Math.round(Color.alpha(color) * factor);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		return Color.argb(alpha, red, green, blue);
	}

	
}
