/*
 * Wires the calls to action of one content language into a theme view and then carries each action
 * out. setupActionsForContent walks the CTA list once: init triggers play at once, tap triggers
 * get a click listener, and button triggers add buttons to one container shared by the whole
 * content. Every route ends in playAction, which reads parameters by index through _param and
 * starts other apps through _start, catching a missing handler. The full-screen video action
 * shares state with FlowLogic: in portrait it stores itself as the pending action and asks for
 * landscape, and the init branch of the setup skips it while that state is set.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.interfaces.CTA_ENUMS;
import com.jalmetix.jalmetixSDK.sdk.models.CTAActionModel;
import com.jalmetix.jalmetixSDK.sdk.models.CTACallModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.IOException;
import java.util.Map;

/**
 * Runs the calls to action (CTAs) of a content: binds them to the theme view by trigger type and
 * plays their actions through the platform.
 */
public class ActionsLogic {

	protected static final String TAG = "ActionsLogic";

	// singleton instance
	private static ActionsLogic instance = null;

	private ActionsLogic() {
	}

	/**
	 * Lazy creation happens under the class lock, so concurrent first calls still get one shared
	 * instance.
	 */
	public static synchronized ActionsLogic shared() {
		if (instance == null) {
			instance = new ActionsLogic();
		}
		return instance;
	}

