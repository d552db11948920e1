/*
 * Adds a clear icon to a text field. The constructor takes the right compound drawable from the
 * layout, or falls back to a resource, and hides it. Focus and text changes show the icon only
 * while the field is focused and not empty. A release inside the icon's horizontal band empties
 * the text, and onTextChanged then hides the icon again.
 */
package net.rentatix.safeDoor.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import net.rentatix.safeDoor.R;

/**
 * EditText with a clear icon at the right while it has focus and text; touching the icon empties it.
 */
public class ClearEditView extends EditText {
	private Drawable clear;

	public ClearEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		clear = getCompoundDrawables()[2];
		if (clear == null) {
			clear = getResources().getDrawable(R.drawable.editview_delete_selector);
		}
		// setCompoundDrawables draws each drawable with the bounds it already has, so the icon
		// needs its intrinsic size set here before it is first shown.
		clear.setBounds(0, 0, clear.getIntrinsicWidth(), clear.getIntrinsicHeight());
		setClearIconVisible(false);
	}

	public void setClearIconVisible(boolean visible) {
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], visible ? clear : null, d[3]);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previous) {
		super.onFocusChanged(focused, direction, previous);
		setClearIconVisible(focused && length() > 0);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		// called by the super constructor too, before the icon is known
		if (clear != null) {
			setClearIconVisible(hasFocus() && text.length() > 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The icon's band runs from the right edge of the text area to the inner edge of the plain
		// right padding. The text area ends at the width less the total right padding, which
		// includes the drawable and its padding.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()
				&& event.getX() < getWidth() - getPaddingRight()) {
			setText("");
		}
		return super.onTouchEvent(event);
	}
}
