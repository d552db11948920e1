package net.rentatix.safeDoor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The dial: its image is drawn turned by the current angle, kept between -90 (open) and 0 (closed).
 * While closed, a drag turns it with the finger around its centre.
 */
public class TouchRoateImageView extends ImageView {
	private float curDegree, turn, lastAngle;
	private boolean close = true;

	public TouchRoateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float getCurDegree() {
		return curDegree;
	}

	public void setCurDegree(float degree) {
		curDegree = Math.max(-90f, Math.min(0f, degree));
		invalidate();
	}

	public boolean isClose() {
		return close;
	}

	public void setClose(boolean close) {
		this.close = close;
	}

	// angle of the touch point around the centre, clockwise on screen
	private float angle(MotionEvent event) {
		// Screen y grows downward, so angles run clockwise: right of centre is 0, straight above
		// is -90.
		return (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f,
				event.getX() - getWidth() / 2f));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// keep the sliding menu from taking the drag
			getParent().requestDisallowInterceptTouchEvent(true);
			// The drag starts from the dial's current angle, not from zero.
			turn = curDegree;
			lastAngle = angle(event);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && close) {
			// add up the turn step by step, the short way round each time
			float a = angle(event), d = a - lastAngle;
			// From 170 to -170 gives d = -340, which is taken as +20.
			if (d > 180) {
				d -= 360;
			} else if (d < -180) {
				d += 360;
			}
			lastAngle = a;
			// turn itself is not clamped. Past a limit, the finger must come back by the excess
			// before the dial moves again.
			turn += d;
			setCurDegree(turn);
		}
		// True for every event, so the view keeps the gesture even while open.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Turns about the centre; restore leaves the canvas unturned for later drawing.
		canvas.rotate(curDegree, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
