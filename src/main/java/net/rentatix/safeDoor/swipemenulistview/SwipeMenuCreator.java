package net.rentatix.safeDoor.swipemenulistview;

/** Makes the menu of a row; called each time the row is shown, after the adapter's getView. */
public interface SwipeMenuCreator {
	/**
	 * Gets a new, empty menu on every call.
	 */
	void create(SwipeMenu menu);
}
