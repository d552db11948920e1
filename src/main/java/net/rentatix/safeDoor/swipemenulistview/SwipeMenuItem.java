package net.rentatix.safeDoor.swipemenulistview;

import android.content.Context;

/** One menu item: an icon in a cell of the given width (px). */
public class SwipeMenuItem {
	/**
	 * Read directly by SwipeMenuListView. An icon of 0 shows no image, and a width of 0 hides the
	 * cell.
	 */
	int icon, width;

	public SwipeMenuItem(Context context) {
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
