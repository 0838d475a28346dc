/*
 * Plays the current content's YouTube video fullscreen in landscape, with no fullscreen toggle. On
 * resume, when FlowLogic names this fragment as current, it requests landscape and installs a back
 * handler in FlowLogic. setupThemeUI adds a YouTubePlayerFragment and keeps the initialized player
 * in FlowLogic, where that back handler releases it. The orientation flag in FlowLogic records the
 * state around each orientation change: content while playing, then list or base when leaving.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.interfaces.CTABackPressedListener;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.mustafaferhan.debuglog.DebugLog;

public class ThemeFragment_0_3 extends ThemeFragmentBase {

    private View _container;

    @Override
    public String layoutThemeID() {
        return "0_3";
    }

    @Override
    public void refreshContent() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // This check stops a fragment that is not the current one from taking over back handling
        // or the orientation.
        if (FlowLogic.shared().currentFragment==this) {
            DebugLog.i("L2: theme on resume: current_screen: " + FlowLogic.shared().current_screen);
            FlowLogic.shared().ctaBackPressedListener = new CTABackPressedListener() {
                @Override
                public Boolean onBackPressed() {
                    // The player is released before the orientation change, and the shared
                    // reference is cleared so that later code finds null rather than a released
                    // player.
                    ContentLogic.shared().protectContent(5);
                    if (FlowLogic.shared().youTubePlayer != null) {
                        FlowLogic.shared().youTubePlayer.release();
                        FlowLogic.shared().youTubePlayer = null;
                    }
                    DebugLog.i("L2: onbackpressed in ctaBackPressedListener: current_screen: " + FlowLogic.shared().current_screen);
                    // Cleared before the orientation change so that it handles only a single back
                    // press.
                    FlowLogic.shared().ctaBackPressedListener = null;
                    // The leaving state depends on the current screen: preview maps to the list
                    // state, and any other screen maps to base.
                    if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW) {
                        FlowLogic.shared().orientationChangingFlag = FlowLogic.ORIENTATION_CHANGING_STATE_LIST;
                    } else {
                        FlowLogic.shared().orientationChangingFlag = FlowLogic.ORIENTATION_CHANGING_STATE_BASE;
                    }

                    ((MainActivity) FlowLogic.shared().mainActivityDelegate).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return true;
                }
            };
            // Set before landscape is requested, so the flag already reads content when the change
            // is handled.
            FlowLogic.shared().orientationChangingFlag = FlowLogic.ORIENTATION_CHANGING_STATE_CONTENT;
            ((MainActivity) FlowLogic.shared().mainActivityDelegate).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setupThemeUI(View container) {

        if (Main.shared().currentProcess != null && Main.shared().currentProcess.content != null) {
            _container = container;

            String youtubeID = Main.shared().currentProcess.content.contentLang().youtubeVideoID;
            DebugLog.i("youtubeID: " + youtubeID);

            // With no video ID there is no player, but the landscape request made in onResume
            // still applies.
            if (youtubeID != null) {
                YouTubePlayerFragment youTubePlayerFragment = YouTubePlayerFragment.newInstance();
                final FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                // commitAllowingStateLoss lets the add run even after state was saved, accepting
                // that the add may be lost on restore.
                transaction.add(R.id.youtube_container, youTubePlayerFragment).commitAllowingStateLoss();

                youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {
                        // Kept in FlowLogic so that the back handler installed in onResume can
                        // release it.
                        FlowLogic.shared().youTubePlayer = player;
                        // The fullscreen button is hidden and fullscreen is forced, so the video
                        // fills the landscape screen with no toggle.
                        FlowLogic.shared().youTubePlayer.setShowFullscreenButton(false);
                        FlowLogic.shared().youTubePlayer.setFullscreen(true);
                        // Both listeners are registered with empty callbacks, so no playback or
                        // state event changes anything.
                        FlowLogic.shared().youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                            @Override
                            public void onPlaying() {
                                // Called when playback starts, either due to user action or call to play().
                            }

                            @Override
                            public void onPaused() {
                                // Called when playback is paused, either due to user action or call to pause().
                            }

                            @Override
                            public void onStopped() {
                                // Called when playback stops for a reason other than being paused.
                            }

                            @Override
                            public void onBuffering(boolean b) {
                            }

                            @Override
                            public void onSeekTo(int i) {
                                // Called when a jump in playback position occurs, either
                                // due to user scrubbing or call to seekRelativeMillis() or seekToMillis()
                            }
                        });
                        FlowLogic.shared().youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                            @Override
                            public void onLoading() {
                            }

                            @Override
                            public void onLoaded(String s) {

                            }

                            @Override
                            public void onAdStarted() {
                            }

                            @Override
                            public void onVideoStarted() {
                            }

                            @Override
                            public void onVideoEnded() {
                            }

                            @Override
                            public void onError(YouTubePlayer.ErrorReason errorReason) {
                            }
                        });
                        // A restored player keeps its own video and position, so only a fresh
                        // start loads the ID.
                        if (!wasRestored) {
                            FlowLogic.shared().youTubePlayer.loadVideo(youtubeID);
                        }
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                        // Failure is only logged, which leaves the screen in landscape with an
                        // empty container.
                        DebugLog.d("You Tube video initialization error: " + youTubeInitializationResult.toString());
                    }
                });

            }

        }

    }

}
