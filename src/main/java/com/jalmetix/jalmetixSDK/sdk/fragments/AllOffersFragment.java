/*
 * Shows the offers in the shared contents list as a drill-down list whose levels, each switched on
 * or off by configuration, are category, town and venue, ending in the offers themselves. The
 * selected values live in Main.shared() as listCurrentCat (-1 for none), listCurrentTown and
 * listCurrentUser (null for none): tapping a row fills the first enabled empty level, back empties
 * the deepest filled one, and refreshList rebuilds the rows from those values each time. At an
 * unselected level each row is one representative item per distinct category, town or venue, and
 * prime venues are added where configured. While the fragment is resumed, a one-second timer chain
 * posts refreshList to the UI thread so the list follows changes to the shared contents; a swipe
 * stops the chain until a menu item click or the next resume. The inner adapter reads the same
 * list and draws each row by the same level tests.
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
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as FlowLogic's list delegate in onResume; the delegate callback segueToContent
 * is passed straight on to the main activity delegate.
 */
public class AllOffersFragment extends BaseFragment implements ListDelegate {

    private SwipeMenuListView _listView;
    private SwipeMenuCreator _menuCreator;
    private ListAdapter _listAdapter;
    /**
     * Row data shared by reference with _listAdapter; refreshList clears and refills this same
     * instance, so it must not be replaced once the adapter is built.
     */
    private ArrayList<ContentsListItemModel> _contentList;
    private RelativeLayout _searchView;
    private EditText _searchTF;
    private ImageButton _searchBtn;
    private RelativeLayout _noitemsView;
    private ImageButton _dirBtn;

    /**
     * Search text last applied to the list; searchValueChanged compares the field against it
     * ignoring case and refreshes only when they differ.
     */
    private String _searchBy = "";
    /**
     * Null while no refresh chain runs; stepRefresh compares its own timer against this field, so
     * replacing or nulling it ends any older chain.
     */
    private Timer _refreshTimer = null;


    private View _fragmentView;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment; the timer thread hands its refreshes to it.
     */
    private final Handler _refreshHandler = new Handler();
    /**
     * Kept as one instance so stopRefreshTimer can remove a refresh that was posted but has not
     * run yet.
     */
    private final Runnable _refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshList();
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; refreshList treats a null _fragmentView as no
        // view yet and does nothing.
        _fragmentView = inflater.inflate(R.layout.all_offers, container, false);

