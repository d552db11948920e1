/*
 * Collects free-text feedback and submits it to the server. The finish button checks the trimmed
 * text, then getOpinonData posts it as a "content" parameter through PCApi.sendOpinon. A loading
 * dialog covers the request, and the reply's stateCode decides whether the page closes (200) or a
 * login is requested (205). The activity registers itself with XYApplication on creation and
 * removes itself on destroy.
 */
package net.rentatix.safeDoor.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈页面
 * **/
public class OpinionActivity extends BaseActivity {
	private Button finish;
	private EditText opinion_et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_opinion);
		initView();
	}

	private void initView() {
		XYApplication.addActivity(this);
		title.setText(R.string.suggest);
		opinion_et = (EditText) findViewById(R.id.opinion_et);
		finish = (Button) findViewById(R.id.finish);
		finish.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.finish:
			// Trimmed so that input made only of spaces counts as empty; empty input shows a tip
			// and sends nothing.
			String str = opinion_et.getText().toString().trim();
			if ("".equals(str)) {
				Utils.showTip(OpinionActivity.this, "请提出您宝贵的意见或建议！谢谢");
				break;
			}
			getOpinonData(str);
			break;
		case R.id.backbtn:
			finish();
			break;
		}
		// Runs after the local handling for every click, whichever branch was taken.
		super.onClick(view);
	}

	private void getOpinonData(String content) {
		RequestParams params = new RequestParams();
		params.put("content", content);
		Log.i(TAG, "content:" + content);
		PCApi.sendOpinon(this, params, new JsonHttpResponseHandler(this) {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// A null error body means no server reply, and only that case shows a toast; a
				// body from the server is only logged.
				if (errorResponse != null) {
					Log.e(TAG, "失败返回数据：" + errorResponse.toString());
				} else {
					Log.e(TAG, "请检查网络状态！");
					Toast.makeText(OpinionActivity.this, "请检查网络状态是否可用！",
							Toast.LENGTH_LONG).show();
				}
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, JSONObject arg2) {
				Log.i(TAG, "成功返回数据：" + arg2.toString());
				try {
					// Copies the reply into a new JSONObject, and reads stateCode and message with
					// opt methods, so a missing key gives a default value instead of throwing.
					JSONObject object = new JSONObject(arg2.toString());
					int state = object.optInt("stateCode");
					String tip = object.optString("message");
					Toast.makeText(OpinionActivity.this, tip, Toast.LENGTH_SHORT).show();
					// The server message is toasted for every code. 200 closes the page, 205 calls
					// onLogin(1), and any other code leaves the user on the page to try again.
					if (state == 200) {
						OpinionActivity.this.finish();
					} else if(state ==205){
						OpinionActivity.this.onLogin(1);
					}
				} catch (JSONException e) {
					Log.e(TAG, "AccessCardMessager JSON parse Error!");
				}
				super.onSuccess(arg0, arg1, arg2);
			}
			
			@Override
			public void onStart() {
				UIHelper.showLoading(OpinionActivity.this, "提交中...");
				super.onStart();
			}
			
			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}

		});
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}
}
