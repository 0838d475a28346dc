package com.jalmetix.jalmetixSDK.sdk.components;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.models.MapSpotModel;

/**
 * Map marker with three looks: normal, active and lost. The state flags change at once, but the
 * background change is posted to the main thread.
 */
public class IndoorMapSpot extends ImageButton {
	
	private Boolean _active = false;
	private Boolean _lost = false;
	
	public MapSpotModel spot;
	
	private Context _context = null;
	
	private Handler _mainHandler = new Handler(Looper.getMainLooper());
	
	public IndoorMapSpot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context = context;
	}

	public IndoorMapSpot(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}	

	public IndoorMapSpot(Context context) {
		super(context);
		_context = context;
	}
	
	public Boolean isActive() {
		return _active;
	}
	
	public Boolean isLost() {
		return _lost;
	}
	
	/**
	 * Call rules: t true on an inactive spot makes it active and clears lost. t false without
	 * force on an active spot marks it lost. t false on a lost spot, or with force, shows the
	 * normal drawable and clears lost and active. A null argument throws on unboxing.
	 */
	public void setActive(Boolean t, Boolean force) {
		
		final ImageButton spotButton = this;
		
		if (!_active && t == true) {
			// Posting lets callers on other threads change the state. The drawable updates on the
			// main thread later.
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					spotButton.setBackgroundResource(R.drawable.map_icons_spot_active);
				}
			});
			// turned on again make spot active
			_active = true;
			_lost = false;
		} else if (!force && _active && !t) {
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					spotButton.setBackgroundResource(R.drawable.map_icons_spot_lost);
				}
			});			
			// turned off - spot is lost
			_lost = true;
			_active = false;
		} else if ((force || _lost) && !t) {
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					spotButton.setBackgroundResource(R.drawable.map_icons_spot_normal);
				}
			});			
			_lost = false;
			_active = false;
		}
	}
}
