/*
 * Decides whether and when a campaign content or a URL content takes over the screen, and drives
 * the steps that show it. The showUserContent and showURLContent entry points run a chain of gates
 * (blocked UI, protection window, open sidebar, same content, background mode) against state
 * shared in Main and FlowLogic. An accepted item is made current in Main and starts a protection
 * window, and its model is asked to load assets or head with this singleton as the callback.
 * LoadAssets_end and LoadHead_success first check that the finished item is still the current one,
 * then route display to the host delegate or to the delegate of the current screen.
 * getProcessForCampaignWithSpot builds the process for a spot, adding loyalty points, deal
 * content, the first matching extended content and personalized push text.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.interfaces.LoadAssetsDelegate;
import com.jalmetix.jalmetixSDK.sdk.interfaces.LoadHeadDelegate;
import com.jalmetix.jalmetixSDK.sdk.models.ContentExtModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyDealModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyModel;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is singleton, and handle proccess and methods for content and push.
 * The process to decide what to show and when.
 */
public class ContentLogic implements LoadAssetsDelegate, LoadHeadDelegate
{

    protected static final String TAG = "ContentLogic";

    /**
     * Created lazily by shared(), which is synchronized so that two threads making the first call
     * at the same time still get one instance.
     */
    private static ContentLogic instance = null;

    /**
     * Priority values that the four-argument showUserContent writes onto a process; a LOW process
     * is refused while the content screen shows a current process of a different priority.
     */
    public static int CONTENT_PRIORITY_LOW = 1;
    public static int CONTENT_PRIORITY_HIGH = 2;

    /**
     * Timer whose task clears Main.isContentProtected; each protectContent call cancels it and
     * makes a new one, so only the latest window's task can still run.
     */
    private Timer _protectTimer;

    private long __addPointsLoyaltyID = -1;

    /**
     * Set to true while a show call commits a new item and issues its load request, then set back
     * to false once that request returns.
     */
    private Boolean _showingContent = false;

    /**
     * Private so that the only instance is the one handed out by shared().
     */
    private ContentLogic()
    {
    }

    /**
     * Returning an instance this class.
     * @return ContentLogic
     */
    public static synchronized ContentLogic shared()
    {
        if (instance == null)
        {
            instance = new ContentLogic();
        }
        return instance;
    }

    /**
     * Protecting the content, so it won't be override of shown for 3 seconds.
     */
    public void protectContent()
    {
        // Default window used when showUserContent or showURLContent commits a new item.
        int interv = 3;
        protectContent(interv);
    }

    /**
     * Protecting the content, so it won't be override of shown for the parameter interval.
     * @param interv interval in seconds
     */
    public void protectContent(int interv)
    {
        // The flag is raised before the timer is scheduled, so content is blocked from this point
        // on, even before the old timer is cancelled.
        Main.shared().isContentProtected = true;
        TimerTask action = new TimerTask() {
            public void run()
            {
                // Runs on the Timer's own background thread, not on the thread that called
                // protectContent.
                DebugLog.i("UNBLOCKING CONTENT");
                Main.shared().isContentProtected = false;
            }
        };

        // Cancelling drops the pending unblock of the previous window, so the latest call decides
        // when protection ends, even if it is shorter: a 3 s window started at t=0 followed by
        // protectContent(1) at t=1 clears the flag at t=2, not at t=3.
        if (_protectTimer != null)
        {
            _protectTimer.cancel();
        }
        _protectTimer = new Timer();
        // Timer delays are in milliseconds, so seconds are multiplied by 1000; an interval of 0
        // clears the flag almost at once, and a negative one makes Timer.schedule throw
        // IllegalArgumentException after the flag has already been set.
        _protectTimer.schedule(action, interv * 1000);
    }

    /**
     * Returning true, when the content is protected, else false
     * @return Boolean
     */
    public Boolean isContentProtected()
    {
        // Reads the flag that protectContent sets and its timer task clears; the log line is
        // written only when content is blocked.
        if (Main.shared().isContentProtected)
        {
            DebugLog.i("BLOCKING CONTENT - IT'S IN PROTECTED PERIOD");
        }
        return Main.shared().isContentProtected;
    }

    /**
     * Set the current screen. See FlowLogic class.
     * @param screen
     */
    public void setCurrentScreen(int screen)
    {
        // Writes the FlowLogic screen value that every screen check in this class reads.
        FlowLogic.shared().current_screen = screen;
    }

