// Stand-in for baoyz's SwipeMenuListView library: one button of a swipe menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
	private final Context _context;
	private Drawable _background;
	private int _width;
	private int _icon;

	public SwipeMenuItem(Context context) {
		_context = context;
	}

	public Context getContext() {
		return _context;
	}

	public void setBackground(Drawable background) {
		_background = background;
	}

	public Drawable getBackground() {
		return _background;
	}

	public void setWidth(int width) {
		_width = width;
	}

	public int getWidth() {
		return _width;
	}

	public void setIcon(int resId) {
		_icon = resId;
	}

	/**
	 * Returns the resource id, unlike the library, which returns the loaded Drawable.
	 */
	public int getIcon() {
		return _icon;
	}
}
