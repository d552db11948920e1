package net.rentatix.safeDoor.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** The items of one row's menu, in the order added (an item may be added more than once). */
public class SwipeMenu {
	/**
	 * Package-private so SwipeMenuListView can read the items in order. An empty menu gives a row
	 * with nothing to reveal.
	 */
	final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}
