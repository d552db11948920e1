/*
 * Lets the user pick the current device's auto-close time, from 8 to 30, on a PickerView and
 * submits it for that device. autoCloseTime starts as the value of the device at
 * app.currentDeviceIndex in app.devices, and each picker selection replaces it. The finish button
 * sends it, and on a 200 reply the same device record is updated before the screen closes.
 */
package net.rentatix.safeDoor.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;
import net.rentatix.safeDoor.views.PickerView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingTimeActivity extends BaseActivity {
	private PickerView time_setting_pv;
	private Button finish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XYApplication.addActivity(this);
		baseSetContentView(R.layout.layout_setting_time);
		time_setting_pv = (PickerView) findViewById(R.id.time_setting_pv);
		finish = (Button) findViewById(R.id.finish);
		// title is inherited from BaseActivity.
		title.setText(R.string.time_setting);
		List<String> seconds = new ArrayList<String>();
		// Builds 23 two-digit labels, "08" through "30", padding values below 10 with a leading
		// zero.
		for (int i = 8; i <= 30; i++) {
			seconds.add((i < 10 ? "0" + i : "" + i));
		}

		if (app.devices != null) {
			autoCloseTime = Integer.valueOf(app.devices.get(app.currentDeviceIndex).getAutoCloseTime());
			time_setting_pv.setData(seconds);
			// The picker index is the stored value minus 8: a stored 15 selects index 7 ("15"),
			// and 8 or less selects index 0 ("08").
			time_setting_pv.setSelected(autoCloseTime - 8 > 0 ? autoCloseTime - 8 : 0);
			time_setting_pv.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				// Integer.valueOf reads a padded label such as "08" as 8.
				autoCloseTime = Integer.valueOf(text);
				}
			});
		}
		finish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.finish:
			// autoCloseTime is only seeded when devices are loaded; otherwise a toast is shown and
			// nothing is sent.
			if (app.devices != null) {
				String deviceId = app.devices.get(app.currentDeviceIndex).getId();
				getTimeSetData(deviceId, String.valueOf(autoCloseTime));
			} else {
				Toast.makeText(this, "未找到设备！", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.backbtn:
			finish();
			break;
		default:
			break;
		}
	}

	private void getTimeSetData(final String deviceId, final String autoCloseTime) {

		RequestParams params = new RequestParams();
		params.put("deviceID", deviceId);
		params.put("autoCloseTime", autoCloseTime);
		Log.i(TAG, "deviceID:" + deviceId + " autoCloseTime:" + autoCloseTime);
		PCApi.setTime(this, params, new JsonHttpResponseHandler(this) {
			@Override
			public void onFailure(int statusCode, Header[] headers,
								   Throwable throwable, JSONObject errorResponse) {
				UIHelper.closeLoading();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {
				UIHelper.closeLoading();
				Log.i(TAG, "成功返回数据：" + response.toString());
				try {
					// The reply is parsed again from its text; on a JSONException no tip is shown
					// and the screen stays open.
					JSONObject obj = new JSONObject(response.toString());
					int stateCode = obj.optInt("stateCode");
					String message = obj.optString("message");
					Utils.showTip(SettingTimeActivity.this, message);
					// On 200 the new time is stored in the local device record, so the screen
					// shows it the next time it opens; 205 calls onLogin(1) and leaves this screen
					// open.
					if (stateCode == 200) {
						app.devices.get(app.currentDeviceIndex).setAutoCloseTime(autoCloseTime);
						SettingTimeActivity.this.finish();
					} else if (stateCode == 205) {
						onLogin(1);
					}
				} catch (JSONException e) {
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onStart() {
				UIHelper.showLoading(SettingTimeActivity.this, "提交中...");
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
	 * Stays 0 when no devices are loaded, but in that case the finish button never submits it.
	 */
	private int autoCloseTime;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}
}
