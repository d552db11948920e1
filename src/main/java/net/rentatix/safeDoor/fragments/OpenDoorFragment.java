/*
 * Fills the shared record list with log type 1 by overriding logType.
 */
package net.rentatix.safeDoor.fragments;

/**
 * 开门记录
 */
public class OpenDoorFragment extends RecordListFragment {
	@Override
	public String logType() {
		return "1";
	}
}
