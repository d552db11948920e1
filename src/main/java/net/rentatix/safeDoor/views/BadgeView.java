/*
 * A TextView that is never added to a layout. show sizes and lays it out by itself, then sets the
 * target's foreground to a drawable that draws this view where its gravity places it within the
 * target's bounds. The text, the background from setBadgeBackgroundColor and the gravity are read
 * each time the target draws.
 */
package net.rentatix.safeDoor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A small round badge drawn over a corner of the target (chosen by setGravity), as the target's
 * foreground, so that the layout is left as it is.
 */
public class BadgeView extends TextView {
	private final View target;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
	}

	public void setBadgeBackgroundColor(int color) {
		// An oval fill, so a badge with equal width and height looks round.
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setColor(color);
		setBackground(d);
	}

	public void show() {
		// Measuring without limits gives the text's natural size, and layout then fixes the width
		// and height that the foreground uses.
		measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		target.setForeground(new Drawable() {
			@Override
			public void draw(Canvas canvas) {
				Rect r = new Rect();
				// For example, with gravity TOP|RIGHT, a 40x40 badge on a 200x100 target lands at
				// left 160 and top 0.
				Gravity.apply(BadgeView.this.getGravity(), BadgeView.this.getWidth(),
						BadgeView.this.getHeight(), getBounds(), r);
				// Saving and restoring the canvas keeps the translation from affecting anything
				// the target draws afterwards.
				canvas.save();
				canvas.translate(r.left, r.top);
				BadgeView.this.draw(canvas);
				canvas.restore();
			}

			@Override
			public void setAlpha(int alpha) {
			}

			@Override
			public void setColorFilter(ColorFilter filter) {
			}

			@Override
			public int getOpacity() {
				// Translucent, because the badge covers only part of the target.
				return PixelFormat.TRANSLUCENT;
			}
		});
	}
}
