package net.rentatix.safeDoor.views.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;

import net.rentatix.safeDoor.views.ZoomImageView;

/**
 * Shows a picture under a square frame (the view's smaller side less 20dp each side), where it can
 * be moved and zoomed; clip() returns the framed square.
 */
public class ClipImageLayout extends ZoomImageView {
	private final int pad;
	private final Paint border = new Paint();
	private boolean clipping;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Covering leaves no empty area inside the frame.
		cover = true;
		pad = (int) (20 * getResources().getDisplayMetrics().density);
		border.setStyle(Paint.Style.STROKE);
		border.setColor(0xffffffff);
		border.setStrokeWidth(2);
	}

	public void setBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}

	@Override
	protected RectF frame() {
		// 1080×1920 at density 3: pad 60, side 960, frame from (60, 480) to (1020, 1440).
		int side = Math.min(getWidth(), getHeight()) - 2 * pad;
		int left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
		return new RectF(left, top, left + side, top + side);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!clipping) {
			// dim what lies outside the frame
			RectF f = frame();
			canvas.save();
			canvas.clipRect(f, Region.Op.DIFFERENCE);
			canvas.drawColor(0xaa000000);
			canvas.restore();
			// Drawn after restore so the border is not clipped away.
			canvas.drawRect(f, border);
		}
	}

	public Bitmap clip() {
		// Needs a laid-out view; createBitmap throws on zero width or height.
		Bitmap all = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		// clipping leaves out the dimming and border, so the result holds only the picture.
		clipping = true;
		draw(new Canvas(all));
		clipping = false;
		RectF f = frame();
		return Bitmap.createBitmap(all, (int) f.left, (int) f.top, (int) f.width(), (int) f.height());
	}
}
