package net.rentatix.safeDoor.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A small round badge drawn over a corner of the target (chosen by setGravity), in the overlay of
 * the target's parent so that the layout is left as it is.
 */
public class BadgeView extends TextView {
	private final View target;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
	}

	public void setBadgeBackgroundColor(int color) {
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setColor(color);
		setBackground(d);
	}

	public void show() {
		((ViewGroup) target.getParent()).getOverlay().add(this);
		target.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				place();
			}
		});
		place();
	}

	private void place() {
		measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		Rect r = new Rect();
		Gravity.apply(getGravity(), getMeasuredWidth(), getMeasuredHeight(), new Rect(target.getLeft(),
				target.getTop(), target.getRight(), target.getBottom()), r);
		layout(r.left, r.top, r.right, r.bottom);
	}
}
