package com.jalmetix.jalmetixSDK.sdk.activities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mustafaferhan.debuglog.DebugLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether any activity of the app is started. The app counts as in the background until
 * the first activity starts, and again once the last started activity stops, unless it stops to be
 * made again for a new configuration (a turn of the phone). Listeners hear each transition.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

	public interface Listener {
		void onBecameForeground();
		void onBecameBackground();
	}

	private static Foreground instance = null;

	private volatile int _startedActivities = 0;
	private boolean _changingConfigurations = false;
	private List<Listener> _listeners = new CopyOnWriteArrayList<Listener>();

	private Foreground() {}

	/**
	 * Registers the tracker on the application once; later calls return the same instance.
	 */
	public static synchronized Foreground init(Application application) {
		if (instance == null) {
			instance = new Foreground();
			application.registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}

	/**
	 * null before init.
	 */
	public static synchronized Foreground get() {
		return instance;
	}

	public void addListener(Listener listener) {
		_listeners.add(listener);
	}

	public boolean isBackground() {
		return _startedActivities <= 0;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		_startedActivities++;
		if (_startedActivities == 1 && !_changingConfigurations) {
			DebugLog.i("Became foreground");
			for (Listener listener : _listeners)
				listener.onBecameForeground();
		}
		_changingConfigurations = false;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (_startedActivities == 0)
			return;
		_startedActivities--;
		_changingConfigurations = activity.isChangingConfigurations();
		if (_startedActivities == 0 && !_changingConfigurations) {
			DebugLog.i("Became background");
			for (Listener listener : _listeners)
				listener.onBecameBackground();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivityResumed(Activity activity) {}

	@Override
	public void onActivityPaused(Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}

}
