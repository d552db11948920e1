/*
 * Lets the user choose one of the application's devices and submit a new nickname for it to the
 * server. onCreate preselects the application's current device. Tapping the chooser builds a fresh
 * popup that lists app.devices with single selection, and picking a row records that device's
 * index and id. The finish button checks the typed nickname and posts it. On stateCode 200 the
 * in-memory device name is updated and the screen closes; on 205 the login flow starts. The window
 * dims while the popup is open and is restored when it is dismissed.
 */
package net.rentatix.safeDoor.activities;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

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
 * 设备管理
 */
public class DeviceManagementActivity extends BaseActivity implements PopupWindow.OnDismissListener {
	/**
	 * Starts as the layout's list in onCreate and is reassigned to the popup's list in initPop, so
	 * the adapter is always attached to the popup list.
	 */
	private ListView listView;
	private ListAdapter adapter;
	/**
	 * Maps list position to checked state, with keys 0 to devices.size()-1; it is rebuilt each
	 * time the popup opens.
	 */
	private Map<Integer, Boolean> isSelected;
	private PopupWindow PopUpdateDoor;
	private TextView choose_door_nick;
	private TextView nickname;
	/**
	 * Id sent in the update request; every assignment keeps it equal to currentChooseDeviceId.
	 */
	private String deviceId;
	private Button finish;

