/*
 * Fills the shared record list with log type 3 by overriding logType.
 */
package net.rentatix.safeDoor.fragments;

/**
 * 门磁记录
 */
public class DoorSensorFragment extends RecordListFragment {
	@Override
	public String logType() {
		return "3";
	}
}
