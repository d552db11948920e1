/*
 * Base screen for the app's activities: a title-less layout with a back button, a title and a
 * right button, plus a content container filled by baseSetContentView. Its helpers call PCApi and
 * write the replies into shared state: app.devices, app.currentDeviceIndex, app.userInfo and the
 * static content. They report back either by sending SUCCESS or NODATA to a caller's Handler or by
 * starting MainActivity. submitBindRequest logs in and then calls getRoomsDataAndEnterHome, so a
 * successful login ends on MainActivity with a fresh device list.
 */
package net.rentatix.safeDoor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.rentatix.safeDoor.MainActivity;
import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.models.Device;
import net.rentatix.safeDoor.models.UserInfo;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.SharedPreferencesTools;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity implements View.OnClickListener {
	public Button backbtn;
	public TextView title;
	public Button rightbtn;
	public String TAG;
	/**
	 * Static, so every instance shares the one created by the most recent onCreate.
	 */
	public static SharedPreferencesTools spt;
	public static XYApplication app;
	/**
	 * What codes sent to caller handlers: getAgreement sends SUCCESS, and getRoomsData sends
	 * SUCCESS on stateCode 200 and NODATA on 203.
	 */
	protected static final int SUCCESS = 0;
	protected static final int NODATA = 1;
	/**
	 * Set by getAgreement and meant to be read once its handler receives SUCCESS.
	 */
	public static String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws when the feature
		// is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		// layout_base supplies the header buttons and the R.id.content container; a subclass that
		// calls setContentView itself replaces this layout.
		setContentView(R.layout.layout_base);
		backbtn = (Button) findViewById(R.id.backbtn);
		title = (TextView) findViewById(R.id.title);
		rightbtn = (Button) findViewById(R.id.rightbtn);
		backbtn.setOnClickListener(this);
		rightbtn.setOnClickListener(this);
		app = XYApplication.getInstance();
		// Uses the runtime subclass's name, so log lines identify the concrete screen.
		TAG = this.getClass().getSimpleName();
		spt = new SharedPreferencesTools(getApplicationContext());
	}

	// 填充添加新的控件
	public void baseSetContentView(int layoutResID) {
		// Needs onCreate to have run first; the view is inflated with a null parent, so the
		// layout_* attributes on its root are not applied before it is appended.
		LinearLayout llContent = (LinearLayout) this.findViewById(R.id.content);
		View v = LayoutInflater.from(BaseActivity.this).inflate(layoutResID,
				null);
		llContent.addView(v);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * The tag travels as the "tag" extra; unBindDevice passes 1 when the server answers 205.
	 */
	public void onLogin(int tag) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("tag", tag);
		this.startActivity(intent);
	}

	// 获取使用协议
	protected void getAgreement(final Handler hander) {
		PCApi.getAgreement(this, null, new JsonHttpResponseHandler(this) {
			public void onSuccess(int statusCode,
					org.apache.http.Header[] headers, JSONObject response) {
				Log.i(TAG, response.toString());
				// SUCCESS is sent even when "data" is missing or empty, leaving content with
				// whatever it held before; the failure path sends nothing to the handler.
				JSONObject data = response.optJSONObject("data");
				if (data != null && data.length() > 0) {
					data.optString("title");
					content = data.optString("content");
				}
				hander.sendEmptyMessage(SUCCESS);
				super.onSuccess(statusCode, headers, response);
			}

			public void onFailure(int statusCode,
					org.apache.http.Header[] headers, Throwable throwable,
					org.json.JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			public void onStart() {
				super.onStart();
			}

			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}
		});
	}

	// 通过用户的id拿到该用户绑定的设备列表
	public void getRoomsDataAndEnterHome(String userID) {
		// The dialog is closed after navigation in onSuccess and in the string-body onFailure.
		UIHelper.showLoading(this, "正在初始化...");
		RequestParams params = new RequestParams();
		params.put("userID", userID);
		Log.i(TAG, "userID:" + userID);
		PCApi.getRoomList(this, params, new JsonHttpResponseHandler(this) {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				if (errorResponse != null) {
					Log.e(TAG, "失败返回数据：" + errorResponse.toString());
				} else {
					Utils.showTip(BaseActivity.this, "请检查网络状态是否可用！");
				}
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(TAG, "成功返回数据：" + response.toString());
				// 进入主界面前，把主界面的设备集合清空
				if (app.devices != null && app.devices.size() > 0) {
					app.devices.clear();
					app.devices = null;
				}

				try {
					// The reply is re-parsed from its text. Only stateCode 200 fills devices and
					// 203 nulls them; any other code leaves the list as reset above.
					JSONObject json = new JSONObject(response.toString());
					int stateCode = json.optInt("stateCode");

					if (stateCode == 200) {
						List<Device> devices = new ArrayList<Device>();
						JSONArray array = json.optJSONArray("data");
						// A 200 reply needs a "data" array whose elements are JSON objects,
						// because the cast requires that and array.length() is called without a
						// null check.
						for (int i = 0; i < array.length(); i++) {

							Device device = new Device();
							JSONObject obgect = (JSONObject) array.get(i);
							// 取出相关数据
							int id = obgect.optInt("id");
							String sn = obgect.optString("sn");
							int openDoorWayID = obgect.optInt("openDoorWayID");
							int adminID = obgect.optInt("adminID");
							String isfortify = obgect.optString("isfortify");
							obgect.optString("isLock");
							String name = obgect.optString("name");
							int autoCloseTime = obgect
									.optInt("autoCloseTime");
							int alarmTime = obgect.optInt("alarmTime");
							obgect.optString("roleID");
							// optDouble yields NaN when "version" is absent.
							double version = obgect.optDouble("version");
							String videoServerAddress = obgect
									.optString("serverAddress");
							String emergencyNum = obgect
									.optString("emergencyNumber");
							String permissionId=obgect.optString("permissionID");

							// Numeric fields become strings. optInt returns 0 for a missing key,
							// so a device without "adminID" gets the admin id "0".
							device.setId(id + "");
							device.setSn(sn);
							device.setOpenDoorWayId(openDoorWayID + "");
							device.setAdminId(adminID + "");
							device.setIsfortify(isfortify);
							device.setName(name);
							device.setAlarmTime(alarmTime+"");
							device.setAutoCloseTime(autoCloseTime+"");
							device.setPermissionId(permissionId);
							device.setVersion(version);
							device.setVideoServerAddress(videoServerAddress);
							device.setPhone(emergencyNum);
							devices.add(device);
						}
						// The index is reset to 0 so it points at the first entry of the new list.
						app.currentDeviceIndex = 0;
						app.devices = devices;
					}
					if (stateCode == 203) {
						app.devices = null;
					}
                  // MainActivity opens after any reply that parses, including 203 where devices is
                  // null.
                  startActivity(new Intent(BaseActivity.this, MainActivity.class));
					UIHelper.closeLoading();
				} catch (JSONException e) {
					Log.e(TAG, "Rooms JSON parse Error!");
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				UIHelper.closeLoading();
				super.onFailure(statusCode, headers, responseString, throwable);
			}

		});
	}
	
	//只获取设备列表
	public void getRoomsData(String userID,final Handler hander) {
		// Does the same parsing as getRoomsDataAndEnterHome, but shows no dialog and starts no
		// screen. The result is reported only through hander: SUCCESS on 200, NODATA on 203, and
		// nothing for other codes or failures.
		RequestParams params = new RequestParams();
		params.put("userID", userID);
		PCApi.getRoomList(this, params, new JsonHttpResponseHandler(this) {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				if (errorResponse != null) {
					Log.e(TAG, "失败返回数据：" + errorResponse.toString());
				} else {
					Utils.showTip(BaseActivity.this, "请检查网络状态是否可用！");
				}
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(TAG, "成功返回数据：" + response.toString());
				// 把设备集合清空
				if (app.devices != null && app.devices.size() > 0) {
					app.devices.clear();
					app.devices = null;
				}
				try {
					JSONObject json = new JSONObject(response.toString());
					int stateCode = json.optInt("stateCode");

					if (stateCode == 200) {
						List<Device> devices = new ArrayList<Device>();
						JSONArray array = json.optJSONArray("data");
						for (int i = 0; i < array.length(); i++) {

							Device device = new Device();
							JSONObject obgect = (JSONObject) array.get(i);
							// 取出相关数据
							int id = obgect.optInt("id");
							String sn = obgect.optString("sn");
							int openDoorWayID = obgect.optInt("openDoorWayID");
							int adminID = obgect.optInt("adminID");
							String isfortify = obgect.optString("isfortify");
							obgect.optString("isLock");
							String name = obgect.optString("name");
							int autoCloseTime = obgect
									.optInt("autoCloseTime");
							int alarmTime = obgect.optInt("alarmTime");
							obgect.optString("roleID");
							double version = obgect.optDouble("version");
							String videoServerAddress = obgect
									.optString("serverAddress");
							String emergencyNum = obgect
									.optString("emergencyNumber");
						String permissionId=obgect.optString("permissionID");

							device.setId(id + "");
							device.setSn(sn);
							device.setOpenDoorWayId(openDoorWayID + "");
							device.setAdminId(adminID + "");
							device.setIsfortify(isfortify);
							device.setName(name);
							device.setAlarmTime(alarmTime+"");
							device.setAutoCloseTime(autoCloseTime+"");
							device.setPermissionId(permissionId);
							device.setVersion(version);
							device.setVideoServerAddress(videoServerAddress);
							device.setPhone(emergencyNum);
							devices.add(device);
						}
						app.currentDeviceIndex = 0;
						app.devices = devices;
						// Sent after app.devices is assigned, so the handler sees the new list.
						hander.sendEmptyMessage(SUCCESS);
					}
					if (stateCode == 203) {
						app.devices = null;
						hander.sendEmptyMessage(NODATA);
					}
				} catch (JSONException e) {
					Log.e(TAG, "Rooms JSON parse Error!");
				}
				super.onSuccess(statusCode, headers, response);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}
		});
	}

	// 带绑定验证码登录：成功后同登录，进入主界面并关闭验证码界面
	public void submitBindRequest(Map params, int tag) {
		RequestParams rp = new RequestParams();
		// Keys of the raw Map must be Strings because of the cast.
		for (Object key : params.keySet()) {
			rp.put((String) key, params.get(key));
		}
		PCApi.login(this, rp, new JsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				UIHelper.closeLoading();
				// On 200 the user is marked logged in and a UserInfo is built from "data". A
				// "finishActivity" broadcast is sent, then the device list is loaded, which ends
				// on MainActivity. Other codes show the server's message.
				if (response.optInt("stateCode") == 200) {
					XYApplication.isLogin = true;
					JSONObject obj = response.optJSONObject("data");
					UserInfo userinfo = new UserInfo();
					userinfo.setId(obj.optInt("id"));
					userinfo.setName(obj.optString("name"));
					userinfo.setRoles(obj.optString("roles"));
					userinfo.setHeadImg(obj.optString("faceImg"));
					userinfo.setUnread(obj.optInt("unread"));
					app.userInfo = userinfo;
					sendBroadcast(new Intent("finishActivity"));
					getRoomsDataAndEnterHome(userinfo.getId() + "");
				} else {
					Utils.showTip(BaseActivity.this, response.optString("message"));
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Utils.showTip(BaseActivity.this, "连接超时，请稍候再试");
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}
		});
	}

	// 选择设备：设为当前设备并进入主界面
	public void selectDevice(int index) {
		// The index must be a valid position in app.devices; it is stored without a range check
		// before MainActivity starts.
		app.currentDeviceIndex = index;
		startActivity(new Intent(this, MainActivity.class));
	}

}
