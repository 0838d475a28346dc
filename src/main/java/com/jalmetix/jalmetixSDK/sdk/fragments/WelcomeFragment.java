/*
 * Shows a waiting screen with a turning radar image while content is searched for, and moves to
 * the no-content screen after three full turns with no result. onResume resets the turn count and
 * starts a java.util.Timer. The timer runs stepRadar every 50 ms on its own thread, and each tick
 * advances the angle, posts the rotation through a Handler and schedules the next tick. The chain
 * ends when the screen is no longer the base screen, when do-not-disturb mode turns on, or when
 * onPause stops the timer. FlowLogic holds this fragment as its welcome delegate and calls it to
 * update the label, hold the count or segue.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.interfaces.WelcomeDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * WelcomeFragment is the main screen, that appears on the start. It shows a rotating radar image, that informs
 * the user that the app is searching for a content.
 */
public class WelcomeFragment extends BaseFragment implements WelcomeDelegate {

    protected static final String TAG = "WelcomeFragment";

    /**
     * Set by noContentHoldStepping. While true, finished turns stop counting toward the no-content
     * segue. It is cleared whenever startRadar finds no timer running.
     */
    private Boolean __noContentHoldStepping = false;

    private AnimationDrawable _frameAnimation;

    /**
     * Written before the post and read only when the runnable runs, so two quick updates both show
     * the later text.
     */
    private String __infoLabelText = "";

    private final Handler __infoLabelHandler = new Handler();
    private final Runnable __infoLabelRunnable = new Runnable() {
        @Override
        public void run() {
            __infoLabel.setText(__infoLabelText);
        }
    };

    /**
     * Non-null only while a tick chain exists. startRadar does nothing while it is set.
     */
    private Timer _radarTimer = null;

    private int _radar_steps = 60;
    private int _radar_step = 1;
    /**
     * Degrees per step, computed in integer arithmetic before widening: 360 / 60 = 6, so step 15
     * draws at 90 degrees and step 60 at 360.
     */
    private float _radar_angle = 360 / _radar_steps;

    /**
     * Turns allowed before the no-content screen. The step starts at 1 and the segue fires when it
     * would reach 4, after three turns of 60 ticks each, which takes at least 9 seconds at 50 ms
     * per tick while the sidebar stays closed.
     */
    private int _no_content_steps = 3;
    private int _no_content_step = 1;

    /**
     * stepRadar runs on the Timer's own thread, so it hands the rotation to this Handler, which
     * runs it on the looper the Handler was created on.
     */
    private final Handler _radarHandler = new Handler();
    private final Runnable _radarRunnable = new Runnable() {
        @Override
        public void run() {
            // Rechecked at run time because do-not-disturb may have turned on between the tick and
            // this post.
            if (Main.isDontDisturbMode() == false) {
                _radarImage.setRotation(_radar_step * _radar_angle);
            }
        }
    };

    private ImageView _radarImage;
    private View _view;
    private TextView __infoLabel;

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _view = inflater.inflate(R.layout.welcome, container, false);

        __infoLabel = (TextView) _view.findViewById(R.id.searchLabel);
        __infoLabel.setTypeface(Main.font_Regular);
        TextView subtitleLabel = (TextView) _view.findViewById(R.id.subtitleLabel);
        subtitleLabel.setTypeface(Main.font_Regular);

        Button enableBtn = (Button) _view.findViewById(R.id.enableBtn);
        enableBtn.setTypeface(Main.font_Regular);

