/*
 * Gives every row of the login device list a single swipe menu item, a delete icon 60 dp wide.
 * Because it is the only item, it is the one MenuItemClickListener receives.
 */
package net.rentatix.safeDoor.activities;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.swipemenulistview.SwipeMenu;
import net.rentatix.safeDoor.swipemenulistview.SwipeMenuCreator;
import net.rentatix.safeDoor.swipemenulistview.SwipeMenuItem;
import net.rentatix.safeDoor.tools.Utils;

/**
 * 登录设备列表的滑动菜单：只有删除
 */
class DeleteMenuCreator implements SwipeMenuCreator {
	private LoginUserManagementActivity activity;

	DeleteMenuCreator(LoginUserManagementActivity activity) {
		this.activity = activity;
	}

	@Override
	public void create(SwipeMenu menu) {
		SwipeMenuItem deleteItem = new SwipeMenuItem(activity);
		deleteItem.setWidth(Utils.Dip2Px(activity, 60));
		deleteItem.setIcon(R.drawable.del);
		menu.addMenuItem(deleteItem);
	}
}
