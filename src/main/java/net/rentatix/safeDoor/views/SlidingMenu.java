/*
 * Turns a horizontal scroll view into a side menu. Measuring sets its one row's first child to the
 * view width less rightPadding and its second child to the full width. Scroll X 0 then shows the
 * menu, and scroll X menuWidth shows the content. The open flag records which end was last chosen;
 * layout reapplies it, and a released drag snaps to the nearer end.
 */
package net.rentatix.safeDoor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import net.rentatix.safeDoor.R;

/**
 * Holds one horizontal LinearLayout with two children, the left menu and the content, and slides
 * between them. When open, rightPadding of the content stays in view.
 */
public class SlidingMenu extends HorizontalScrollView {
	private final int rightPadding;
	private int menuWidth;
	private boolean open;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);
		rightPadding = a.getDimensionPixelSize(R.styleable.SlidingMenu_rightPadding,
				(int) (50 * getResources().getDisplayMetrics().density));
		a.recycle();
		setHorizontalScrollBarEnabled(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		ViewGroup row = (ViewGroup) getChildAt(0);
		// For example, a 1080-pixel width with a 150-pixel padding gives a 930-pixel menu, leaving
		// 150 pixels of content in view when open.
		menuWidth = width - rightPadding;
		row.getChildAt(0).getLayoutParams().width = menuWidth;
		row.getChildAt(1).getLayoutParams().width = width;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// Reapplies the open or closed end only when the geometry changes, since menuWidth may
			// have changed with it.
			scrollTo(open ? 0 : menuWidth, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// settle on the nearer side
			if (getScrollX() < menuWidth / 2) {
				openMenu();
			} else {
				closeMenu();
			}
			// The UP is not passed on to the scroll view, so its fling handling does not move away
			// from the snapped end.
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void openMenu() {
		scrollTo(0, 0);
		open = true;
	}

	public void closeMenu() {
		scrollTo(menuWidth, 0);
		open = false;
	}

	public void toggle() {
		if (open) {
			closeMenu();
		} else {
			openMenu();
		}
	}

	public boolean isOpen() {
		return open;
	}

	/** Shows the head picture in the menu (the ImageView left_head). */
	public void setHeadImageBitmap(Bitmap bitmap) {
		ImageView head = (ImageView) findViewById(R.id.left_head);
		if (head != null) {
			head.setImageBitmap(bitmap);
		}
	}
}
