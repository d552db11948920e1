/*
 * Adds a fingerprint entry with a nickname, or renames an existing one, on the current door
 * device. The boolean extra "isUpdate" picks the title, button text and hint. When the
 * serializable "finger" extra is present, it supplies the fingerprint id and current nickname. On
 * finish the nickname is checked and a request goes to addFingerSprings or updateFingerSprings.
 * Both requests share the callback built by handler(), which differs only in its loading text. A
 * stateCode of 200 returns RESULT_OK to the caller and closes the screen.
 */
package net.rentatix.safeDoor.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.models.FingerSpring;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 添加或修改指纹备注
 */
public class AddOrUpdateFingerprintActivity extends BaseActivity {

	private String deviceid;
	private EditText nickName;
	private Button finish;
	private TextView hint;
	private boolean isUpdate;
	/**
	 * Id of the fingerprint being renamed, taken from the "finger" extra; it stays 0 if that extra
	 * is absent.
	 */
	private int fingerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_add_or_update_fingerprint);
		XYApplication.addActivity(this);
		nickName = (EditText) findViewById(R.id.nickname);
		hint = (TextView) findViewById(R.id.add_update_hint);
		finish = (Button) findViewById(R.id.finish);
		finish.setOnClickListener(this);

		if (app.devices != null && app.devices.size() > app.currentDeviceIndex) {
			deviceid = app.devices.get(app.currentDeviceIndex).getId();
		}
		isUpdate = getIntent().getBooleanExtra("isUpdate", false);
		if (isUpdate) {
			title.setText(R.string.update_fingerprint);
			finish.setText(R.string.finish);
			hint.setText(R.string.update_hint);
		} else {
			title.setText(R.string.add_fingerprint);
			finish.setText(R.string.start_input_fingerprint);
			hint.setText(R.string.add_fingerprint_hint);
		}
		FingerSpring fs = (FingerSpring) getIntent().getSerializableExtra("finger");
		if (fs != null) {
			fingerId = fs.id;
			// A null nickname becomes an empty field rather than the text "null".
			nickName.setText(fs.fingerprintNick == null ? "" : fs.fingerprintNick);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.finish:
			String nick = nickName.getText().toString().trim();
			if (Utils.isNullOrEmpty(nick)) {
				Utils.showTip(this, "请输入备注");
				return;
			}
			// Length is counted after trimming, so "  abc  " passes as 3 characters; 11 or more
			// characters are rejected.
			if (nick.length() > 10) {
				Utils.showTip(this, "备注长度在1-10个字符之间！");
				return;
			}
			RequestParams params = new RequestParams();
			params.put("deviceID", deviceid);
			params.put("fingerprintNick", nick);
			if (isUpdate) {
				// Only the update call carries fingerID; the add call sends just the device id and
				// nickname.
				params.put("fingerID", fingerId);
				PCApi.updateFingerSprings(this, params, handler("提交中..."));
			} else {
				PCApi.addFingerSprings(this, params, handler("正在添加..."));
			}
			break;
		case R.id.backbtn:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The loading dialog opens in onStart and is closed only in onFinish, which covers both the
	 * success and the failure path.
	 */
	private JsonHttpResponseHandler handler(final String loading) {
		return new JsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Utils.showTip(AddOrUpdateFingerprintActivity.this, response.optString("message"));
				int code = response.optInt("stateCode");
				if (code == 200) {
					setResult(RESULT_OK);
					AddOrUpdateFingerprintActivity.this.finish();
				} else if (code == 205) {
					onLogin(1);
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// The network tip is shown only when no JSON error body came back; otherwise the
				// base handler is left to deal with it.
				if (errorResponse == null) {
					Utils.showTip(AddOrUpdateFingerprintActivity.this, "请检查网络状态是否可用！");
				}
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onStart() {
				UIHelper.showLoading(AddOrUpdateFingerprintActivity.this, loading);
				super.onStart();
			}

			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}

}
