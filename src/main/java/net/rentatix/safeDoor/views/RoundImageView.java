/*
 * Clips an ImageView's picture to a circle when type is 0, and otherwise to a rectangle with
 * rounded corners of borderRadius, which defaults to 10dp. Drawing goes into an offscreen layer.
 * An inversely filled path with a DST_OUT paint then erases everything outside the shape before
 * the layer is composed back.
 */
package net.rentatix.safeDoor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.rentatix.safeDoor.R;

/**
 * ImageView that draws its picture as a circle (type circle) or a rounded rectangle (type round,
 * corners of borderRadius).
 */
public class RoundImageView extends ImageView {
	private final int type;
	private final float radius;
	private final Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
		type = a.getInt(R.styleable.RoundImageView_type, 0);
		radius = a.getDimension(R.styleable.RoundImageView_borderRadius,
				10 * getResources().getDisplayMetrics().density);
		a.recycle();
		setScaleType(ScaleType.CENTER_CROP);
		mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// The separate layer lets DST_OUT erase only the image's own pixels, not what lies
		// underneath in the window.
		int layer = canvas.saveLayer(0, 0, w, h, null);
		super.onDraw(canvas);
		// clear what lies outside the shape
		Path p = new Path();
		if (type == 0) {
			// The smaller side keeps the circle inside the view; a 200x100 view gets radius 50
			// centred at (100, 50).
			p.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		} else {
			p.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
		}
		p.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(p, mask);
		canvas.restoreToCount(layer);
	}
}
