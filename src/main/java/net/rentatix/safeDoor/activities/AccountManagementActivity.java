/*
 * Account-management menu with rows for account info, the common-device list and switching
 * devices. onCreate sets the base layout, looks up the three rows, titles the screen and registers
 * this activity for their clicks, and onClick dispatches on the clicked view's id. The first two
 * rows start new activities, while switching is passed to the base class.
 */
package net.rentatix.safeDoor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import net.rentatix.safeDoor.R;

/**
 * 账号管理
 * 
 */
public class AccountManagementActivity extends BaseActivity {

	private RelativeLayout accountInfoItem;
	private RelativeLayout commonDeviceItem;
	private RelativeLayout switchDeviceItem;

	private void initTitle() {
		title.setText("帐号管理");
	}

	private void bindClickListeners() {
		accountInfoItem.setOnClickListener(this);
		commonDeviceItem.setOnClickListener(this);
		switchDeviceItem.setOnClickListener(this);
	}

	private void initViews() {
		accountInfoItem = (RelativeLayout) findViewById(R.id.account_info);
		commonDeviceItem = (RelativeLayout) findViewById(R.id.common_device);
		switchDeviceItem = (RelativeLayout) findViewById(R.id.switch_device);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.account_info:
			startActivity(new Intent(this, AccountInfoActivity.class));
			break;
		case R.id.common_device:
			startActivity(new Intent(this, LoginUserManagementActivity.class));
			break;
		case R.id.switch_device:
			// Device switching is delegated to the inherited selectDevice with the argument 0,
			// instead of starting an activity here.
			selectDevice(0);
			break;
		case R.id.backbtn:
			finish();
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before initViews, since findViewById can only find the rows
		// once the content view exists.
		baseSetContentView(R.layout.activity_account_management);
		initViews();
		initTitle();
		bindClickListeners();
	}

}
