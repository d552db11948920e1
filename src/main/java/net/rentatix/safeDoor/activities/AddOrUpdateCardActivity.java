/*
 * Adds a new access card or renames an existing one for the currently selected device. initView
 * takes the device id from app.devices at app.currentDeviceIndex, uses the "isUpdate" extra to
 * pick title, button and hint texts, and prefills the nickname from an "accessCard" extra whose id
 * becomes cardId. The finish button validates the nickname and calls addAccessCardData or
 * updateCard. Both post through PCApi with a loading dialog, and on stateCode 200 set RESULT_OK
 * and finish, while 205 calls onLogin(1).
 */
package net.rentatix.safeDoor.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.models.AccessCard;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

public class AddOrUpdateCardActivity extends BaseActivity {

	/**
	 * Stays null when the device index is out of range, and is then sent as such with either
	 * request.
	 */
	private String deviceid;
	private EditText nickName;
	private Button finish;
	private TextView hint;
	private boolean isUpdate;
	/**
	 * Set only from the accessCard extra; updateCard is its only user.
	 */
	private String cardId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_add_or_update_card);

		initView();
	}

	private void initView() {
		XYApplication.addActivity(this);
		nickName = (EditText) findViewById(R.id.nickname);
		hint = (TextView) findViewById(R.id.add_update_hint);
		finish = (Button) findViewById(R.id.finish);

		finish.setOnClickListener(this);

		// Bounds guard. Example: with 2 devices, index 2 fails the check and deviceid stays null.
		if (app.devices != null && app.devices.size() > app.currentDeviceIndex) {
			deviceid = app.devices.get(app.currentDeviceIndex).getId();
		}

		// A missing "isUpdate" extra means add mode.
		isUpdate = getIntent().getBooleanExtra("isUpdate", false);
		
		if (isUpdate) {
			title.setText(R.string.update_card);
			finish.setText(R.string.finish);
			hint.setText(R.string.update_hint);
		} else {
			title.setText(R.string.add_card);
			finish.setText(R.string.start_input_card);
			hint.setText(R.string.add_card_hint);
		}
		
		// The card extra is read whether or not isUpdate is set, so add mode can also start with a
		// prefilled nickname.
		AccessCard ac = (AccessCard) getIntent().getSerializableExtra("accessCard");
		if (ac != null) {
			cardId = ac.getId();
			String fname = ac.getKeyNick();
			// A null nickname is shown as an empty field.
			nickName.setText(fname == null ? "" : fname);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
			case R.id.finish:
				String cardName = nickName.getText().toString().trim();
				if (Utils.isNullOrEmpty(cardName)) {
					Utils.showTip(this, "请输入备注");
					return;
				}
				// The limit counts characters of the trimmed text. Example: "门卡" (length 2)
				// passes, while an 11-character name is rejected with the tip.
				if(cardName.length()>10){
					Utils.showTip(this, "备注长度在1-10个字符之间！");
					return;
				}
				
				if (isUpdate) {
					updateCard(deviceid, cardId, cardName);
				} else {
					addAccessCardData(deviceid, cardName);
				}
				break;

			case R.id.backbtn:
				finish();
				break;

			default:
				break;
		}
	}

	// 添加门卡
	private void addAccessCardData(String deviceId, final String cardNick) {
		RequestParams params = new RequestParams();
		params.put("deviceID", deviceId);
		params.put("keyNick", cardNick);

		PCApi.addDoorCard(this, params, new JsonHttpResponseHandler(AddOrUpdateCardActivity.this) {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// The JSON failure path closes the dialog at once, ahead of onFinish, which closes
				// it again.
				UIHelper.closeLoading();
				if (errorResponse != null) {
					Log.e(TAG, ("失败返回数据：" + errorResponse.toString()));
				} else {
					Log.e(TAG, "请检查网络状态！");
					Toast.makeText(AddOrUpdateCardActivity.this, "请检查网络状态是否可用！", Toast.LENGTH_LONG).show();
				}
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The server message is shown for any stateCode before the code decides whether to
				// finish.
				Utils.showTip(AddOrUpdateCardActivity.this, response.optString("message"));
				int code = response.optInt("stateCode");

				if (code == 200) {
					AddOrUpdateCardActivity.this.setResult(RESULT_OK);
					AddOrUpdateCardActivity.this.finish();
				} else if (code == 205) {
					onLogin(1);
				}
				super.onSuccess(statusCode, headers, response);
			}
			
			@Override
			public void onStart() {
				UIHelper.showLoading(AddOrUpdateCardActivity.this, "正在添加...");
				super.onStart();
			}
			
			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}
			
			// This overload receives a failure whose body arrived as a raw string rather than
			// JSON; it also closes the dialog.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				UIHelper.closeLoading();
				super.onFailure(statusCode, headers, responseString, throwable);
			}
		});
	}

	// 更新门卡
	private void updateCard(String deviceId, String cardId, String cardNick) {
		RequestParams params = new RequestParams();
		params.put("deviceID", deviceId);
		// keyID names the card being renamed; it is null when no accessCard extra was passed.
		params.put("keyID", cardId);
		params.put("keyNick", cardNick);

		PCApi.updateCardNick(AddOrUpdateCardActivity.this, params, new JsonHttpResponseHandler(
				AddOrUpdateCardActivity.this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The dialog is closed here on success as well as in onFinish.
				UIHelper.closeLoading();
				Utils.showTip(AddOrUpdateCardActivity.this, response.optString("message"));

				// stateCode is read twice; both reads give the same value, 0 when the key is
				// missing, which matches neither branch.
				if (response.optInt("stateCode") == 200) {
					AddOrUpdateCardActivity.this.setResult(RESULT_OK);
					AddOrUpdateCardActivity.this.finish();
				} else if (response.optInt("stateCode") == 205) {
					onLogin(1);
				}
				super.onSuccess(statusCode, headers, response);
			}
			
			@Override
			public void onStart() {
				UIHelper.showLoading(AddOrUpdateCardActivity.this, "提交中...");
				super.onStart();
			}
			
			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				UIHelper.closeLoading();
				super.onFailure(statusCode, headers, responseString, throwable);
			}

		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}

}
