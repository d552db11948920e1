/*
 * Account-info screen whose two rows open the password-change and mobile-change screens. onCreate
 * sets the layout through the base class, looks up the rows, sets the title and registers this
 * activity as the rows' click listener. onClick then switches on the view id to launch the
 * matching activity or finish on the back button id.
 */
package net.rentatix.safeDoor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import net.rentatix.safeDoor.R;

/**
 * 账号信息管理
 * 
 */
public class AccountInfoActivity extends BaseActivity {

	private RelativeLayout updatePwdItem;
	private RelativeLayout updateMobileItem;

	/**
	 * Must run after initViews, because both row fields stay null until the lookup there.
	 */
	private void bindClickListeners() {
		updatePwdItem.setOnClickListener(this);
		updateMobileItem.setOnClickListener(this);
	}

	private void initTitle() {
		title.setText("帐号管理");
	}

	private void initViews() {
		updatePwdItem = (RelativeLayout) findViewById(R.id.update_pwd);
		updateMobileItem = (RelativeLayout) findViewById(R.id.update_mobile);
	}

	@Override
	public void onClick(View view) {
		// A single Intent is created up front and only given its target class inside the branch
		// that launches it.
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.update_pwd:
			intent.setClass(this, UpdatePasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.update_mobile:
			intent.setClass(this, UpdateMobileActivity.class);
			startActivity(intent);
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
		baseSetContentView(R.layout.activity_account_info);
		initViews();
		initTitle();
		bindClickListeners();
	}

}