	/**
	 * Init CTAs play at once, full-screen taps play on a tap of the content image (or of the whole
	 * theme), and button taps get a button added at the bottom of the theme.
	 */
	public void setupActionsForContent(final Activity activity, ContentLangModel lang, View themeRoot) {
		if (lang == null || lang.CTAs == null || themeRoot == null) return;

		// The container is created on the first button CTA only, so a content without buttons gets
		// no extra view; later buttons stack in it vertically in list order.
		LinearLayout buttonsContainer = null;

		for (CTACallModel cta : lang.CTAs) {
			// A null entry or a CTA without an action is skipped, and the rest of the list is
			// still set up.
			if (cta == null || cta.action == null) continue;
			final CTAActionModel action = cta.action;

			DebugLog.i("Setup CTA trigger: " + cta.type + " action: " + action.type);

			// Trigger types with no case here are passed over silently.
			switch (cta.type) {
				case CTA_ENUMS.CTA_TRIGGER_INIT: {
					// After the rotation started by a full-screen video, ThemeFragmentBase.onCreate
					// has already replayed it.
					if (action.type == CTA_ENUMS.CTA_ACTION_FULL_SCREEN_YOUTUBE_VIDEO && FlowLogic.shared().orientationChangingFlag == FlowLogic.ORIENTATION_CHANGING_STATE_ACTION) break;
					// This runs during setup, so an init CTA that starts an activity does so as
					// soon as the theme is built.
					playAction(activity, action);
					break;
				}
				case CTA_ENUMS.CTA_TRIGGER_FULL_SCREEN_TAP: {
					// A layout without contentIV falls back to the whole theme root.
					// setOnClickListener replaces the previous listener, so with two full-screen
					// tap CTAs only the last one plays.
					View target = themeRoot.findViewById(R.id.contentIV);
					if (target == null) target = themeRoot;
					target.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							playAction(activity, action);
						}
					});
					break;
				}
				case CTA_ENUMS.CTA_TRIGGER_BUTTON_TAP: {
					// Buttons can only be added to a ViewGroup; a plain View root gets none.
					if (!(themeRoot instanceof ViewGroup)) break;
					if (buttonsContainer == null) {
						// The container goes in as the last child of the theme root, placed at the
						// bottom by _bottomParams.
						buttonsContainer = new LinearLayout(activity);
						buttonsContainer.setOrientation(LinearLayout.VERTICAL);
						((ViewGroup) themeRoot).addView(buttonsContainer, _bottomParams((ViewGroup) themeRoot));
					}
					buttonsContainer.addView(_ctaButton(activity, cta.style, action));
					break;
				}
			}
		}
	}

	public void playAction(Activity activity, CTAActionModel action) {
		if (activity == null || action == null) return;

		// p0 is null when the action has no params or an empty list, and each case below treats
		// that as nothing to do.
		String p0 = _param(action, 0);
		DebugLog.i("Play action: " + action.type + " param: " + p0);

		switch (action.type) {
			case CTA_ENUMS.CTA_ACTION_BROWSER_URL: {
				if (p0 != null) _start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(p0)));
				break;
			}
			case CTA_ENUMS.CTA_ACTION_PLAY_SOUND: {
				// The sound file is downloaded by CTAActionModel.loadAssets.
				if (action.assetFile == null) {
					DebugLog.i("Sound asset not loaded");
					break;
				}
				// One player is shared by all sounds; reset stops whatever was playing, so a
				// second tap starts the sound over. prepare loads the file synchronously before
				// start.
				MediaPlayer player = FlowLogic.shared().mediaPlayer;
				try {
					player.reset();
					player.setDataSource(action.assetFile.getAbsolutePath());
					player.prepare();
					player.start();
				} catch (IOException e) {
					DebugLog.e("Play sound failed: " + e.getMessage());
				}
				break;
			}
			case CTA_ENUMS.CTA_ACTION_OPEN_MAPS: {
				// Coordinates come as two params (lat, lng) or as one "lat;lng" / "lat,lng" param.
				String lat = p0, lng = _param(action, 1);
				if (lng == null && p0 != null) {
					// One-param form: "51.5;-0.12" splits into lat "51.5" and lng "-0.12". A value
					// with no separator gives a single part, so lng stays null and no maps call is
					// made.
					String[] parts = p0.split("[;,]");
					if (parts.length >= 2) {
						lat = parts[0].trim();
						lng = parts[1].trim();
					}
				}
				if (lat != null && lng != null) FlowLogic.getDirectionsForCoords(lat, lng);
				break;
			}
			case CTA_ENUMS.CTA_ACTION_CALL: {
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				if (p0 != null) _start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + p0)));
				break;
			}
			case CTA_ENUMS.CTA_ACTION_EMAIL: {
				if (p0 == null) break;
				// The second param is an optional mail subject; the address comes from the first.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + p0));
				String subject = _param(action, 1);
				if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				_start(activity, intent);
				break;
			}
			case CTA_ENUMS.CTA_ACTION_SWITCH_CONTENT: {
				if (p0 == null) break;
				Main.previewLabeledContentWithLabel(p0);
				if (FlowLogic.shared().mainActivityDelegate != null)
					FlowLogic.shared().mainActivityDelegate.switchContent();
				break;
			}
			case CTA_ENUMS.CTA_ACTION_OPEN_STORE: {
				if (p0 != null) Base.openGooglePlayLink(activity, p0);
				break;
			}
			case CTA_ENUMS.CTA_ACTION_OPEN_APP_WITH_URL_SCHEME: {
				if (p0 != null) _start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(p0)));
				break;
			}
			case CTA_ENUMS.CTA_ACTION_FULL_SCREEN_YOUTUBE_VIDEO: {
				if (p0 == null) break;
				// The orientation decides whether this is the first tap (portrait, rotate) or the
				// replay after the rotation (landscape, play).
				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Replayed by ThemeFragmentBase.onCreate after the rotation: play the video.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + p0));
					intent.putExtra("force_fullscreen", true);
					if (!_start(activity, intent))
						_start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + p0)));
				} else {
					// Rotate first; the recreated theme fragment plays the pending action.
					FlowLogic.shared().orientationChangingFlag = FlowLogic.ORIENTATION_CHANGING_STATE_ACTION;
					FlowLogic.shared().orientationChangingActionToPlay = action;
					// Requesting landscape recreates the activity, and the action stored just
					// above is what gets played once the theme is rebuilt.
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				break;
			}
			case CTA_ENUMS.CTA_ACTION_VIBRATE: {
				// The duration defaults to 500 ms: "300" gives 300, while a missing or non-numeric
				// param such as "abc" keeps 500.
				long ms = 500;
				try {
					if (p0 != null) ms = Long.parseLong(p0.trim());
				} catch (NumberFormatException e) {
					ms = 500;
				}
				Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
				// getSystemService can return null, in which case nothing vibrates.
				if (vibrator != null) vibrator.vibrate(ms);
				break;
			}
			case CTA_ENUMS.CTA_ACTION_OPEN_URL: {
				if (p0 == null) break;
				Main.shared().isLaunchActionURL = true;
				FlowLogic.shared().displayUrl(p0);
				break;
			}
			default:
				DebugLog.i("Unknown action type: " + action.type);
				break;
		}
	}

	private String _param(CTAActionModel action, int idx) {
		// A null list or an index past the end gives null, so params ["x"] with idx 1 reads as
		// absent, just like a missing param.
		if (action.params == null || action.params.size() <= idx) return null;
		return action.params.get(idx);
	}

	/**
	 * The boolean result lets the video case try its web fallback; the other callers ignore it.
	 */
	private Boolean _start(Activity activity, Intent intent) {
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			DebugLog.e("No activity for: " + intent);
			return false;
		}
	}

	private Button _ctaButton(final Activity activity, Map<String, String> style, final CTAActionModel action) {
		Button btn = new Button(activity);
		btn.setTypeface(Main.font_Regular);
		if (style != null) {
			// Each style key is optional: a missing title leaves the button without text, and
			// missing or unparsable colors keep the button's defaults.
			if (style.get("title") != null) btn.setText(style.get("title"));
			Integer color = _color(style.get("color"));
			if (color != null) btn.setTextColor(color);
			Integer bgColor = _color(style.get("bg_color"));
			if (bgColor != null) btn.setBackgroundColor(bgColor);
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playAction(activity, action);
			}
		});
		return btn;
	}

	private Integer _color(String value) {
		if (value == null || value.isEmpty()) return null;
		try {
			// A missing '#' is added, so "FF0000" becomes "#FF0000"; any value Color.parseColor
			// rejects yields null, and that style is skipped.
			return Color.parseColor(value.startsWith("#") ? value : "#" + value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * FrameLayout roots get bottom gravity and RelativeLayout roots get ALIGN_PARENT_BOTTOM. Other
	 * layouts get plain params, so the container simply comes after the existing children.
	 */
	private ViewGroup.LayoutParams _bottomParams(ViewGroup root) {
		int w = ViewGroup.LayoutParams.MATCH_PARENT, h = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (root instanceof FrameLayout) {
			return new FrameLayout.LayoutParams(w, h, Gravity.BOTTOM);
		} else if (root instanceof RelativeLayout) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			return params;
		}
		return new ViewGroup.LayoutParams(w, h);
	}
}