        //Back  btn
        ImageButton backBtn = (ImageButton) _fragmentView.findViewById(R.id.backBtn);
        if (backBtn != null) {
            // Acts on the press itself: ACTION_DOWN dims the button and goes back at once, and any
            // later event such as move or up restores full alpha. Returning false leaves the event
            // to the button's own handling.
            backBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setAlpha(.5f);
                            goBack();
                            break;

                        default:
                            v.setAlpha(1.0f);
                            break;
                    }
                    return false;
                }
            });
        }


        //Directions button
        _dirBtn = (ImageButton)_fragmentView.findViewById(R.id.directionsBtn);
        // Same press pattern as the back button. refreshList makes this button visible only at the
        // venue level, for a venue with a non-empty location while the navigation module is on,
        // and hides it in every other case.
        _dirBtn.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent e)
            {
                switch(e.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(.5f);
                        FlowLogic.getDirectionsForUser(Main.shared().listCurrentUser);
                        break;

                    default:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });

        //No items
        _noitemsView = (RelativeLayout) _fragmentView.findViewById(R.id.noitemsView);
        TextView titleTV = (TextView) _fragmentView.findViewById(R.id.noitemsLabel);
        titleTV.setTypeface(Main.font_Regular);
        titleTV.setTextSize(16);


        //List
        _listView = (SwipeMenuListView) _fragmentView.findViewById(R.id.listView);

        // Builds the swipe menu of each row: a single red delete item, 90 dp wide with a trash
        // icon, which reaches the click listener below as index 0.
        _menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem (
                    App.getContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
                    37)));
                deleteItem.setWidth(Base.dp2px(90));
                deleteItem.setIcon(R.drawable.icon_trash);
                menu.addMenuItem(deleteItem);

            }

        };
        _listView.setMenuCreator(_menuCreator);

        _listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // Deletes only at the offers level: the row needs content with a venue,
                        // and each enabled level must already be selected, so grouping rows for a
                        // category, town or venue cannot be removed.
                        if(_contentList.get(position) != null && _contentList.get(position).content != null && _contentList.get(position).content.user != null
                                && !(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null)
                                && !(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null)
                                && !(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1))
                        {
                            ContentsListLogic.removeItemWithContentID(_contentList.get(position).content.ID);
                        }
                        break;
                }
                // Runs whether or not anything was removed; startRefreshTimer restarts the chain
                // stopped when the swipe began, and does nothing if one is already running.
                refreshList();
                startRefreshTimer();
                return false;
            }
        });
        // set SwipeListener
        _listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // Halts periodic refreshes while a row is swiped; nothing restarts them on swipe
                // end, only a menu item click or the next onResume.
                stopRefreshTimer();
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });

        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Drills down in a fixed order, category then town then venue, filling the first
                // enabled level still empty from the tapped row; once every enabled level is set
                // the tap opens the offer. For example, with category and town levels on and no
                // category chosen, tapping a row with categoryIdx 3 sets listCurrentCat to 3, and
                // the refreshed list shows one row per town with offers in category 3.
                ContentsListItemModel item = _contentList.get(i);
                if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1)
                {
                    // categoryIdx is non-null here, since refreshList and getView turn a null
                    // index into 0 while the category level is on.
                    Main.shared().listCurrentCat = item.content.categoryIdx;
                    refreshList();
                }
                else if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null)
                {
                    // The town level takes the venue's locality from the tapped row.
                    Main.shared().listCurrentTown = item.content.user.getLocality();
                    refreshList();
                }
                else if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null) {
                    // The tapped row's venue becomes the selected venue.
                    Main.shared().listCurrentUser = item.content.user;
                    refreshList();
                }
                else
                {
                    // Every enabled level is set, so the row is an offer: mark the preview screen
                    // and hand the content to ContentLogic in a fresh process model.
                    FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);
                    CurrentProcessModel process = new  CurrentProcessModel();
                    process.content = item.content;
                    ContentLogic.shared().showUserContent(process,true,ContentLogic.CONTENT_PRIORITY_HIGH,true);
                }
            }
        });

        // The adapter gets this same list, which refreshList later refills in place.
        _contentList = new ArrayList<>();
        _listAdapter = new ListAdapter(getActivity(),_contentList);
        _listView.setAdapter(_listAdapter);

        TextView headerTitle = (TextView) _fragmentView.findViewById(R.id.headerTitle);
        headerTitle.setTypeface(Main.font_Semibold);

        //Search
        _searchView = (RelativeLayout) _fragmentView.findViewById(R.id.searchView);
        _searchTF = (EditText) _fragmentView.findViewById(R.id.searchTF);
        _searchTF.setTypeface(Main.font_Regular);

        View view = _fragmentView.findViewById(R.id.view);
        // Touching the background hides the keyboard and moves focus from the search field to the
        // touched view; returning false lets the touch carry on.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager in = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                _searchTF.clearFocus();
                v.requestFocus();
                return false;
            }
        });


        // Only the Done action is consumed, after hiding the keyboard; other actions return false
        // and keep their default handling.
        _searchTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager in = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(_searchTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    _searchTF.clearFocus();
                    handled = true;
                }
                return handled;
            }
        });

        // Every edit, whether typed or set by clearSearch, goes through searchValueChanged.
        _searchTF.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                searchValueChanged();
            }

        });

        _searchBtn = (ImageButton) _fragmentView.findViewById(R.id.searchBtn);
        // On press, empties the search if it has text and drops focus from the field; the icon
        // this button shows is set by searchValueChanged.
        _searchBtn.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent e)
            {
                switch(e.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(.5f);
                        clearSearch();
                        _searchTF.clearFocus();
                        break;

                    default:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });

        _searchTF.clearFocus();

        // First fill of the list; onResume fills it again and starts the refresh timer.
        refreshList();

        return _fragmentView;
    }

    private void searchValueChanged()
    {
        if (_searchBy == null)
        {
            _searchBy = "";
        }

        // Case-only edits are ignored: changing "pizza" to "Pizza" keeps _searchBy as "pizza" with
        // no refresh, which yields the same rows since the filter lowercases both sides.
        if (!_searchBy.equalsIgnoreCase(_searchTF.getText().toString()))
        {
            _searchBy = _searchTF.getText().toString();

            int img;

            if (_searchBy.isEmpty())
            {
                // Empty search shows the search icon and any text shows the remove icon; both are
                // looked up by name in the main activity's package, where getIdentifier gives 0
                // for a missing name.
                img = _fragmentView.getResources().getIdentifier("icon_search", "drawable",((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
                _searchBtn.setImageResource(img);
            }
            else
            {
                img = _fragmentView.getResources().getIdentifier("icon_remove_brand", "drawable",((Activity)FlowLogic.shared().mainActivityDelegate).getPackageName());
                _searchBtn.setImageResource(img);
            }
            refreshList();
        }
    }


    private void clearSearch()
    {
        if (_searchBy == null)
            _searchBy = "";
        // Does nothing when the search is already empty, so pressing the button then causes no
        // refresh.
        if (!_searchBy.isEmpty())
        {
            _searchTF.setText("");
            searchValueChanged();
        }
    }

    public void onResume()
    {
        super.onResume();
        // Each resume marks the sidebar closed, registers this fragment as the list delegate and
        // sets the list screen before any pending preview is opened.
        Main.shared().isSidebarOpen = false;
        FlowLogic.shared().listDelegate = this;
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LIST);

        // A nonzero contentFromID names an item whose preview ContentsListLogic opens at once.
        if(Main.shared().contentFromID != 0)
        {
            ContentsListLogic.previewContentsListItem(Main.shared().contentFromID);
        }

        _contentList.clear();
        refreshList();
        // Paired with stopRefreshTimer in onPause, so the chain runs only while the fragment is
        // resumed.
        startRefreshTimer();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // removeAllViews empties the whole parent container, taking out every child it holds and
        // not only this fragment's view.
        if (_fragmentView != null) {
            ViewGroup parentViewGroup = (ViewGroup) _fragmentView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    private void goBack()
    {
        // Undoes the deepest selected level, the reverse of the drill-down: venue first, then
        // town, then category; with none selected it toggles the sidebar instead. For example,
        // with category 3 and a town chosen but no venue, the second branch clears the town and
        // the list returns to the towns in category 3.
        if((WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null) ||
                (WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null) ||
                (WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat != -1))
        {
            // Only the category is selected.
            if(!(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null)
                    && !(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null)
                    && (WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat != -1))
            {
                Main.shared().listCurrentCat = -1;
                refreshList();
            }
            else if(!(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null)  && (WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null))
            {
                Main.shared().listCurrentTown = null;
                refreshList();
            }
            else
            {
                // By elimination the venue level is enabled and selected here.
                Main.shared().listCurrentUser = null;
                refreshList();
            }
        }
        else
        {
            ((MainActivity) getActivity()).sidebarToggle();
        }

        // Whichever branch ran, the keyboard is hidden and focus moves from the search field to
        // the fragment's root view.
        InputMethodManager in = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(_fragmentView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        _searchTF.clearFocus();
        _fragmentView.requestFocus();
    }

    private void refreshList()
    {
        // Does nothing before onCreateView has built the view, so a refresh posted before then
        // changes nothing.
        if (_fragmentView != null)
        {
            //Title
            if((WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null) || (WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null) || (WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat != -1))
            {
                // The title names the deepest selected level, venue before town before category;
                // empty venue and town names fall back to string resources.
                String name = "";

                if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser != null)
                {
                    name = Main.shared().listCurrentUser.name;
                    if (WLSConfig.BSKHAS_NAVIGATE_TO_VENUE_MODULE && Main.shared().listCurrentUser.location != null && !Main.shared().listCurrentUser.location.isEmpty())
                    {
                        _dirBtn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        _dirBtn.setVisibility(View.INVISIBLE);
                    }
                    if(name.isEmpty())
                    {
                        name = getResources().getText(R.string.alloffers_venue_name).toString();
                    }
                }
                else if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown != null)
                {
                    name = Main.shared().listCurrentTown;
                    if(name.isEmpty())
                    {
                        name = getResources().getText(R.string.alloffers_town_name).toString();
                    }
                    _dirBtn.setVisibility(View.INVISIBLE);
                }
                else if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat != -1)
                {
                    // The title comes from the string named categories_ plus the index, for
                    // example categories_3 for category 3; getString throws on the 0 returned for
                    // a missing name, so each index in use needs such a string.
                    int id = getResources().getIdentifier("categories_" +Main.shared().listCurrentCat, "string", getActivity().getPackageName());
                    name = getString(id);
                    _dirBtn.setVisibility(View.INVISIBLE);
                }

                ((TextView) _fragmentView.findViewById(R.id.headerTitle)).setText(name);
            }
            else
            {
                ((TextView) _fragmentView.findViewById(R.id.headerTitle)).setText(getResources().getText(R.string.alloffers_header_title));
                _dirBtn.setVisibility(View.INVISIBLE);
            }

            //Search
            if(WLSConfig.BSKALLOFFERS_LISTALLOW_SEARCH)
            {
                // The search box shows only at the offers level, where each enabled level is
                // selected; with search off in the configuration its visibility stays as the
                // layout set it.
                if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1)
                {
                    _searchView.setVisibility(View.GONE);
                }
                else if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null)
                {
                    _searchView.setVisibility(View.GONE);
                }
                else if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null)
                {
                    _searchView.setVisibility(View.GONE);
                }
                else
                {
                    _searchView.setVisibility(View.VISIBLE);
                }
            }

            //List

            List contents = new LinkedList(Main.shared().contentsList);

            // Works from a LinkedList copy of the shared contents list, so later changes to the
            // shared list do not reach this pass, then refills _contentList in place.
            _contentList.clear();

            // Keys already shown, one list per level: venue IDs, towns and category indexes. They
            // dedupe rows and are reused below when prime venues are added.
            ArrayList<Long> items = new ArrayList<>();
            ArrayList<String> towns = new ArrayList<>();
            ArrayList<Integer> cats = new ArrayList<>();
            Iterator it = contents.iterator();
            while(it.hasNext())
            {
                ContentsListItemModel item = (ContentsListItemModel)it.next();

                // Skips rows without content or a venue, and loyalty content that FlowLogic also
                // identifies as loyalty.
                if(item.content != null && item.content.user != null && !(item.content.isLoyalty && FlowLogic.isLoyaltyContent(item.content)))
                {
                    // With the category level on, a null category index counts as 0, as the
                    // adapter shows it, before any level compares it.
                    if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && item.content.categoryIdx == null)
                        item.content.categoryIdx = 0;

                    // Category level: one row per distinct category index, the first item of each
                    // in list order. For example, items in categories 2, 5, 2 give two rows, for 2
                    // and 5.
                    if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1) {

                        if(!cats.contains(item.content.categoryIdx))
                        {
                            _contentList.add(item);
                            cats.add(item.content.categoryIdx);
                        }
                    }
                    else if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null)
                    {
                        // Town level: when the category level is on, its category is already
                        // chosen here and must match; then one row per distinct locality.
                        if(!WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT || !(item.content.categoryIdx != Main.shared().listCurrentCat))
                        {
                            if(!towns.contains(item.content.user.getLocality()))
                            {
                                _contentList.add(item);
                                towns.add(item.content.user.getLocality());
                            }
                        }
                    }
                    else if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null)
                    {
                        // Venue level: the item must match the chosen town, ignoring case, and the
                        // chosen category, for each of those levels that is on; then one row per
                        // venue ID.
                        if(!(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && !item.content.user.getLocality().equalsIgnoreCase(Main.shared().listCurrentTown))
                                && !(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && item.content.categoryIdx != Main.shared().listCurrentCat))
                        {
                            if(!items.contains(item.content.userID))
                            {
                                _contentList.add(item);
                                items.add(item.content.userID);
                            }
                        }
                    }
                    else
                    {
                        // Offers level: every matching item is listed with no deduplication,
                        // filtered by each enabled level's selected venue ID, town and category.
                        if(!(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && (item.content.userID != Main.shared().listCurrentUser.ID))
                                && !(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && !item.content.user.getLocality().equalsIgnoreCase(Main.shared().listCurrentTown))
                                && !(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && item.content.categoryIdx != Main.shared().listCurrentCat))
                        {
                            _contentList.add(item);
                        }
                    }
                }
            }

            //Add prime venue
            if(WLSConfig.BSK_IS_WLS && Main.hasModule("primes") && !(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1))
            {
                // Prime venues are added only while the category level is off. At an empty town
                // level, each prime venue whose town has no row yet adds a row for that town.
                if(!WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null)
                {
                    if(Main.shared().dbUsers != null)
                    {
                        for (UserModel user : Main.shared().dbUsers) {
                            String town = user.getLocality();

                            if(!towns.contains(town) && user.is_prime_venue)
                            {
                                // A synthetic row: a fresh ContentModel carrying only the venue
                                // and its ID, which the town and venue rows draw from the venue
                                // alone.
                                ContentsListItemModel item = new ContentsListItemModel();

                                item.content = new ContentModel();
                                item.content.user = user;
                                item.content.userID = user.ID;

                                _contentList.add(item);
                                towns.add(town);
                            }
                        }
                    }
                }
                else if(!WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null)
                {
                    // Here the town level is either off or already chosen, since an empty town
                    // level took the branch above; prime venues not yet listed are added, limited
                    // to the chosen town when that level is on.
                    if(Main.shared().dbUsers != null)
                    {
                        for (UserModel user : Main.shared().dbUsers) {
                            String town = user.getLocality();

                            if(!items.contains(user.ID) && user.is_prime_venue)
                            {
                                if(!WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN || town.equalsIgnoreCase(Main.shared().listCurrentTown))
                                {
                                    ContentsListItemModel item = new ContentsListItemModel();

                                    item.content = new ContentModel();
                                    item.content.user = user;
                                    item.content.userID = user.ID;

                                    _contentList.add(item);
                                    items.add(item.content.userID);
                                }
                            }
                        }
                    }
                }
            }

            // Distance sorting skips the category level and also covers the prime rows appended
            // above; the search filter below keeps this order.
            if(WLSConfig.BSKALLOFFERS_LISTSORT_BYDISTANCE && !(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1))
            {
                Main.sortContentsListItemsByDistanceToVenue(_contentList);
            }

            // The list or the no-items view is chosen from the count before search filtering, so a
            // search that matches nothing leaves an empty list on screen rather than the no-items
            // view.
            if (_contentList.size() > 0)
            {
                // Search matches the offer's push text as a substring, ignoring case. For example,
                // "pizza" matches "Free Pizza Friday". It filters only where the search box shows.
                if (WLSConfig.BSKALLOFFERS_LISTALLOW_SEARCH && _searchBy != null && !_searchBy.isEmpty() && _searchView.getVisibility() == View.VISIBLE)
                {
                    // Refilters through a copy, since _contentList itself is cleared and refilled.
                    // Prime rows never reach here: they are added only while a level is
                    // unselected, and then the search box is hidden.
                    contents = new LinkedList(_contentList);

                    _contentList.clear();

                    it = contents.iterator();
                    while(it.hasNext())
                    {
                        ContentsListItemModel item = (ContentsListItemModel)it.next();

                        if(item.content != null)
                        {
                            if(item.content.contentLang().pushText.toLowerCase().contains(_searchBy.toLowerCase()))
                            {
                                _contentList.add(item);
                            }
                        }
                    }
                }
                _listView.setVisibility(View.VISIBLE);
                _noitemsView.setVisibility(View.GONE);
            }
            else
            {
                _listView.setVisibility(View.GONE);
                _noitemsView.setVisibility(View.VISIBLE);
            }
            // The adapter holds this same list, so this notice is all it needs to redraw.
            _listAdapter.notifyDataSetChanged();
        }
    }

    private void contentsListAdd(ContentsListItemModel item)
    {
        if (WLSConfig.BSKALLOFFERS_LISTALLOW_SEARCH && _searchBy != null && !_searchBy.isEmpty())
        {
            if(item.content.contentLang().pushText.toLowerCase().contains(_searchBy.toLowerCase()))
            {
                _contentList.add(item);
            }
        }
    }


    public void onPause() {
        super.onPause();
        // Stops the chain together with any refresh already posted once the fragment leaves the
        // foreground.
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
     * Adapter over the fragment's _contentList; it picks each row's look by the same level tests
     * as refreshList, so a row shows a category, a town, a venue or an offer.
     */
    public class ListAdapter extends BaseAdapter {


        private Context _context;
        private ArrayList<ContentsListItemModel> _contentItems;


        public ListAdapter(Context context, ArrayList<ContentsListItemModel> contentItems) {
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
            // IDs are positions, so they change whenever rows are rebuilt.
            return idx;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycles convertView when one is given; inflating with a null parent leaves the
                // layout params of the row's XML root unapplied.
                convertView = LayoutInflater.from(_context).inflate(R.layout.alloffers_row, null);
            }

            final ContentsListItemModel item = getItem(position);

            final ContentLangModel content = item.content.contentLang();

            TextView titleTV = (TextView) convertView.findViewById(R.id.titleTV);
            titleTV.setTypeface(Main.font_Regular);
            titleTV.setTextSize(16);


            ImageButton pinBtn = (ImageButton) convertView.findViewById(R.id.pinBtn);

            // Category row: the title comes from categories_N and the image from list_categories_N
            // for N above 0; index 0, which also stands for a missing index, gets no image.
            if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTCAT && Main.shared().listCurrentCat == -1)
            {
                if(item.content.categoryIdx == null)
                    item.content.categoryIdx = 0;

                int id = AllOffersFragment.this.getResources().getIdentifier("categories_" +item.content.categoryIdx, "string", AllOffersFragment.this.getActivity().getPackageName());
                String name = getString(id);
                titleTV.setText(name);

                if(item.content.categoryIdx > 0)
                {
                    int catImg = AllOffersFragment.this.getResources().getIdentifier("list_categories_" +item.content.categoryIdx, "drawable", AllOffersFragment.this.getActivity().getPackageName());
                    Base.setImageDrawableForID(convertView, R.id.imageView, catImg);
                }
                else
                {
                    // a recycled row keeps no image of another category
                    Base.setImageDrawableForID(convertView, R.id.imageView, 0);
                }

                if(pinBtn!=null)
                    pinBtn.setVisibility(View.INVISIBLE);
            }
            else if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTTOWN && Main.shared().listCurrentTown == null)
            {
                // Town row: the locality or the fallback town name, with the locality icon.
                UserModel user = item.content.user;
                if(user != null)
                {
                    if(user.getLocality() != null)
                    {
                       String name = user.getLocality().isEmpty() ? AllOffersFragment.this.getResources().getText(R.string.alloffers_town_name).toString() : user.getLocality();
                       titleTV.setText(name);
                    }

                    Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_locality);
                }

                if(pinBtn!=null)
                    pinBtn.setVisibility(View.INVISIBLE);
            }
            else if(WLSConfig.BSKUSE_ALLOFFERS_LISTCURRENTUSER && Main.shared().listCurrentUser == null)
            {
                // Venue row: the name or the fallback venue name; the image is the splash file,
                // else the low-quality splash file, else the venue icon.
                UserModel user = item.content.user;
                if(user != null)
                {
                    String name = user.name.isEmpty() ? AllOffersFragment.this.getResources().getText(R.string.alloffers_venue_name).toString() : user.name;
                    titleTV.setText(name);

                    if(user.splashImgFile != null)
                    {
                        Base.setImageFileForID(convertView, R.id.imageView, user.splashImgFile);
                    }
                    else if(user.splashLQImgFile != null)
                    {
                        Base.setImageFileForID(convertView, R.id.imageView, user.splashLQImgFile);
                    }
                    else
                    {
                        Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_venue);
                    }
                }

                if(pinBtn!=null)
                    pinBtn.setVisibility(View.INVISIBLE);
            }
            else
            {
                // Offer row: push text as the title and the content image file; if there is none,
                // or setImageFileForID reports failure, the listed theme IDs get the video icon
                // and any other the offer icon.
                titleTV.setText(content.pushText);
                File imageFile = Main.getContentImgFile(content);
                DebugLog.i("imageFile = " +imageFile);
                if(imageFile != null && Base.setImageFileForID(convertView, R.id.imageView, imageFile))
                {
                    // Image loaded from file
                }
                else
                {
                     if((item.content.themeID.equalsIgnoreCase("0_2") || item.content.themeID.equalsIgnoreCase("0_3") || item.content.themeID.equalsIgnoreCase("3_2")))
                     {
                         Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_video);
                     }
                     else
                     {
                         Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_offer);
                     }
                }

                if(pinBtn!=null)
                {
                    // The pin icon is icon_pinned or icon_pin according to the item's isPinned
                    // flag.
                    int img2 = convertView.getResources().getIdentifier("icon_" + (item.isPinned ? "pinned" : "pin"), "drawable",((Activity) FlowLogic.shared().mainActivityDelegate).getPackageName());
                    pinBtn.setImageResource(img2);

                    // Set on every bind, replacing the listener of a recycled row so it acts on
                    // this row's item. A press toggles the pin through ContentsListLogic and shows
                    // the state it returns, without rebuilding the list.
                    pinBtn.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent e) {
                            switch (e.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    v.setAlpha(.5f);
                                    Boolean pinned = ContentsListLogic.toggleItemPinned(item.content.ID);
                                    int img = v.getResources().getIdentifier("icon_" + (pinned ? "pinned" : "pin"), "drawable", ((Activity) FlowLogic.shared().mainActivityDelegate).getPackageName());
                                    ((ImageButton) v).setImageResource(img);
                                    break;

                                default:
                                    v.setAlpha(1.0f);
                                    break;
                            }
                            return false;
                        }
                    });

                    if(pinBtn != null)
                        pinBtn.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }
    }

    private synchronized void startRefreshTimer() {
        // Starts a chain only when none runs, so repeated calls from onResume and menu clicks
        // never stack chains.
        if (_refreshTimer == null) {
            _refreshTimer = new Timer();
            refreshSchedule();
        }
    }

    private synchronized void refreshSchedule() {
        // The task keeps the timer it was scheduled on, letting stepRefresh tell a current chain
        // from a stopped one.
        final Timer timer = _refreshTimer;
        if (timer != null) {
            // A one-shot task after 1000 ms rather than a fixed rate; stepRefresh schedules the
            // next one, so refreshes come about once a second while the chain lasts.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stepRefresh(timer);
                }
            }, 1000);
        }
    }

    /**
     * Runs on the timer's thread, so refreshList is posted to the UI thread rather than called
     * here. A run of a timer stopped since does nothing: it would schedule on the cancelled timer,
     * or add a second chain to the timer of a restart.
     */
    private synchronized void stepRefresh(Timer timer) {
        if (timer == _refreshTimer) {
            _refreshHandler.post(_refreshRunnable);
            refreshSchedule();
        }
    }

    /**
     * Nulling the timer ends its chain, as stepRefresh goes on only for the current timer.
     */
    private synchronized void stopRefreshTimer() {
        if (_refreshTimer != null) {
            // cancel drops tasks not yet run; one already running waits for this method's lock,
            // then finds the field changed and stops.
            _refreshTimer.cancel();
        }
        _refreshTimer = null;
        // a refresh posted before the stop would run on a fragment that has left
        _refreshHandler.removeCallbacks(_refreshRunnable);
    }

    @Override
    public void segueToContent()
    {
        // ListDelegate callback, passed straight on to the main activity delegate.
        FlowLogic.shared().mainActivityDelegate.segueToContent();
    }
}
