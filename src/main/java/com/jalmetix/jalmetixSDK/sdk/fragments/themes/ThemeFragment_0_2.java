/*
 * Shows the current content's image with a YouTube player above it, and sizes the content area so
 * that player and content together fill the screen. setupThemeUI sets the image or its
 * placeholder. When the content has a video ID, it then adds a YouTubePlayerFragment and
 * initializes it, and on success stores the player in FlowLogic. Going fullscreen locks landscape
 * and installs a back handler in FlowLogic that returns to portrait and leaves fullscreen. The
 * orientation flags in FlowLogic carry the fullscreen state across the orientation change.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.interfaces.CTABackPressedListener;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;

public class ThemeFragment_0_2 extends ThemeFragmentBase {

    private View _container;

    @Override
    public String layoutThemeID() {
        return "0_2";
    }

    @Override
    public void refreshContent() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setupThemeUI(View container) {

        if (Main.shared().currentProcess != null && Main.shared().currentProcess.content != null) {
            _container = container;

            File imageFile = Main.getCurrentContentImgFile();
            DebugLog.i("ImageFile = " + imageFile);
            // The placeholder and notice appear both when no file exists and when
            // setImageFileForID returns false.
            if (imageFile == null || !Base.setImageFileForID(container, R.id.contentIV, imageFile)) {
                Base.setImageDrawableForID(container, R.id.contentIV, R.drawable.theme_0_no_img);
                TextView noImgInfo = (TextView) container.findViewById(R.id.noImgInfo);
                noImgInfo.setVisibility(View.VISIBLE);
            }

            LinearLayout contentContainer = (LinearLayout) container.findViewById(R.id.content_container);

            // the video on top takes a 16:9 area of the screen width
            int screen_height = Base.displayMetrics(getActivity()).heightPixels - Base.navigationBarHeight(getActivity());
            // 0.5625 is 9/16, the player height for a 16:9 frame across the screen width. With
            // 1080 x 1920 px and a 126 px bar, 1794 - 608 = 1186 px is left for the content.
            // Math.round on a double gives a long, hence the int cast.
            int rest_height = (screen_height - (int)Math.round(Base.displayMetrics(getActivity()).widthPixels * 0.5625));
            contentContainer.setMinimumHeight(rest_height);

            String youtubeID = Main.shared().currentProcess.content.contentLang().youtubeVideoID;
            DebugLog.i("youtubeID: " + youtubeID);
            // With no video ID, no player is created and the container stays empty.
            if(youtubeID!=null) {
                YouTubePlayerFragment youTubePlayerFragment = YouTubePlayerFragment.newInstance();
                final FragmentTransaction transaction =  getActivity().getFragmentManager().beginTransaction();
                // commitAllowingStateLoss lets the add go through even after the activity has
                // saved its state, accepting that the add may be lost on restore.
                transaction.add(R.id.youtube_container, youTubePlayerFragment).commitAllowingStateLoss();

                youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {
                        FlowLogic.shared().youTubePlayer = player;
                        // Set by the fullscreen listener before the switch to landscape, so a
                        // player initialized again while the flag is still true goes straight back
                        // to fullscreen.
                        if (FlowLogic.shared().orientationChangingSetFullscreenVideo) {
                            player.setFullscreen(true);
                        }
                        player.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {

                            @Override
                            public void onFullscreen(boolean b) {
                                // Only entering fullscreen is handled here; leaving it through the
                                // player's own control changes no flags and no orientation.
                                if (b) {
                                    FlowLogic.shared().orientationChangingFlag = FlowLogic.ORIENTATION_CHANGING_STATE_CONTENT;
                                    FlowLogic.shared().orientationChangingSetFullscreenVideo = true;
                                    ((MainActivity) FlowLogic.shared().mainActivityDelegate).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                                    // A back press while fullscreen undoes each step above. The
                                    // handler clears itself so that it handles only one back
                                    // press, and it leaves fullscreen on the player captured here.
                                    FlowLogic.shared().ctaBackPressedListener = new CTABackPressedListener() {
                                        @Override
                                        public Boolean onBackPressed() {
                                            FlowLogic.shared().orientationChangingSetFullscreenVideo = false;
                                            FlowLogic.shared().orientationChangingFlag = FlowLogic.ORIENTATION_CHANGING_STATE_CONTENT;
                                            ((MainActivity) FlowLogic.shared().mainActivityDelegate).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                            FlowLogic.shared().ctaBackPressedListener = null;
                                            player.setFullscreen(false);
                                            return false;
                                        }
                                    };

                                }

                            }
                        });
                        // A restored player keeps its own video and position, so the video is
                        // loaded only on a fresh start.
                        if (!wasRestored) {
                            player.loadVideo(youtubeID);
                        }
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                        // Failure is only logged, and the container stays without a playing video.
                        DebugLog.d("You Tube video initialization error: " + youTubeInitializationResult.toString());
                    }
                });

            }

        }

    }

}
