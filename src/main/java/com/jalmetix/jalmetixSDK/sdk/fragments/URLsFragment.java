/*
 * Shows a swipeable list of URL items read from Main.shared().urlContentsList, keeping only items
 * with a non-empty URL, and re-reads that shared list about once a second while the fragment is
 * resumed. refreshList copies the shared list, refills _contentList in place and notifies
 * ListAdapter, which holds the same ArrayList. A java.util.Timer runs one-shot tasks that each
 * schedule the next, and every tick is posted through _refreshHandler so refreshList runs on the
 * Handler's thread, not the Timer thread. Starting a swipe stops the loop; deleting through the
 * swipe menu or the next onResume starts it again. Row taps, deletes and pin toggles go to
 * URLContentsListLogic by URL.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.jalmetix.jalmetixSDK.sdk.interfaces.ListDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.URLContentsListLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsListItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class URLsFragment extends BaseFragment implements ListDelegate {
    private View _fragmentView = null;
    /**
     * The same ArrayList instance is handed to ListAdapter in onCreateView, so refreshList must
     * clear and refill it in place; assigning a new list to this field would leave the adapter
     * showing the old one.
     */
    private ArrayList<ContentsListItemModel> _contentList;
    private SwipeMenuListView _listView;
    private ListAdapter _listAdapter;
    private SwipeMenuCreator _menuCreator;
    private RelativeLayout _noitemsView;

    /**
     * Null means no refresh loop is running; startRefreshTimer creates it, stopRefreshTimer
     * cancels it and sets it back to null, and stepRefresh compares against it to decide whether a
     * tick is still current.
     */
    private Timer _refreshTimer = null;
    /**
     * Bound to the looper of the thread that constructs the fragment, so ticks from the Timer
     * thread are moved back onto that thread before refreshList touches views.
     */
    private final Handler _refreshHandler = new Handler();
    private final Runnable _refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        _fragmentView = inflater.inflate(R.layout.urls, container, false);

        ImageButton backBtn = (ImageButton)_fragmentView.findViewById(R.id.backBtn);
        if (backBtn != null) {
            backBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    // The action fires on ACTION_DOWN, not on release; every other action,
                    // including move and cancel, restores full alpha. Returning false leaves the
                    // event unconsumed, so the button's own touch handling still runs.
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setAlpha(0.5f);
                            goBack();
                            break;
                        case MotionEvent.ACTION_UP:
                        default:
                            v.setAlpha(1.0f);
                            break;
                    }
                    return false;
                }
            });
        }

        _noitemsView = (RelativeLayout)_fragmentView.findViewById(R.id.noitemsView);
        TextView titleTV = (TextView) _fragmentView.findViewById(R.id.noitemsLabel);
        titleTV.setTypeface(Main.font_Regular);
        titleTV.setTextSize(16);

        _listView = (SwipeMenuListView)_fragmentView.findViewById(R.id.listView);

        // Each row gets one 90dp trash item, which is why index 0 in the click listener below
        // means delete.
        _menuCreator =
            new SwipeMenuCreator() {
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
                        // position indexes _contentList, the list the adapter draws, so it names
                        // the swiped row; the delete itself is keyed by URL.
                        if (_contentList.get(position) != null &&
                            _contentList.get(position).urlContent != null) {
                            URLContentsListLogic.removeItemWithURL(_contentList.get(position).urlContent.url);
                        }
                        break;
                }

                // Rebuilds the rows at once so the deleted item disappears, then restarts the loop
                // that onSwipeStart stopped; startRefreshTimer does nothing if a timer already
                // exists.
                refreshList();
                startRefreshTimer();

                // false : close the menu; true : not close the menu
                return false;
            }
        });

        // set SwipeListener
        _listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int pos) {
                // Stopping here means no periodic notifyDataSetChanged redraws the list while a
                // row's menu is being dragged open.
                stopRefreshTimer();
            }
            @Override
            public void onSwipeEnd(int pos) {
            }
        });

        // set item click listener
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ContentsListItemModel item = _contentList.get(i);
                if (item != null && item.urlContent != null) {
                    URLContentsListLogic.previewURLContentsListItem(item.urlContent.url);
                }
            }
        });

        // Must exist before the adapter is built and before refreshList, which fills it; the
        // listeners above read the field only when they fire.
        _contentList = new ArrayList<ContentsListItemModel>();

        // set adapter
        _listAdapter = new ListAdapter(getActivity(), _contentList);
        _listView.setAdapter(_listAdapter);

        refreshList();

        TextView headerTitle = (TextView)_fragmentView.findViewById(R.id.headerTitle);
        headerTitle.setTypeface(Main.font_Semibold);

        return _fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this fragment as FlowLogic's list delegate on every resume, so segueToContent
        // calls reach it while this screen is shown.
        FlowLogic.shared().listDelegate = this;
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LIST);

        // Handle URL
        if (Main.shared().contentFromURL != null && !Main.shared().contentFromURL.isEmpty()) {
            URLContentsListLogic.previewURLContentsListItem(Main.shared().contentFromURL);
        }

        _contentList.clear();
        refreshList();

        startRefreshTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes every child of the parent container, not only this fragment's view.
        if (_fragmentView != null) {
            ViewGroup parentViewGroup = (ViewGroup) _fragmentView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    private void goBack() {
        // Requires the host activity to be a MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        activity.sidebarToggle();
    }

    // refresh content list
    private void refreshList() {
        // Does nothing before onCreateView has inflated the layout.
        if (_fragmentView != null) {

            TextView headerLabel = (TextView) _fragmentView.findViewById(R.id.headerTitle);
            headerLabel.setText(getResources().getText(R.string.urls_header_title));

            // Walks a private copy of the shared list. For example, three shared items where one
            // has an empty URL and one has a null urlContent leave one row, and zero remaining
            // rows switch to the empty view.
            List<ContentsListItemModel> contents = new LinkedList<>(Main.shared().urlContentsList);

            // Keep only items with a non-empty URL
            _contentList.clear();
            for (ContentsListItemModel item : contents) {
                if (item.urlContent != null && item.urlContent.url != null && !item.urlContent.url.isEmpty()) {
                    _contentList.add(item);
                }
            }

            // Display No Items if empty
            if (_contentList.size() > 0) {
                _listView.setVisibility(View.VISIBLE);
                _noitemsView.setVisibility(View.GONE);
            } else {
                _listView.setVisibility(View.GONE);
                _noitemsView.setVisibility(View.VISIBLE);
            }

            // The adapter reads _contentList directly, so this call is what makes the ListView
            // pick up the refilled contents.
            _listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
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
     * Synchronized because the main thread and the Timer thread both read and write _refreshTimer.
     * The null check means a second call, such as onResume followed by a delete, cannot start a
     * second chain.
     */
    private synchronized void startRefreshTimer() {
        if (_refreshTimer == null) {
            _refreshTimer = new Timer();
            refreshSchedule();
        }
    }

    /**
     * Schedules a single one-shot task 1000 ms ahead; the timer is captured in a local so the task
     * can later check whether it is still the active one. Each run of stepRefresh schedules the
     * next, giving one refresh about every second.
     */
    private synchronized void refreshSchedule() {
        final Timer timer = _refreshTimer;
        if (timer != null) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stepRefresh(timer);
                }
            }, 1000);
        }
    }

    private synchronized void stepRefresh(Timer timer) {
        // Runs on the Timer thread. Once stopRefreshTimer has cleared or replaced the field, a run
        // of the old timer does nothing, so the loop ends and no second loop joins a new timer.
        if (timer == _refreshTimer) {
            _refreshHandler.post(_refreshRunnable);
            refreshSchedule();
        }
    }

    private synchronized void stopRefreshTimer() {
        // cancel drops the old timer's pending task; setting the field to null makes a tick
        // already running for that timer fail the check in stepRefresh.
        if (_refreshTimer != null) {
            _refreshTimer.cancel();
        }
        _refreshTimer = null;
        // a refresh posted before the stop would run on a fragment that has left
        _refreshHandler.removeCallbacks(_refreshRunnable);
    }

    @Override
    public void segueToContent() {
        // Forwards to the main activity delegate held by FlowLogic.
        FlowLogic.shared().mainActivityDelegate.segueToContent();
    }


    //===============//
    // LISTVIEW LOGIC//
    //===============//

    public class ListAdapter extends BaseAdapter {
        private Context _context;
        /**
         * The fragment's _contentList by reference, so getCount and getItem follow refreshList's
         * edits once notifyDataSetChanged is called.
         */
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
            // Ids are plain positions, so they change whenever refreshList reorders or drops rows.
            return idx;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses recycled row views, so every text, image, icon and listener below is set
            // again each time; a recycled view would otherwise keep the previous row's values.
            if (convertView == null) {
                convertView = LayoutInflater.from(_context).inflate(R.layout.urls_row, null);
            }

            final ContentsListItemModel item = getItem(position);
            // Relies on refreshList having dropped items with a null urlContent or an empty URL;
            // getView does not check.
            URLContentModel content = item.urlContent;

            TextView titleTV = (TextView) convertView.findViewById(R.id.titleTV);
            titleTV.setTypeface(Main.font_Regular);
            titleTV.setTextSize(14);

            TextView urlTV = (TextView) convertView.findViewById(R.id.urlTV);
            urlTV.setTypeface(Main.font_Regular);

            ImageButton pinBtn = (ImageButton) convertView.findViewById(R.id.pinBtn);

            titleTV.setText(content.title);
            urlTV.setText(content.url);

            File imageFile = Main.getURLContentImgFile(content);
            // Falls back to the icon_url drawable when there is no image file or setImageFileForID
            // reports failure.
            if (imageFile == null || !Base.setImageFileForID(convertView, R.id.imageView, imageFile)) {
                Base.setImageDrawableForID(convertView, R.id.imageView, R.drawable.icon_url);
            }

            if (pinBtn != null) {
                // Looks the drawable up by name, "icon_pinned" when the item is pinned and
                // "icon_pin" otherwise, in the main activity's package.
                int img = convertView.getResources().getIdentifier(
                    "icon_" + (item.isPinned ? "pinned" : "pin"),
                    "drawable",
                    ((Activity) FlowLogic.shared().mainActivityDelegate).getPackageName()
                );
                pinBtn.setImageResource(img);

                pinBtn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        switch (e.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                v.setAlpha(0.5f);

                                // The pin toggles on press, and the icon follows the state that
                                // toggleItemPinned returns rather than item.isPinned.
                                Boolean pinned = URLContentsListLogic.toggleItemPinned(item.urlContent.url);

                                int img = v.getResources().getIdentifier(
                                    "icon_" + (pinned ? "pinned" : "pin"),
                                    "drawable",
                                    ((Activity) FlowLogic.shared().mainActivityDelegate).getPackageName()
                                );

                                ((ImageButton) v).setImageResource(img);
                                break;
                            case MotionEvent.ACTION_UP:
                            default:
                                v.setAlpha(1.0f);
                                break;
                        }
                        return false;
                    }
                });

                if (pinBtn != null) {
                    pinBtn.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }
}
