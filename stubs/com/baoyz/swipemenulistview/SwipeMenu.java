// Stand-in for baoyz's SwipeMenuListView library: the buttons of one row's swipe menu.
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
	private final Context _context;
	private final List<SwipeMenuItem> _items = new ArrayList<SwipeMenuItem>();

	public SwipeMenu(Context context) {
		_context = context;
	}

	public Context getContext() {
		return _context;
	}

	public void addMenuItem(SwipeMenuItem item) {
		_items.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return _items;
	}

	public SwipeMenuItem getMenuItem(int index) {
		return _items.get(index);
	}
}
