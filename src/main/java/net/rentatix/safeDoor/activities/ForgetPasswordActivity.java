/*
 * Collects a user name and mobile number, requests an SMS verification code, then submits name,
 * mobile and code as the first step of password recovery. onClick validates the fields and calls
 * either getValidateCode or findPasswordFirstStep. A successful code request starts timerMMS,
 * whose TimerTask posts the remaining seconds through myHandler so the button label changes on the
 * main thread. The countdown task and the handler share the count and timer fields and the
 * button's enabled state. A successful first step opens ForgetPasswordActivity1 with the returned
 * id and question as extras.
 */
package net.rentatix.safeDoor.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
public class ForgetPasswordActivity extends BaseActivity {

	private Button next;// 下一步按钮
	private Button getValidateCode;// 获取验证码按钮
	// --findViews
	private ClearEditView phoneNum;// 手机号码控件
	private ClearEditView validateCode;// 验证码控件
	private ClearEditView userName;// 用户名控件
	// --findViews

	// --values
	private String phoneNumVal;// 手机号码
	private String validateCodeVal;// 验证码
	private String userNameVal;// 用户名
	// --values

	// 更新验证码时间
	private Handler myHandler = new Handler() {

		// The Handler is built during field initialization on the main thread, so this runs there
		// and may touch views. Counts above zero show the seconds left, for example arg1 59 shows
		// "剩余59秒". Zero restores the label and re-enables the button that timerMMS disabled.
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
				case COUNT:
					int count = msg.arg1;
					if (count > 0) {
						getValidateCode.setText("剩余" + count + "秒");
					}
					if (count == 0) {
						getValidateCode.setText("获取验证码");
						getValidateCode.setEnabled(true);
					}
					break;

				default:
					break;
			}
		}

		;
	};

	// 60秒计时器
	private static final int COUNT = 1;
	private Timer timer = null;
	private int count = 60;


	/**
	 * 函数说明 ：初始化方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseSetContentView(R.layout.layout_forget_password);

		initView();
		title.setText(R.string.forget_Password);

		next.setOnClickListener(this);
		getValidateCode.setOnClickListener(this);
	}

	/**
	 * 函数说明 ：初始化控件
	 */
	private void initView() {

		XYApplication.addActivity(this);

		next = (Button) findViewById(R.id.next);
		getValidateCode = (Button) findViewById(R.id.getvalidatecode);

		phoneNum = (ClearEditView) findViewById(R.id.phonenum);
		validateCode = (ClearEditView) findViewById(R.id.validatecode);
		userName = (ClearEditView) findViewById(R.id.username);

	}

	/**
	 * 函数说明 ：实现OnClickListener方法
	 *
	 * @param v
	 */
	@Override
	public void onClick(View v) {

		// Both submit branches re-read the fields and check, in order, the user name, the phone,
		// the phone format and, for next, the code. The first failed check shows a tip and returns
		// before any request is sent.
		switch (v.getId()) {
			case R.id.getvalidatecode:
				userNameVal = userName.getText().toString().trim();
				phoneNumVal = phoneNum.getText().toString().trim();

				if (Utils.isNullOrEmpty(userNameVal)) {
					Utils.showTip(this, "请输入用户名！");
					return;
				}
				if (Utils.isNullOrEmpty(phoneNumVal)) {
					Utils.showTip(this, "请输入手机号码！");
					return;
				}

				if (!Utils.isMobile(phoneNumVal)) {
					Utils.showTip(this, "请输入正确的手机号码！");
					return;
				}
				getValidateCode(userNameVal, phoneNumVal);
				break;
			case R.id.next:
				userNameVal = userName.getText().toString().trim();
				phoneNumVal = phoneNum.getText().toString().trim();
				validateCodeVal = validateCode.getText().toString().trim();
				if (Utils.isNullOrEmpty(userNameVal)) {
					Utils.showTip(this, "请输入用户名！");
					return;
				}
				if (Utils.isNullOrEmpty(phoneNumVal)) {
					Utils.showTip(this, "请输入手机号码！");
					return;
				}

				if (!Utils.isMobile(phoneNumVal)) {
					Utils.showTip(this, "请输入正确的手机号码！");
					return;
				}
				if (Utils.isNullOrEmpty(validateCodeVal)) {
					Utils.showTip(this, "请输入验证码！");
					return;
				}
				findPasswordFirstStep(userNameVal, phoneNumVal, validateCodeVal);
				break;
			// Closes this screen without sending anything.
			case R.id.backbtn:
				finish();
				break;
		}

	}

	/**
	 * 函数说明 ：找回密码第一步，提交用户名、手机号码和验证码
	 */
	private void findPasswordFirstStep(String username, String mobile, String validcode) {
		// The name, mobile and validCode keys are sent exactly as entered, after trimming in
		// onClick.
		RequestParams params = new RequestParams();
		params.put("name", username);
		params.put("mobile", mobile);
		params.put("validCode", validcode);
		PCApi.findPasswordFirstStep(this, params, new JsonHttpResponseHandler(this) {

					@Override
					public void onStart() {
						UIHelper.showLoading(ForgetPasswordActivity.this, "提交中...");
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  final JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Log.i(TAG, response.toString());
						// A stateCode of 200 means success, and the id and question from the data
						// object are passed to the next screen. Any other code shows the server
						// message in a dialog that only its close button dismisses.
						final int stateCode = response.optInt("stateCode");
						String message = response.optString("message");
						if (stateCode == 200) {
							JSONObject jsonObject = response.optJSONObject("data");
							int id = jsonObject.optInt("id");
							String question = jsonObject.optString("question");
							Intent intent = new Intent(ForgetPasswordActivity.this, ForgetPasswordActivity1.class);
							intent.putExtra("id", id);
							intent.putExtra("question", question);
							startActivity(intent);
						} else {
							AlertDialog.Builder builer = new AlertDialog.Builder(ForgetPasswordActivity.this);
							builer.setTitle("提示");
							builer.setMessage(message);
							builer.setCancelable(false);
							builer.setNegativeButton("关闭", null);
							builer.create().show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {

						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// Shows a network hint when there is no error body, otherwise the raw JSON
						// of the error body.
						Utils.showTip(ForgetPasswordActivity.this,
								errorResponse == null ? "请检查网络状态是否可用！" : errorResponse.toString());
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// onFinish closes the loading indicator after both success and failure.
						UIHelper.closeLoading();
					}

				}

		);
	}


	/**
	 * 函数说明 ：获取验证码
	 */
	private void getValidateCode(String name, String mobile) {
		RequestParams params = new RequestParams();
		params.put("name", name);
		params.put("mobile", mobile);
		// codeType 2 is sent together with the name and mobile.
		params.put("codeType", 2);
		PCApi.getValidateCode(this, params, new JsonHttpResponseHandler(this) {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {
				UIHelper.closeLoading();
				int stateCode = response.optInt("stateCode");
				String message = response.optString("message");
				// The server message is shown for every stateCode. 200 starts the countdown and
				// 205 calls onLogin(1).
				Utils.showTip(ForgetPasswordActivity.this, message);
				// 验证码发送成功
				if (stateCode == 200) {
					timerMMS();
				} else if (stateCode == 205) {
					onLogin(1);
				}

				super.onSuccess(statusCode, headers, response);
				UIHelper.closeLoading();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONObject errorResponse) {
				UIHelper.closeLoading();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onStart() {
				UIHelper.showLoading(ForgetPasswordActivity.this, "请稍后..");
				super.onStart();
			}

			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}
		});
	}

	/**
	 * 函数说明 ：验证码倒计时
	 */
	private void timerMMS() {
		// Disabling the button blocks repeat requests until the handler receives a count of 0.
		getValidateCode.setEnabled(false);

		if (timer == null) {
			timer = new Timer();
		}
		// The first tick comes after 1000 ms and then one every 1000 ms, so count runs 59 down to
		// 0 over 60 seconds. At 0 the task resets count to 60 for the next run and cancels and
		// nulls the timer, because a cancelled java.util.Timer cannot be scheduled again and the
		// next call must create a new one.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				count = count - 1;
				Message message = new Message();
				message.what = COUNT;
				message.arg1 = count;
				myHandler.sendMessage(message);
				if (count <= 0) {
					count = 60;
					timer.cancel();
					timer = null;
				}
			}
		}, 1000, 1000);
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops ticks from posting messages after the screen is gone.
		if (timer != null) {
			timer.cancel();
		}
		XYApplication.removeAvtivity(this);
	}
}
