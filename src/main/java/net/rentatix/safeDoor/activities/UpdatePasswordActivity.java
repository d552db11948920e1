/*
 * Lets the user change their password. onClick validates the three fields locally, then
 * updatePassword sends the old and new passwords and acts on the stateCode in the reply. On 200 it
 * shows the server's message, closes this screen and calls onLogin(1); 205 also calls onLogin(1),
 * and any other code shows the message. The activity is registered with XYApplication in initView
 * and removed in onDestroy.
 */
package net.rentatix.safeDoor.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;
import net.rentatix.safeDoor.views.ClearEditView;

import org.apache.http.Header;
import org.json.JSONObject;

public class UpdatePasswordActivity extends BaseActivity {
	private ClearEditView oldPassword;
	private ClearEditView newPassword;
	private ClearEditView confirmPassword;
	private Button finish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_update_password);
		initView();
	}

	private void initView() {
		XYApplication.addActivity(this);
		title.setText(R.string.update_password);
		oldPassword = (ClearEditView) findViewById(R.id.oldPassword);
		newPassword = (ClearEditView) findViewById(R.id.newPassword);
		confirmPassword = (ClearEditView) findViewById(R.id.confirmPassword);
		finish = (Button) findViewById(R.id.finish);
		finish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.finish:
			// None of the values are trimmed. The checks below run in order and return at the
			// first failure, so at most one tip is shown.
			String oldPasswordVal = oldPassword.getText().toString();
			String newPasswordVal = newPassword.getText().toString();
			String confirmPasswordVal = confirmPassword.getText().toString();
			
			if (Utils.isNullOrEmpty(oldPasswordVal)) {
				Utils.showTip(this, "密码不能为空");
				return;
			}
			
			if (Utils.isNullOrEmpty(newPasswordVal)) {
				Utils.showTip(this, "请输入新密码");
				return;
			}
			
			// Only the new password is length-checked, with both bounds inclusive: 5 characters
			// are rejected, while 6 and 16 are accepted.
			if (newPasswordVal.length() < 6 || newPasswordVal.length() > 16) {
				Utils.showTip(this, "密码长度为6-16个字符");
				return;
			}
			
			if (Utils.isNullOrEmpty(confirmPasswordVal)) {
				Utils.showTip(this, "两次密码不一致");
				return;
			}
			
			// The comparison is exact and case-sensitive, so a trailing space in either field
			// counts as a mismatch.
			if (!confirmPasswordVal.equals(newPasswordVal)) {
				Utils.showTip(this, "两次输入不一致");
				return;
			}
			
			updatePassword(oldPasswordVal, newPasswordVal);
			
			break;
		case R.id.backbtn:
			finish();
			break;
		default:
			break;
		}
	}

	private void updatePassword(final String old, final String newp) {
		RequestParams params = new RequestParams();
		params.put("oldPassword", old);
		params.put("newPassword", newp);
		
		PCApi.updatePassword(this, params, new JsonHttpResponseHandler(this) {
			@Override
			public void onStart() {
				UIHelper.showLoading(UpdatePasswordActivity.this, "提交中...");
				super.onStart();
			}
			
			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// Closes the loading dialog on this string-failure path as well. onFinish closes
				// it again afterwards.
				UIHelper.closeLoading();
				super.onFailure(statusCode, headers, responseString, throwable);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				
				String message = response.optString("message");
				int statecode = response.optInt("stateCode");
				if (statecode == 200) {
					
					Utils.showTip(UpdatePasswordActivity.this, message);
					
					// This screen is closed before onLogin(1) is called, so it does not stay in
					// the back stack after a successful change.
					UpdatePasswordActivity.this.finish();
					
					onLogin(1);
					
				}else if (statecode == 205) {
					onLogin(1);
				}else {
					Utils.showTip(UpdatePasswordActivity.this, message);
				}
				
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the addActivity call in initView.
		XYApplication.removeAvtivity(this);
	}

}
