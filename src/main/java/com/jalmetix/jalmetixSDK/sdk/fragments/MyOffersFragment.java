/*
 * Shows a drill-down list of the user's contents from Main.shared().myContentsList, with up to
 * three grouping levels (category, then town, then venue user), each switched on by its WLSConfig
 * flag, and the individual items below them. The selection at each level is kept in the shared
 * Main fields listCurrentCat, listCurrentTown and listCurrentUser: a row tap fills the next unset
 * level, and goBack clears the deepest set one or opens the sidebar. refreshList rebuilds
 * _contentList in place from those fields and the search text, and the inner ListAdapter draws
 * rows from that same list. refreshList runs when the view is built, on resume, on each search
 * text change and once a second from a Timer whose task posts to a Handler; the timer runs only
 * between onResume and onPause.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ListDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.URLContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ListDelegate so FlowLogic can call segueToContent while this fragment is its
 * registered delegate, which onResume sets up.
 */
public class MyOffersFragment extends BaseFragment implements ListDelegate {
    // ****************
    // * Instance Vars
    // ****************
    private View _fragmentView;
    /**
     * Filled only after onCreateView; refreshList and the listeners use it without checks, so they
     * rely on the view having been built.
     */
    private ListView _listView;
    private ListAdapter _listAdapter;
    /**
     * The adapter and onItemClick use this same instance, so refreshList must change it in place
     * with clear and add. Assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<ContentsListItemModel> _contentList;
    private RelativeLayout _noitemsView;
    private ImageButton _dirBtn;
    private RelativeLayout _searchView;
    private EditText _searchTF;
    private ImageButton _searchBtn;
    /**
     * The last search text applied to the list. It is compared with the field text
     * case-insensitively, so changing "Pizza" to "pizza" causes no refresh. That is harmless
     * because the filter lowercases both sides.
     */
    private String _searchBy = "";

