/*
 * Shows loyalty offers as a drill-down list: depending on WLSConfig flags, the user picks a
 * category, then a town, then a venue, and finally sees that venue's offers with their points. The
 * chosen levels live in Main.shared(): listCurrentCat is -1 when unset, and listCurrentTown and
 * listCurrentUser are null when unset. Item taps, goBack and refreshList all read and write that
 * same shared state. refreshList rebuilds _contentList in place from Main.shared().contentsList,
 * and the inner ListAdapter draws that same list object once notified. While the fragment is
 * resumed, a Timer reruns refreshList about once a second through a Handler; a swipe stops it and
 * a menu click restarts it.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.App;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ListDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltySpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ListDelegate so that FlowLogic can call segueToContent while onResume has this
 * fragment registered as its list delegate.
 */
public class LoyaltiesFragment extends BaseFragment implements ListDelegate {

    /**
     * Wraps _contentList itself rather than a copy, so every change refreshList makes to that list
     * shows after notifyDataSetChanged.
     */
    private ListAdapter _listAdapter;
    private SwipeMenuListView _listView;
    private SwipeMenuCreator _menuCreator;
    private RelativeLayout _noitemsView, _searchView;
    /**
     * Rows for the current level: one representative item per category, town or venue on the upper
     * levels, and the offers themselves on the item level. The click handlers index into it by
     * position.
     */
    private ArrayList<ContentsListItemModel> _contentList;
    private View _fragmentView;
    private EditText _searchTF;
    private ImageButton _searchBtn;
    /**
     * The last search text applied. searchValueChanged compares it ignoring case, and refreshList
     * skips filtering while it is empty.
     */
    private String _searchBy = "";
    private ImageButton _dirBtn;
    /**
     * Non-null while the auto-refresh chain runs. stopRefreshTimer sets it back to null, and
     * stepRefresh compares against it to end chains of older timers.
     */
    private Timer _refreshTimer = null;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment.
     */
    private final Handler _refreshHandler = new Handler();
    /**
     * A single shared instance, so that stopRefreshTimer can drop pending posts of it with
     * removeCallbacks.
     */
    private final Runnable _refreshRunnable = new Runnable() {
        public void run() {
            refreshList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching and kept in a field so that refreshList and goBack can reach
        // it later. refreshList does nothing while this field is still null.
        _fragmentView = inflater.inflate(R.layout.loyalties, container, false);
        // --
        ImageButton backBtn = (ImageButton) _fragmentView.findViewById(R.id.backBtn);
        // The back button is optional in the layout; the other views are used without a null
        // check.
        if (backBtn != null) {
            // Acts on ACTION_DOWN, not on release: the press dims the button to half alpha and
            // runs goBack at once, and every other action restores full alpha. Returning false
            // leaves the event to the button's own handling.
            backBtn.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setAlpha(0.5f);
                            goBack();
                            break;
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        default:
                            v.setAlpha(1.0f);
                            break;
                    }
                    return false;
                }
            });
        }
        // --
        _dirBtn = (ImageButton) _fragmentView.findViewById(R.id.directionsBtn);
        _dirBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        // Uses the venue currently drilled into. refreshList shows this button
                        // only on the venue level, and only when that venue has a location.
                        FlowLogic.getDirectionsForUser(Main.shared().listCurrentUser);
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    default:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });
        // --
        this._noitemsView = (RelativeLayout) _fragmentView.findViewById(R.id.noitemsView);
        TextView titleTV = (TextView) _fragmentView.findViewById(R.id.noitemsLabel);
        titleTV.setTypeface(Main.font_Regular);
        titleTV.setTextSize(16);
        // --
        _listView = (SwipeMenuListView) _fragmentView.findViewById(R.id.listView);
        // --
        _menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(App.getContext());
                item.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                item.setWidth(Base.dp2px(90));
                item.setIcon(R.drawable.icon_trash);
                menu.addMenuItem(item);
            }
        };
        _listView.setMenuCreator(_menuCreator);
        _listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // Deletion happens only on the item level: the row must carry content with
                        // a user, and each enabled level must already be chosen. A swipe on a
                        // category, town or venue row deletes nothing and only refreshes.
                        if ((_contentList.get(position) != null) && (_contentList.get(position).content != null) && (_contentList.get(position).content.user != null)
                                && (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN || (Main.shared().listCurrentTown != null))
                                && (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER || (Main.shared().listCurrentUser != null))
                                && (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT || (Main.shared().listCurrentCat != -1))) {
                            ContentsListLogic.removeItemWithContentID(_contentList.get(position).content.ID);
                        }
                        break;
                }
                // Runs for any menu index. Restarting the timer here resumes the auto-refresh that
                // onSwipeStart stopped.
                refreshList();
                startRefreshTimer();
                return false;
            }
        });
        // --
        _listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                // Stops auto-refresh so the list is not rebuilt under an open swipe menu. It
                // starts again after a menu click or on the next onResume.
                stopRefreshTimer();
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });
        // --
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap descends one level at a time, in the order category, town, venue, taking
                // that level's value from the tapped row. Only when every enabled level is set
                // does a tap open the offer. For example, with only town and venue enabled, a
                // first tap on a town row sets listCurrentTown, and the list then shows that
                // town's venues.
                ContentsListItemModel item = _contentList.get(i);
                if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && (Main.shared().listCurrentCat == -1)) {
                    Main.shared().listCurrentCat = item.content.categoryIdx;
                    refreshList();
                } else if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && (Main.shared().listCurrentTown == null)) {
                    Main.shared().listCurrentTown = item.content.user.getLocality();
                    refreshList();
                } else if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && (Main.shared().listCurrentUser == null)) {
                    Main.shared().listCurrentUser = item.content.user;
                    refreshList();
                } else {
                    // The screen is marked as preview before the process is shown.
                    FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
                    final CurrentProcessModel process = new CurrentProcessModel();
                    process.content = item.content;
                    // The process ties the content to its loyalty record, looked up by loyaltyID,
                    // and to a spot built from the content's parent spot ID and type. That spot's
                    // loyaltySpot points at the same loyalty record.
                    process.loyalty = Main.getLoyaltyPointsItemWithID(item.content.loyaltyID);
                    process.spot = new SpotModel(process.content.parentSpotID, process.content.parentSpotType);
                    process.spot.loyaltySpot = new LoyaltySpotModel();
                    process.spot.loyaltySpot.loyalty = process.loyalty;
                    ContentLogic.shared().showUserContent(process, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
                }
            }
        });
        // --
        _contentList = new ArrayList<ContentsListItemModel>();
        // --
        _listAdapter = new ListAdapter(getActivity(), _contentList);
        _listView.setAdapter(_listAdapter);
        // --
        TextView headerTitle = (TextView) _fragmentView.findViewById(R.id.headerTitle);
        headerTitle.setTypeface(Main.font_Semibold);
        // --
        _searchView = (RelativeLayout) _fragmentView.findViewById(R.id.searchView);
        _searchTF = (EditText) _fragmentView.findViewById(R.id.searchTF);
        _searchTF.setTypeface(Main.font_Regular);
        // --
        View view = (View) _fragmentView.findViewById(R.id.view);
        // Touching the background view hides the keyboard and pulls focus off the search field.
        // Returning false lets the touch go on to the view as usual.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                v.requestFocus();
                return false;
            }
        });
        _searchTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed here; other editor actions fall through to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(_searchTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    _searchTF.clearFocus();
                    return true;
                }
                return false;
            }
        });
        _searchTF.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit goes through searchValueChanged, including the setText in
                // clearSearch.
                searchValueChanged();
            }
        });
        _searchBtn = (ImageButton) _fragmentView.findViewById(R.id.searchBtn);
        // Follows the same press pattern as the back button: on ACTION_DOWN the search is cleared
        // and the field loses focus.
        _searchBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        clearSearch();
                        _searchTF.clearFocus();
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    default:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });
        // --
        _searchTF.clearFocus();
        // --
        refreshList();
        // --
        return _fragmentView;
    }

    /**
     * Applies the field's text as the filter only when it differs from _searchBy ignoring case. A
     * case-only edit such as cafe to Cafe therefore leaves _searchBy and the list unchanged; the
     * filter matches ignoring case, so the results would be the same anyway.
     */
    private void searchValueChanged() {
        if(_searchBy == null) {
            _searchBy = "";
        }
        if (!_searchBy.equalsIgnoreCase(_searchTF.getText().toString())) {
            _searchBy = _searchTF.getText().toString();
            if (_searchBy.isEmpty()) {
                // The button icon shows the search state: a search icon when the text is empty, a
                // remove icon otherwise. The drawables are looked up by name in the package of the
                // main activity delegate.
                int img = this._fragmentView.getResources().getIdentifier("icon_search", "drawable", ((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
                this._searchBtn.setImageResource(img);
            } else {
                int img = this._fragmentView.getResources().getIdentifier("icon_remove_brand", "drawable", ((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
                this._searchBtn.setImageResource(img);
            }
            refreshList();
        }
    }

    /**
     * Acts only when a search is set. setText fires afterTextChanged, which already applies the
     * empty value, so the searchValueChanged call that follows finds no difference and does
     * nothing.
     */
    private void clearSearch() {
        if(_searchBy == null) {
            _searchBy = "";
        }
        if (!_searchBy.isEmpty()) {
            _searchTF.setText("");
            searchValueChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming clears the sidebar flag, registers this fragment as FlowLogic's list delegate
        // and marks the list screen current, before refreshing and starting the timer.
        Main.shared().isSidebarOpen = false;
        // --
        FlowLogic.shared().listDelegate = this;
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LIST);
        // --
        if (Main.shared().contentFromID != 0) {
            // A non-zero contentFromID in shared state is previewed as the list comes up.
            ContentsListLogic.previewContentsListItem(Main.shared().contentFromID);
        }
        // --
        refreshList();
        // --
        startRefreshTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes every child of the container that holds the inflated view, not just this view.
        if (_fragmentView != null) {
            ViewGroup parentViewGroup = (ViewGroup) _fragmentView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    /**
     * Pops one level: it clears the deepest level set, venue first, then town, then category, and
     * refreshes. With no enabled level set it toggles the sidebar instead. For example, with a
     * town and category 3 set, one call clears the town and the next clears the category. The
     * keyboard is hidden in every case.
     */
    private void goBack() {
        if ((WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && (Main.shared().listCurrentUser != null)) ||
                (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && (Main.shared().listCurrentTown != null)) ||
                (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && (Main.shared().listCurrentCat != -1))) {
            if ((WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && (Main.shared().listCurrentUser != null)) ||
                    (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && (Main.shared().listCurrentTown != null)) ||
                    (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT) || (Main.shared().listCurrentCat == -1)) {
                if ((WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && (Main.shared().listCurrentUser != null)) ||
                        (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN) || (Main.shared().listCurrentTown == null)) {
                    Main.shared().listCurrentUser = null;
                    refreshList();
                } else {
                    Main.shared().listCurrentTown = null;
                    refreshList();
                }
            } else {
                Main.shared().listCurrentCat = -1;
                refreshList();
            }
        } else {
            ((MainActivity) getActivity()).sidebarToggle();
        }
        // -- hide kb
        InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(_fragmentView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        _searchTF.clearFocus();
        _fragmentView.requestFocus();
    }

    /**
     * Rebuilds the list for the current level in this order: header and buttons, search view,
     * filtering the shared contents, prime venues, distance sort, redeemed coupons, then the
     * search filter and empty state.
     */
    private void refreshList() {
        if (_fragmentView != null) {
            // The header names the deepest chosen level, venue before town before category. With
            // no level chosen it shows the loyalties title.
            if ((WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && (Main.shared().listCurrentUser != null)) ||
                    (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && (Main.shared().listCurrentTown != null)) ||
                    (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && (Main.shared().listCurrentCat != -1))) {
                String name = "";
                if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && (Main.shared().listCurrentUser != null)) {
                    name = Main.shared().listCurrentUser.name;
                    // --
                    if (WLSConfig.BSKHAS_NAVIGATE_TO_VENUE_MODULE && (Main.shared().listCurrentUser.location != null) && !Main.shared().listCurrentUser.location.isEmpty()) {
                        _dirBtn.setVisibility(View.VISIBLE);
                    } else {
                        _dirBtn.setVisibility(View.INVISIBLE);
                    }
                    // -- set default
                    if (name.isEmpty()) {
                        name = getResources().getText(R.string.alloffers_venue_name).toString();
                    }
                } else if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && (Main.shared().listCurrentTown != null)) {
                    name = Main.shared().listCurrentTown;
                    // -- set default
                    if (name.isEmpty()) {
                        name = getResources().getText(R.string.alloffers_town_name).toString();
                    }
                    _dirBtn.setVisibility(View.INVISIBLE);
                } else if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && (Main.shared().listCurrentCat != -1)) {
                    // Category names come from string resources named categories_ plus the index,
                    // found at run time by name.
                    final int resId = getResources().getIdentifier("categories_" + ((int)Main.shared().listCurrentCat), "string", getActivity().getPackageName());
                    name = getString(resId);
                    _dirBtn.setVisibility(View.INVISIBLE);
                }
                // --
                TextView headerTitle = (TextView) _fragmentView.findViewById(R.id.headerTitle);
                headerTitle.setText(name);
            } else {
                TextView headerTitle = (TextView) _fragmentView.findViewById(R.id.headerTitle);
                headerTitle.setText(getResources().getText(R.string.loyalties_header_title));
                _dirBtn.setVisibility(View.INVISIBLE);
            }
            // --
            if (WLSConfig.BSKLOYALTIES_LISTALLOW_SEARCH) {
                if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && (Main.shared().listCurrentCat == -1)) {
                    _searchView.setVisibility(View.GONE);
                } else if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && (Main.shared().listCurrentTown == null)) {
                    _searchView.setVisibility(View.GONE);
                } else if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && (Main.shared().listCurrentUser == null)) {
                    _searchView.setVisibility(View.GONE);
                } else {
                    _searchView.setVisibility(View.VISIBLE);
                }
            }
            // --
            List<ContentsListItemModel> contents = new LinkedList<ContentsListItemModel>(Main.shared().contentsList);
            _contentList.clear();
            // --
            List<ContentsListItemModel> to_end = new ArrayList<ContentsListItemModel>();
            ArrayList<Long> user_ids = new ArrayList<Long>();
            ArrayList<String> towns = new ArrayList<String>();
            ArrayList<Integer> cats = new ArrayList<Integer>();
            for (ContentsListItemModel item : contents) {
                if ((item.content != null) && (item.content.user != null) && item.content.isLoyalty && FlowLogic.isLoyaltyContent(item.content)) {
                    // With the category level on, a null categoryIdx counts as 0, as the adapter
                    // shows it, before any level compares it.
                    if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && (item.content.categoryIdx == null)) {
                        item.content.categoryIdx = 0;
                    }
                    // On the category level there is one row per distinct categoryIdx, represented
                    // by the first item in that category. For example, items in categories 2, 5
                    // and 2 give two rows.
                    if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && (Main.shared().listCurrentCat == -1)) {
                        if (!cats.contains(item.content.categoryIdx)) {
                            _contentList.add(item);
                            cats.add(item.content.categoryIdx);
                        }
                        // Each level's branch ends with continue, so the checks of later levels
                        // never see that item.
                        continue;
                    }
                    // --
                    if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && (Main.shared().listCurrentTown == null)) {
                        if ((WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && !item.content.categoryIdx.equals(Main.shared().listCurrentCat))) {
                            continue;
                        }
                        if (towns.contains(item.content.user.getLocality())) {
                            continue;
                        }
                        _contentList.add(item);
                        towns.add(item.content.user.getLocality());
                        continue;
                    }
                    // On the venue level only items of the chosen town (ignoring case) and of the
                    // chosen category count, with one row per userID.
                    if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && (Main.shared().listCurrentUser == null)) {
                        if ((WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && !item.content.user.getLocality().equalsIgnoreCase(Main.shared().listCurrentTown)) ||
                                (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && !item.content.categoryIdx.equals(Main.shared().listCurrentCat))) {
                            continue;
                        }
                        if (user_ids.contains(item.content.userID)) {
                            continue;
                        }
                        _contentList.add(item);
                        user_ids.add(item.content.userID);
                        continue;
                    }
                    // On the item level an item must match the chosen venue, town and category,
                    // for each level that is enabled.
                    if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && (item.content.userID != Main.shared().listCurrentUser.ID)) {
                        continue;
                    }
                    if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && !item.content.user.getLocality().equalsIgnoreCase(Main.shared().listCurrentTown)) {
                        continue;
                    }
                    if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && !item.content.categoryIdx.equals(Main.shared().listCurrentCat)) {
                        continue;
                    }
                    // An item whose loyaltyID finds no loyalty record is dropped. A coupon with at
                    // least 1 point counts as redeemed and goes to to_end; any other loyalty
                    // becomes a row.
                    final LoyaltyModel loyalty = Main.getLoyaltyPointsItemWithID(item.content.loyaltyID);
                    if (loyalty != null) {
                        if ((loyalty.type == LoyaltyModel.LOYALTY_TYPE_COUPON) && (loyalty.points >= 1)) {
                            to_end.add(item);
                        } else {
                            _contentList.add(item);
                        }
                    }
                }
            }
            // With the primes module, prime venues without loyalty content still get rows, as
            // placeholder items that hold only the user and userID. This happens only when the
            // category level is disabled, and only on the town or venue level; the empty branch
            // skips the category level.
            if (WLSConfig.BSK_IS_WLS && Main.hasModule("primes")) {
                if ((WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && (Main.shared().listCurrentCat == -1))) {
                    // --
                } else {
                    if (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && (Main.shared().listCurrentTown == null)) {
                        if (Main.shared().dbUsers != null) {
                            for (final UserModel user : Main.shared().dbUsers) {
                                final String town = user.getLocality();
                                // A prime venue adds a row for its town only if no row covers that
                                // town yet. For example, a prime venue in a town with no offers
                                // makes that town appear.
                                if (!towns.contains(town)) {
                                    if (user.is_prime_venue) {
                                        final ContentsListItemModel item = new ContentsListItemModel();
                                        item.content = new ContentModel();
                                        item.content.user = user;
                                        item.content.userID = user.ID;
                                        _contentList.add(item);
                                        towns.add(town);
                                    }
                                }
                            }
                        }
                    } else if (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && (Main.shared().listCurrentUser == null)) {
                        if (Main.shared().dbUsers != null) {
                            for (final UserModel user : Main.shared().dbUsers) {
                                final String town = user.getLocality();
                                // Adds prime venues that are not listed yet, limited to the chosen
                                // town when the town level is enabled.
                                if (!user_ids.contains(user.ID) && user.is_prime_venue) {
                                    if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN) {
                                        if (town.equalsIgnoreCase(Main.shared().listCurrentTown)) {
                                            final ContentsListItemModel item = new ContentsListItemModel();
                                            item.content = new ContentModel();
                                            item.content.user = user;
                                            item.content.userID = user.ID;
                                            _contentList.add(item);
                                            user_ids.add(item.content.userID);
                                        }
                                    } else {
                                        final ContentsListItemModel item = new ContentsListItemModel();
                                        item.content = new ContentModel();
                                        item.content.user = user;
                                        item.content.userID = user.ID;
                                        _contentList.add(item);
                                        user_ids.add(item.content.userID);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // --
            if (WLSConfig.BSKLOYALTIES_LISTSORT_BYDISTANCE) {
                if (!WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT || (Main.shared().listCurrentCat != -1)) {
                    Main.sortContentsListItemsByDistanceToVenue(_contentList);
                }
            }
            // ++ put redeemed coupons at the bottom
            _contentList.addAll(to_end);
            // --
            if (_contentList.size() > 0) {
                // The search filter runs after redeemed coupons are appended, so it filters them
                // too, and only where the search view shows (the item level). It matches pushText
                // against _searchBy as a case-insensitive substring. An empty result still leaves
                // the list visible, because the empty-state check above ran before filtering.
                if (WLSConfig.BSKLOYALTIES_LISTALLOW_SEARCH && ((_searchBy != null) && !_searchBy.isEmpty()) && (_searchView.getVisibility() == View.VISIBLE)) {
                    // Filters a copy back into _contentList, so the adapter keeps pointing at the
                    // same list object.
                    List<ContentsListItemModel> contents2 = new LinkedList<ContentsListItemModel>(_contentList);
                    _contentList.clear();
                    for (ContentsListItemModel item : contents2) {
                        if ((item.content != null) && (item.content.contentLang().pushText.toLowerCase().contains(_searchBy.toLowerCase()))) {
                            _contentList.add(item);
                        }
                    }
                }
                // --
                _listView.setVisibility(View.VISIBLE);
                _noitemsView.setVisibility(View.GONE);
            } else {
                _listView.setVisibility(View.GONE);
                _noitemsView.setVisibility(View.VISIBLE);
            }
            // The adapter reads _contentList directly, so this notification is what redraws the
            // rows.
            _listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps auto-refresh from running while the fragment is paused; onResume starts it again.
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
     * Renders the rows of _contentList, choosing the text and image per level from the same shared
     * state that refreshList reads. As an inner class it uses the fragment's resources and
     * activity.
     */
    public class ListAdapter extends BaseAdapter {

        /**
         * The fragment's _contentList, shared by reference.
         */
        private ArrayList<ContentsListItemModel> _contentItems;
        private Context _context;

        public ListAdapter(Context context, ArrayList<ContentsListItemModel> contentItems) {
            super();
            _contentItems = contentItems;
            _context = context;
        }

        @Override
        public int getCount() {
            return _contentItems.size();
        }

        @Override
        public ContentsListItemModel getItem(int idx) {
            return _contentItems.get(idx);
        }

        @Override
        public long getItemId(int idx) {
            // The position doubles as the ID, so an ID does not stay with an item when the list is
            // rebuilt.
            return idx;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given, so anything a row sets must be reset for
            // the next row.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(_context);
                convertView = inflater.inflate(R.layout.loyalties_row, null);
            }
            // --
            final ContentsListItemModel item = getItem(position);
            // Read for every row, though only the item level uses it.
            ContentLangModel content = item.content.contentLang();
            TextView titleTV = (TextView) convertView.findViewById(R.id.titleTV);
            titleTV.setTypeface(Main.font_Regular);
            titleTV.setTextSize(16);

            TextView pointsTV = (TextView) convertView.findViewById(R.id.urlTV);
            pointsTV.setTypeface(Main.font_Regular);
            pointsTV.setTextSize(12);

            // Rows are recycled, and redeemed coupons set alpha to 0.25 and a darker points
            // colour, so both are reset for each row.
            convertView.setAlpha(1.0f);
            pointsTV.setTextColor(getResources().getColor(R.color.text_grey));
            // Category rows take their title from categories_ plus the index, and an image named
            // list_categories_ plus the index only for indices above 0.
            if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTCAT && (Main.shared().listCurrentCat == -1)) {
                if (item.content.categoryIdx == null) {
                    // The same 0 default that refreshList applies, written back to the item.
                    item.content.categoryIdx = 0;
                }
                int resId = getResources().getIdentifier("categories_" + item.content.categoryIdx, "string", getActivity().getPackageName());
                titleTV.setText(getString(resId));
                // --
                if (item.content.categoryIdx > 0) {
                    int catImg = getResources().getIdentifier("list_categories_" + item.content.categoryIdx, "drawable", getActivity().getPackageName());
                    Base.setImageDrawableForID(convertView, R.id.imageView, catImg);
                } else {
                    // a recycled row keeps no image of another category
                    Base.setImageDrawableForID(convertView, R.id.imageView, 0);
                }
            } else if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTTOWN && (Main.shared().listCurrentTown == null)) {
                // Town rows show the locality as title, a generic label when it is empty, and the
                // locality icon. A null locality leaves the title unchanged.
                final UserModel user = item.content.user;
                if (user != null) {
                    if (user.getLocality() != null) {
                        titleTV.setText(user.getLocality().isEmpty() ? getResources().getText(R.string.alloffers_town_name).toString() : user.getLocality());
                    }
                    pointsTV.setText("");
                    // --
                    Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_locality);
                }
            } else if (WLSConfig.BSKUSE_LOYALTIES_LISTCURRENTUSER && (Main.shared().listCurrentUser == null)) {
                // Venue rows show the venue name or a generic label. The image is the splash
                // image, falling back to the low-quality splash and then to the venue icon.
                final UserModel user = item.content.user;
                if (user != null) {
                    titleTV.setText(user.name.isEmpty() ? getResources().getText(R.string.alloffers_venue_name).toString() : user.name);
                    pointsTV.setText("");
                    // -- set venue img
                    if (user.splashImgFile != null) {
                        Base.setImageFileForID(convertView, R.id.imageView, user.splashImgFile);
                    } else if (user.splashLQImgFile != null) {
                        Base.setImageFileForID(convertView, R.id.imageView, user.splashLQImgFile);
                    } else {
                        Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_venue);
                    }
                }
            } else {
                // Offer rows use the push text as title and take the points line from the loyalty
                // record.
                titleTV.setText(content.pushText);
                pointsTV.setText("");
                // --
                LoyaltyModel loyalty = Main.getLoyaltyPointsItemWithID(item.content.loyaltyID);
                if (loyalty != null) {
                    // Non-coupon loyalties show progress as points / maxPoints, for example 3 /
                    // 10. A coupon with at least 1 point counts as redeemed: it shows the redeemed
                    // label in darker text on a faded row. An unredeemed coupon shows no points
                    // text.
                    if (loyalty.type != LoyaltyModel.LOYALTY_TYPE_COUPON) {
                        pointsTV.setText(loyalty.points + " / " + loyalty.maxPoints);
                    } else if ((loyalty.type == LoyaltyModel.LOYALTY_TYPE_COUPON) && (loyalty.points >= 1)) {
                        pointsTV.setText(R.string.loyalties_redeemed_label);
                        pointsTV.setTextColor(Color.parseColor("#333333"));
                        // --
                        convertView.setAlpha(0.25f);
                    }
                }
                // --
                File imageFile = Main.getContentImgFile(content);
                DebugLog.i("imageFile = " + imageFile);
                // Falls back to the offer icon when there is no image file or when
                // setImageFileForID reports failure.
                if ((imageFile == null) || !Base.setImageFileForID(convertView, R.id.imageView, imageFile)) {
                    Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_offer);
                }
                // --
                ImageButton removeBtn = (ImageButton) convertView.findViewById(R.id.removeBtn);
                // The remove button is optional in the row layout. Its click removes the offer and
                // refreshes at once.
                if (removeBtn != null) {
                    removeBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (item.content != null) {
                                ContentsListLogic.removeItemWithContentID(item.content.ID);
                            }
                            refreshList();
                        }
                    });
                }
            }
            return convertView;
        }
    }

    /**
     * Starts a chain only when none is running, so repeated calls from onResume and menu clicks do
     * not stack timers.
     */
    private synchronized void startRefreshTimer() {
        if (_refreshTimer == null) {
            _refreshTimer = new Timer();
            refreshSchedule();
        }
    }

    /**
     * Schedules one 1000 ms task on the current timer. The task reschedules itself through
     * stepRefresh, so refreshes repeat about once a second, each one a second after the last,
     * rather than at a fixed rate.
     */
    private synchronized void refreshSchedule() {
        final Timer timer = _refreshTimer;
        if (timer != null) {
            timer.schedule(new TimerTask() {
                public void run() {
                    stepRefresh(timer);
                }
            }, 1000);
        }
    }

    /**
     * The TimerTask runs on the Timer's own thread. The refresh is posted to _refreshHandler so
     * refreshList and the adapter update run on the handler's looper, not on that thread. A run of
     * a timer stopped since does nothing: it would schedule on the cancelled timer, or add a
     * second chain to the timer of a restart.
     */
    private synchronized void stepRefresh(Timer timer) {
        if (timer == _refreshTimer) {
            _refreshHandler.post(_refreshRunnable);
            refreshSchedule();
        }
    }

    /**
     * Cancelling keeps the pending task from firing, and the null lets startRefreshTimer build a
     * fresh timer next time.
     */
    private synchronized void stopRefreshTimer() {
        if (_refreshTimer != null) _refreshTimer.cancel();
        _refreshTimer = null;
        // a refresh posted before the stop would run on a fragment that has left
        _refreshHandler.removeCallbacks(_refreshRunnable);
    }

    @Override
    public void segueToContent() {
        FlowLogic.shared().mainActivityDelegate.segueToContent();
    }
}
