/*
 * Runs the main lock screen, built around a rotary switch: dragging it to between -90 and -80
 * degrees sends an open-door request, and on success it turns back to 0 over the device's
 * auto-close time. While the screen is resumed, handler2 asks the server for the door magnet state
 * about once a second, with each reply scheduling the next request. All state comes from the
 * shared app.devices list and app.currentDeviceIndex. Choosing another device reruns
 * checkPermission and initSwitch, so the visible features, labels and switch position follow the
 * selected device. Popups for device choice, management, avatar and user switching dim the window
 * while shown, and onDismiss restores it.
 */
package net.rentatix.safeDoor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import net.rentatix.safeDoor.activities.AboutActivity;
import net.rentatix.safeDoor.activities.ActivationActivity;
import net.rentatix.safeDoor.activities.AddOrUpdateEmergencyCallActivity;
import net.rentatix.safeDoor.activities.BaseActivity;
import net.rentatix.safeDoor.activities.BindDeviceManagementActivity;
import net.rentatix.safeDoor.activities.CardManagementActivity;
import net.rentatix.safeDoor.activities.ClipActivity;
import net.rentatix.safeDoor.activities.DeviceManagementActivity;
import net.rentatix.safeDoor.activities.DoorRingActivity;
import net.rentatix.safeDoor.activities.FingerManagementActivity;
import net.rentatix.safeDoor.activities.OpenDoorWaySettingActivity;
import net.rentatix.safeDoor.activities.PromptManagementActivity;
import net.rentatix.safeDoor.activities.RecordActivity;
import net.rentatix.safeDoor.activities.SettingTimeActivity;
import net.rentatix.safeDoor.activities.SuggestActivity;
import net.rentatix.safeDoor.activities.UpdatePasswordActivity;
import net.rentatix.safeDoor.activities.UserManagementActivity;
import net.rentatix.safeDoor.activities.VideoMonitorActivity;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.receiver.MyReceiver;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;
import net.rentatix.safeDoor.views.RoundImageView;
import net.rentatix.safeDoor.views.SlidingMenu;
import net.rentatix.safeDoor.views.TouchRoateImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 实现的主要功能： 1.当有多设备的时候，选择设备 ；2.根据不同的权限来控制相关功能呈现给用户；
 * 3.下拉菜单呈现给用户。比如在设备管理，用户管理，密码管理模块添加相应的密码与卡和指纹信息 4.切换头像 5.意见反馈
 * 6.激活设备
 */