    // ****************
    // * Cons-/Destructor
    // ****************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // *
    // * Destructor
    // *
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes every child of the container the view was put in, not only this fragment's view,
        // so the same view object is not left attached there.
        if (_fragmentView != null) {
            ViewGroup parentViewGroup = (ViewGroup) _fragmentView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    // ****************
    // * Methods
    // ****************

    // *
    // * Called wenn Fragment active
    // *
    @Override
    public void onResume() {
        super.onResume();

        // Registers this fragment as the list screen before the first refresh, so FlowLogic
        // callbacks reach it while it is in front.
        Main.shared().isSidebarOpen = false;
        FlowLogic.shared().listDelegate = this;
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LIST);

        // Refreshes at once instead of waiting one second for the first timer run.
        refreshList();
        startRefreshTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with startRefreshTimer in onResume, so the once-a-second refresh runs only while
        // the fragment is resumed.
        stopRefreshTimer();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Null while no refresh chain is running. The synchronized methods read and write it from both
     * the UI thread and the Timer thread.
     */
    private Timer _refreshTimer = null;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the fragment. The Timer thread uses it to run refreshList there, because views may only be
     * touched on that thread.
     */
    private final Handler _refreshHandler = new Handler();
    /**
     * A single shared Runnable instance, so stopRefreshTimer can remove any pending post of it
     * with removeCallbacks.
     */
    private final Runnable _refreshRunnable = new Runnable() {
        @Override
        public void run() {
            MyOffersFragment.this.refreshList();
        }
    };

    // *
    // * Start wiederkehrendes Aktualisieren der Liste (jede Sekunde)
    // *
    private synchronized void startRefreshTimer() {
        // Starts only when no timer exists, so repeated onResume calls never start a second chain.
        if (_refreshTimer == null) {
            _refreshTimer = new Timer();
            refreshSchedule();
        }
    }
    /**
     * Schedules a one-shot task one second ahead rather than a repeating one. The task re-arms
     * itself through stepRefresh, so refreshes stop as soon as the field no longer holds this
     * timer.
     */
    private synchronized void refreshSchedule() {
        // The timer is captured in a local so the task can tell stepRefresh which timer it belongs
        // to.
        final Timer timer = _refreshTimer;
        if (timer != null) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stepRefresh(timer);
                }
            }, 1000L);
        }
    }
    private synchronized void stepRefresh(Timer timer) {
        // Runs on the Timer thread: hands the UI work to the handler, then re-arms for the next
        // second. A run of a timer stopped since does nothing, as it would schedule on the
        // cancelled timer or add a second chain to the timer of a restart.
        if (timer == _refreshTimer) {
            _refreshHandler.post(_refreshRunnable);
            refreshSchedule();
        }
    }
    private synchronized void stopRefreshTimer() {
        if (_refreshTimer != null) {
            _refreshTimer.cancel();
        }
        // A cancelled java.util.Timer cannot be scheduled again. Clearing the field makes the next
        // start create a new Timer and makes stepRefresh stop re-arming the old one.
        _refreshTimer = null;
        // a refresh posted before the stop would run on a fragment that has left
        _refreshHandler.removeCallbacks(_refreshRunnable);
    }

    // *
    // * Geht eins Level im Menu zurueck
    // *
    private void goBack() {
        // True when at least one enabled level has a selection. Otherwise nothing is left to step
        // back from, and the back press opens the main sidebar.
        if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null) || (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null) || (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat != -1)) {

            // False only when the category is the sole selection among the enabled levels. In that
            // case the category is cleared. With all three flags on, cat 3 selected and town and
            // user unset, this is false, so the list returns to the category list.
            if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null) || (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null) || !WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT || Main.shared().listCurrentCat == -1) {
                // True when a venue is selected or the town level is off or unset, so the venue is
                // cleared. For example, with cat 3, town "X" and user null, this is false, and the
                // town is cleared instead.
                if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null) || !WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN || Main.shared().listCurrentTown == null) {
                    // A URL row tap sets the town and the fake physical-web user together.
                    // Clearing the town here as well makes one back press undo both steps.
                    if (Main.shared().listCurrentUser != null && Main.shared().listCurrentUser.isPhysicalWebFakeUser()) {
                        Main.shared().listCurrentTown = null;
                    }

                    // Go back to Venue List.
                    Main.shared().listCurrentUser = null;
                    refreshList();
                }
                else {
                    // Go back to Town List.
                    Main.shared().listCurrentTown = null;
                    refreshList();
                }
            }
            else {
                // Go back to Category List.
                Main.shared().listCurrentCat = -1;
                refreshList();
            }
        }
        else {
            // Go back to Home - Show main sidebar.
            ((MainActivity)getActivity()).sidebarToggle();
        }

        // The keyboard is hidden and focus moved off the search field on every path, so the search
        // field does not stay active after the level changes.
        InputMethodManager in = ((InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE));
        in.hideSoftInputFromWindow(_fragmentView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        _searchTF.clearFocus();
        _fragmentView.requestFocus();
    }

    // *
    // * Wenn eine neue Ansicht erstellt wird, wird diese Methode ausgefuehrt (die UI wird aufgebaut)
    // *
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        {
            // Inflated with attachToRoot false because the fragment manager adds the returned view
            // to the container itself.
            _fragmentView = inflater.inflate(R.layout.my_offers, container, false);
        }

        // Zurueck Button.
        final ImageButton backBtn = (ImageButton)_fragmentView.findViewById(R.id.backBtn);
        // The back button is optional in the layout, so it is wired only when found.
        if (backBtn != null) {
            // Acts on ACTION_DOWN, so goBack runs on the press, not the release. Any other action
            // restores full alpha. Returning false also lets the view's own touch handling run.
            backBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Touch-Down Animation.
                            v.setAlpha(0.5f);

                            // Show back.
                            goBack();
                            break;
                        default:
                            // Touch-Up Animation.
                            v.setAlpha(1f);
                            break;
                    }

                    return false;
                }
            });
        }

        // Directions Button (optional).
        _dirBtn = (ImageButton)_fragmentView.findViewById(R.id.directionsBtn);
        // Opens directions to the venue currently selected in listCurrentUser. refreshList shows
        // the button only when such a venue exists and has a non-empty location.
        _dirBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touch-Down Animation.
                        v.setAlpha(0.5f);

                        // Directions zu diesem Venue anzeigen.
                        FlowLogic.getDirectionsForUser(Main.shared().listCurrentUser);
                        break;
                    default:
                        // Touch-Up Animation.
                        v.setAlpha(1f);
                        break;
                }

                return false;
            }
        });

        // Wenn keine Items.
        _noitemsView = (RelativeLayout)_fragmentView.findViewById(R.id.noitemsView);

        // The label of the view shown in place of the list when refreshList finds no rows.
        TextView titleTV = (TextView)_fragmentView.findViewById(R.id.noitemsLabel);
        titleTV.setTypeface(Main.font_Regular);
        titleTV.setTextSize(16f);

        // Liste.
        _listView = (ListView)_fragmentView.findViewById(R.id.listView);
        // The position indexes _contentList directly. This holds because the adapter reads that
        // same list. A tap fills the first enabled level that is still unset, and only a tap at
        // the bottom level opens the item.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Select Item.
                ContentsListItemModel item = _contentList.get(i);

                // Wenn regulaer (vom Endpoint geladen).
                if (!item.isURLContent()) {

                    // Wenn durchsucht nach Cat., dann naechste Stufe (Town).
                    if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                        // Merke Category.
                        Main.shared().listCurrentCat = item.content.categoryIdx;

                        // Stores the tapped row's category and rebuilds, which moves the list to
                        // the next enabled level below category.
                        refreshList();
                    }
                    // Wenn durchsucht nach Town, dann naechste Stufe (User).
                    else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
                        // Merke Town.
                        Main.shared().listCurrentTown = item.content.user.getLocality();

                        // The town is the locality of the tapped content's user, the same value
                        // refreshList uses to group and filter towns.
                        refreshList();
                    }
                    // Wenn durchsucht nach User.
                    else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null) {
                        // Merke User.
                        Main.shared().listCurrentUser = item.content.user;

                        // Stores the tapped content's user as the venue. The item level then keeps
                        // only contents whose userID equals this user's ID.
                        refreshList();
                    }
                    // Top Of List.
                    else {
                        // Show Content.
                        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
                        // Switches the screen to preview before handing over a fresh
                        // CurrentProcessModel that carries only the tapped content.
                        CurrentProcessModel process = new CurrentProcessModel();
                        process.content = item.content;
                        ContentLogic.shared().showUserContent(process, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
                    }
                }
                // Wenn URLs.
                else {
                    // Wenn durchsucht nach Cat., dann naechste Stufe (Town).
                    if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                        // Merke Category, Town und User.
                        Main.shared().listCurrentTown = "BAP_PHYSICAL_WEB_VENUE_TOWN_ID";
                        // A URL row at the category level sets category 0, the literal town id and
                        // the fake physical-web user at once. URL rows are grouped under category
                        // 0 and a single physical-web venue, so the list jumps straight to the URL
                        // items.
                        Main.shared().listCurrentUser = UserModel.getPhysicalWebFakeUser();
                        Main.shared().listCurrentCat = 0;

                        refreshList();
                    }
                    // Wenn durchsucht nach Town, dann naechste Stufe (User).
                    else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
                        // Merke Town und User.
                        Main.shared().listCurrentTown = "BAP_PHYSICAL_WEB_VENUE_TOWN_ID";
                        // At the town level, the town and the venue are set together. Every URL
                        // row shares the single physical-web town and venue.
                        Main.shared().listCurrentUser = UserModel.getPhysicalWebFakeUser();

                        refreshList();
                    }
                    // Wenn durchsucht nach User.
                    else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null) {
                        // Merke User.
                        Main.shared().listCurrentUser = UserModel.getPhysicalWebFakeUser();
                        // Sets the literal town as well as the venue, so goBack's check on the
                        // fake user clears both together.
                        Main.shared().listCurrentTown = "BAP_PHYSICAL_WEB_VENUE_TOWN_ID";

                        refreshList();
                    }
                    // Top Of List.
                    else {
                        // Show URL Content.
                        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
                        // At the bottom level, the URL row is previewed by its url.
                        URLContentsListLogic.previewURLContentsListItem(item.urlContent.url);
                    }
                }
            }
        });

        // Setup List.
        _contentList = new ArrayList<ContentsListItemModel>();
        // The adapter is handed the list just created, so later in-place changes by refreshList
        // show after notifyDataSetChanged.
        _listAdapter = new ListAdapter(getActivity(), _contentList);
        _listView.setAdapter(_listAdapter);

        // Header Titel.
        TextView contentLabel = (TextView)_fragmentView.findViewById(R.id.headerTitle);
        // Only the font is set here. refreshList sets the header text for the current level.
        contentLabel.setTypeface(Main.font_Semibold);

        // Search View & TextField.
        _searchView = (RelativeLayout)_fragmentView.findViewById(R.id.searchView);

        _searchTF = (EditText)_fragmentView.findViewById(R.id.searchTF);
        _searchTF.setTypeface(Main.font_Regular);

        // Ausserhalb der Suche klick (_fragmentView einfach).
        View view = _fragmentView.findViewById(R.id.view);
        // Touching the background hides the keyboard and takes focus so the search field loses it.
        // Returning false lets the touch continue to the view's own handling.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager in = ((InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE));
                in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                v.requestFocus();

                return false;
            }
        });

        // Action Button auf Soft Keyboard.
        _searchTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed. Other editor actions return false and keep
                // their default behaviour.
                boolean handled = false;

                // Finish Button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // Hide Keyboard.
                    InputMethodManager in = ((InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE));
                    in.hideSoftInputFromWindow(_searchTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    _searchTF.clearFocus();

                    handled = true;
                }

                return handled;
            }
        });
        // Each edit of the search field, typed or set in code, ends in searchValueChanged, which
        // decides whether a refresh is needed.
        _searchTF.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after the text is committed, so searchValueChanged reads the final field
                // content.
                searchValueChanged();
            }
        });

        // Search Button Press.
        _searchBtn = (ImageButton)_fragmentView.findViewById(R.id.searchBtn);
        // On press, the button clears the search text. After the first letter, searchValueChanged
        // has turned its icon into a remove icon.
        _searchBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touch-Down Animation.
                        v.setAlpha(0.5f);

                        // Clear Search.
                        clearSearch();

                        _searchTF.clearFocus();
                        break;
                    default:
                        // Touch-Up Animation.
                        v.setAlpha(1f);
                        break;
                }

                return false;
            }
        });

        // Starts with the field unfocused, so the keyboard does not open when the screen appears.
        _searchTF.clearFocus();

        // Refresh die Liste mit neuen Daten.
        refreshList();

        // By this point the adapter, listeners and first refresh are already done.
        return _fragmentView;
    }

    // *
    // * Search-TF Value Changed.
    // *
    private void searchValueChanged() {
        // A null value is treated as empty so the following comparison cannot fail.
        if (_searchBy == null) {
            _searchBy = "";
        }

        // Refreshes only when the text really differs from the last applied value, ignoring case.
        // This also makes the second call from clearSearch do nothing.
        if (!_searchBy.equalsIgnoreCase(_searchTF.getText().toString())) {

            // Get new Value.
            _searchBy = _searchTF.getText().toString();

            // Icon & Refresh.
            if (_searchBy.isEmpty()) {
                // The drawable is looked up by name in the package of the activity held as
                // FlowLogic's mainActivityDelegate. Empty text shows the search icon.
                int img = _fragmentView.getResources().getIdentifier("icon_search", "drawable", ((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
                _searchBtn.setImageResource(img);
            }
            else {
                // Non-empty text shows the remove icon, telling the user that a press on the
                // button clears the search.
                int img = _fragmentView.getResources().getIdentifier("icon_remove_brand", "drawable", ((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
                _searchBtn.setImageResource(img);
            }

            // Only runs when the value changed, so a keystroke that leaves the text the same,
            // ignoring case, costs no rebuild.
            refreshList();
        }
    }

    // *
    // * Clear Search.
    // *
    private void clearSearch() {
        if (_searchBy == null) {
            _searchBy = "";
        }

        // setText("") on the next line already fires the text watcher, which updates _searchBy to
        // empty and refreshes. The explicit searchValueChanged call after it then finds no change
        // and returns.
        if (!_searchBy.isEmpty()) {

            // Update Search TF.
            _searchTF.setText("");

            // Notify Value was changed.
            searchValueChanged();
        }
    }

    // *
    // * Forwards the segue to the main activity.
    // *
    @Override
    public void segueToContent() {
        // Forwards to the main activity registered in FlowLogic, which carries out the move to the
        // content screen.
        FlowLogic.shared().mainActivityDelegate.segueToContent();
    }

    // *
    // * Refresh Contents List.
    // *
    private void refreshList() {
        // Does nothing before onCreateView has built the view, because every step below uses the
        // views.
        if (_fragmentView != null) {

            // Header Label.
            // Suche durch User (dann auch evtl. Directions Button sichtbar).
            if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null) {
                String name = "";
                name = Main.shared().listCurrentUser.name;

                // Directions Button Visibility.
                if (WLSConfig.BSKHAS_NAVIGATE_TO_VENUE_MODULE && Main.shared().listCurrentUser.location != null && !Main.shared().listCurrentUser.location.isEmpty()) {
                    _dirBtn.setVisibility(View.VISIBLE);
                }
                else {
                    _dirBtn.setVisibility(View.INVISIBLE);
                }

                // An empty venue name falls back to a generic venue string. A name equal to the
                // physical-web literal shows the physical-web venue name resource instead.
                if (name.isEmpty()) {
                    name = getResources().getText(R.string.alloffers_venue_name).toString();
                }
                else if (name.equalsIgnoreCase("BAP_PHYSICAL_WEB_VENUE_TOWN_ID")) {
                    name = getResources().getText(R.string.alloffers_physical_web_venue_name).toString();
                }

                TextView contentLabel = (TextView) _fragmentView.findViewById(R.id.headerTitle);
                contentLabel.setText(name);
            }
            // Suche durch Town.
            else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null) {
                String name = "";
                name = Main.shared().listCurrentTown;

                // The same fallbacks as for the venue: empty gives the generic town string, and
                // the literal id gives the physical-web name.
                if (name.isEmpty()) {
                    name = getResources().getText(R.string.alloffers_town_name).toString();
                }
                else if (name.equalsIgnoreCase("BAP_PHYSICAL_WEB_VENUE_TOWN_ID")) {
                    name = getResources().getText(R.string.alloffers_physical_web_venue_name).toString();
                }

                // Directions Button Visibility.
                _dirBtn.setVisibility(View.INVISIBLE);

                TextView contentLabel = (TextView) _fragmentView.findViewById(R.id.headerTitle);
                contentLabel.setText(name);
            }
            // Suche durch Category.
            else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat != -1) {
                TextView contentLabel = (TextView)_fragmentView.findViewById(R.id.headerTitle);

                // The category title is found by resource name. For example, listCurrentCat 3
                // looks up the string "categories_3".
                int resId = getResources().getIdentifier("categories_"+ Main.shared().listCurrentCat, "string", getActivity().getPackageName());
                String newCat = getString(resId);

                contentLabel.setText(newCat);

                // Directions Button Visibility.
                _dirBtn.setVisibility(View.INVISIBLE);
            }
            // No search.
            else {
                TextView contentLabel = (TextView)_fragmentView.findViewById(R.id.headerTitle);
                contentLabel.setText(getResources().getText(R.string.myoffers_header_title));

                // Directions Button Visibility.
                _dirBtn.setVisibility(View.INVISIBLE);
            }

            // Flaggen Search Bar, wenn nicht implementiert / aktiviert fuer uns.
            if (WLSConfig.BSKMYOFFERS_LISTALLOW_SEARCH) {
                // Search-Bar Visibility.
                if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                    // The search bar appears only at the item level. It is hidden while any
                    // enabled grouping level is still unset.
                    _searchView.setVisibility(View.GONE);
                }
                // Search-Bar Visibility.
                else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
                    _searchView.setVisibility(View.GONE);
                }
                // Search-Bar Visibility.
                else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null) {
                    _searchView.setVisibility(View.GONE);
                }
                else {
                    // Show Search Bar.
                    _searchView.setVisibility(View.VISIBLE);
                }
            }

            // Copy of own Contents List.
            List<ContentsListItemModel> contents = new LinkedList<ContentsListItemModel>(Main.shared().myContentsList);

            // Clear List.
            _contentList.clear();

            // Values already shown at the current level. The first matching item stands for its
            // category, town or venue, and later items with the same value are skipped.
            ArrayList<Long> user_ids = new ArrayList<Long>();
            ArrayList<String> towns = new ArrayList<String>();
            ArrayList<Integer> cats = new ArrayList<Integer>();

            // Add ONLY pinned Contents.
            for (ContentsListItemModel item : contents) {

                // Wenn regulaer (vom Endpoint geladen).
                if (!item.isURLContent()) {
                    // Wenn Content und wenn Content nicht fuer Loyalties und nicht wenn Loyalty Content.
                    if (item.content != null && item.content.user != null && (!item.content.isLoyalty || !FlowLogic.isLoyaltyContent(item.content)) && item.isPinned) {
                        // With the category level on, a missing category index counts as 0, as
                        // the adapter shows it, before any level compares it.
                        if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && item.content.categoryIdx == null) {
                            item.content.categoryIdx = 0;
                        }

                        // Unterscheide Such-Typen.
                        if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                            // Details Suche durch Category, deshalb zeige nur Items von anderer Kategorie!
                            if (!cats.contains(item.content.categoryIdx)) {
                                _contentList.add(item);

                                // Merke Cat IDs.
                                cats.add(item.content.categoryIdx);
                            }
                        }
                        else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
                            // Details Suche durch Town, deshalb zeige nur Items von anderer Town der gewaehlten Kategorie!
                            if (!WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT || item.content.categoryIdx.equals(Main.shared().listCurrentCat)) {
                                if (!towns.contains(item.content.user.getLocality())) {
                                    _contentList.add(item);

                                    // Merke Town Namen.
                                    towns.add(item.content.user.getLocality());
                                }
                            }
                        }
                        else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null) {
                            // Details Suche durch User, deshalb zeige nur Items von anderem User der gewaehlten Town und Kategorie!
                            if (!WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN || item.content.user.getLocality().equalsIgnoreCase(Main.shared().listCurrentTown)) {
                                if (!WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT || item.content.categoryIdx.equals(Main.shared().listCurrentCat)) {
                                    if (!user_ids.contains(item.content.userID)) {
                                        _contentList.add(item);

                                        // Merke User IDs.
                                        user_ids.add(item.content.userID);
                                    }
                                }
                            }
                        }
                        else {
                            // Details, zeige nur Items vom gleichen Venue, Town und Category.
                            if ((!WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER || item.content.userID == Main.shared().listCurrentUser.ID) && (!WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN || item.content.user.getLocality().equalsIgnoreCase(Main.shared().listCurrentTown)) && (!WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT || item.content.categoryIdx.equals(Main.shared().listCurrentCat))) {
                                _contentList.add(item);
                            }
                        }
                    }
                }
                // Wenn URLs.
                else {
                    // Wenn durchsucht nach Cat., dann naechste Stufe (Town).
                    if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                        // Details Suche durch Category, deshalb zeige nur Items von anderer Kategorie!
                        // URLs gehoeren zur Kategorie 0.
                        int cat = 0;

                        if (!cats.contains(cat)) {
                            _contentList.add(item);

                            // Merke Cat IDs.
                            cats.add(cat);
                        }
                    }
                    // Wenn durchsucht nach Town, dann naechste Stufe (User).
                    else if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) || (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null)) {
                        // Details Suche durch Town und User, deshalb zeige URLs nur einmal!
                        // Von der Town ist url "physical"!
                        String town = "BAP_PHYSICAL_WEB_VENUE_TOWN_ID";

                        if (!towns.contains(town)) {
                            _contentList.add(item);

                            // Merke URLs Town Namen.
                            towns.add(town);
                        }
                    }
                    // Details.
                    else {
                        // Fuege das URL Item hinzu!
                        _contentList.add(item);
                    }
                }
            }

            // Falls aktiviert, dann sortiere nach Entfernung zum Venue.
            boolean willSortByDistance = WLSConfig.BSKMYOFFERS_LISTSORT_BYDISTANCE;
            // Nicht sortieren in der Kategorie-Liste.
            if (willSortByDistance) {
                if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                    willSortByDistance = false;
                }
            }
            // Sortieren.
            if (willSortByDistance) {
                Main.sortContentsListItemsByDistanceToVenue(_contentList);
            }

            // The search filter runs only when rows exist, the bar is visible and the text is
            // non-empty. If the filter then removes every row, the list view stays visible with no
            // rows and the no-items view stays hidden.
            if (_contentList.size() > 0) {

                // Flaggen Search Bar, wenn nicht implementiert / aktiviert fuer uns.
                if (WLSConfig.BSKMYOFFERS_LISTALLOW_SEARCH && _searchView.getVisibility() == View.VISIBLE) {
                    // Filter List.
                    if (_searchBy != null && !_searchBy.isEmpty()) {
                        // The rows are copied before clearing, so the filter can read the
                        // unfiltered rows while refilling _contentList in place.
                        List<ContentsListItemModel> contents1 = new LinkedList<ContentsListItemModel>(_contentList);

                        // Clear List.
                        _contentList.clear();

                        // Durchlauffe die Listeneintraege, um nach Suchstring zu filtern.
                        for (ContentsListItemModel item : contents1) {

                            // Wenn regulaer (vom Endpoint geladen).
                            if (!item.isURLContent()) {

                                // Wenn item gefunden und Suche im Label / eher im "title".
                                if (item.content != null && item.content.contentLang().pushText.toLowerCase().contains(_searchBy.toLowerCase())) {
                                    _contentList.add(item);
                                }
                            }
                            // Wenn URLs.
                            else {

                                // Wenn item gefunden und Suche im Label / eher im "title".
                                if (item.urlContent != null && item.urlContent.title != null && item.urlContent.title.toLowerCase().contains(_searchBy.toLowerCase())) {
                                    _contentList.add(item);
                                }
                            }
                        }
                    }
                }

                // Show List.
                _listView.setVisibility(View.VISIBLE);
                _noitemsView.setVisibility(View.GONE);
            }
            else {
                // Show No Items View.
                _listView.setVisibility(View.GONE);
                _noitemsView.setVisibility(View.VISIBLE);
            }

            // Notify List.
            _listAdapter.notifyDataSetChanged();
        }
    }

    // *
    // * List-Adapter for items.
    // *
    public class ListAdapter extends BaseAdapter {
        // ****************
        // * Instance Vars
        // ****************
        private Context _context;
        /**
         * The same list object the fragment fills in refreshList. The adapter never copies it.
         */
        private ArrayList<ContentsListItemModel> _contentItems;

        // *
        // * Constructor.
        // *
        public ListAdapter(Context context, ArrayList<ContentsListItemModel> contentItems) {
            // The context is used to inflate every row.
            _contentItems = contentItems;
            _context = context;
        }

        // ****************
        // * IMPL. ListAdapter
        // ****************

        // *
        // * Return count of list.
        // *
        @Override public int getCount() {
            // Reads the shared list live, so the count follows refreshList's changes once
            // notifyDataSetChanged is called.
            return _contentItems.size();
        }

        // *
        // * Return entry from list.
        // *
        @Override
        public ContentsListItemModel getItem(int idx) {
            return _contentItems.get(idx);
        }

        // *
        // * Return list index.
        // *
        @Override
        public long getItemId(int idx) {
            // The position doubles as the item ID. IDs do not stay with an item when the list is
            // rebuilt.
            return idx;
        }

        // *
        // * Build View for each item.
        // *
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Item.
            ContentsListItemModel item = getItem(position);

            // UI Setup.
            if (item != null) {
                // Wenn regulaer (vom Endpoint geladen).
                if (!item.isURLContent()) {
                    // Get Image from myoffers_row Layout.
                    convertView = LayoutInflater.from(_context).inflate(R.layout.myoffers_row, null);

                    // Row Label.
                    TextView titleTV = (TextView)convertView.findViewById(R.id.titleTV);
                    // Each call inflates a new row and ignores the passed convertView. Each
                    // regular row then picks its title, image and pin button from the level that
                    // refreshList built the list for.
                    titleTV.setTypeface(Main.font_Regular);
                    titleTV.setTextSize(16f);

                    // Pin Button.
                    final ImageButton pinBtn = (ImageButton)convertView.findViewById(R.id.pinBtn);

                    // Content.
                    final ContentLangModel content = item.content.contentLang();

                    // Unterscheide Such-Typen.
                    if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                        // Details Suche durch Category, deshalb zeige die Cat. Elemente!
                        if (item.content.categoryIdx == null) {
                            // A missing category becomes 0 in the model itself, the same rule
                            // refreshList applies before grouping.
                            item.content.categoryIdx = 0;
                        }

                        // The row title is the string resource "categories_" plus the index, for
                        // example "categories_0" for content with no category.
                        int resId = getResources().getIdentifier("categories_"+ item.content.categoryIdx, "string", getActivity().getPackageName());
                        titleTV.setText(getString(resId));

                        // Category Icon.
                        if (item.content.categoryIdx > 0) {
                            // Only categories above 0 get an icon named "list_categories_" plus
                            // the index. A category 0 row keeps the layout's default image.
                            int catImg = getResources().getIdentifier("list_categories_"+ item.content.categoryIdx, "drawable", getActivity().getPackageName());
                            Base.setImageDrawableForID(convertView, R.id.imageView, catImg);
                        }

                        // Pin Button.
                        if (pinBtn != null) {
                            pinBtn.setVisibility(View.INVISIBLE);
                        }
                    }
                    else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) {
                        // Details Suche durch Town, deshalb zeige die Town Elemente!
                        UserModel user = item.content.user;

                        if (user != null) {
                            if (user.getLocality() != null) {
                                // An empty locality shows the generic town string. A null locality
                                // leaves the layout's title text unchanged.
                                titleTV.setText((user.getLocality().isEmpty()) ? getResources().getText(R.string.alloffers_town_name).toString() : user.getLocality());
                            }

                            // Town Icon.
                            Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_locality);
                        }

                        // Pin Button.
                        if (pinBtn != null) {
                            pinBtn.setVisibility(View.INVISIBLE);
                        }
                    }
                    else if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null) {
                        // Details Suche durch User, deshalb zeige die User Elemente!
                        UserModel user = item.content.user;

                        if (user != null) {
                            // An empty venue name shows the generic venue string.
                            titleTV.setText((user.name.isEmpty()) ? getResources().getText(R.string.alloffers_venue_name).toString() : user.name);

                            // The image is the splash file when present, then the low-quality
                            // splash, and only then the venue icon.
                            if (user.splashImgFile != null) {
                                Base.setImageFileForID(convertView, R.id.imageView, user.splashImgFile);
                            }
                            else if (user.splashLQImgFile != null) {
                                Base.setImageFileForID(convertView, R.id.imageView, user.splashLQImgFile);
                            }
                            else {
                                // Venue Icon.
                                Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_venue);
                            }
                        }

                        // Pin Button.
                        if (pinBtn != null) {
                            pinBtn.setVisibility(View.INVISIBLE);
                        }
                    }
                    else {
                        // Normal Listen Element.
                        titleTV.setText(content.pushText);

                        // Content Image.
                        File imageFile = Main.getContentImgFile(content);
                        // Falls back to an icon when the content has no image file or
                        // Base.setImageFileForID returns false. The three listed theme IDs get the
                        // video icon, and all others get the offer icon.
                        if (imageFile == null || !Base.setImageFileForID(convertView, R.id.imageView, imageFile)) {
                            // Wenn Content Typ Video.
                            if (item.content.themeID.equalsIgnoreCase("0_2") || item.content.themeID.equalsIgnoreCase("0_3") || item.content.themeID.equalsIgnoreCase("3_2")) {
                                // Set Video Icon.
                                Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_video);
                            }
                            else {
                                // Set Offer Icon.
                                Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_offer);
                            }
                        }

                        // Pin Button.
                        if (pinBtn != null) {
                            // The icon named "icon_pinned" or "icon_pin" is looked up to match the
                            // row's current pin state.
                            int img = convertView.getResources().getIdentifier("icon_" + ((item.isPinned) ? "pinned" : "pin"), "drawable", ((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
                            pinBtn.setImageResource(img);

                            // On press, the pin state is toggled by content ID and only this
                            // button's icon is updated. An unpinned regular item stays in view
                            // until the next refreshList drops it, within about a second while the
                            // timer runs.
                            pinBtn.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent e) {
                                    switch (e.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            // Touch-Down Animation.
                                            v.setAlpha(0.5f);

                                            // Toggle Item Pin State.
                                            Boolean isPinned = ContentsListLogic.toggleItemPinned(item.content.ID);

                                            // Update Pin State.
                                            int imgPin = v.getResources().getIdentifier("icon_" + ((isPinned) ? "pinned" : "pin"), "drawable", ((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
                                            ((ImageButton)v).setImageResource(imgPin);

                                            break;
                                        default:
                                            // Touch-Up Animation.
                                            v.setAlpha(1f);
                                            break;
                                    }

                                    return false;
                                }
                            });

                            pinBtn.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Wenn URLs.
                else {
                    // Get Image from urls_row Layout.
                    convertView = LayoutInflater.from(_context).inflate(R.layout.urls_row, null);

                    // URL rows use their own layout with an extra url line under the title.
                    TextView titleTV = (TextView)convertView.findViewById(R.id.titleTV);
                    titleTV.setTypeface(Main.font_Regular);
                    titleTV.setTextSize(16f);

                    TextView urlTV = (TextView)convertView.findViewById(R.id.urlTV);
                    urlTV.setTypeface(Main.font_Regular);

                    final ImageButton pinBtn = (ImageButton)convertView.findViewById(R.id.pinBtn);

                    // Held for the pin listener below, which toggles pinning by this content's
                    // url.
                    URLContentModel content = item.urlContent;

                    // Unterscheide Such-Typen.
                    if (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {
                        // Details Suche durch Category, deshalb zeige die Cat. Elemente!

                        int cat = 0;

                        // At the category level, URL rows are titled by the category 0 string,
                        // matching how refreshList grouped them.
                        int resId = getResources().getIdentifier("categories_"+ cat, "string", getActivity().getPackageName());
                        titleTV.setText(getString(resId));

                        // Kein URL Text.
                        urlTV.setText("");

                        ImageView iv = (ImageView)convertView.findViewById(R.id.imageView);
                        if (iv != null) {
                            // The category row for URLs hides the image instead of showing a
                            // category icon.
                            iv.setVisibility(View.INVISIBLE);
                        }

                        // Pin Button.
                        pinBtn.setVisibility(View.INVISIBLE);
                    }
                    else if ((WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null) || (WLSConfig.BSKUSE_MYOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null)) {
                        // Details Suche durch Town, deshalb zeige die Town Elemente!
                        titleTV.setText(getResources().getText(R.string.alloffers_physical_web_venue_name).toString());

                        // Town Icon.
                        Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_locality);

                        // Pin Button.
                        pinBtn.setVisibility(View.INVISIBLE);
                    }
                    else {
                        // Details.
                        // Label Row.
                        titleTV.setText(content.title);
                        // URL Row.
                        urlTV.setText(content.url);

                        // URL Content Image.
                        File imageFile = Main.getURLContentImgFile(content);
                        // Shows the URL icon when the item has no image file or the file could not
                        // be set.
                        if (imageFile == null || !Base.setImageFileForID(convertView, R.id.imageView, imageFile)) {
                            // Set URL Icon.
                            Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_url);
                        }

                        // Pin Button.
                        if (pinBtn != null) {
                            // The pin icon reflects the URL item's current pinned flag.
                            int img = convertView.getResources().getIdentifier("icon_" + ((item.isPinned) ? "pinned" : "pin"), "drawable", ((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
                            pinBtn.setImageResource(img);

                            // Toggles pinning by url. refreshList does not filter URL items on
                            // their pinned flag, so the row stays listed after unpinning.
                            pinBtn.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent e) {
                                    switch (e.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            // Touch-Down Animation.
                                            v.setAlpha(0.5f);

                                            // Toggle Item Pin State.
                                            Boolean isPinned = URLContentsListLogic.toggleItemPinned(content.url);

                                            // Update Pin State.
                                            int imgPin = v.getResources().getIdentifier("icon_" + ((isPinned) ? "pinned" : "pin"), "drawable", ((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
                                            ((ImageButton)v).setImageResource(imgPin);

                                            break;
                                        default:
                                            // Touch-Up Animation.
                                            v.setAlpha(1f);
                                            break;
                                    }

                                    return false;
                                }
                            });

                            pinBtn.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // And return it.
            return convertView;
        }
    }
}
