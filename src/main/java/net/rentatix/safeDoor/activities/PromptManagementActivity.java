/*
 * Shows and toggles per-device notification switches for open door, doorbell, battery, door sensor
 * and dismantle alarms. initView decides which rows are visible from the current device's
 * permission ids, admin id and version. initData then fetches the five flags with getNotifyState,
 * stores them in the boolean fields, and posts message 1 so the handler redraws every switch from
 * those fields. A tap calls notifySetting for that one switch; on a 200 reply, setCheckFlag flips
 * its field and background, and the state is fetched again. The boolean fields are the shared
 * state that click handling, the handler and both replies read or write.
 */
package net.rentatix.safeDoor.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 提示管理页面
 * **/
public class PromptManagementActivity extends BaseActivity {
	/**
	 * Declared as CheckBox, but each switch is drawn with on_btn or off_btn backgrounds driven by
	 * the hint fields, and onClick reads those fields rather than the checked state.
	 */
	private CheckBox openDoorbtn, doorBellbtn, batterybtn, magnetometerbtn,
			dismantlebtn;
	private LinearLayout dianliang, chaixie, menci, opendoor, doorbell;
	/**
	 * Id of the device at app.currentDeviceIndex; it stays null when the device list is too short,
	 * and then no state is fetched.
	 */
	private String devideid;
	
	/**
	 * Message 1 repaints all five switches from the hint fields. It is sent from the
	 * getNotifyState reply once the fields are set, so the repaint runs from the main looper's
	 * queue.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				if(openDoorHint){
					openDoorbtn.setBackgroundResource(R.drawable.on_btn);
				}else{
					openDoorbtn.setBackgroundResource(R.drawable.off_btn);
				}
				if(doorBellHint){
					doorBellbtn.setBackgroundResource(R.drawable.on_btn);
				}else{
					doorBellbtn.setBackgroundResource(R.drawable.off_btn);
				}
				if(powerHint){
					batterybtn.setBackgroundResource(R.drawable.on_btn);
				}else{
					batterybtn.setBackgroundResource(R.drawable.off_btn);
				}
				if(doorSensorHint){
					magnetometerbtn.setBackgroundResource(R.drawable.on_btn);
				}else{
					magnetometerbtn.setBackgroundResource(R.drawable.off_btn);
				}
				if(dismantleHint){
					dismantlebtn.setBackgroundResource(R.drawable.on_btn);
				}else{
					dismantlebtn.setBackgroundResource(R.drawable.off_btn);
				}
			}
			super.handleMessage(msg);
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_prompt_management);
		initView();
		Log.i(TAG, "onCreate.........");
		initData();
	}

	/**
	 * A null device list shows a tip. A list no longer than currentDeviceIndex leaves devideid
	 * unchanged, so on the first call nothing is requested.
	 */
	private void initData() {
		if(app.devices!= null){
			if (app.devices.size() > app.currentDeviceIndex){
				devideid = app.devices.get(app.currentDeviceIndex).getId();
			}
			if (devideid != null) {
				getNotifyState(devideid);
			}
		}else{
			Utils.showTip(this, "没有找到设备");
		}
	}

