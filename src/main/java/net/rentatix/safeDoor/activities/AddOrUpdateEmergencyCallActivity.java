/*
 * Lets the user set or change the emergency phone number of the currently selected door device.
 * onCreate takes the device from the shared app.devices list at app.currentDeviceIndex and
 * pre-fills its phone number. The finish button checks the input, and setEmergencyCall posts it to
 * the server. A loading dialog opens in the request's onStart and closes in every later callback.
 * On stateCode 200 the new number is written back into the shared Device object and the screen
 * closes.
 */
package net.rentatix.safeDoor.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.models.Device;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 设置当前门的紧急电话，主界面的紧急呼叫拨打这个号码
 */
public class AddOrUpdateEmergencyCallActivity extends BaseActivity {
	private EditText emergency_call_num;
	private Button finish;
	private Device device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XYApplication.addActivity(this);
		baseSetContentView(R.layout.layout_add_or_update_emergency_call);
		emergency_call_num = (EditText) findViewById(R.id.emergency_call_num);
		finish = (Button) findViewById(R.id.finish);
		finish.setOnClickListener(this);
		// The size check keeps get() in range; with no devices loaded, device stays null and the
		// finish button only shows a tip.
		if (app.devices != null && app.devices.size() > app.currentDeviceIndex) {
			device = app.devices.get(app.currentDeviceIndex);
		}
		String phone = device == null ? null : device.getPhone();
		// An empty or missing phone picks the "add" title; otherwise the title becomes "modify"
		// and the current number is put in the field.
		if (Utils.isNullOrEmpty(phone)) {
			title.setText(R.string.add_emergency_call);
		} else {
			title.setText(R.string.modify_emergency_call);
			emergency_call_num.setText(phone);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.finish:
			// Trimmed so that input made only of spaces counts as empty.
			String num = emergency_call_num.getText().toString().trim();
			if (Utils.isNullOrEmpty(num)) {
				Utils.showTip(this, "请输入紧急电话号码");
			} else if (device == null) {
				Utils.showTip(this, "未找到设备！");
			} else {
				setEmergencyCall(num);
			}
			break;
		case R.id.backbtn:
			finish();
			break;
		default:
			break;
		}
	}

	private void setEmergencyCall(final String num) {
		RequestParams params = new RequestParams();
		params.put("deviceID", device.getId());
		params.put("emergencyNumber", num);
		PCApi.setEmergencyCall(this, params, new JsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				UIHelper.closeLoading();
				Log.i(TAG, response.toString());
				int stateCode = response.optInt("stateCode");
				Utils.showTip(AddOrUpdateEmergencyCallActivity.this, response.optString("message"));
				if (stateCode == 200) {
					// Updating the shared Device in place keeps app.devices in step with what the
					// server accepted.
					device.setPhone(num);
					AddOrUpdateEmergencyCallActivity.this.finish();
				} else if (stateCode == 205) {
					// stateCode 205 hands over to onLogin(1); the server message has already been
					// shown for every stateCode.
					onLogin(1);
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				UIHelper.closeLoading();
				Utils.showTip(AddOrUpdateEmergencyCallActivity.this, "请检查网络状态是否可用！");
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onStart() {
				UIHelper.showLoading(AddOrUpdateEmergencyCallActivity.this, "提交中...");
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