	/**
	 * Index into app.devices whose local name is overwritten when the update succeeds.
	 */
	private int currentChooseDeviceIndex;
	private String currentChooseDeviceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XYApplication.addActivity(this);
		baseSetContentView(R.layout.layout_door_management);
		choose_door_nick = (TextView) findViewById(R.id.choose_door_nick);
		nickname = (TextView) findViewById(R.id.nickname);
		listView = (ListView) findViewById(R.id.lv_door_list);
		// Needs app.devices to be non-empty and currentDeviceIndex to be in range, otherwise get
		// throws here.
		choose_door_nick.setText(app.devices.get(app.currentDeviceIndex).getName());
		currentChooseDeviceId = app.devices.get(app.currentDeviceIndex).getId();
		currentChooseDeviceIndex = app.currentDeviceIndex;
		deviceId = currentChooseDeviceId;
		finish = (Button) findViewById(R.id.finish);
		title.setText(R.string.modify_door);
		choose_door_nick.setOnClickListener(this);
		finish.setOnClickListener(this);
	}

	/**
	 * Runs on every chooser tap, so each showing gets a new PopupWindow, adapter and selection
	 * map.
	 */
	private void initPop() {
		View view = LayoutInflater.from(this).inflate(R.layout.pop_update_door_nick, null);
		PopUpdateDoor = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		PopUpdateDoor.setFocusable(true);
		// A non-null background lets an outside touch dismiss the popup, which in turn fires
		// onDismiss.
		PopUpdateDoor.setBackgroundDrawable(new BitmapDrawable());
		PopUpdateDoor.setOnDismissListener(this);
		listView = (ListView) view.findViewById(R.id.lv_door_list);
		initNickList();
	}

	@SuppressLint("UseSparseArrays")
	private void initNickList() {
		if (isSelected != null) {
			isSelected = null;
		}
		// For three devices this yields {0:false, 1:false, 2:false}.
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < app.devices.size(); i++) {
			isSelected.put(i, false);
		}
		adapter = new ListAdapter();
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter.notifyDataSetChanged();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles the tapped row: an already-checked row becomes false and any other
				// becomes true. All rows are then cleared, so at most one entry is true.
				boolean res = false;
				if (isSelected.get(position)) {
					res = false;
				} else {
					res = true;
				}
				for (Integer key : isSelected.keySet()) {
					isSelected.put(key, false);
				}
				isSelected.put(position, res);
				adapter.notifyDataSetChanged();
				// Dismissing fires onDismiss, which restores the window alpha before the chosen
				// device is recorded below.
				PopUpdateDoor.dismiss();
				choose_door_nick.setText(app.devices.get(position).getName());
				deviceId = app.devices.get(position).getId();
				currentChooseDeviceIndex = position;
				currentChooseDeviceId = app.devices.get(position).getId();
			}
		});
	}

	@Override
	public void onDismiss() {
		setAlphaOfBackground(1.0f);
	}

	/**
	 * 设置 背景Alpha值
	 */
	private void setAlphaOfBackground(Float val) {
		// The alpha applies to the whole activity window behind the popup.
		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.alpha = val;
		getWindow().setAttributes(lay);
	}

	/**
	 * 显示pop
	 */
	private void showPopWindow() {
		PopUpdateDoor.setAnimationStyle(R.style.update_door_popwin_anim_style);
		PopUpdateDoor.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Centred on parent_view, which must exist in the activity layout.
		PopUpdateDoor.showAtLocation((View) findViewById(R.id.parent_view), Gravity.CENTER, 0, 0);
		setAlphaOfBackground(0.7f);// 设置屏幕透明
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.finish:
			if (app.devices.size() > 0) {
				String deviceNick = nickname.getText().toString();
				if ("".equals(deviceNick.trim())) {
					Utils.showTip(this, "修改备注信息不能为空！");
				} else if (deviceNick.length() > 10) {
					Utils.showTip(this, "备注长度在1-10个字符之间！");
				} else {
					updateDoorNick(deviceId, deviceNick);
				}
			} else {
				Utils.showTip(this, "没有更多设备");
			}
			break;
		case R.id.choose_door_nick:
			if (app.devices.size() > 0) {
				initPop();
				showPopWindow();
			} else {
				Utils.showTip(this, "没有更多设备！");
			}
			break;
		case R.id.backbtn:
			finish();
			break;
		}
	}

	/**
	 * 更新设备昵称
	 */
	private void updateDoorNick(String deviceId, final String deviceNick) {
		UIHelper.showLoading(this, "提交中..");
		RequestParams params = new RequestParams();
		Log.i(TAG, "------------deviceId-------" + deviceId);
		params.put("deviceID", deviceId);
		params.put("name", deviceNick);
		// The loading dialog shown above may be shown again by onStart and is closed in onFailure,
		// onSuccess and onFinish.
		PCApi.updateDeviceNick(this, params, new JsonHttpResponseHandler(DeviceManagementActivity.this) {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				UIHelper.closeLoading();
				if (errorResponse != null) {
					Log.e(TAG, "失败返回数据：" + errorResponse.toString());
				} else {
					Log.e(TAG, "请检查网络状态！");
					Toast.makeText(DeviceManagementActivity.this, "请检查网络状态是否可用！", Toast.LENGTH_LONG).show();
				}
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				UIHelper.closeLoading();
				Log.i(TAG, "成功返回数据：" + response.toString());
				try {
					JSONObject obj = new JSONObject(response.toString());
					int stateCode = obj.optInt("stateCode");
					String message = obj.optString("message");
					// The server message is shown whatever the stateCode is.
					Utils.showTip(DeviceManagementActivity.this, message);
					// 200 means success: the cached device list is renamed so other screens show
					// the new nickname. 205 sends the user through onLogin(1).
					if (stateCode == 200) {
						app.devices.get(currentChooseDeviceIndex).setName(deviceNick);
						DeviceManagementActivity.this.finish();
					} else if (stateCode == 205) {
						onLogin(1);
					}
				} catch (JSONException e) {
					Log.e(TAG, "AccessCardMessager JSON parse Error!");
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onStart() {
				UIHelper.showLoading(DeviceManagementActivity.this, "加载中...");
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

	class ViewHolder {
		CheckBox checkBox;
		TextView tv_name;
	}

	class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return app.devices.size();
		}

		@Override
		public Object getItem(int position) {
			return app.devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, and the click handler uses position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(DeviceManagementActivity.this).inflate(R.layout.out_list_item,
						null);

				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_name.setText(app.devices.get(position).getName());
			// Checked state comes from isSelected, then is forced on for the device whose id
			// matches currentChooseDeviceId, so the current device shows as checked even before a
			// tap.
			holder.checkBox.setChecked(isSelected.get(position));
			if (currentChooseDeviceId == app.devices.get(position).getId()) {
				holder.checkBox.setChecked(true);
			}

			return convertView;
		}

	}

}
