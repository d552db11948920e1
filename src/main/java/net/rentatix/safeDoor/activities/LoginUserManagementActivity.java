/*
 * Shows the current device's login record and a swipeable list of other login devices. onCreate
 * sets the layout and calls initViews, which titles the screen, looks up the header views and ends
 * by requesting the login-user list through PCApi with a LoadUsersCallback. setupListView redraws
 * the header from currentUser and wires the list with a new adapter, a delete menu creator and a
 * menu click listener. deleteUser sends a delete request for one id. No method of this class calls
 * setupListView or deleteUser. Both are package-visible, as are currentUser, userList and handler.
 */
package net.rentatix.safeDoor.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.bean.LoginUserInfo;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.Utils;
import net.rentatix.safeDoor.swipemenulistview.SwipeMenuListView;

/**
 * 登录用户列表
 * 
 */
@SuppressLint("HandlerLeak")
public class LoginUserManagementActivity extends BaseActivity {

	// 当前登录设备
	LoginUserInfo currentUser;

	private ImageView markImage;
	private TextView loginTimeText;
	private TextView deviceNameText;

	ArrayList userList = new ArrayList();
	int selectedPosition;
	LoginUserAdapter adapter;
	private SwipeMenuListView listView;
	Handler handler = new LoginUserHandler(this);
	TextView emptyHint;

	private void initViews() {
		title.setText("常用设备");
		markImage = (ImageView) findViewById(R.id.mark);
		loginTimeText = (TextView) findViewById(R.id.login_time);
		deviceNameText = (TextView) findViewById(R.id.device_name);
		emptyHint = (TextView) findViewById(R.id.tv);

		loadUserList();
	}

	/**
	 * The id is sent under the key "id", and the callback is also given the id, so the result
	 * handling knows which entry the request was for.
	 */
	final void deleteUser(int userId) {
		RequestParams params = new RequestParams();
		params.put("id", userId);
		PCApi.deleteLoginUser(this, params, new DeleteUserCallback(this, this, userId));
	}

	private void refreshDeviceInfo() {
		// Brand and model are written first as a fallback, and they remain only when currentUser
		// is null. Otherwise the device name below replaces them.
		deviceNameText.setText(Utils.getBrand() + " " + Utils.getModel());
		if (currentUser != null) {
			// 0 为电脑登录
			if (currentUser.getLoginType() == 0)
				markImage.setBackgroundResource(R.drawable.pc_and);
			else
				markImage.setBackgroundResource(R.drawable.phone_and);

			// The login date and time are joined with two spaces into one label.
			loginTimeText.setText(currentUser.getLoginDate() + "  " + currentUser.getLoginTime());
			deviceNameText.setText(currentUser.getDeviceName());
		}
	}

	/**
	 * Each call builds a fresh adapter, menu creator and click listener and sets them on the list.
	 * A later call replaces the earlier setup rather than adding to it.
	 */
	final void setupListView() {
		refreshDeviceInfo();
		if (userList.size() == 0)
			emptyHint.setVisibility(View.GONE);
		else
			emptyHint.setVisibility(View.VISIBLE);
		// 登录用户LISTVIEW
		listView = (SwipeMenuListView) findViewById(R.id.listview);
		adapter = new LoginUserAdapter(this);
		listView.setAdapter(adapter);
		// step 1. create a MenuCreator
		DeleteMenuCreator menuCreator = new DeleteMenuCreator(this);
		// set creator
		listView.setMenuCreator(menuCreator);
		// step 2. listener item click event
		listView.setOnMenuItemClickListener(new MenuItemClickListener(this));
	}

	public void loadUserList() {
		// Null is passed for the parameters, so this request sends nothing from the activity
		// itself.
		PCApi.getLoginUsers(this, null, new LoadUsersCallback(this, this));
	}

	@Override
	public void onClick(View view) {
		// The base class handles the click first, and then the back button id also finishes this
		// screen.
		super.onClick(view);
		switch (view.getId()) {
		case R.id.backbtn:
			finish();
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.activity_login_user_management);
		initViews();
	}

}
