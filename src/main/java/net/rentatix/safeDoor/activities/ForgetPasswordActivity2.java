/*
 * Final recovery step: reads the new password and its confirmation, checks that it is not empty
 * and that both match, then submits both. On stateCode 200 the loading dialog is replaced by a
 * success notice. After three seconds a timer thread closes it and calls onLogin(1). Any other
 * response closes the loading dialog at once.
 */
package net.rentatix.safeDoor.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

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

/**
 * 忘记密码页面
 * 
 */
public class ForgetPasswordActivity2 extends BaseActivity {
	
	private Button finish;//完成按钮
	//--find Views
	private ClearEditView newPassword;//新密码
	private ClearEditView confirmPassword;//确认密码
	//--find Views

	/**
	 * 函数说明 ：初始化方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		baseSetContentView(R.layout.layout_forget_password2);
		
		initView();
		finish.setOnClickListener(this);
		title.setText(R.string.forget_Password);
	}
	
	/**
	 * 函数说明 ：初始化方法控件
	 */
	private void initView() {
		XYApplication.addActivity(this);
		
		finish = (Button) findViewById(R.id.finish);
		newPassword=(ClearEditView) findViewById(R.id.new_password);
		confirmPassword=(ClearEditView) findViewById(R.id.confirm_password);
	}

	/**
	 * 函数说明 ：实现OnClickListener方法
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		
		// Both values are trimmed, so leading and trailing spaces are never part of the password.
		// For example, "abc " and "abc" count as matching.
		String newPasswordVal=newPassword.getText().toString().trim();
		String confirmPasswordVal=confirmPassword.getText().toString().trim();
		
		switch (v.getId()) {
		case R.id.finish:
			if (Utils.isNullOrEmpty(newPasswordVal)) {
				Utils.showTip(this, "请输入密码");
				return;
			}
			// Only the new password is checked for emptiness. A blank confirmation fails this
			// exact, case-sensitive equals check instead.
			if (!newPasswordVal.equals(confirmPasswordVal)) {
				Utils.showTip(this, "两次密码不一致！");
				return;
			}
			findPasswordThirdStep(newPasswordVal,confirmPasswordVal);
			break;
		case R.id.backbtn:
			finish();
			break;

		default:
			break;
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}

	/**
	 * 函数说明 ：找回密码第三步，提交新密码
	 */
	private void findPasswordThirdStep(String newPassword, String confirmPassord) {
		RequestParams params = new RequestParams();
		// The new password and its repeat are both sent.
		params.put("password", newPassword);
		params.put("repeatPassword", confirmPassord);
		PCApi.findPasswordThirdStep(this, params,
				new JsonHttpResponseHandler(this) {

					@Override
					public void onStart() {
						UIHelper.showLoading(ForgetPasswordActivity2.this, "提交中...");
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						int stateCode = response.optInt("stateCode");
						String message = response.optString("message");
						// The server message is shown for every stateCode before the branch.
						Utils.showTip(ForgetPasswordActivity2.this, message);
						if (stateCode == 200) {
							// 在界面显示修改成功
							UIHelper.closeLoading();
							// The loading dialog is reused to show the success notice, which stays
							// visible until the timer task closes it.
							UIHelper.showLoading(ForgetPasswordActivity2.this, "修改成功,正跳向登录页...");
							// 三秒后关闭事件加载进度条
							Timer timer = new Timer();
							// The task runs once, 3000 ms later, on the Timer's own thread. It
							// cancels its timer so that thread ends, then closes the notice and
							// calls onLogin(1).
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									timer.cancel();
									UIHelper.closeLoading();
									onLogin(1);
								}
							}, 3000);
						} else {
							UIHelper.closeLoading();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Every failure closes the loading dialog and shows the same network hint,
						// whatever the status code.
						UIHelper.closeLoading();
						Utils.showTip(ForgetPasswordActivity2.this, "请检查网络状态是否可用！");
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onFinish() {
						// onFinish does not close the loading dialog, because the success branch
						// must keep its notice up for three seconds. Closing happens inside the
						// onSuccess and onFailure branches instead.
						super.onFinish();
					}

				});
	}

}
