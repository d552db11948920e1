/*
 * Robolectric tests that drive four custom views with synthetic touch events and check the numbers
 * they expose: the dial's angle, the swipe row's offset and menu callbacks, the picker's chosen
 * text, and the size of the clipped square. Each view gets a fixed size through lay before any
 * touch, because every expected value comes from pixel geometry. The swipe list also needs an
 * activity and an idle main looper, so that its rows exist and posted work has run before it is
 * touched.
 */
package net.rentatix.safeDoor.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.rentatix.safeDoor.swipemenulistview.SwipeMenu;
import net.rentatix.safeDoor.swipemenulistview.SwipeMenuCreator;
import net.rentatix.safeDoor.swipemenulistview.SwipeMenuItem;
import net.rentatix.safeDoor.swipemenulistview.SwipeMenuListView;
import net.rentatix.safeDoor.views.clip.ClipImageLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * Robolectric's application context, shared by every view these tests create.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Down time and event time are the same, and meta state is 0. Events go through
	 * dispatchTouchEvent, so a parent's interception logic runs too. Each event is recycled once
	 * it has been dispatched.
	 */
	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * EXACTLY specs followed by layout at the origin give the view exactly w by h pixels. The
	 * angle, row and frame arithmetic in the tests depends on that size.
	 */
	private static void lay(View v, int w, int h) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
	}

	@Test
	public void dialStaysBetweenMinus90And0AndFollowsTheFinger() {
		TouchRoateImageView dial = new TouchRoateImageView(ctx, null);
		new FrameLayout(ctx).addView(dial);
		lay(dial, 200, 200);
		// Out-of-range values are expected to be clamped: -120 becomes -90, and 30 becomes 0.
		dial.setCurDegree(-120f);
		assertEquals(-90f, dial.getCurDegree(), 0.01f);
		dial.setCurDegree(30f);
		assertEquals(0f, dial.getCurDegree(), 0.01f);
		// a quarter turn back (3 o'clock to 12) lands in the open range [-90, -80]
		touch(dial, MotionEvent.ACTION_DOWN, 200, 100);
		// The centre is (100, 100) with radius 100, and the down point (200, 100) is at 0 degrees.
		// At -85 degrees the point is about (108.7, 0.4), just right of the top.
		touch(dial, MotionEvent.ACTION_MOVE, 100 + 100 * (float) Math.cos(Math.toRadians(-85)),
				100 + 100 * (float) Math.sin(Math.toRadians(-85)));
		assertEquals(-85f, dial.getCurDegree(), 0.5f);
		touch(dial, MotionEvent.ACTION_MOVE, 100, 0);
		// (0, 100) is at 180 degrees, beyond the range, so the angle is expected to stay clamped
		// at -90.
		touch(dial, MotionEvent.ACTION_MOVE, 0, 100);
		assertEquals(-90f, dial.getCurDegree(), 0.01f);
		// an open dial does not follow the finger
		dial.setClose(false);
		dial.setCurDegree(-50f);
		touch(dial, MotionEvent.ACTION_DOWN, 200, 100);
		touch(dial, MotionEvent.ACTION_MOVE, 100, 0);
		assertEquals(-50f, dial.getCurDegree(), 0.01f);
	}

	@Test
	public void swipeMenuItemGivesRowAndIndexInOrderAdded() {
		SwipeMenuListView list = new SwipeMenuListView(ctx, null);
		list.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1,
				Arrays.asList("a", "b", "c")));
		list.setMenuCreator(new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// Each of the two instances is added twice, giving indices 0 to 3 with widths 2,
				// 60, 2, 60, so the open menu is 124 px wide.
				SwipeMenuItem line = new SwipeMenuItem(ctx), item = new SwipeMenuItem(ctx);
				line.setWidth(2);
				item.setWidth(60);
				menu.addMenuItem(line);
				menu.addMenuItem(item);
				menu.addMenuItem(line);
				menu.addMenuItem(item);
			}
		});
		final List<String> got = new ArrayList<String>();
		list.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
			public void onMenuOpen(int position) {
				got.add("open " + position);
			}

			public void onMenuClose(int position) {
				got.add("close " + position);
			}
		});
		list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				got.add(position + ":" + index);
				return false;
			}
		});
		// Attaching the list to a started activity lays it out. Idling the main looper then runs
		// any posted work, so child 1 exists.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		// Child 1 is the row for position 1, "b".
		ViewGroup row = (ViewGroup) list.getChildAt(1);
		float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
		// The drag goes 190 px to the left, more than the 124 px menu, so the row is expected to
		// rest fully open.
		touch(list, MotionEvent.ACTION_DOWN, w - 10, y);
		touch(list, MotionEvent.ACTION_MOVE, w - 100, y);
		touch(list, MotionEvent.ACTION_MOVE, w - 200, y);
		touch(list, MotionEvent.ACTION_UP, w - 200, y);
		assertEquals(-124f, row.getChildAt(0).getTranslationX(), 0.01f);
		// the last item now lies at the right edge of the row
		touch(list, MotionEvent.ACTION_DOWN, w - 10, y);
		// The menu spans w-124 to w, and the last item covers w-60 to w, so a tap at w-10 hits
		// index 3. The listener returns false, and the test expects the menu to close afterwards.
		touch(list, MotionEvent.ACTION_UP, w - 10, y);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("open 1", "1:3", "close 1"), got);
		assertEquals(0f, row.getChildAt(0).getTranslationX(), 0.01f);
	}

	@Test
	public void pickerReportsTheTextWhereTheDragSettles() {
		PickerView picker = new PickerView(ctx, null);
		new FrameLayout(ctx).addView(picker);
		picker.setData(Arrays.asList("08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18"));
		// Index 7 is "15".
		picker.setSelected(7);
		lay(picker, 100, 500);
		final String[] got = new String[1];
		picker.setOnSelectListener(new PickerView.onSelectListener() {
			public void onSelect(String text) {
				got[0] = text;
			}
		});
		// two rows of 100 px upwards
		touch(picker, MotionEvent.ACTION_DOWN, 50, 250);
		// A 200 px drag up is expected to move two rows, from index 7 to index 9, "17".
		touch(picker, MotionEvent.ACTION_MOVE, 50, 50);
		touch(picker, MotionEvent.ACTION_UP, 50, 50);
		assertEquals("17", got[0]);
	}

	@Test
	public void clipGivesTheFramedSquare() {
		ClipImageLayout clip = new ClipImageLayout(ctx, null);
		// The bitmap is smaller than the frame, yet the result is expected to take its size from
		// the frame.
		clip.setBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		lay(clip, 480, 800);
		// The side is the width minus 20 dp on each side. At density 1 that gives 480 - 40 = 440.
		int side = 480 - 2 * (int) (20 * ctx.getResources().getDisplayMetrics().density);
		Bitmap b = clip.clip();
		assertEquals(side, b.getWidth());
		assertEquals(side, b.getHeight());
	}
}
