/*
 * Record list that supplies the log type string "2" to RecordListFragment.
 */
package net.rentatix.safeDoor.fragments;

/**
 * 门铃记录
 */
public class DoorBellFragment extends RecordListFragment {
	@Override
	public String logType() {
		return "2";
	}
}
