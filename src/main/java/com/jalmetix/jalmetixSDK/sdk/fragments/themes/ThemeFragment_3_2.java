/*
 * Shows theme 3_2: the title, subtitle and body text of the current content and, when a video ID
 * is present, an embedded YouTube player. It shows no content image. The player is published to
 * FlowLogic so it can be controlled from elsewhere. Entering fullscreen switches the activity to
 * landscape and installs a one-time back-press listener that restores portrait and leaves
 * fullscreen. FlowLogic's orientationChangingSetFullscreenVideo flag carries the fullscreen state,
 * so a player initialized while it is true opens in fullscreen. Nothing is set up unless the
 * current process, its content and its contentLang() model exist.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.interfaces.CTABackPressedListener;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.mustafaferhan.debuglog.DebugLog;

public class ThemeFragment_3_2 extends ThemeFragmentBase
{

	/**
	 * Assigned the view passed to setupThemeUI once content is available.
	 */
	private View _container;

	@Override
	public String layoutThemeID()
	{
		return "3_2";
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void setupThemeUI(View container)
	{
		// Do the simplest set-up
		if (Main.shared().currentProcess != null && Main.shared().currentProcess.content != null)
		{
			ContentLangModel content = Main.shared().currentProcess.content.contentLang();
			if (content != null)
			{
				TextView titleTV = (TextView) container.findViewById(R.id.titleTV);
				titleTV.setText(content.title);

				TextView subtitleTV = (TextView) container.findViewById(R.id.subtitleTV);
				subtitleTV.setText(content.subtitle);

				TextView textTV = (TextView) container.findViewById(R.id.textTV);
				textTV.setText(content.text);


				// Set the default font and size.
				titleTV.setTypeface(Main.font_Black);
				titleTV.setTextSize(21);

				subtitleTV.setTypeface(Main.font_Black);
				subtitleTV.setTextSize(21);

				textTV.setTypeface(Main.font_Light);
				textTV.setTextSize(16);

				_container = container;
				// The ID comes from contentLang() again, the same model used for the texts above.
				String youtubeID = Main.shared().currentProcess.content.contentLang().youtubeVideoID;
				DebugLog.i("youtubeID: " + youtubeID);

				// Without a video ID, no player fragment is added and youtube_container stays
				// empty.
				if (youtubeID != null)
				{
					YouTubePlayerFragment youTubePlayerFragment = YouTubePlayerFragment.newInstance();
					// YouTubePlayerFragment is a platform android.app.Fragment, so it goes through
					// the activity's platform FragmentManager. commitAllowingStateLoss lets the
					// add proceed even after the activity has saved its state.
					getActivity().getFragmentManager().beginTransaction().add(R.id.youtube_container, youTubePlayerFragment).commitAllowingStateLoss();
					youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener()
					{
						// On success, the player is stored in FlowLogic.shared().youTubePlayer.
						// Fullscreen is reapplied if orientationChangingSetFullscreenVideo is
						// still true, so a player set up while that flag stands starts in
						// fullscreen.
						@Override
						public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored)
						{
							// To be able to control the player from the native
							FlowLogic.shared().youTubePlayer = player;

							// If in fullscreen mode then set it upon player initialization
							if (FlowLogic.shared().orientationChangingSetFullscreenVideo)
								player.setFullscreen(true);

							player.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener()
							{
								// Only entering fullscreen is handled here: it records the
								// orientation change, sets the fullscreen flag, forces landscape
								// and installs a back-press listener. Leaving fullscreen (b false)
								// changes nothing in this listener.
								@Override
								public void onFullscreen(boolean b)
								{
									// If we just moved into fullscreen mode
									if (b)
									{
										// Set the orientation to landscape
										// and assign the onBackPressed delegate that will set it back to portrait
										FlowLogic.shared().orientationChangingFlag = FlowLogic.ORIENTATION_CHANGING_STATE_CONTENT;
										// With this flag true, a player initialized later opens
										// straight in fullscreen, as checked in
										// onInitializationSuccess above.
										FlowLogic.shared().orientationChangingSetFullscreenVideo = true;
										((MainActivity) FlowLogic.shared().mainActivityDelegate).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
										// The listener undoes each step taken on entering
										// fullscreen and then removes itself, so FlowLogic holds
										// no back-press listener once portrait is restored.
										FlowLogic.shared().ctaBackPressedListener = new CTABackPressedListener()
										{
											@Override
											public Boolean onBackPressed()
											{
												// Reset to normal portrait mode
												FlowLogic.shared().orientationChangingSetFullscreenVideo = false;
												// The same CONTENT state is recorded on the way
												// back, so the switch to portrait is also flagged as
												// an orientation change.
												FlowLogic.shared().orientationChangingFlag = FlowLogic.ORIENTATION_CHANGING_STATE_CONTENT;
												((MainActivity) FlowLogic.shared().mainActivityDelegate).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

												// Nullify ourself
												FlowLogic.shared().ctaBackPressedListener = null;

												// Fullscreen is left only after the fullscreen flag
												// is cleared; if this reaches the fullscreen
												// listener, b is false and that listener does
												// nothing.
												player.setFullscreen(false);
												return false;
											}
										};
									}
								}
							});

							// When the player restored its own state, the video is not loaded
							// again, so playback is not restarted. Otherwise loadVideo loads the
							// video and starts it.
							if (!wasRestored)
								player.loadVideo(youtubeID);
						}

						@Override
						public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult)
						{
							// A failed initialization is only logged; the texts stay shown and
							// youtube_container holds a player fragment with no video.
							DebugLog.d("You Tube video initialization error: " + youTubeInitializationResult.toString());
						}
					});
				}
			}
		}
	}


	@Override
	public void refreshContent()
	{

	}
}
