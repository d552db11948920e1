/*
 * Second recovery step: shows the security question received as the "question" extra and submits
 * the typed answer. A stateCode of 200 opens ForgetPasswordActivity2. The forget-answer button
 * opens ForgetAnswerActivity instead. Each screen registers with XYApplication in initView and
 * removes itself in onDestroy.
 */
package net.rentatix.safeDoor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 忘记密码页面
 *
 * 
 */
public class ForgetPasswordActivity1 extends BaseActivity {

	private Button forgetAnswer;// 忘记密保按钮
	private Button next;// 下一步按钮
	// --findViews
	private TextView question;// 设置问题
	private EditText answer;// 回答
	// --findViews

	/**
	 * 函数说明 ：初始化方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseSetContentView(R.layout.layout_forget_password1);

		initView();
		forgetAnswer.setOnClickListener(this);
		next.setOnClickListener(this);
		title.setText(R.string.forget_Password);
	}

	/**
	 * 函数说明 ：初始化控件
	 */
	private void initView() {
		XYApplication.addActivity(this);

		forgetAnswer = (Button) findViewById(R.id.forget_answer);
		question = (TextView) findViewById(R.id.question);
		answer = (EditText) findViewById(R.id.answer);
		next = (Button) findViewById(R.id.next);
		// getExtras() must be non-null, so this screen must be started with extras, as
		// ForgetPasswordActivity does.
		question.setText(getIntent().getExtras().getString("question"));

	}

	/**
	 * 函数说明 ：实现OnClickListener方法
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// The answer is read before the switch, so it is read on every click, including back.
		String answerVal=answer.getText().toString().trim();
		switch (v.getId()) {
		// An empty answer shows a tip and sends nothing.
		case R.id.next:
			if (Utils.isNullOrEmpty(answerVal)) {
				Utils.showTip(this, "请输入密保答案！");
				return;
			}
			findPasswordSecondStep(answerVal);
			break;
		case R.id.forget_answer:
			// 跳转忘记密保回答页面
			Intent intent1 = new Intent(this, ForgetAnswerActivity.class);
			startActivity(intent1);
			break;
		case R.id.backbtn:
			finish();
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}

	/**
	 * 函数说明 ：找回密码第二步，提交密保答案
	 */
	private void findPasswordSecondStep(String answer) {
		RequestParams params = new RequestParams();
		// Only the answer is sent, so the request carries no user name or id.
		params.put("answer", answer);
		PCApi.findPasswordSecondStep(this, params, new JsonHttpResponseHandler(
				this) {

				@Override
				public void onStart() {
					UIHelper.showLoading(ForgetPasswordActivity1.this, "提交中...");
					super.onStart();
				}


				@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				int stateCode=response.optInt("stateCode");
				String message=response.optString("message");
				// 200 moves to the new-password screen. Any other code shows the server message
				// and stays here.
				if (stateCode==200) {
					Intent intent2 = new Intent(ForgetPasswordActivity1.this, ForgetPasswordActivity2.class);
					startActivity(intent2);
				}else{
					Utils.showTip(ForgetPasswordActivity1.this, message);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Utils.showTip(ForgetPasswordActivity1.this, errorResponse.toString());
			}

			@Override
			public void onFinish() {
				// The loading indicator is closed here for every outcome.
				UIHelper.closeLoading();
				super.onFinish();
			}
		});

	}

}