        ((Button) _view.findViewById(R.id.enableBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) FlowLogic.shared().mainActivityDelegate).gotoProfileSettings();
            }
        });

        ((MainActivity) getActivity()).registerSidebarBtn(_view);

        return _view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets FlowLogic call updateInfoLabel, the segue methods and the
        // no-content controls on this instance.
        FlowLogic.shared().welcomeDelegate = this;
    }

    @Override
    public void onDestroyView() {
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
        stopRadar();
        DebugLog.i("welcome on pause");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Main.shared().firstView) {
            DebugLog.i("firstView");
            if(!WLSConfig.BSKIS_SDK){
                ((MainActivity)getActivity()).getSidebar().showMenu();
            }

            Main.shared().firstView = false;
        }

        // Resetting before startRadar gives each resume a full three turns before the no-content
        // segue.
        noContentResetStep();

        startRadar();

        // stepRadar stops the radar whenever the current screen is not base, so this mark keeps
        // the new chain running.
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_BASE);
        Main.shared().isBasePending = false;
        // A content switch requested while away moves straight on to content. The flag is cleared
        // so that the next resume stays here.
        if(FlowLogic.shared().isContentSwitching){
            segueToContent();
            FlowLogic.shared().isContentSwitching = false;
        }

    }

    @Override
    public void updateInfoLabel(String s) {
        this.__infoLabelText = s;
        this.__infoLabelHandler.post(this.__infoLabelRunnable);
    }

    @Override
    public void segueToContent() {
        FlowLogic.shared().mainActivityDelegate.segueToContent();
    }

    @Override
    public void segueToURLContent() {
        FlowLogic.shared().mainActivityDelegate.segueToURLContent();
    }

    @Override
    public void segueToNoContent() {
        FlowLogic.shared().mainActivityDelegate.segueToNoContent();
    }

    @Override
    public void noContentResetStep() {
        _no_content_step = 1;
    }

    @Override
    public void noContentHoldStepping() {
        this.__noContentHoldStepping = true;
    }



    // Radar

    private void startRadar() {

        // A running timer means the radar is already turning, so a repeated resume does not start
        // a second chain.
        if (_radarTimer == null) {

            this.__noContentHoldStepping = false;

            _radarImage = (ImageView) getActivity().findViewById(R.id.radar);

            // In do-not-disturb mode no timer is created, so the radar stays still on the off
            // image until a later resume finds the mode off.
            if (Main.isDontDisturbMode()) {
                updateInfoLabel(Base.localizedString("welcome_nearby_disabled"));
                _view.findViewById(R.id.enableBtn).setVisibility(View.VISIBLE);
                _view.findViewById(R.id.subtitleLabel).setVisibility(View.VISIBLE);
                _radarImage.setImageResource(R.drawable.radar_off);
            }
            else {
                updateInfoLabel(Base.localizedString("welcome_searching"));
                _view.findViewById(R.id.enableBtn).setVisibility(View.GONE);
                _view.findViewById(R.id.subtitleLabel).setVisibility(View.GONE);
                _radarImage.setImageResource(R.drawable.radar_on);
                _radarTimer = new Timer();
                radarSchedule();
            }

        }

    }

    /**
     * Each task is one-shot and runs after 50 ms. The chain continues only because each stepRadar
     * calls this again, and it stops once _radarTimer is null.
     */
    private void radarSchedule() {
        if (_radarTimer != null) {
            _radarTimer.schedule( new TimerTask() {
                @Override
                public void run() {
                    stepRadar();
                }
            }, 50);
        }
    }

    private void stepRadar() {

        if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_BASE) {
            stopRadar();
        }
        else if (Main.isDontDisturbMode()) {
            stopRadar();
        }
        else {

            if (Main.shared().isSidebarOpen == false) {
                _radar_step++;
                if (_radar_step > _radar_steps) {
                    _radar_step = 1;
                    // A full turn counts toward no-content only outside background mode and with
                    // no hold set. For example, successive turns leave the count at 2, then 3,
                    // then 4; 4 exceeds 3, so the count resets to 1 and the segue fires.
                    if (Main.shared().isBackgroundMode == false && this.__noContentHoldStepping == false) {
                        _no_content_step++;
                        if (_no_content_step > _no_content_steps) {
                            _no_content_step = 1;
                            segueToNoContent();
                            // The return skips the post and the reschedule, so the chain ends
                            // here. _radarTimer stays set until stopRadar runs, as it does in
                            // onPause.
                            return;
                        }
                    }
                }
            }

            _radarHandler.post(_radarRunnable);

            radarSchedule();
        }
        
    }

    private void stopRadar() {
        Timer timer = _radarTimer;
        if (timer != null) {
            // Clearing the reference stops a tick that is running from scheduling the next, and
            // cancelling drops one already scheduled, so a resume before it runs starts the only
            // chain, and the timer's thread ends.
            _radarTimer = null;
            timer.cancel();
        }
    }


}
