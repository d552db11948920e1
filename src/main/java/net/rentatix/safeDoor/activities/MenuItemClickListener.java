/*
 * Swipe menu listener that records the tapped row and asks the activity to delete that login
 * device. The menu index is ignored because the menu holds a single item.
 */
package net.rentatix.safeDoor.activities;

import net.rentatix.safeDoor.bean.LoginUserInfo;
import net.rentatix.safeDoor.swipemenulistview.SwipeMenu;
import net.rentatix.safeDoor.swipemenulistview.SwipeMenuListView;

/**
 * 删除被点中的登录设备
 */
class MenuItemClickListener implements SwipeMenuListView.OnMenuItemClickListener {
	private LoginUserManagementActivity activity;

	MenuItemClickListener(LoginUserManagementActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		activity.selectedPosition = position;
		// position indexes userList directly, and that list never contains the current device.
		activity.deleteUser(((LoginUserInfo) activity.userList.get(position)).getId());
		// false : 关闭菜单
		return false;
	}
}