    /**
     * Shows the base view. Example, when a user is closing the content / view.
     */
    public void showBaseView()
    {
        DebugLog.i("start showUserContent");
        // While the UI thread is blocked the request is dropped, not deferred.
        if (Main.shared().blockUIThread)
        {
            return;
        }
        DebugLog.i("IS NOT blocked thread");

        // Ends here when the base screen is already shown or the current screen has no delegate to
        // send backToBase to. Other screens, such as preview or welcome, pass this check and reach
        // the end with the pending flags cleared but no delegate call.
        if (
                FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_BASE
                        ||
                        (
                                FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT
                                        &&
                                        FlowLogic.shared().contentDelegate == null
                        )
                        ||
                        (
                                FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NO_CONTENT
                                        &&
                                        FlowLogic.shared().noContentDelegate == null
                        )
                )
        {
            return;
        }

        // In background the return is only recorded through isBasePending, for later handling.
        if (Main.isBackgroundModeAll())
        {
            Main.shared().isBasePending = true;
            return;
        }

        DebugLog.i("IS NOT background mode");

        // Clearing both flags means a return to base also drops any content that was deferred
        // while in background.
        Main.shared().isContentPending = false;

        Main.shared().isBasePending = false;

        // The delegate for each branch was found non-null by the check above, so no null test is
        // needed here.
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT)
        {
            FlowLogic.shared().contentDelegate.backToBase();
        }
        else if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NO_CONTENT)
        {
            FlowLogic.shared().noContentDelegate.backToBase();
        }
    }

    /**
     * Returning true, when the current content need to be refreshed, else false.
     * @return Boolean
     */
    public Boolean needToRefreshCurrentContent()
    {
        // The refresh decision is limited only while a content is current on the content or
        // preview screen; in any other state this returns true.
        if (
                Main.shared().currentProcess.content != null
                        &&
                        (
                                FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT
                                        ||
                                        FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW
                        )
                )
        {
            // During the protection window a same-content request never counts as a refresh.
            if (isContentProtected())
            {
                return false;
            }
            // Outside that window the same content is refreshed only when it is a loyalty content
            // whose process has points_added set; in every other case it is left as shown.
            if (
                    Main.shared().currentProcess.loyalty != null
                            &&
                            Main.shared().currentProcess.loyalty.points_added
                            &&
                            Main.shared().currentProcess.content.isLoyalty
                    )
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Shows the user content of the input paramter.
     * @param process
     */
    public void showUserContent(CurrentProcessModel process)
    {
        // The defaults chain through the overloads: force false here, then priority HIGH, then
        // init_preview false.
        Boolean force = false;
        showUserContent(process, force);
    }

    /**
     * Shows the user content of the input paramter.
     * @param process
     * @param force
     */
    public void showUserContent(CurrentProcessModel process, Boolean force)
    {
        int priority = CONTENT_PRIORITY_HIGH;
        showUserContent(process, force, priority);
    }

    /**
     * Shows the user content of the input paramter.
     * @param process
     * @param force
     * @param priority
     */
    public void showUserContent(CurrentProcessModel process, Boolean force, int priority)
    {
        Boolean init_preview = false;
        showUserContent(process, force, priority, init_preview);
    }

    /**
     * Shows the user content of the input paramter.
     * @param process
     * @param force
     * @param priority
     * @param init_preview
     */
    public void showUserContent(CurrentProcessModel process, Boolean force, int priority, Boolean init_preview)
    {
        // Only a process whose content has a language entry is shown; the later steps call
        // contentLang() and rely on this check.
        if (
                process == null
                        ||
                        process.content == null
                        ||
                        process.content.contentLang() == null
                )
        {
            DebugLog.i("Process is null - breaking");
            return;
        }

        DebugLog.i("LOG: IS NOT process null");

        // The priority is stored on the incoming process before the comparison, so it stays on
        // that process once it becomes current.
        process.priority = priority;
        // A LOW request yields only to a process of another priority on the content screen: LOW
        // over HIGH is dropped there, LOW over LOW goes on, and HIGH never stops here. force does
        // not skip this check.
        if (
                process.priority == CONTENT_PRIORITY_LOW
                        &&
                        Main.shared().currentProcess != null
                        &&
                        Main.shared().currentProcess.priority != process.priority
                        &&
                        FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT
                )
        {
            DebugLog.i("Priority LOW and current screen content - breaking");
            return;
        }

        // force skips only the blocked-thread check, the protection check and the conflict and
        // background checks further down; the sidebar check applies to forced calls too.
        if (!force && Main.shared().blockUIThread)
        {
            return;
        }
        DebugLog.i("LOG: IS NOT blocked thread");

        if (!force && isContentProtected())
        {
            DebugLog.i("IT IS PROTECTED");
            return;
        }

        DebugLog.i("LOG: IS NOT content protected");

        if (Main.shared().isSidebarOpen)
        {
            DebugLog.i("Sidebar is open - breaking");
            return;
        }

        // Same ID and an equal updated date mean the incoming process carries the content that is
        // already current.
        if (
                Main.shared().currentProcess != null
                        &&
                        Main.shared().currentProcess.content != null
                        &&
                        process.content.ID == Main.shared().currentProcess.content.ID
                        &&
                        process.content.updated.compareTo(Main.shared().currentProcess.content.updated) == 0
                )
        {
            // There isn't new content
            if (!force && !needToRefreshCurrentContent())
            {
                DebugLog.i("IS NOT new content");
                return;
            }

            // Reached for the same content only when it is forced or needToRefreshCurrentContent
            // allows a refresh.
            DebugLog.i("LOG: NEED TO REFRESH CONTENT, isDealProcess: " + Main.shared().currentProcess.isDealProcess);

            // An in-place refresh is tried only on the content screen, or on preview when this is
            // not an initial preview, and only for the four theme IDs listed; any other case goes
            // on to a full reload below.
            if (
                    (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT || (!init_preview && FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW))
                            &&
                            (
                                    Main.shared().currentProcess.content.themeID.equalsIgnoreCase("4_1")
                                            ||
                                            Main.shared().currentProcess.content.themeID.equalsIgnoreCase("4_2")
                                            ||
                                            Main.shared().currentProcess.content.themeID.equalsIgnoreCase("5_1")
                                            ||
                                            Main.shared().currentProcess.content.themeID.equalsIgnoreCase("6_1")
                            )
                    )
            {
                DebugLog.i("LOG: BEFORE CONTENT");

                if (FlowLogic.shared().contentDelegate != null)
                {
                    // An in-place refresh uses a 1 second window instead of the default 3 seconds,
                    // and the new process replaces the current one before any delegate is told.
                    int interval = 1;
                    protectContent(interval);
                    Main.shared().currentProcess = process;

                    // With BSKIS_SDK on and no BSK_ShouldRefreshContent method on the host,
                    // nothing returns here and the call goes on to a full reload; a null
                    // contentDelegate also leads there.
                    if (WLSConfig.BSKIS_SDK)
                    {
                        if (Main.hasBSKDelegateMethod("BSK_ShouldRefreshContent"))
                        {
                            JalmetixSDK.shared().delegate.BSK_ShouldRefreshContent();
                            return;
                        }
                    }
                    else
                    {
                        DebugLog.i("L3: REFRESHING CONTENT: " + FlowLogic.shared().contentDelegate);
                        FlowLogic.shared().contentDelegate.refreshContent();
                        return;
                    }
                }
            }
        }

        DebugLog.i("is NEW or LOYALTY ADDED POINTS content");

        // Unless forced, the incoming content must win the beacon and Wi-Fi conflict rules against
        // the current one.
        if (!(force || _resolveBeaconWifiContentConflicts(process.content)))
        {
            return;
        }

        DebugLog.i("conflicts resoslved");

        // Outside the welcome screen, a background app records isContentPending instead of
        // loading; force or the welcome screen go on to the load.
        if (!force && (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_WELCOME) && Main.isBackgroundModeAll())
        {
            Main.shared().isContentPending = true;
            return;
        }

        DebugLog.i("IS NOT background mode");

        // From here the process is committed: a 3 second protection window starts, the process
        // becomes current and both pending flags clear, all before its assets load.
        _showingContent = true;
        this.protectContent();
        Main.shared().currentProcess = process;
        Main.shared().isBasePending = false;
        Main.shared().isContentPending = false;
        // The current user is the one whose ID the content carries.
        Main.shared().currentUser = Main.userByID(process.content.userID);

        // The host hears of the download when BSKIS_SDK is on; otherwise the base screen shows a
        // downloading label and holds its stepping.
        if (WLSConfig.BSKIS_SDK)
        {
            if (Main.hasBSKDelegateMethod("BSK_WillDownloadContentAssets"))
            {
                JalmetixSDK.shared().delegate.BSK_WillDownloadContentAssets();
            }
        }
        else
        {
            if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_BASE)
            {
                if (FlowLogic.shared().welcomeDelegate != null)
                {
                    FlowLogic.shared().welcomeDelegate.updateInfoLabel(Base.localizedString("welcome_downloading"));
                    FlowLogic.shared().welcomeDelegate.noContentHoldStepping();
                }
            }
        }
        // This object is passed as the LoadAssetsDelegate; LoadAssets_end finishes the show, and
        // only while this content is still the current one.
        Main.shared().currentProcess.content.loadAssets(this);
        _showingContent = false;
    }

    /**
     * Shows the URL content. Like youtube or another URL.
     * @param content
     */
    public void showURLContent(URLContentModel content)
    {
        // URL content is compared and loaded by its url, so a missing url ends the request.
        if (content == null || content.url == null)
        {
            DebugLog.i("URLContent is null - breaking");
            return;
        }

        DebugLog.i("LOG: IS NOT URLContent null");

        // Any current process on the content or preview screen blocks URL content; despite the log
        // text, no priority is compared here.
        if (Main.shared().currentProcess != null && (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT || FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW))
        {
            DebugLog.i("Priority LOW and current screen content - breaking");
            return;
        }

        // There is no force parameter here, so the blocked-thread and protection checks apply to
        // every call.
        if (Main.shared().blockUIThread)
        {
            return;
        }

        DebugLog.i("LOG: IS NOT blocked thread");

        if (isContentProtected())
        {
            DebugLog.i("IT IS PROTECTED");
            return;
        }
        DebugLog.i("LOG: IS NOT content protected");

        if (Main.shared().isSidebarOpen)
        {
            DebugLog.i("Sidebar is open - breaking");
            return;
        }

        // A url equal, ignoring case, to the current URL content on the content screen counts as
        // already shown.
        if (
                Main.shared().currentURLContent != null
                        &&
                        Main.shared().currentURLContent.url != null
                        &&
                        FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT
                        &&
                        content.url.equalsIgnoreCase(Main.shared().currentURLContent.url)
                )
        {
            // There isn't new content
            DebugLog.i("IS NOT new URLcontent");
            // exit if already is visible the URL content
            return;
        }
        DebugLog.i("is NEW URLcontent");

        // In background outside the welcome screen the request is dropped; unlike showUserContent,
        // no pending flag is set.
        if (!(FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_WELCOME) && Main.isBackgroundModeAll())
        {
            return;
        }

        _showingContent = true;
        this.protectContent();
        Main.shared().currentURLContent = content;
        Main.shared().isBasePending = false;
        Main.shared().isContentPending = false;
        // With no current process, a late LoadAssets_end for an earlier campaign returns early
        // instead of showing it over the URL.
        Main.shared().currentUser = null;
        Main.shared().currentProcess = null;
        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_BASE)
        {
            if (FlowLogic.shared().welcomeDelegate != null)
            {
                FlowLogic.shared().welcomeDelegate.updateInfoLabel(Base.localizedString("welcome_downloading"));
                FlowLogic.shared().welcomeDelegate.noContentHoldStepping();
            }
        }

        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_WillDownloadURLAssets"))
        {
            JalmetixSDK.shared().delegate.BSK_WillDownloadURLAssets();
        }

        // This object is passed as the LoadHeadDelegate; LoadHead_success goes on only if the url
        // still matches the current URL content.
        Main.shared().currentURLContent.loadHead(this);
        _showingContent = false;
    }

    /**
     * Returns true if conflicts resolved, else false.
     * @param content
     * @return Boolean
     */
    private Boolean _resolveBeaconWifiContentConflicts(ContentModel content)
    {
        // Returns true when the incoming content may replace the current one. There is no conflict
        // when the screen is not the content screen or no content is current, while a null
        // incoming content loses.
        if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_CONTENT)
        {
            return true;
        }
        if (Main.shared().currentProcess == null)
        {
            return true;
        }
        if (Main.shared().currentProcess.content == null)
        {
            return true;
        }

        if (content == null)
        {
            return false;
        }

        // When both contents share the same trigger kind, both beacon or neither, the new one
        // always wins; only mixed kinds are ranked below.
        if (Main.shared().currentProcess.content.isBeaconTriggered == content.isBeaconTriggered)
        {
            return true;
        }

        // A higher triggerProximity on the current content lets the new one win: current 3 against
        // new 2 returns true, while current 2 against new 3 falls through to false.
        if (Main.shared().currentProcess.content.triggerProximity > content.triggerProximity)
        {
            return true;
        }
        if (Main.shared().currentProcess.content.triggerProximity == content.triggerProximity)
        {
            // On equal proximity the new content wins when its triggerTCPPV is -1 and the current
            // one's is not, or when its value is lower, or on a tie if it is beacon triggered:
            // current 5 against new 3 returns true, current 3 against new 5 returns false.
            if (Main.shared().currentProcess.content.triggerTCPPV != -1 && content.triggerTCPPV == -1)
            {
                return true;
            }
            if (Main.shared().currentProcess.content.triggerTCPPV > content.triggerTCPPV)
            {
                return true;
            }
            if (Main.shared().currentProcess.content.triggerTCPPV == content.triggerTCPPV && content.isBeaconTriggered)
            {
                return true;
            }
        }

        // Every other mixed-trigger case keeps the current content.
        return false;
    }

    /**
     * Shows the current set content.
     */
    public void showCurrentContent()
    {
        this._showContent();
    }

    /**
     * Last step of showing a campaign, reached from LoadAssets_end or showCurrentContent. Nothing
     * happens in background. Otherwise a view stat is saved when analytics is on and a content is
     * current, then display goes to the host when BSKIS_SDK is on, or else to the delegate of the
     * current screen.
     */
    private void _showContent()
    {
        if (Main.isBackgroundModeAll())
        {
            return;
        }
        // Stats are saved only after the background check has passed, so a call made in background
        // records no view.
        if (Main.shared().collectAnalytics)
        {
            if (Main.shared().currentProcess != null)
            {
                if (Main.shared().currentProcess.content != null)
                {
                    APILogic.shared().saveStatsViews(Main.shared().currentProcess.content);
                }
            }
        }

        if (WLSConfig.BSKIS_SDK)
        {
            if (Main.hasBSKDelegateMethod("BSK_ShouldDisplayContent"))
            {
                JalmetixSDK.shared().delegate.BSK_ShouldDisplayContent();
            }
        }
        else
        {
            DebugLog.i("L2: _showContent: current_screen: " + FlowLogic.shared().current_screen);

            // Each screen uses its own delegate, and a null delegate ends the call without effect;
            // preview and welcome both use listDelegate.segueToContent.
            if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_BASE)
            {
                if (FlowLogic.shared().welcomeDelegate != null)
                {
                    FlowLogic.shared().welcomeDelegate.segueToContent();
                }
            }
            else if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_CONTENT)
            {
                if (FlowLogic.shared().contentDelegate != null)
                {
                    FlowLogic.shared().contentDelegate.switchContent();
                }
            }
            else if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_NO_CONTENT)
            {
                if (FlowLogic.shared().noContentDelegate != null)
                {
                    FlowLogic.shared().noContentDelegate.switchContent();
                }
            }
            else if (
                    FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW
                            ||
                            FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_WELCOME
                    )
            {
                if (FlowLogic.shared().listDelegate != null)
                {
                    FlowLogic.shared().listDelegate.segueToContent();
                }
            }
        }
    }

    /**
     * URL content is shown only from the base screen; on any other screen this step does nothing.
     */
    private void _showURLContent()
    {
        if (Main.isBackgroundModeAll())
        {
            return;
        }

        DebugLog.i("L2: _showURLContent: current_screen: " + FlowLogic.shared().current_screen);

        if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_BASE)
        {
            if (WLSConfig.BSKIS_SDK)
            {
                if (Main.hasBSKDelegateMethod("BSK_ShouldDisplayURL"))
                {
                    JalmetixSDK.shared().delegate.BSK_ShouldDisplayURL();
                }
            }
            else
            {
                // The screen is set to content before the segue, even if welcomeDelegate is null,
                // so the same-url check in showURLContent then sees the content screen.
                FlowLogic.shared().current_screen = FlowLogic.CURRENT_SCREEN_CONTENT;
                if (FlowLogic.shared().welcomeDelegate != null)
                {
                    FlowLogic.shared().welcomeDelegate.segueToURLContent();
                }
            }
        }
    }


    // Delegates for Content class

    /**
     * Delegate method for LoadAssetsDelegate interface.
     * This method need to be called ones the assets are loaded, otherwise loaded.
     * @param ID the ID of the content, thats assets are loaded.
     */
    @Override
    public void LoadAssets_end(long ID)
    {
        DebugLog.i("L3: LoadAssets_end: " + ID);
        // Late callbacks are ignored: the ID must match the content of the process that is current
        // now, which may have changed since loadAssets was called.
        if (Main.shared().currentProcess == null)
        {
            return;
        }
        if (Main.shared().currentProcess.content == null)
        {
            return;
        }
        if (Main.shared().currentProcess.content.ID != ID)
        {
            return;
        }

        // The host is told of the download before display; _showContent still returns early if the
        // app is in background.
        if (WLSConfig.BSKIS_SDK)
        {
            if (Main.hasBSKDelegateMethod("BSK_DidDownloadContentAssets"))
            {
                JalmetixSDK.shared().delegate.BSK_DidDownloadContentAssets();
            }
        }
        this._showContent();
    }

    // Delegates for URLContent class

    /**
     * Delegate method for LoadHeadDelegate interface.
     * This needs to be called when the lookin up for a url was successful.
     * @param urlContent URLContent to check url.
     */
    @Override
    public void LoadHead_success(URLContentModel urlContent)
    {
        // Like the checks in showURLContent, the url is matched ignoring case against the current
        // URL content, so a head that finishes after a newer URL was set is ignored.
        if (urlContent == null || urlContent.url == null)
        {
            return;
        }
        DebugLog.i("L3: LoadHead_success: " + urlContent.url);
        if (Main.shared().currentURLContent == null)
        {
            return;
        }
        if (Main.shared().currentURLContent.url == null)
        {
            return;
        }
        if (!Main.shared().currentURLContent.url.equalsIgnoreCase(urlContent.url))
        {
            return;
        }

        if (WLSConfig.BSKIS_SDK)
        {
            if (Main.hasBSKDelegateMethod("BSK_DidDownloadURLAssets"))
            {
                JalmetixSDK.shared().delegate.BSK_DidDownloadURLAssets();
            }
        }
        this._showURLContent();
    }

    // END Delegates for URLContent class


    public CurrentProcessModel isLoyaltyDeal(LoyaltyModel loyalty, SpotModel spot)
    {
        // Returns a deal process, or null. loyalty must be non-null because its can_add_points is
        // read before any check, and spot is read once a deal matches.
        CurrentProcessModel process = null;
        Boolean isDealContent = false;
        DebugLog.i("LOG: isLoyaltyDeal start : can_add_points " + loyalty.can_add_points);

        // Deals are looked at only when no more points can be added, and the first deal with
        // content whose points equal the loyalty's points is used: with 10 points, deals at 5 and
        // 10 pick the 10 one.
        if (loyalty.deals != null && !loyalty.can_add_points)
        {
            for (LoyaltyDealModel deal : loyalty.deals)
            {
                if (deal != null && deal.content != null)
                {
                    if (loyalty.points == deal.points)
                    {
                        DebugLog.i("L2: isDealCampaign: " + deal.content.contentLang().pushText);
                        // The deal spot keeps the original spot's ID and type but takes the deal's
                        // content, extended contents and loyalty spot.
                        SpotModel dealSpot = new SpotModel(spot.ID, spot.type);
                        dealSpot.content = deal.content;
                        dealSpot.ext_contents = deal.ext_contents;
                        dealSpot.loyaltySpot = deal.loyaltySpot;
                        isDealContent = true;

                        // addPoints false adds no points for the deal spot; allowDeal true lets a
                        // matching deal of the deal's own loyalty take its place, and the result
                        // is null if the category is not selected.
                        process = ContentLogic.shared().getProcessForCampaignWithSpot(dealSpot, false, true, true);
                        if (process != null)
                        {
                            process.isDealProcess = true;
                        }

                        break;
                    }
                }
            }
        }
        // A deal process with content is added to the contents list with NOTIFY_NORMAL; any other
        // outcome returns null, even when a process was built.
        if (isDealContent && process != null && process.content != null)
        {
            ContentsListLogic.addItemWithContent(process.content, ContentsListLogic.NOTIFY_NORMAL);
        }
        else
        {
            process = null;
        }
        return process;
    }

    public CurrentProcessModel getProcessForCampaignWithSpot(SpotModel spot)
    {
        // Defaults: add the spot's loyalty points, keep the campaign content rather than a
        // matching deal, and refresh content after adding points.
        Boolean addPoints = true;
        Boolean allowDeal = false;
        Boolean refreshContent = true;
        return getProcessForCampaignWithSpot(spot, addPoints, allowDeal, refreshContent);
    }

    public CurrentProcessModel getProcessForCampaignWithSpot(SpotModel spot, Boolean addPoints, Boolean allowDeal, Boolean refreshContent)
    {
        // spot must be non-null. When spot.content is null, the loyalty step is skipped and the
        // result keeps a null content unless an extended content matches below.
        CurrentProcessModel process = new CurrentProcessModel();
        process.spot = spot;
        process.content = spot.content;
        if (process.content != null)
        {
            // The content records its parent spot, whose ID and type the deal spots below reuse.
            process.content.parentSpotID = spot.ID;
            process.content.parentSpotType = spot.type;

            // Loyalty is attached only when the loyalty module is on and the spot carries a
            // loyalty; otherwise the content's loyalty fields are reset.
            if (Main.hasModule("loyalty") && spot.loyaltySpot != null && spot.loyaltySpot.loyalty != null)
            {
                // The stored loyalty item with this ID is used when one exists, and the one
                // carried by the spot otherwise; in both cases the spot's deals are copied onto
                // it.
                process.loyalty = Main.getLoyaltyPointsItemWithID(spot.loyaltySpot.loyalty.ID);
                if (process.loyalty == null)
                {
                    process.loyalty = spot.loyaltySpot.loyalty;
                }
                process.loyalty.deals = spot.loyaltySpot.loyalty.deals;

                process.content.loyaltyID = process.loyalty.ID;
                process.content.isLoyalty = true;

                process.loyalty.spotAddPoints = spot.loyaltySpot.addPoints;

                // Coupon loyalties are sent 0 points and other types the spot's addPoints, so with
                // addPoints 5 a coupon still calls addLoyaltyPoints, but with 0.
                if (addPoints)
                {
                    if (process.loyalty.type != LoyaltyModel.LOYALTY_TYPE_COUPON) // NORMAL
                    {
                        APILogic.shared().addLoyaltyPoints(process.loyalty, spot, spot.loyaltySpot.addPoints, false, refreshContent);
                    }
                    else
                    {
                        APILogic.shared().addLoyaltyPoints(process.loyalty, spot, 0, false, refreshContent);
                    }
                }

                DebugLog.i("LOG: getProcessForCampaign - can_add_points: " + process.loyalty.can_add_points);

                // can_add_points is read after the addLoyaltyPoints call above.
                if (process.loyalty.deals != null && !process.loyalty.can_add_points)
                {
                    for (LoyaltyDealModel deal : process.loyalty.deals)
                    {
                        if (process.loyalty.points == deal.points)
                        {
                            if (deal.content != null)
                            {
                                DebugLog.i("LOG: Deal: " + deal.content.contentLang().pushText);

                                SpotModel dealSpot = new SpotModel(process.content.parentSpotID, process.content.parentSpotType);
                                dealSpot.content = deal.content;
                                dealSpot.ext_contents = deal.ext_contents;
                                dealSpot.loyaltySpot = deal.loyaltySpot;

                                // The deal process is built with the default overload, which adds
                                // points for the deal's own loyalty even when allowDeal is false.
                                // It replaces the result only when allowDeal is true, and the loop
                                // stops at the first deal with content in either case.
                                CurrentProcessModel dealProcess = ContentLogic.shared().getProcessForCampaignWithSpot(dealSpot);
                                if (dealProcess != null)
                                {
                                    dealProcess.isDealProcess = true;
                                }
                                if (allowDeal)
                                {
                                    process = dealProcess;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                process.loyalty = null;
                process.content.isLoyalty = false;
                process.content.loyaltyID = 0;
            }
        }
        DebugLog.i("LOG: process spot: " + process.spot);
        DebugLog.i("LOG: get process for campaign: Process => " + process);

        // Extended contents are skipped for deal processes. Otherwise the first extension that
        // passes every filter replaces the content, and the original content stays when none
        // passes.
        if (process != null && !process.isDealProcess && spot.ext_contents != null && spot.ext_contents.size() > 0)
        {
            Date now = new Date();

            // 0 stands for an unknown gender or age group, for example when there is no profile;
            // an extension that filters on age or gender is then skipped.
            int gender = 0;
            int age = 0;
            if (Main.shared().currentProfile != null)
            {
                gender = Main.shared().currentProfile.gender;
                age = ProfileModel.ageGroupFromBirthDate(Main.shared().currentProfile.birthDate);
            }

            Boolean found = false;
            for (ContentExtModel ext : spot.ext_contents)
            {
                // The time window applies only when both bounds are set; it is checked with
                // Base.onlyTimeBefore and Base.onlyTimeAfter.
                if (
                        ext.fromTm != null
                                &&
                                ext.toTm != null
                                &&
                                (
                                        Base.onlyTimeBefore(now, ext.fromTm)
                                                ||
                                                Base.onlyTimeAfter(now, ext.toTm)
                                )
                        )
                {
                    continue;
                }

                // Days are matched as the string form of Base.getWeekDay for the current date, so
                // entries must use that numbering; an empty array means any day.
                if (ext.days != null && ext.days.length > 0)
                {
                    List<String> days = Arrays.asList(ext.days);
                    if (days.size() > 0 && !days.contains(Integer.toString(Base.getWeekDay(new Date()))))
                    {
                        continue;
                    }
                }

                // Age groups from ProfileModel.ageGroupFromBirthDate are compared as strings:
                // profile_ages {"2","3"} accepts a profile in group 3 and skips one in group 1.
                if (ext.profile_ages != null && ext.profile_ages.length > 0)
                {
                    if (age == 0)
                    {
                        continue;
                    }
                    List<String> ages = Arrays.asList(ext.profile_ages);
                    if (
                            age != 0
                                    &&
                                    !ages.contains(Integer.toString(age))
                            )
                    {
                        continue;
                    }
                }

                if (ext.profile_genders != null && ext.profile_genders.length > 0)
                {
                    if (gender == 0)
                    {
                        continue;
                    }
                    List<String> genders = Arrays.asList(ext.profile_genders);
                    if (
                            gender != 0
                                    &&
                                    !genders.contains(Integer.toString(gender))
                            )
                    {
                        continue;
                    }
                }

                // At least one of the listed labels must appear in Main.profileLabels; a profile
                // with no labels skips the extension.
                if (ext.profile_labels != null && ext.profile_labels.length > 0)
                {
                    List<String> labels = Arrays.asList(ext.profile_labels);
                    found = false;
                    if (Main.shared().profileLabels == null || Main.shared().profileLabels.size() == 0)
                    {
                        continue;
                    }
                    for (String label : labels)
                    {
                        if (Main.shared().profileLabels.contains(label))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        continue;
                    }
                }

                // The first passing extension wins, so the order of ext_contents sets which one is
                // chosen.
                process.content = ext.content;
                break;
            }
        }

        // A content whose category is not selected makes the whole result null, even after points
        // were added above.
        if (process != null && process.content != null && !Main.isSelectedCategory(process.content.categoryIdx))
        {
            return null;
        }

        // The personalized text is written back through contentLang() only when there is non-empty
        // push text.
        if (process != null && process.content != null && process.content.contentLang() != null && process.content.contentLang().pushText != null && !process.content.contentLang().pushText.isEmpty())
        {
            process.content.contentLang().pushText = ContentLogic.personalizePushText(process.content.contentLang().pushText);
        }

        return process;
    }

    /**
     * Returns the text unchanged unless both the config flag and the personalized_offers module
     * are on. In that case every occurrence of BSKPO_REGISTER_NAME_TAG becomes the profile name,
     * or is removed when there is no non-empty name. pushText must be non-null in that case.
     */
    public static String personalizePushText(String pushText)
    {
        if (!WLSConfig.BSKHAS_PERSONALIZED_OFFERS_MODULE || !Main.hasModule("personalized_offers"))
        {
            return pushText;
        }
        if (
                Main.shared().currentProfile != null
                        &&
                        Main.shared().currentProfile.name != null
                        &&
                        !Main.shared().currentProfile.name.isEmpty()
                )
        {
            pushText = pushText.replace(WLSConfig.BSKPO_REGISTER_NAME_TAG, Main.shared().currentProfile.name);
        }
        else
        {
            pushText = pushText.replace(WLSConfig.BSKPO_REGISTER_NAME_TAG, "");
        }
        return pushText;
    }

}
