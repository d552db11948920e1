/*
 * Drives an ImageView through its image matrix. When the drawable or size changes, fit() scales
 * the picture to fit inside the frame() rectangle, or with cover to fill it, centres it there and
 * records that scale as base. Pinch and double-tap zooms go through zoom(), which keeps the total
 * scale between base and four times base. One-finger moves translate the matrix. Subclasses can
 * replace the frame and set cover.
 */
package net.rentatix.safeDoor.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose picture zooms with two fingers (up to 4 times) and a double tap (2 times, then
 * back), and moves with one finger.
 */
public class ZoomImageView extends ImageView {
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaler;
	private final GestureDetector taps;
	private float base = 1, lastX, lastY;
	private int lastCount;
	/** Whether the picture first covers the frame rather than fits in it. */
	protected boolean cover;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				zoom(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				return true;
			}
		});
		taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (scale() < base * 1.5f) {
					zoom(base * 2 / scale(), e.getX(), e.getY());
				} else {
					fit();
				}
				return true;
			}
		});
	}

	/** The area the picture is first fitted to. */
	protected RectF frame() {
		return new RectF(0, 0, getWidth(), getHeight());
	}

	private void fit() {
		Drawable d = getDrawable();
		// setImageDrawable can run from the ImageView constructor before this class's fields are
		// set, so matrix may still be null here; a zero width means the view has no size yet.
		if (d == null || getWidth() == 0 || matrix == null) {
			return;
		}
		RectF f = frame();
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		// For example, a 400x200 picture in a 200x200 frame gives min 0.5 to fit and max 1 to
		// cover.
		base = cover ? Math.max(f.width() / dw, f.height() / dh) : Math.min(f.width() / dw, f.height() / dh);
		matrix.setScale(base, base);
		matrix.postTranslate(f.centerX() - dw * base / 2, f.centerY() - dh * base / 2);
		setImageMatrix(matrix);
	}

	private float scale() {
		float[] v = new float[9];
		matrix.getValues(v);
		// Only the X scale is read, because this class only scales the matrix uniformly.
		return v[Matrix.MSCALE_X];
	}

	private void zoom(float factor, float px, float py) {
		float s = scale();
		// Keeps s * factor within [base, 4 * base]; at s = 2 * base, a pinch factor of 3 becomes
		// 2.
		factor = Math.max(base / s, Math.min(factor, base * 4 / s));
		matrix.postScale(factor, factor, px, py);
		setImageMatrix(matrix);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaler.onTouchEvent(event);
		taps.onTouchEvent(event);
		int count = event.getPointerCount();
		// Panning needs one pointer on both this event and the previous one, so the jump when a
		// second finger lifts is not applied as a move.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && count == 1 && lastCount == 1) {
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			setImageMatrix(matrix);
		}
		lastX = event.getX();
		lastY = event.getY();
		lastCount = count;
		return true;
	}
}