@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class MainActivity extends BaseActivity implements OnClickListener,
		OnDismissListener {
	// Side-menu entries handled in onClick only open their screens while this menu is open.
	private SlidingMenu mSlide;
	private TouchRoateImageView rotatView;
	private RelativeLayout main, hint, record, change_password, activate,
			top_title_rv, about_us, setting_emergency_mobile, opinion,
			install_device;
	private Button setting_opendoor_way, fortify, choose_device, rightbtn,
			video, divide_btn;
	private PopupWindow popWindowChooseDevice, popWindowManage;
	private PopupWindow popWindowChangeHeadAndChangeUser, popWindowChangeHead;
	private LinearLayout cancel;
	private RoundImageView head;
	private TextView username;
	private TextView call, change_head, change_user, photograph, albums;
	private String[] deviceNick;
	private ImageView open, open_line, menci_status;
	private TextView fortify_tv, video_tv;
	// Drives the switch countdown; it is created lazily in initSwitch or replaced after a
	// successful open, and it is cleared in onDestroy.
	Handler handler;
	// The countdown step currently posted on handler; it is removed and rebuilt whenever
	// initSwitch finds the device still open.
	Runnable runnable;
	// Stays 0 until checkPermission reads it from the device, and 0 matches no case in
	// initOpendoorWay, so the button keeps its layout text until then.
	private int openDoorWayId;
	private RelativeLayout fingerprint_management, card_management,
			users_management, doorbell_setting, time_setting, modify_door;

	// Request codes for onActivityResult; 3 stays apart from the photo codes 0 to 2 so each result
	// reaches the right case.
	private static final int SETTING_OPENDOOR_WAY = 3;
	protected static final int PHOTOTAKE = 0; // 拍照
	protected static final int PHOTOZOOM = 1; // 相册
	private static final int IMAGE_COMPLETE = 2; // 结果
	// Message codes for handler2; OTHER has no case, so sending it just ends the polling loop.
	protected static final int OPEN = 4;
	protected static final int CLOSE = 5;
	protected static final int OTHER = 6;
	protected static final int GETSTATUS = 7;
	// Mirrors the current device's "true"/"false" fortify string and flips only after the server
	// confirms with stateCode 200.
	private boolean isfortify;

	// True from onPause until the next onResume; while set, a pending GETSTATUS message sends no
	// request, which ends the polling loop.
	private boolean lock;
	// Runs on the main thread and applies magnet states to menci_status; GETSTATUS is the entry
	// point of the once-a-second polling loop.
	private Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case OPEN:
				menci_status.setBackgroundResource(R.drawable.lock_on2);
				break;
			case CLOSE:
				menci_status.setBackgroundResource(R.drawable.lock_off);
				break;
			case GETSTATUS:
				if (!lock) {
					// With no devices nothing is requested and nothing re-posts GETSTATUS, so
					// polling stays stopped until onResume sends it again.
					if (app.devices != null && app.devices.size() > 0) {
						String deviceId = app.devices.get(
								app.currentDeviceIndex).getId();
						getMenciStatus(deviceId);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	// Path of the head image shown, loaded from preferences in setHeadImg or taken from
	// ClipActivity's result.
	private String temppath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run first because it finds the views and builds the popups that initSwitch
		// and checkPermission touch; initPhotoPath sets photoSavePath before the camera button can
		// be tapped.
		setContentView(R.layout.activity_main);
		initView();
		initSwitch();
		initPhotoPath();
		checkPermission();
		checkDeviceNet();

	}

	private void checkDeviceNet() {
	}

	// Requests the doorMagnet value (type 1) for one device; the callbacks feed handler2, which
	// keeps the loop going.
	private void getMenciStatus(String deviceId) {
		RequestParams params = new RequestParams();
		params.put("deviceID", deviceId);
		params.put("type", 1);
		params.put("name", "doorMagnet");
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(TAG, response.toString());
				// A data of 1 shows lock_on2 and 0 shows lock_off; any other value leaves the icon
				// unchanged, but the next poll is still scheduled.
				int status = response.optInt("data");
				if (status == 1) {
					handler2.sendEmptyMessage(OPEN);
				} else if (status == 0) {
					handler2.sendEmptyMessage(CLOSE);
				}
				// Only the success path re-arms the poll; a failure sends OTHER, so polling stops
				// until the next onResume.
				Message msg = Message.obtain();
				msg.what = GETSTATUS;
				handler2.sendMessageDelayed(msg, 1000);
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Log.i(TAG, "onFailure");
				Utils.showTip(MainActivity.this, "门磁状态获取超时");
				super.onFailure(statusCode, headers, throwable, errorResponse);
				handler2.sendEmptyMessage(OTHER);
			}

			@Override
			public void onFinish() {
				Log.i(TAG, "onFinish");
				super.onFinish();
			}
		};
		PCApi.getMenciStatus(this, params, handler);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		// Checked here as well as in initView because onResume runs on every return to this
		// screen, not only on creation.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			boolean clearPushCount = bundle.getBoolean("clearDoorbellCount");
			if (clearPushCount) {
				MyReceiver.doorBellCount = 1;
			}
		}
		if (app.devices != null && app.devices.size() > 0) {
			choose_device.setVisibility(View.VISIBLE);
			choose_device.setText(app.devices.get(app.currentDeviceIndex)
					.getName());
		}
		// The device popup is rebuilt so that devices added or removed on other screens appear in
		// the list.
		initChooseDevicePop();
		checkPermission();
		// Clearing lock before sending GETSTATUS lets the handler issue a request and restart the
		// loop that onPause stopped.
		lock = false;
		handler2.sendEmptyMessage(GETSTATUS);
		initSwitch();
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		// Stops the polling loop at its next GETSTATUS without removing a message already queued.
		lock = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removing every pending message and callback keeps the countdown and the polling from
		// touching views after the activity is gone.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		handler2.removeCallbacksAndMessages(null);
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}

	// Called from onCreate, onResume and device selection; it draws the switch for the current
	// device and, if that device was opened earlier, resumes the countdown from the time already
	// elapsed.
	private void initSwitch() {
		rotatView = (TouchRoateImageView) findViewById(R.id.rotate);
		// The switch starts drawn closed at 0 degrees, so a device that is closed, or the case of
		// no devices, needs no further work.
		rotatView.setImageResource(R.drawable.switch_off);
		rotatView.setCurDegree(0f);
		if (app.devices != null && app.devices.size() > 0) {
			boolean isOpen = app.devices.get(app.currentDeviceIndex).isOpen();
			Log.i(TAG, "isopen:" + isOpen);
			if (isOpen) {
				open_line.setVisibility(View.VISIBLE);
				rotatView.setClose(false);
				long currentTimeMillis = System.currentTimeMillis();
				long openTimeMillis = app.devices.get(app.currentDeviceIndex)
						.getCurrentTimeMillis();
				Log.i(TAG, "currentTimeMillis：" + currentTimeMillis
						+ "---openTimeMillis:" + openTimeMillis);
				float closeTime = Float.valueOf(app.devices
						.get(app.currentDeviceIndex).getAutoCloseTime());
				// Maps the time since opening onto the 90-degree return; with autoCloseTime 5 and
				// 2000 ms elapsed, the long division gives 20 tenths of a second, times 1.8
				// degrees, for 36 degrees, so the switch is drawn at -54.
				float degree = (90.0f / (10.0f * closeTime))
						* ((currentTimeMillis - openTimeMillis) / 100);
				Log.i(TAG, "走过的角度：" + degree);
				rotatView.setImageResource(R.drawable.switch_off2);
				rotatView.setCurDegree(-90.0f + degree);
				// Once the elapsed time reaches the auto-close time (e.g. 5000 ms or more for 5 s)
				// the angle reaches 0, so the device is marked closed and no countdown is started.
				if (-90.0f + degree >= 0) {
					app.devices.get(app.currentDeviceIndex).setOpen(false);
					open_line.setVisibility(View.GONE);
					rotatView.setImageResource(R.drawable.switch_off);
					rotatView.setClose(true);
				}
				if (app.devices.get(app.currentDeviceIndex).isOpen()) {
					open.setImageResource(R.drawable.doint_on);
					// runnable is only assigned once a handler exists, so handler is not null
					// here; removing the old step stops two countdowns from running at once.
					if (runnable != null) {
						handler.removeCallbacks(runnable);
						runnable = null;
					}
					// A new runnable is made each time, so it captures the current device's
					// auto-close time.
					if (runnable == null) {
						String autoCloseTime = app.devices.get(
								app.currentDeviceIndex).getAutoCloseTime();
						final float time = Float.valueOf(autoCloseTime);
						runnable = new Runnable() {
							@Override
							public void run() {
								float x = rotatView.getCurDegree();
								// Each 100 ms tick adds 90/(time*10) degrees; for time 5 that is
								// 1.8 degrees, so 50 ticks carry the switch from -90 to 0 in 5
								// seconds.
								x += (90.0 / (time * 10.0));
								rotatView.setCurDegree(x);
								// The next tick is posted before the check, and the check removes
								// it once one more step would reach 0; e.g. at -1.8 with a 1.8
								// step the sum is 0, so the countdown stops and the switch resets.
								handler.postDelayed(this, 100);
								if (rotatView.getCurDegree() + (90.0 / (time * 10.0)) >= 0) {
									handler.removeCallbacks(this);
									open_line.setVisibility(View.GONE);
									app.devices
											.get(app.currentDeviceIndex)
											.setOpen(false);
									rotatView.setClose(true);
									rotatView.setCurDegree(0f);
									open.setImageResource(R.drawable.doint);
									rotatView
											.setImageResource(R.drawable.switch_off);
								}
							}
						};
					}
					// Reused if already created, so the removeCallbacks call above and the stop
					// condition act on the same handler.
					if (handler == null) {
						handler = new Handler();
					}
					handler.postDelayed(runnable, 100);
				}
			}
		}
		// The listener is set again on each initSwitch call and replaces the earlier one; only
		// ACTION_UP triggers any action.
		rotatView.setOnTouchListener(new View.OnTouchListener() {// 触摸事件
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_MOVE:
							break;
						case MotionEvent.ACTION_UP:
							// With no devices the switch snaps back to 0 and no request is sent.
							if (app.devices == null || app.devices.size() == 0) {
								Utils.showTip(MainActivity.this, "当前没有设备可操作！");
								rotatView.setCurDegree(0f);
							} else {

								// A closed switch released before reaching -80 degrees snaps back
								// to 0, which also fails the range test below, so a partial turn
								// sends nothing.
								if ((rotatView.getCurDegree() > -80f)
										&& rotatView.isClose()) {
									rotatView.setCurDegree(0f);
								}

								// Only a release between -90 and -80 degrees counts as a full
								// turn; the switch is pinned at -90 while the request is in
								// flight.
								if ((rotatView.getCurDegree() >= -90f)
										&& (rotatView.getCurDegree() <= -80f)
										&& rotatView.isClose()) {
									rotatView.setCurDegree(-90f);
									RequestParams params = new RequestParams();
									if (app.devices != null) {

										String deviceID = app.devices.get(
												app.currentDeviceIndex).getId();
										params.put("deviceID", deviceID);
										PCApi.openDoor(MainActivity.this,
												params,
												new JsonHttpResponseHandler(
														MainActivity.this) {

													@Override
													public void onSuccess(
															int statusCode,
															Header[] headers,
															JSONObject response) {
														Log.i(TAG,
																response.toString());
														int stateCode = response
																.optInt("stateCode");
														String message = response
																.optString("message");
														Utils.showTip(
																MainActivity.this,
																message);
														if (stateCode == 200) {
															// CHANGE is queued on the video screen's handler
															// after the device's auto-close time in seconds;
															// here autoCloseTime is read with Integer.valueOf,
															// while the countdown reads it with Float.valueOf.
															VideoMonitorActivity.handler
																	.sendEmptyMessageDelayed(
																			VideoMonitorActivity.CHANGE,
																			Integer.valueOf(app.devices
																					.get(app.currentDeviceIndex)
																					.getAutoCloseTime()) * 1000);
															// Marking the device open with the current time lets
															// initSwitch resume the countdown from the right
															// angle after the screen is re-entered or the device
															// is switched.
															open_line
																	.setVisibility(View.VISIBLE);
															app.devices
																	.get(app.currentDeviceIndex)
																	.setOpen(
																			true);
															app.devices
																	.get(app.currentDeviceIndex)
																	.setCurrentTimeMillis(
																			System.currentTimeMillis());
															rotatView
																	.setImageResource(R.drawable.switch_off2);
															open.setImageResource(R.drawable.doint_on);
															String autoCloseTime = app.devices
																	.get(app.currentDeviceIndex)
																	.getAutoCloseTime();
															rotatView
																	.setClose(false);
															final float time = Float
																	.valueOf(autoCloseTime);
															// A new handler and runnable are made for this open,
															// and the countdown steps 90/(time*10) degrees every
															// 100 ms in the same way as initSwitch.
															handler = new Handler();
															runnable = new Runnable() {
																@Override
																public void run() {
																	float x = rotatView
																			.getCurDegree();
																	x += (90.0 / (time * 10.0));
																	rotatView
																			.setCurDegree(x);
																	handler.postDelayed(
																			this,
																			100);
																	if (rotatView
																			.getCurDegree()
																			+ (90.0 / (time * 10.0)) >= 0) {
																		handler.removeCallbacks(this);
																		open_line
																				.setVisibility(View.GONE);
																		app.devices
																				.get(app.currentDeviceIndex)
																				.setOpen(
																						false);
																		rotatView
																				.setClose(true);
																		rotatView
																				.setCurDegree(0f);
																		open.setImageResource(R.drawable.doint);
																		rotatView
																				.setImageResource(R.drawable.switch_off);
																	}
																}
															};
															handler.postDelayed(
																	runnable,
																	100);
														} else if (stateCode == 205) {
															// 205 resets the switch and calls onLogin with 1,
															// the same response the fortify request gives to
															// that code.
															rotatView
																	.setCurDegree(0f);
															onLogin(1);
														} else {
															rotatView
																	.setCurDegree(0f);
														}
														super.onSuccess(
																statusCode,
																headers,
																response);
													}

													@Override
													public void onFailure(
															int statusCode,
															Header[] headers,
															Throwable throwable,
															JSONObject errorResponse) {
														// A failed request resets the switch to 0 so it can
														// be turned again.
														rotatView
																.setCurDegree(0f);
														super.onFailure(
																statusCode,
																headers,
																throwable,
																errorResponse);
													}

													@Override
													public void onStart() {
														// The loading indicator opened here is closed in
														// onFinish.
														UIHelper.showLoading(
																MainActivity.this,
																"正在开门...");
													}

													@Override
													public void onFinish() {
														UIHelper.closeLoading();
													}

												});
									}

								}

							}
							break;
						}
						// Returning false leaves the event unconsumed, so the view's own touch
						// handling still runs.
						return false;
					}
				});
	}

	private void initView() {
		// Registers this activity with the application; onDestroy removes it again.
		XYApplication.addActivity(this);
		// A launch with clearDoorbellCount set resets the receiver's doorbell counter to 1.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			boolean clearPushCount = bundle.getBoolean("clearDoorbellCount");
			if (clearPushCount) {
				MyReceiver.doorBellCount = 1;
			}
		}
		title = (TextView) findViewById(R.id.title);
		username = (TextView) findViewById(R.id.username); // 设置左边用户的名字
		mSlide = (SlidingMenu) findViewById(R.id.slidemenu);
		head = (RoundImageView) findViewById(R.id.left_head); // 用户的图像
		main = (RelativeLayout) findViewById(R.id.main);
		setting_emergency_mobile = (RelativeLayout) findViewById(R.id.setting_emergency_mobile);// 设置紧急呼叫
		hint = (RelativeLayout) findViewById(R.id.hint);
		record = (RelativeLayout) findViewById(R.id.record);
		change_password = (RelativeLayout) findViewById(R.id.change_password);
		activate = (RelativeLayout) findViewById(R.id.activate);
		about_us = (RelativeLayout) findViewById(R.id.about_us);
		opinion = (RelativeLayout) findViewById(R.id.opinion); // 点击跳转到意见反馈界面
		choose_device = (Button) findViewById(R.id.choose_device);
		rightbtn = (Button) findViewById(R.id.rightbtn);
		top_title_rv = (RelativeLayout) findViewById(R.id.top_title_rv);
		fortify = (Button) findViewById(R.id.fortify);
		video = (Button) findViewById(R.id.video);
		divide_btn = (Button) findViewById(R.id.divide_btn);
		setting_opendoor_way = (Button) findViewById(R.id.setting_opendoor_way);
		open = (ImageView) findViewById(R.id.open);
		call = (TextView) findViewById(R.id.mobile);
		fortify_tv = (TextView) findViewById(R.id.fortify_tv);
		video_tv = (TextView) findViewById(R.id.video_tv);
		open_line = (ImageView) findViewById(R.id.open_line);
		menci_status = (ImageView) findViewById(R.id.menci_status);
		install_device = (RelativeLayout) findViewById(R.id.install_device);
		// All of these views share this activity's onClick, which dispatches on the view id.
		head.setOnClickListener(this);
		setting_emergency_mobile.setOnClickListener(this);
		hint.setOnClickListener(this);
		record.setOnClickListener(this);
		change_password.setOnClickListener(this);
		activate.setOnClickListener(this);
		about_us.setOnClickListener(this);
		opinion.setOnClickListener(this);
		choose_device.setOnClickListener(this);
		rightbtn.setOnClickListener(this);
		fortify.setOnClickListener(this);
		video.setOnClickListener(this);
		setting_opendoor_way.setOnClickListener(this);
		call.setOnClickListener(this);
		install_device.setOnClickListener(this);
		// The popups are built here, before the first show; initChooseDevicePop is rebuilt again
		// in onResume.
		initChooseDevicePop();
		initChangeHeadAndChangeUserPop();
		initRightPopWindow();
		initHeadPop();
		// openDoorWayId is still 0 at this point, so this call changes no text.
		initOpendoorWay(openDoorWayId);
		setHeadImg();
	}

	private void setHeadImg() {
		// An empty or missing stored path falls back to the logo drawable, and a missing userInfo
		// shows "guest" as the name.
		temppath = spt.readSharedPreferencesString("head_path");
		if (temppath != null && temppath.length() > 0) {
			head.setImageBitmap(Utils.getLoacalBitmap(temppath));
		} else {
			head.setImageResource(R.drawable.logo);
		}
		if (app.userInfo != null) {
			username.setText(app.userInfo.getName());
		} else {
			username.setText("guest");
		}
	}

	// Creates the cache folder on external storage if needed and keeps its path with a trailing
	// slash, so file names can be appended directly.
	public void initPhotoPath() {
		File file = new File(Environment.getExternalStorageDirectory(),
				"ClipHeadPhoto/cache");
		if (!file.exists())
			file.mkdirs();
		photoSavePath = Environment.getExternalStorageDirectory()
				+ "/ClipHeadPhoto/cache/";
	}

	public void toggleMenu(View view) {
		mSlide.toggle();
	}

	// Every popup passes through here, so any dismissal reaches onDismiss, which undoes the 0.7
	// dimming applied by the show methods.
	private void initPopWindow(PopupWindow p) {
		p.setOutsideTouchable(true);
		p.setFocusable(true);
		p.setBackgroundDrawable(new BitmapDrawable());
		p.setOnDismissListener(this);
	}

	// Built once; changing the head closes this popup before opening the photo source popup, so
	// the two are never shown together.
	private void initChangeHeadAndChangeUserPop() {
		if (popWindowChangeHeadAndChangeUser == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.pop_click_head, null);
			popWindowChangeHeadAndChangeUser = new PopupWindow(view,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
			initPopWindow(popWindowChangeHeadAndChangeUser);
			// 为PopupWindow控件设置监听
			change_head = (TextView) view.findViewById(R.id.change_head);
			change_user = (TextView) view.findViewById(R.id.change_user);
			cancel = (LinearLayout) view.findViewById(R.id.cancel);
			change_head.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popWindowChangeHeadAndChangeUser.dismiss();
					showHeadSettingPopWindow();
				}
			});
			change_user.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popWindowChangeHeadAndChangeUser.dismiss();
					onLogin(0);
				}
			});
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popWindowChangeHeadAndChangeUser.dismiss();
				}
			});
		}
	}

	// Offers camera or album as the avatar source; both results go through ClipActivity before the
	// head image changes.
	private void initHeadPop() {
		View view = null;
		if (popWindowChangeHead == null) {
			view = LayoutInflater.from(this).inflate(R.layout.pop_select_photo,
					null);
			popWindowChangeHead = new PopupWindow(view,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
			initPopWindow(popWindowChangeHead);
		}
		photograph = (TextView) view.findViewById(R.id.photograph);
		albums = (TextView) view.findViewById(R.id.albums);
		cancel = (LinearLayout) view.findViewById(R.id.cancel);

		photograph.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popWindowChangeHead.dismiss();
				// The camera writes to photoSavePath plus head.png through EXTRA_OUTPUT, and the
				// PHOTOTAKE result rebuilds the same path from these fields.
				photoSaveName = "head.png";
				Intent openCameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				Uri imageUri = Uri.fromFile(new File(photoSavePath,
						photoSaveName));
				openCameraIntent.putExtra("orientation", 0); // 设置竖屏显示
				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(openCameraIntent, PHOTOTAKE);
			}
		});

		albums.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popWindowChangeHead.dismiss();
				// The album result carries a content URI, which PHOTOZOOM turns into a file path.
				Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
				openAlbumIntent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(openAlbumIntent, PHOTOZOOM);
			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popWindowChangeHead.dismiss();
			}
		});
	}

	private String photoSaveName;
	private String path;
	private String photoSavePath;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored entirely, and super is called only for handled
		// OK results.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PHOTOTAKE:
				// The camera returns no data here, so the path comes from the saved folder and
				// file name.
				path = photoSavePath + photoSaveName;
				Uri.fromFile(new File(path));
				Intent intent2 = new Intent(this, ClipActivity.class);
				intent2.putExtra("path", path);
				startActivityForResult(intent2, IMAGE_COMPLETE);
				break;
			case PHOTOZOOM:
				if (data != null) {
					Uri uri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					// The query reads the MediaStore DATA column, the file path of the chosen
					// image, from the first row.
					Cursor cursor = managedQuery(uri, proj, null, null, null);
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					path = cursor.getString(column_index);
					Intent intent3 = new Intent(this, ClipActivity.class);
					intent3.putExtra("path", path);
					startActivityForResult(intent3, IMAGE_COMPLETE);
					break;
				}
				// A PHOTOZOOM result with no data returns without starting ClipActivity.
				return;
			case IMAGE_COMPLETE:
				// ClipActivity returns the cropped file path under receive_path; it is applied
				// both to the head view and to the sliding menu.
				temppath = data.getStringExtra("receive_path");
				head.setImageBitmap(Utils.getLoacalBitmap(temppath));
				mSlide.setHeadImageBitmap(Utils.getLoacalBitmap(temppath));
				break;
			case SETTING_OPENDOOR_WAY:
				// The chosen way arrives as openDoorWayID; a missing extra gives 0, which leaves
				// the button text unchanged.
				int openDoorWayId = data.getIntExtra("openDoorWayID", 0);
				initOpendoorWay(openDoorWayId);
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 设置用户选择的开门方式
	 */
	private void initOpendoorWay(int i) {
		// Ids 1 to 5 each select a label; any other value, including 0, keeps the current text.
		switch (i) {
		case 1:
			setting_opendoor_way.setText(R.string.opendoor_by_fingerprint);
			break;
		case 2:
			setting_opendoor_way.setText(R.string.opendoor_by_card);
			break;
		case 3:
			setting_opendoor_way
					.setText(R.string.opendoor_by_fingerprint_and_card);
			break;
		case 4:
			setting_opendoor_way
					.setText(R.string.opendoor_by_fingerprint_or_card);
			break;
		case 5:
			setting_opendoor_way.setText(R.string.forbid_all);
			break;
		default:
			break;
		}
	}

	// Rebuilt on each call, so the adapter holds the names in app.devices as they are at that
	// moment.
	private void initChooseDevicePop() {
		// 每次都重新创建，以便刷新设备列表
		View view = LayoutInflater.from(this).inflate(R.layout.pop_choose_device,
				null);
		popWindowChooseDevice = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		initPopWindow(popWindowChooseDevice);
		// Tapping the popup's root view outside the list dismisses it.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popWindowChooseDevice.isShowing()) {
					popWindowChooseDevice.dismiss();
				}
			}
		});
		// A null list hides the device button; an empty but non-null list just gives an empty
		// adapter.
		if (app.devices != null) {
			deviceNick = new String[app.devices.size()];
			for (int i = 0; i < app.devices.size(); i++) {
				deviceNick[i] = app.devices.get(i).getName();
			}
			ListView lv_choose_device = (ListView) view
					.findViewById(R.id.lv_choose_device);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.choose_device_list_item, deviceNick);
			lv_choose_device.setAdapter(adapter);
			lv_choose_device
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The list position is used directly as the device index, since
							// deviceNick is filled in the same order as app.devices.
							app.currentDeviceIndex = position;
							// Both refreshes use the new index, so permissions, labels, fortify
							// state and the switch all follow the selected device.
							checkPermission();
							initSwitch();
							popWindowChooseDevice.dismiss();
						}
					});
		} else {
			title.setText("没有设备");
			choose_device.setVisibility(View.GONE);
		}
	}

	private void initRightPopWindow() {
		View view = null;
		if (popWindowManage == null) {
			view = LayoutInflater.from(this).inflate(
					R.layout.pop_rightbtn_click, null);
			popWindowManage = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, true);
			initPopWindow(popWindowManage);
		}

		fingerprint_management = (RelativeLayout) view
				.findViewById(R.id.fingerprint_management);
		card_management = (RelativeLayout) view
				.findViewById(R.id.card_management);
		users_management = (RelativeLayout) view
				.findViewById(R.id.users_management);
		doorbell_setting = (RelativeLayout) view
				.findViewById(R.id.doorbell_setting);
		time_setting = (RelativeLayout) view.findViewById(R.id.time_setting);
		modify_door = (RelativeLayout) view.findViewById(R.id.modify_door);

		fingerprint_management.setOnClickListener(this);
		card_management.setOnClickListener(this);
		users_management.setOnClickListener(this);
		doorbell_setting.setOnClickListener(this);
		time_setting.setOnClickListener(this);
		modify_door.setOnClickListener(this);
	}

	// Sets the whole window's alpha; the show methods pass 0.7 and onDismiss restores 1.
	private void setAlphaOfBackground(Float f) {
		LayoutParams params = getWindow().getAttributes();
		params.alpha = f;
		getWindow().setAttributes(params);
	}

	@Override
	public void onClick(View v) {
		// Any click first closes the management popup, so picking one of its entries closes it
		// before the next screen opens.
		if (popWindowManage.isShowing()) {
			popWindowManage.dismiss();
		}
		switch (v.getId()) {
		case R.id.left_head:
			Open_SlidMenu();
			break;
		case R.id.setting_emergency_mobile:
			// Side-menu entries act only while the menu is open, so a tap on a hidden entry does
			// nothing.
			if (mSlide.isOpen()) {
				startActivity(new Intent(this, AddOrUpdateEmergencyCallActivity.class));
			}
			break;
		case R.id.hint:
			if (mSlide.isOpen()) {
				startActivity(new Intent(this, PromptManagementActivity.class));
			}
			break;
		case R.id.record:
			Intent intent2 = new Intent(this, RecordActivity.class);
			// The current device's id and version are read before the menu check, so this case
			// needs at least one device.
			intent2.putExtra("deviceID", app.devices.get(app.currentDeviceIndex).getId());
			intent2.putExtra("version", app.devices.get(app.currentDeviceIndex).getVersion());
			if (mSlide.isOpen()) {
				startActivity(intent2);
			}
			break;
		case R.id.change_password:
			if (mSlide.isOpen()) {
				startActivity(new Intent(this, UpdatePasswordActivity.class));
			}
			break;
		case R.id.install_device:
			if (mSlide.isOpen()) {
				startActivity(new Intent(this, BindDeviceManagementActivity.class));
			}
			break;
		case R.id.activate:
			if (mSlide.isOpen()) {
				startActivity(new Intent(this, ActivationActivity.class));
			}
			break;
		case R.id.about_us:
			if (mSlide.isOpen()) {
				startActivity(new Intent(this, AboutActivity.class));
			}
			break;
		case R.id.opinion:
			if (mSlide.isOpen()) {
				startActivity(new Intent(this, SuggestActivity.class));
			}
			break;
		case R.id.mobile:
			call();
			break;
		case R.id.choose_device:
			if (app.devices == null || app.devices.size() == 0) {
				Utils.showTip(this, "亲，您还没有设备哦！");
			} else {
				showChooseDevicePopWindow();
			}
			break;
		case R.id.rightbtn:
			showRightPopWindow();
			break;
		case R.id.setting_opendoor_way:
			startActivityForResult(new Intent(this, OpenDoorWaySettingActivity.class), SETTING_OPENDOOR_WAY);
			break;
		case R.id.fortify:
			String 	deviceId = app.devices.get(app.currentDeviceIndex).getId();
			RequestParams params = new RequestParams();
			params.put("deviceID", deviceId);
			// Sends the requested new state: 1 to arm when currently not armed, 0 to disarm when
			// armed.
			params.put("isfortify", isfortify ? 0 : 1);
			PCApi.doorSafeSetting(MainActivity.this, params, new JsonHttpResponseHandler(this) {
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Utils.showTip(MainActivity.this, "设置失败！请检查网络");
				}
				

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					String message = response.optString("message");
					int stateCode = response.optInt("stateCode");
					if (stateCode == 200) {
						// The local state flips only after stateCode 200, so a failed or refused
						// request leaves the button as it was.
						isfortify = isfortify ? false : true;
						setStatus();
						if (isfortify) {
							// The device keeps the state as a "true"/"false" string, which
							// checkPermission reads back on the next refresh.
							app.devices.get(app.currentDeviceIndex).setIsfortify("true");
							Utils.showTip(MainActivity.this, "门磁已设防");
						} else {
							app.devices.get(app.currentDeviceIndex).setIsfortify("false");
							Utils.showTip(MainActivity.this, "门磁已撤防");
						}
					} else if (stateCode == 205) {
						onLogin(1);
					} else {
						Utils.showTip(MainActivity.this, message);
					}
				}
			});
			break;
		case R.id.video:
			Intent intent1 = new Intent(this, VideoMonitorActivity.class);
			startActivity(intent1);
			break;
		case R.id.fingerprint_management:
			startActivity(new Intent(this, FingerManagementActivity.class));
			break;
		case R.id.card_management:
			startActivity(new Intent(this, CardManagementActivity.class));
			break;
		case R.id.users_management:
			startActivity(new Intent(this, UserManagementActivity.class));
			break;
		case R.id.doorbell_setting:
			Intent intent = new Intent(this, DoorRingActivity.class);
			intent.putExtra("deviceID", app.devices.get(app.currentDeviceIndex).getId());
			startActivity(intent);
			break;
		case R.id.time_setting:
			startActivity(new Intent(this, SettingTimeActivity.class));
			break;
		case R.id.modify_door:
			startActivity(new Intent(this, DeviceManagementActivity.class));
			break;
		default:
			break;
		}
	}

	// Draws the fortify button and label from isfortify; it is called after each confirmed change
	// and on every permission refresh.
	private void setStatus() {
		if (isfortify) {
			fortify.setBackgroundResource(R.drawable.fortify_setting_bg_on);
			fortify_tv.setText("撤防");
		} else {
			fortify.setBackgroundResource(R.drawable.fortify_setting_bg_off);
			fortify_tv.setText("设防");
		}
	}

	private void showRightPopWindow() {
		popWindowManage.setAnimationStyle(R.style.rightbtn_setting_popwin_anim_style);
		popWindowManage.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The management popup drops below the right button, offset by 15 pixels, and the window
		// is dimmed until it is dismissed.
		popWindowManage.showAsDropDown(rightbtn, 0, 15);
		setAlphaOfBackground(0.7f);
	}

	private void showChooseDevicePopWindow() {
		popWindowChooseDevice.setAnimationStyle(R.style.choose_device_popwin_anim_style);
		popWindowChooseDevice.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popWindowChooseDevice.showAsDropDown(top_title_rv);
		setAlphaOfBackground(0.7f);
	}

	private void showHeadSettingPopWindow() {
		popWindowChangeHead.setAnimationStyle(R.style.head_popwin_anim_style);
		popWindowChangeHead.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popWindowChangeHead.showAtLocation(main, Gravity.BOTTOM, 0, 0);
		setAlphaOfBackground(0.7f);
	}

	private void showChangeHeadAndChangeUserPopWindow() {
		popWindowChangeHeadAndChangeUser.setAnimationStyle(R.style.head_popwin_anim_style);
		popWindowChangeHeadAndChangeUser.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popWindowChangeHeadAndChangeUser.showAtLocation(main, Gravity.BOTTOM, 0, 0);
		setAlphaOfBackground(0.7f);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open side menu first; only a second press finishes the activity.
		if (mSlide.isOpen()) {
			mSlide.closeMenu();
		} else {
			finish();
		}
	}

	// The head tap shows the avatar and user popup only while the side menu is open.
	private void Open_SlidMenu() {
		if (mSlide.isOpen()) {
			showChangeHeadAndChangeUserPopWindow();
		}
	}

	@Override
	public void onDismiss() {
		// Called for every popup, since initPopWindow registers this activity as each popup's
		// dismiss listener.
		setAlphaOfBackground(1f);
	}

	// Recomputes feature visibility for the current user and device; it is posted to a new
	// main-thread Handler, so it runs after the current message finishes.
	private void checkPermission() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				// Everything starts hidden, and the checks below turn features back on, so stale
				// visibility from the previous device does not carry over.
				hideAll();
				String rolesIdStr = app.userInfo == null ? null : app.userInfo.getRoles();
				if (!Utils.isNullOrEmpty(rolesIdStr)) {
					String[] roleIds = rolesIdStr.split(",");
					for (int i = 0; i < roleIds.length; i++) {
						// A role list containing TEST or BUILDER, e.g. "USER,BUILDER", shows the
						// install-device entry.
						if ("TEST".equals(roleIds[i]) || "BUILDER".equals(roleIds[i])) {
							install_device.setVisibility(View.VISIBLE);
						}
					}
				}
				if (app.devices != null && app.devices.size() != 0) {
					if (app.devices != null) {
						setting_emergency_mobile.setVisibility(View.VISIBLE);
						// An index past the end of the list skips every per-device step, leaving
						// the features hidden.
						if (app.devices.size() > app.currentDeviceIndex) {
							openDoorWayId = Integer.valueOf(app.devices.get(app.currentDeviceIndex).getOpenDoorWayId());
							initOpendoorWay(openDoorWayId);
							// Version 2.0 devices and later start with the lock_off magnet icon
							// until polling reports a state.
							if (app.devices.get(app.currentDeviceIndex).getVersion() >= 2.0) {
								menci_status.setBackgroundResource(R.drawable.lock_off);
							}
							String permissionIdStr = app.devices.get(app.currentDeviceIndex).getPermissionId();
							choose_device.setText(app.devices.get(app.currentDeviceIndex).getName());
							String temp = app.devices.get(app.currentDeviceIndex).getIsfortify();
							if ("true".equals(temp)) {
								isfortify = true;
							} else {
								isfortify = false;
							}
							setStatus();
							// An empty permission list leaves everything per-device hidden,
							// including the admin check, which sits inside the loop.
							if (!Utils.isNullOrEmpty(permissionIdStr)) {
								String[] permissionIds = permissionIdStr.split(",");
								if (permissionIds != null && permissionIds.length > 0) {
									for (int i = 0; i < permissionIds.length; i++) {
										String id = permissionIds[i];
										String adminId = app.devices.get(app.currentDeviceIndex).getAdminId();
										// The device admin gets every feature through showAll;
										// otherwise, e.g. "1,3" shows video and record, and "2"
										// shows hint.
										if (app.userInfo != null && Integer.parseInt(adminId) == app.userInfo.getId()) {
											showAll();
										} else if (id.equals("1")) {
											video.setVisibility(View.VISIBLE);
											video_tv.setVisibility(View.VISIBLE);
										} else if (id.equals("2") || id.equals("4") || id.equals("8") || id.equals("6") || id.equals("7")) {
											hint.setVisibility(View.VISIBLE);
										} else if (id.equals("3")) {
											record.setVisibility(View.VISIBLE);
										}
									}
								}
							}
							double version = app.devices.get(app.currentDeviceIndex).getVersion();
							Log.i(TAG, "-------------"+version);
							// Devices below 2.0 lose fortify and doorbell setting even for the
							// admin; 2.0 and later show doorbell setting, while fortify still
							// depends on showAll.
							if (version < 2.0) {
								fortify.setVisibility(View.GONE);
								fortify_tv.setVisibility(View.GONE);
								doorbell_setting.setVisibility(View.GONE);
							}
							if (version >= 2.0) {
								doorbell_setting.setVisibility(View.VISIBLE);
							}
							
							// The divider appears only when both the video and fortify buttons are
							// visible.
							if (video.getVisibility() == View.VISIBLE
									&& fortify.getVisibility() == View.VISIBLE) {
								divide_btn.setVisibility(View.VISIBLE);
							} else {
								divide_btn.setVisibility(View.GONE);
							}
						}
					}
				} else {
					setting_emergency_mobile.setVisibility(View.GONE);// 如果用户没有设备则隐藏
				}
			}
		});
	}

	// Admin-only features such as the right menu button and the open-door-way button become
	// visible only through this method.
	private void showAll() {
		hint.setVisibility(View.VISIBLE);
		record.setVisibility(View.VISIBLE);
		fortify.setVisibility(View.VISIBLE);
		video.setVisibility(View.VISIBLE);
		setting_opendoor_way.setVisibility(View.VISIBLE);
		rightbtn.setVisibility(View.VISIBLE);
		video_tv.setVisibility(View.VISIBLE);
		fortify_tv.setVisibility(View.VISIBLE);
	}

	// The reverse of showAll plus install_device; divide_btn and doorbell_setting are set
	// separately in checkPermission.
	private void hideAll() {
		rightbtn.setVisibility(View.GONE);
		hint.setVisibility(View.GONE);
		record.setVisibility(View.GONE);
		fortify.setVisibility(View.GONE);
		video.setVisibility(View.GONE);
		video_tv.setVisibility(View.GONE);
		fortify_tv.setVisibility(View.GONE);
		setting_opendoor_way.setVisibility(View.GONE);
		install_device.setVisibility(View.GONE);
	}

	// Dials the current device's emergency number; a missing device or an empty number shows a tip
	// instead.
	private void call() {
		if (app.devices == null || app.devices.size() == 0) {
			Utils.showTip(this, "当前没有设备，请激活设备");
		} else {
			String phone = app.devices.get(app.currentDeviceIndex).getPhone();
			// 判断是否已经设置了紧急号码

			if (Utils.isNullOrEmpty(phone)) {
				Utils.showTip(this, "目前您没有设置紧急号码！");
			} else {
				// ACTION_CALL starts the call directly rather than opening the dialer, which on
				// Android requires the call-phone permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ phone));
				startActivity(intent);
			}
		}
	}

}
