/*
 * Builds the sliding side menu: it inflates the sidebar layout, applies the shared regular font,
 * and wires each button to a fixed menu index. A chosen index is stored in FlowLogic's
 * sidebarCurrentItem and passed to the main activity delegate's selectMenuItem. On a fresh
 * creation the stored index is replayed so the main content matches the menu. The fragment also
 * listens for the sliding menu opening and closing, copies that state into
 * Main.shared().isSidebarOpen and its own flag, and button taps act only while that flag says the
 * menu is open.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.mustafaferhan.debuglog.DebugLog;

public class SidebarFragment extends Fragment implements SlidingMenu.OnOpenListener, SlidingMenu.OnCloseListener {

    /**
     * Root of the inflated sidebar layout; kept so onDestroyView can detach it from whatever
     * parent the sliding menu placed it in.
     */
    public View _drawerView;
    /**
     * True only between onOpen and onClose. It starts false, so every button listener ignores taps
     * that arrive before the menu has reported its first opening.
     */
    private Boolean _active = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.i("L2: sidebarfragment onCreate: orientationChangingFlag: " + FlowLogic.shared().orientationChangingFlag);

        // Skipped while an orientation change is in progress, so recreating the fragment after
        // rotation does not select the menu item again and reload the main content. On any other
        // creation the last stored index is replayed: a stored 3 calls selectMenuItem(3) again.
        if (FlowLogic.shared().orientationChangingFlag == FlowLogic.ORIENTATION_CHANGING_STATE_NONE) {

            DebugLog.i("L2: sidebarFragment: currentItem: " + FlowLogic.shared().sidebarCurrentItem);

            selectItem(FlowLogic.shared().sidebarCurrentItem);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The layout is inflated with attachToRoot false, so a parent exists only once the sliding
        // menu has added the view. removeAllViews clears every child of that parent, not just the
        // drawer, which leaves the container empty for the next onCreateView.
        if (_drawerView != null) {
            ViewGroup parentViewGroup = (ViewGroup) _drawerView.getParent();

            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onOpen() {
        // Both open flags are set before the keyboard work, so they are updated even if hiding the
        // keyboard fails.
        _active = true;
        Main.shared().isSidebarOpen = true;

        // hide keyboard
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception ignored) {

        }
    }

    @Override
    public void onClose() {
        _active = false;
        Main.shared().isSidebarOpen = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to container; the caller adds the returned view.
        _drawerView = inflater.inflate(R.layout.sidebar, container, false);

        ((Button)_drawerView.findViewById(R.id.nearbyBtn)).setTypeface(Main.font_Regular);
        ((Button)_drawerView.findViewById(R.id.nearbyMapBtn)).setTypeface(Main.font_Regular);
        ((Button)_drawerView.findViewById(R.id.allOffersBtn)).setTypeface(Main.font_Regular);
        ((Button)_drawerView.findViewById(R.id.myOffersBtn)).setTypeface(Main.font_Regular);
        ((Button)_drawerView.findViewById(R.id.loyaltiesBtn)).setTypeface(Main.font_Regular);
        ((Button)_drawerView.findViewById(R.id.urlsBtn)).setTypeface(Main.font_Regular);
        ((Button)_drawerView.findViewById(R.id.barcode_scanBtn)).setTypeface(Main.font_Regular);
        ((Button)_drawerView.findViewById(R.id.settingsBtn)).setTypeface(Main.font_Regular);

        ((Button)_drawerView.findViewById(R.id.nearbyBtn)).setOnClickListener(new View.OnClickListener() {
                                                                      @Override
                                                                      public void onClick(View v) {
                                                                          // Each button maps to a fixed index that the main
                                                                          // activity interprets. The numbers do not follow
                                                                          // button order: the map button sends 8, while the
                                                                          // two offers buttons send 1 and 2.
                                                                          if (_active) {

                                                                              selectItem(0);
                                                                          }
                                                                      }
                                                                  }

        );

        ((Button)_drawerView.findViewById(R.id.nearbyMapBtn)).setOnClickListener(new View.OnClickListener() {
                                                                              @Override
                                                                              public void onClick(View v) {
                                                                                  if (_active) {

                                                                                      selectItem(8);
                                                                                  }
                                                                              }
                                                                          }

        );

        ((Button)_drawerView.findViewById(R.id.allOffersBtn)).setOnClickListener(new View.OnClickListener() {
                                                                                  @Override
                                                                                  public void onClick(View v) {
                                                                                      if (_active) {

                                                                                          selectItem(1);
                                                                                      }
                                                                                  }
                                                                              }

        );

        ((Button)_drawerView.findViewById(R.id.myOffersBtn)).setOnClickListener(new View.OnClickListener() {
                                                                                  @Override
                                                                                  public void onClick(View v) {
                                                                                      if (_active) {

                                                                                          selectItem(2);
                                                                                      }
                                                                                  }
                                                                              }

        );

        ((Button)_drawerView.findViewById(R.id.loyaltiesBtn)).setOnClickListener(new View.OnClickListener() {
                                                                                  @Override
                                                                                  public void onClick(View v) {
                                                                                      if (_active) {

                                                                                          selectItem(3);
                                                                                      }
                                                                                  }
                                                                              }

        );

        ((Button)_drawerView.findViewById(R.id.urlsBtn)).setOnClickListener(new View.OnClickListener() {
                                                                              @Override
                                                                              public void onClick(View v) {
                                                                                  if (_active) {

                                                                                      selectItem(6);
                                                                                  }
                                                                              }
                                                                          }

        );

        ((Button)_drawerView.findViewById(R.id.settingsBtn)).setOnClickListener(new View.OnClickListener() {
                                                                                  @Override
                                                                                  public void onClick(View v) {
                                                                                      if (_active) {

                                                                                          // Settings sends 4 and the barcode scan button below
                                                                                          // sends 5. As with the other buttons, the tap is
                                                                                          // dropped while _active is false.
                                                                                          selectItem(4);
                                                                                      }
                                                                                  }
                                                                              }

        );

        ((Button)_drawerView.findViewById(R.id.barcode_scanBtn)).setOnClickListener(new View.OnClickListener() {
                                                                                  @Override
                                                                                  public void onClick(View v) {
                                                                                      if (_active) {

                                                                                          selectItem(5);
                                                                                      }
                                                                                  }
                                                                              }

        );

        // The version label uses the same font as the buttons. Its text is a fixed string literal,
        // not a value read at run time.
        TextView verInfoTV = (TextView) _drawerView.findViewById(R.id.ver_info);

        verInfoTV.setTypeface(Main.font_Regular);
        verInfoTV.setText("v6.2.7");

        return _drawerView;
    }

    /**
     * Stores the index before notifying, so the choice is remembered even when no main activity
     * delegate is registered yet; onCreate later replays this stored value. When a delegate
     * exists, selectMenuItem(idx) is called directly on it.
     */
    private void  selectItem(int idx) {

        FlowLogic.shared().sidebarCurrentItem = idx;

        if (FlowLogic.shared().mainActivityDelegate != null) {

            FlowLogic.shared().mainActivityDelegate.selectMenuItem(idx);
        }
    }

    // PRIVATES

    private void gotoLabeledContent(String label) {

        Main.previewLabeledContentWithLabel(label);
        ((MainActivity)FlowLogic.shared().mainActivityDelegate).switchContent();
        ((MainActivity)FlowLogic.shared().mainActivityDelegate).sidebarToggle();
    }
}
