// Stand-in for jfeinstein10's SlidingMenu: a left menu panel laid over the activity window, opened and closed at once.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout _menuPanel;
	private final View _shadow;
	private int _behindOffset;
	private int _touchModeAbove = TOUCHMODE_MARGIN;
	private boolean _slidingEnabled = true;
	private boolean _menuShowing;
	private OnOpenListener _openListener;
	private OnCloseListener _closeListener;

	public SlidingMenu(Context context) {
		super(context);
		_menuPanel = new FrameLayout(context);
		// A clickable panel keeps its touches from reaching the dimmed area behind it.
		_menuPanel.setClickable(true);
		_menuPanel.setBackgroundColor(Color.WHITE);
		addView(_menuPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		_shadow = new View(context);
		addView(_shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		// A touch on the uncovered content closes the menu.
		setOnClickListener(v -> showContent());
		setFitsSystemWindows(true);
		// Closed: the overlay is gone and lets every touch through to the content.
		setVisibility(GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int panelWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - _behindOffset);
		_menuPanel.getLayoutParams().width = panelWidth;
		((LayoutParams) _shadow.getLayoutParams()).leftMargin = panelWidth;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** Only a left menu exists here. */
	public void setMode(int mode) {
	}

	public void setShadowWidth(int width) {
		_shadow.getLayoutParams().width = width;
		requestLayout();
	}

	public void setShadowDrawable(int resId) {
		_shadow.setBackgroundResource(resId);
	}

	public void setBehindOffset(int offset) {
		_behindOffset = offset;
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		setBackgroundColor(Color.argb(Math.round(255 * degree), 0, 0, 0));
	}

	/** Lays this menu over the activity's window content, as a full-size child of the decor view. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// Ignores slideStyle, whereas the library's SLIDING_WINDOW and SLIDING_CONTENT decide
		// whether the action bar slides with the content; here the menu always covers the whole
		// decor view.
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutRes, _menuPanel, false));
	}

	public void setMenu(View view) {
		_menuPanel.removeAllViews();
		_menuPanel.addView(view);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		_openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		_closeListener = listener;
	}

	public void toggle() {
		if (_menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		if (_menuShowing) return;
		_menuShowing = true;
		// Opens at once with no slide animation, unlike the library's showMenu, which scrolls the
		// content aside.
		setVisibility(VISIBLE);
		bringToFront();
		if (_openListener != null) {
			_openListener.onOpen();
		}
	}

	public void showContent() {
		if (!_menuShowing) return;
		_menuShowing = false;
		setVisibility(GONE);
		if (_closeListener != null) {
			_closeListener.onClose();
		}
	}

	public boolean isMenuShowing() {
		return _menuShowing;
	}

	public void setTouchModeAbove(int mode) {
		// Only stored: no swipe opens this menu, so touch mode and sliding-enabled change nothing
		// here, unlike the library.
		_touchModeAbove = mode;
	}

	public int getTouchModeAbove() {
		return _touchModeAbove;
	}

	public void setSlidingEnabled(boolean enabled) {
		_slidingEnabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return _slidingEnabled;
	}
}
