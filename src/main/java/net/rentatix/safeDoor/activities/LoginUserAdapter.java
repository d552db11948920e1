/*
 * List adapter that reads the activity's userList directly on every call, so each redraw shows
 * whatever that list holds at that moment. The current device is not part of the list.
 */
package net.rentatix.safeDoor.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.bean.LoginUserInfo;

/**
 * 其他登录设备的列表
 */
class LoginUserAdapter extends BaseAdapter {
	private LoginUserManagementActivity activity;

	LoginUserAdapter(LoginUserManagementActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return activity.userList.size();
	}

	@Override
	public Object getItem(int position) {
		return activity.userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is offered. Every field is set again below,
		// so a reused row keeps nothing from its previous entry.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.loginuser_listview_item, null);
		}
		LoginUserInfo info = (LoginUserInfo) activity.userList.get(position);
		// 0 为电脑登录
		((ImageView) convertView.findViewById(R.id.mark))
				.setBackgroundResource(info.getLoginType() == 0 ? R.drawable.pc_and : R.drawable.phone_and);
		((TextView) convertView.findViewById(R.id.login_time)).setText(info.getLoginDate() + "  " + info.getLoginTime());
		((TextView) convertView.findViewById(R.id.device_name)).setText(info.getDeviceName());
		return convertView;
	}
}