	private void initView() {
		XYApplication.addActivity(this);
		openDoorbtn = (CheckBox) findViewById(R.id.open_door_notify);
		doorBellbtn = (CheckBox) findViewById(R.id.doorbell_notify);
		batterybtn = (CheckBox) findViewById(R.id.battery_warn_notify);
		magnetometerbtn = (CheckBox) findViewById(R.id.magnetometer_warn_notify);
		dismantlebtn = (CheckBox) findViewById(R.id.dismantle_warn_notify);
		//电量，拆械，门磁，开门记录，门铃控件
		dianliang = (LinearLayout) findViewById(R.id.battery_tip_view);
		chaixie = (LinearLayout) findViewById(R.id.dismantle_tip_view);
		menci = (LinearLayout) findViewById(R.id.magnetometer_tip_view);
		opendoor = (LinearLayout) findViewById(R.id.open_tip_view);
		doorbell = (LinearLayout) findViewById(R.id.doorbering_tip_view);
		title.setText(R.string.pro);

		openDoorbtn.setOnClickListener(this);
		doorBellbtn.setOnClickListener(this);
		batterybtn.setOnClickListener(this);
		magnetometerbtn.setOnClickListener(this);
		dismantlebtn.setOnClickListener(this);
		// Without a current device, every row keeps its layout visibility and only the listeners
		// are wired.
		if (app.devices == null || app.devices.size() <= app.currentDeviceIndex) {
			return;
		}
		String pid = app.devices.get(app.currentDeviceIndex).getPermissionId();
		double version = app.devices.get(app.currentDeviceIndex).getVersion();
		// Permission ids arrive as a comma-separated list. Each id enables one row: 1 open door, 2
		// doorbell, and, only from version 2.0, 6 battery, 7 door sensor, 8 dismantle. Example:
		// pid "1,7" at version 1.5 shows only the open-door row, while at version 2.0 it also
		// shows the door-sensor row.
		String[] ids = pid.split(",");
		if (ids != null && ids.length > 0) {
			for (int i = 0; i < ids.length; i++) {
				String id = ids[i];
				String adminId = app.devices.get(app.currentDeviceIndex)
						.getAdminId();
				// The admin test comes first in the chain: when adminId equals the user id, all
				// five rows show, minus battery, door sensor and dismantle below version 2, and
				// the id branches are skipped on every pass.
				if (Integer.valueOf(adminId) == app.userInfo.getId()) {
					opendoor.setVisibility(View.VISIBLE);
					menci.setVisibility(View.VISIBLE);
					chaixie.setVisibility(View.VISIBLE);
					doorbell.setVisibility(View.VISIBLE);
					dianliang.setVisibility(View.VISIBLE);
					if (version < 2) {
						menci.setVisibility(View.GONE);
						chaixie.setVisibility(View.GONE);
						dianliang.setVisibility(View.GONE);
					}
				} else if (id.equals("1")) {
					opendoor.setVisibility(View.VISIBLE);
				} else if (id.equals("6") && version >= 2.0) {
					dianliang.setVisibility(View.VISIBLE);
				} else if (id.equals("7") && version >= 2.0) {
					menci.setVisibility(View.VISIBLE);
				} else if (id.equals("8") && version >= 2.0) {
					chaixie.setVisibility(View.VISIBLE);
				} else if (id.equals("2")) {
					doorbell.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.open_door_notify:
			// Each switch passes its current field value; notifySetting turns it into the value
			// sent, and the field changes only when the server answers 200.
			if(openDoorHint){
				notifySetting(devideid, true, openDoorbtn);
			}else{
				notifySetting(devideid, false, openDoorbtn);
			}
			break;
		case R.id.doorbell_notify:
			if(doorBellHint){
				notifySetting(devideid, true, doorBellbtn);
			}else{
				notifySetting(devideid, false, doorBellbtn);
			}
			break;
		case R.id.battery_warn_notify:
			if(powerHint){
				notifySetting(devideid, true, batterybtn);
			}else{
				notifySetting(devideid, false, batterybtn);
			}
			break;
		case R.id.magnetometer_warn_notify:
			if(doorSensorHint){
				notifySetting(devideid, true, magnetometerbtn);
			}else{
				notifySetting(devideid, false, magnetometerbtn);
			}
			break;
		case R.id.dismantle_warn_notify:
			if(dismantleHint){
				notifySetting(devideid, true, dismantlebtn);
			}else{
				notifySetting(devideid, false, dismantlebtn);
			}
			break;
		}
	}

	private void getNotifyState(String did) {
		RequestParams params = new RequestParams();
		params.put("deviceID", did);
		PCApi.notifyStates(this, params, new JsonHttpResponseHandler(
				PromptManagementActivity.this) {

			@Override
			public void onStart() {
				UIHelper.showLoading(PromptManagementActivity.this, "");
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				UIHelper.closeLoading();
				Log.i(TAG, "" + response);
				// Only a 200 reply updates the fields. 205 calls onLogin(1), and any other code
				// shows the server message, leaving the switches as they were drawn.
				int code = response.optInt("stateCode");
				if (code == 200) {
					JSONObject object = response.optJSONObject("data");
					openDoorHint = object.optBoolean("openDoorHint");
					doorBellHint = object.optBoolean("doorBellHint");
					powerHint = object.optBoolean("powerHint");
					doorSensorHint = object.optBoolean("doorSensorHint");
					dismantleHint = object.optBoolean("dismantleHint");
					handler.sendEmptyMessage(1);
				}else if(code == 205){
					onLogin(1);
				}else {
					Utils.showTip(PromptManagementActivity.this,
							response.optString("message"));
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// Closes the loading dialog that onStart opened; this override handles the
				// string-body failure form.
				UIHelper.closeLoading();
				super.onFailure(statusCode, headers, responseString, throwable);
			}

		});
	}
	
	/**
	 * Last known server state of each notification. Each is false until the first 200 reply, and
	 * onClick reads them to choose the value to send.
	 */
	boolean openDoorHint = false;
	boolean doorBellHint = false;
	boolean doorSensorHint = false;
	boolean powerHint = false;
	boolean dismantleHint = false;
	
	/**
	 * Maps the button id to its hint field, stores the flag there, and sets the matching
	 * background; an id outside the five cases still changes the background.
	 */
	void setCheckFlag(Button button,boolean flag){
		switch (button.getId()) {
		case R.id.open_door_notify:
			openDoorHint = flag;
			break;
		case R.id.doorbell_notify:
			doorBellHint = flag;
			break;
		case R.id.battery_warn_notify:
			powerHint = flag;
			break;
		case R.id.magnetometer_warn_notify:
			doorSensorHint = flag;
			break;
		case R.id.dismantle_warn_notify:
			dismantleHint = flag;
			break;
		}
		if(flag){
			button.setBackgroundResource(R.drawable.on_btn);
		}else{
			button.setBackgroundResource(R.drawable.off_btn);
		}
	}

	/**
	 * Sends only the key for the tapped switch: 0 when check is true and 1 when it is false. For
	 * example, openDoorHint true sends openDoorHint=0. On a 200 reply the field is set to !check,
	 * flipping true to false, and initData requests the full state again.
	 */
	void notifySetting(String did, final boolean check, final Button button) {
		RequestParams params = new RequestParams();
		params.put("deviceID", did);
		switch (button.getId()) {
		case R.id.open_door_notify:
			params.put("openDoorHint", check?0:1);
			break;
		case R.id.doorbell_notify:
			params.put("doorBellHint", check?0:1);
			break;
		case R.id.battery_warn_notify:
			params.put("powerHint", check?0:1);
			break;
		case R.id.magnetometer_warn_notify:
			params.put("doorSensorHint", check?0:1);
			break;
		case R.id.dismantle_warn_notify:
			params.put("dismantleHint", check?0:1);
			break;
		}
		PCApi.notifySetting(this, params, new JsonHttpResponseHandler(
				PromptManagementActivity.this) {
			
			@Override
			public void onStart() {
				UIHelper.showLoading(PromptManagementActivity.this, "");
				super.onStart();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				UIHelper.closeLoading();
				// The server message is shown for every reply, before the code is checked.
				Utils.showTip(PromptManagementActivity.this,
						response.optString("message"));
				int code = response.optInt("stateCode");
				if (code == 200) {
					setCheckFlag(button, !check);
					initData();
				} 
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Only closes the dialog; the field and background keep their previous values.
				UIHelper.closeLoading();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}
}
