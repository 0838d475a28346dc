// Stand-in for baoyz's SwipeMenuListView library: a ListView whose rows carry menu buttons at their right, shown when a row is swiped left.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	private SwipeMenuCreator _menuCreator;
	private OnMenuItemClickListener _menuItemClickListener;
	private OnSwipeListener _swipeListener;
	private MenuRow _openRow;
	private float _downX, _downY;
	private boolean _swiping;
	private final int _touchSlop;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		_menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		_menuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		_swipeListener = listener;
	}

	/** Wraps the adapter so each row gets its own menu; counts, ids, item clicks and data-set changes stay the wrapped adapter's. */
	@Override
	public void setAdapter(ListAdapter adapter) {
		_openRow = null;
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	/** Opens the menu of the row at position, if that row is on screen. */
	public void smoothOpenMenu(int position) {
		View child = getChildAt(position - getFirstVisiblePosition());
		if (!(child instanceof MenuRow)) return;
		if (_swipeListener != null) _swipeListener.onSwipeStart(position);
		if (_openRow != null && _openRow != child) _openRow.close();
		_openRow = (MenuRow) child;
		// The row jumps open at once by shifting its content left by the menu's width, whereas the
		// library's smoothOpenMenu slides the row open with an animation.
		_openRow.open();
		if (_swipeListener != null) _swipeListener.onSwipeEnd(position);
	}

	private void onMenuButtonClick(MenuRow row, int index) {
		boolean keepOpen = _menuItemClickListener != null && _menuItemClickListener.onMenuItemClick(row._position, row._menu, index);
		if (!keepOpen) row.close();
	}

	private boolean isHorizontalSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - _downX), dy = Math.abs(ev.getY() - _downY);
		return dx > _touchSlop && dx > 2 * dy;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			onDown(ev);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			onDown(ev);
		} else if (action == MotionEvent.ACTION_MOVE && !_swiping && isHorizontalSwipe(ev)) {
			// The list gives up its own scroll or click for this gesture.
			_swiping = true;
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (!_swiping) return super.onTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int position = pointToPosition((int) _downX, (int) _downY);
			// Nothing moves while the finger drags. A leftward swipe that began on a row opens
			// that row's menu only when the finger lifts, and any other end closes the open menu.
			// In the library, the row follows the finger during the swipe.
			if (action == MotionEvent.ACTION_UP && ev.getX() < _downX && position != INVALID_POSITION) {
				smoothOpenMenu(position);
			} else if (_openRow != null) {
				_openRow.close();
			}
			_swiping = false;
		}
		return true;
	}

	private void onDown(MotionEvent ev) {
		_downX = ev.getX();
		_downY = ev.getY();
		_swiping = false;
		// A touch on another row closes the open menu.
		if (_openRow != null && pointToPosition((int) _downX, (int) _downY) != _openRow._position) {
			_openRow.close();
		}
	}

	/** One list row: the wrapped adapter's view with the menu buttons at its right, hidden until opened. */
	private class MenuRow extends FrameLayout {
		final SwipeMenu _menu;
		final LinearLayout _menuView;
		View _content;
		int _position;
		int _menuWidth;

		MenuRow(View content) {
			super(SwipeMenuListView.this.getContext());
			_menu = new SwipeMenu(getContext());
			if (_menuCreator != null) _menuCreator.create(_menu);
			_menuView = new LinearLayout(getContext());
			_menuView.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < _menu.getMenuItems().size(); i++) {
				final int index = i;
				SwipeMenuItem item = _menu.getMenuItem(i);
				ImageView button = new ImageView(getContext());
				button.setScaleType(ImageView.ScaleType.CENTER);
				button.setBackground(item.getBackground());
				if (item.getIcon() != 0) button.setImageResource(item.getIcon());
				button.setOnClickListener(v -> onMenuButtonClick(this, index));
				_menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
				_menuWidth += item.getWidth();
			}
			_menuView.setVisibility(GONE);
			addView(_menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
			setContent(content);
		}

		void setContent(View content) {
			if (_content != null) removeView(_content);
			_content = content;
			ViewGroup.LayoutParams lp = content.getLayoutParams();
			addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, lp != null ? lp.height : LayoutParams.WRAP_CONTENT));
		}

		void open() {
			_menuView.setVisibility(VISIBLE);
			_content.setTranslationX(-_menuWidth);
		}

		void close() {
			_menuView.setVisibility(GONE);
			_content.setTranslationX(0);
			if (_openRow == this) _openRow = null;
		}
	}

	private class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter _adapter;

		MenuAdapter(ListAdapter adapter) {
			_adapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
			View content = _adapter.getView(position, row != null ? row._content : null, parent);
			if (row == null) {
				row = new MenuRow(content);
			} else {
				row.close();
				if (row._content != content) row.setContent(content);
			}
			row._position = position;
			return row;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return _adapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return _adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return _adapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			_adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			_adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return _adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return _adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return _adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return _adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return _adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return _adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return _adapter.isEmpty();
		}
	}
}
