/*
 * Wraps the given adapter so that each row becomes a Row, holding the adapter's view and a menu
 * that the creator builds anew on each bind. The list intercepts horizontal drags, slides the
 * touched row by the drag distance, and on release settles it open or closed. Only one row is
 * tracked as opened: pressing another row closes it, and settle reports each open and close to the
 * state listener. Tapping a menu item calls the item listener and closes the row unless the
 * listener returns true. Touch state lives in fields between events: the down point, the offset at
 * down, and the swiping flag.
 */
package net.rentatix.safeDoor.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows slide left to show the menu that the creator makes for each row; touching an
 * item calls the listener with the row, the menu and the item's index in the order added.
 */
public class SwipeMenuListView extends ListView {
	public interface OnMenuItemClickListener {
		/** Returns false to close the row. */
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnMenuStateChangeListener {
		void onMenuOpen(int position);

		void onMenuClose(int position);
	}

	private SwipeMenuCreator creator;
	private OnMenuItemClickListener itemListener;
	private OnMenuStateChangeListener stateListener;
	/**
	 * The minimum horizontal move, in pixels, before a drag counts as a swipe.
	 */
	private final int slop;
	private float downX, downY;
	/**
	 * The touched row's offset at ACTION_DOWN, so a drag on a row that is already open continues
	 * from its open position.
	 */
	private int downOffset;
	private boolean swiping;
	/**
	 * touched is the Row under the current press and opened is the one row left open; either may
	 * be null.
	 */
	private Row touched, opened;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		this.creator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		itemListener = listener;
	}

	public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
		stateListener = listener;
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		// each row of the adapter is wrapped in a Row with its menu
		super.setAdapter(adapter == null ? null : new BaseAdapter() {
			public int getCount() {
				return adapter.getCount();
			}

			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			// Passing the view types through means a reused Row's content comes from a view of the
			// same type.
			public int getViewTypeCount() {
				return adapter.getViewTypeCount();
			}

			public int getItemViewType(int position) {
				return adapter.getItemViewType(position);
			}

			// Observers register on the wrapped adapter itself, so its notifyDataSetChanged
			// refreshes this list.
			public void registerDataSetObserver(DataSetObserver observer) {
				adapter.registerDataSetObserver(observer);
			}

			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled Row hands its old content back to the adapter as convertView, while a
				// new Row passes null.
				Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
				row.bind(position, adapter.getView(position, row.content, parent));
				return row;
			}
		});
	}

	private boolean isSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		// For example, with a slop of 8, a move of 12 px across and 5 px down is a swipe, but 12
		// px across and 15 px down is not.
		return touched != null && dx > slop && dx > Math.abs(ev.getY() - downY);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			// Off any row, pointToPosition gives -1 and getChildAt gets a negative index and
			// returns null. In that case, and whenever the child is not a Row, touched is null.
			View v = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
			touched = v instanceof Row ? (Row) v : null;
			// Pressing anywhere other than the open row closes that row first.
			if (opened != null && opened != touched) {
				settle(opened, false);
			}
			downOffset = touched == null ? 0 : touched.offset;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
			// take a horizontal drag from the row's own views
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// The first qualifying move switches to swiping. From then on the gesture drives the row,
		// not the list.
		if (!swiping && action == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
			swiping = true;
			// the list forgets the press: no item click, no scroll
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			// A cancel copy of the event makes the list drop the press, so no item click or scroll
			// follows the swipe.
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (!swiping) {
			return super.onTouchEvent(ev);
		}
		if (action == MotionEvent.ACTION_MOVE) {
			// Moving left raises the offset. For example, down at x 300 and now at 240, starting
			// from offset 0, gives 60, which setOffset then clamps.
			touched.setOffset(downOffset + (int) (downX - ev.getX()));
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// A row released past half its menu width opens, otherwise it closes. For example,
			// with a 200 px menu, an offset of 120 opens and 90 closes.
			settle(touched, touched.offset > touched.menuView.getWidth() / 2);
			swiping = false;
		}
		return true;
	}

	private void settle(Row row, boolean open) {
		row.setOffset(open ? row.menuView.getWidth() : 0);
		// opened changes and the listener fires only when the state really changes, so settling a
		// row that is already closed is silent.
		if (open && opened != row) {
			opened = row;
			if (stateListener != null) {
				stateListener.onMenuOpen(row.position);
			}
		} else if (!open && opened == row) {
			opened = null;
			if (stateListener != null) {
				stateListener.onMenuClose(row.position);
			}
		}
	}

	/** A row: the adapter's view with the menu at its right, both shifted left by the swipe. */
	private class Row extends ViewGroup {
		/**
		 * Added first in the constructor; bind later inserts the content before it at index 0.
		 */
		final LinearLayout menuView = new LinearLayout(getContext());
		View content;
		int position, offset;

		Row(Context context) {
			super(context);
			addView(menuView);
		}

		void bind(int position, View view) {
			this.position = position;
			// Only a different view is swapped in, so the same view returned as convertView stays
			// attached.
			if (view != content) {
				if (content != null) {
					removeView(content);
				}
				content = view;
				addView(view, 0);
			}
			// The menu is rebuilt on every bind, and each click listener captures this menu and
			// its item's index.
			final SwipeMenu menu = new SwipeMenu();
			if (creator != null) {
				creator.create(menu);
			}
			menuView.removeAllViews();
			for (int i = 0; i < menu.items.size(); i++) {
				final int index = i;
				SwipeMenuItem item = menu.items.get(i);
				ImageView v = new ImageView(getContext());
				v.setScaleType(ImageView.ScaleType.CENTER);
				if (item.icon != 0) {
					v.setImageResource(item.icon);
				}
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (itemListener == null
								|| !itemListener.onMenuItemClick(Row.this.position, menu, index)) {
							settle(Row.this, false);
						}
					}
				});
				menuView.addView(v, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
			}
			// A rebound row shows a new item, so it stops being the open one and is reset without
			// an onMenuClose call.
			if (opened == this) {
				opened = null;
			}
			setOffset(0);
		}

		void setOffset(int value) {
			// Clamps the offset to the range 0 to menu width. With a 200 px menu, 250 becomes 200
			// and -30 becomes 0. Before the menu is laid out its width is 0, so every offset
			// becomes 0.
			offset = Math.max(0, Math.min(value, menuView.getWidth()));
			content.setTranslationX(-offset);
			menuView.setTranslationX(-offset);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The content gets the list's width and its own height rule, and the row takes the
			// resulting height.
			content.measure(widthMeasureSpec,
					getChildMeasureSpec(heightMeasureSpec, 0, content.getLayoutParams().height));
			int h = content.getMeasuredHeight();
			// The menu takes its width from its items and is forced to the content's height.
			menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int w = r - l;
			content.layout(0, 0, w, b - t);
			// The menu is placed just past the right edge, where it stays hidden until the
			// translation slides both views left.
			menuView.layout(w, 0, w + menuView.getMeasuredWidth(), b - t);
		}
	}
}
