/*
 * Draws a list of strings as a vertical wheel with five rows per view height, the selected index
 * centred. A drag adds its pixel movement to offset. Each half row of movement shifts the selected
 * index and takes a full row back out of offset, so offset stays within half a row except at the
 * list ends. On release offset resets and the listener receives the selected string. Rows fade and
 * shrink with their distance from the centre.
 */
package net.rentatix.safeDoor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker of texts: five rows in view, the selected one in the middle; a drag moves the
 * selection and its release reports the selected text.
 */
public class PickerView extends View {
	public interface onSelectListener {
		void onSelect(String text);
	}

	private List<String> data = new ArrayList<String>();
	private int selected;
	private float offset, lastY;
	private onSelectListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setData(List<String> data) {
		this.data = data;
		selected = 0;
		invalidate();
	}

	public void setSelected(int index) {
		// Clamps into the list; an empty list gives max(0, -1) = 0.
		selected = Math.max(0, Math.min(index, data.size() - 1));
		invalidate();
	}

	public void setOnSelectListener(onSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float rowH = getHeight() / 5f;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			// A downward drag makes offset positive and moves to earlier entries. For example,
			// with rowH 100 and offset 130, this gives selected-- and offset 30.
			while (offset > rowH / 2 && selected > 0) {
				selected--;
				offset -= rowH;
			}
			while (offset < -rowH / 2 && selected < data.size() - 1) {
				selected++;
				offset += rowH;
			}
			break;
		case MotionEvent.ACTION_UP:
			offset = 0;
			if (listener != null && !data.isEmpty()) {
				listener.onSelect(data.get(selected));
			}
			break;
		}
		// Stored for every action, so the first MOVE measures from the DOWN point.
		lastY = event.getY();
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = getHeight() / 2f, rowH = getHeight() / 5f;
		for (int i = 0; i < data.size(); i++) {
			float y = half + (i - selected) * rowH + offset;
			// 1 in the middle, 0 at the edges
			float f = 1 - Math.abs(y - half) / half;
			if (f <= 0) {
				continue;
			}
			paint.setColor(0xff333333);
			paint.setAlpha((int) (255 * f));
			paint.setTextSize(rowH * (0.4f + 0.3f * f));
			canvas.drawText(data.get(i), getWidth() / 2f, y - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}
}
