/*
 * Lets the user pick how the current door may be opened and saves the choice to the server. Each
 * radio button id in WAYS stands for way id index + 1. onCreate uses the saved way to preselect a
 * button, and on finish the checked button is turned back into a way id. On stateCode 200 the way
 * is written into the shared Device as a string. It is also returned to the caller as the int
 * extra "openDoorWayID" with RESULT_OK.
 */
package net.rentatix.safeDoor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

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
 * 设置当前门的开门方式：1指纹，2刷卡，3指纹加刷卡，4指纹或刷卡，5全部禁止；选中的方式返回给主界面
 */
public class OpenDoorWaySettingActivity extends BaseActivity {
	// 按开门方式id的顺序排列
	private static final int[] WAYS = { R.id.open_fingerprint, R.id.open_card, R.id.open_card_fingerprint,
			R.id.open_card_or_fingerprint, R.id.all_no };
	private RadioGroup openTypeRadioGroup;
	private Button finish;
	private Device device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XYApplication.addActivity(this);
		baseSetContentView(R.layout.layout_opendoor_way_setting);
		title.setText(R.string.opendoor_way);
		openTypeRadioGroup = (RadioGroup) findViewById(R.id.openTypeRadioGroup);
		finish = (Button) findViewById(R.id.finish);
		finish.setOnClickListener(this);
		if (app.devices != null && app.devices.size() > app.currentDeviceIndex) {
			device = app.devices.get(app.currentDeviceIndex);
			// The device stores the way as a string; for "3", the button WAYS[2],
			// open_card_fingerprint, is checked.
			int way = Integer.valueOf(device.getOpenDoorWayId());
			// Values outside 1 to WAYS.length leave every button unchecked.
			if (way >= 1 && way <= WAYS.length) {
				openTypeRadioGroup.check(WAYS[way - 1]);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.finish:
			int way = 0;
			for (int i = 0; i < WAYS.length; i++) {
				// getCheckedRadioButtonId gives -1 when nothing is checked; that matches no entry
				// and leaves way at 0.
				if (WAYS[i] == openTypeRadioGroup.getCheckedRadioButtonId()) {
					way = i + 1;
				}
			}
			if (way == 0) {
				Utils.showTip(this, "请选择开门方式");
			} else if (device == null) {
				Utils.showTip(this, "未找到设备！");
			} else {
				setOpenDoorType(way);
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
	 * The loading dialog opens from onStart and is closed in the success, failure and finish
	 * callbacks.
	 */
	private void setOpenDoorType(final int way) {
		RequestParams params = new RequestParams();
		params.put("deviceID", device.getId());
		params.put("openDoorWayID", way);
		PCApi.setOpenDoorType(this, params, new JsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				UIHelper.closeLoading();
				Log.i(TAG, response.toString());
				int stateCode = response.optInt("stateCode");
				Utils.showTip(OpenDoorWaySettingActivity.this, response.optString("message"));
				if (stateCode == 200) {
					// Keeps app.devices in step with what the server accepted.
					device.setOpenDoorWayId(way + "");
					Intent data = new Intent();
					// The caller reads the way as an int extra, while Device holds it as a string.
					data.putExtra("openDoorWayID", way);
					setResult(RESULT_OK, data);
					OpenDoorWaySettingActivity.this.finish();
				} else if (stateCode == 205) {
					// stateCode 205 hands over to onLogin(1); the server message has already been
					// shown.
					onLogin(1);
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				UIHelper.closeLoading();
				Utils.showTip(OpenDoorWaySettingActivity.this, "请检查网络状态是否可用！");
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onStart() {
				UIHelper.showLoading(OpenDoorWaySettingActivity.this, "提交中...");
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
