/*
 * Lets a user who forgot their security answer submit an email address for recovery. Tapping
 * finish checks that the address is non-empty and email-shaped, then shows a full-screen
 * confirmation popup. The popup's confirm button calls forgetAnswer with the field's current text.
 * forgetAnswer posts the email through PCApi.forgetAnswer, shows the server's message, and
 * dismisses the popup when the request ends.
 */
package net.rentatix.safeDoor.activities;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;
import net.rentatix.safeDoor.views.ClearEditView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ForgetAnswerActivity extends BaseActivity {

	private ClearEditView email;
	private Button finish, confirm;
	private PopupWindow popupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_forget_answer);
		initView();
		// The finish button's clicks go to this activity's onClick.
		finish.setOnClickListener(this);
	}

	private void initView() {
		XYApplication.addActivity(this);
		title.setText(R.string.forget_Answer);
		finish = (Button) findViewById(R.id.finish);
		email = (ClearEditView) findViewById(R.id.email);
	}

	/**
	 * The confirm button inside the popup also sends its clicks to onClick.
	 */
	private void initPop(View view) {
		confirm = (Button) view.findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
	}

	private void showPopupWindow(View parent) {
		// The popup is inflated once and reused; later calls only reapply its settings and show it
		// again.
		if (popupWindow == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.pop_confirm_email, null);
			popupWindow = new PopupWindow(view,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			initPop(view);
		}
		popupWindow
				.setAnimationStyle(android.R.style.Animation_InputMethod);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set so the popup can be dismissed by outside touches and the
		// back key on older platform versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// The field is read on every click, so confirm sends whatever the field holds at that
		// moment.
		String emailVal = email.getText().toString().trim();
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.finish:
			// The empty check runs before the format check, so an empty field gets its own tip.
			if (Utils.isNullOrEmpty(emailVal)) {
				Utils.showTip(this, "请输入邮箱！");
			} else if (!Utils.isEmail(emailVal)) {
				Utils.showTip(this, "请输入正确的邮箱！");
			} else {
				showPopupWindow(finish);
			}
			break;
		case R.id.confirm:
			forgetAnswer(emailVal);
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

	private void forgetAnswer(String email) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		PCApi.forgetAnswer(this, params, new JsonHttpResponseHandler(this) {

			@Override
			public void onStart() {
				UIHelper.showLoading(ForgetAnswerActivity.this, "提交中...");
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// The server message is shown whatever stateCode it carries.
				String message = response.optString("message");
				Utils.showTip(ForgetAnswerActivity.this, message);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				// Only the JSONArray failure variant is overridden here, and its raw text is shown
				// as the tip.
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Utils.showTip(ForgetAnswerActivity.this,
						errorResponse.toString());
			}

			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				// Dismissing in onFinish closes the popup after success or failure; it exists here
				// because only its confirm button starts this request.
				popupWindow.dismiss();
				super.onFinish();
			}

		});

	}

}
