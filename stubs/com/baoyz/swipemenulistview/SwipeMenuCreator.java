// Stand-in for baoyz's SwipeMenuListView library: fills the swipe menu of one row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
