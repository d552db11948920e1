/*
 * Runs the login screen. It shows a random hint for two seconds, checks the entered name and
 * password, and sends them with the push registration ID through PCApi.login. When the server
 * answers with stateCode 200, it stores the user in app and either reuses the cached head image or
 * downloads it before calling getRoomsDataAndEnterHome. The field tag ties the screen's behaviour
 * together: with 1, the session is cleared on create and resume, the back button is hidden, and
 * the back key needs a double press to exit; with 0, the back button shows and the back key just
 * finishes.
 */
package net.rentatix.safeDoor.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.models.UserInfo;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.AsyncHttpClient;
import net.rentatix.safeDoor.network.lib.BinaryHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.receiver.MyReceiver;
import net.rentatix.safeDoor.tools.ImageTools;
import net.rentatix.safeDoor.tools.PullHintParser;
import net.rentatix.safeDoor.tools.SharedPreferencesTools;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	protected static final String TAG = "LoginActivity";
	private Button regist_btn;
	private EditText username_edt, password_edt;
	private Button login_btn, forget_password_btn;
	private SharedPreferencesTools spt;
	private CheckBox save_username_ch;
	private Button backbtn;
	/**
	 * Set by the first back-key press and reset by a timer after 2000 ms; a second press while it
	 * is true calls XYApplication.exit.
	 */
	private boolean isExit = false;
	/**
	 * Defaults to 1 and is overwritten by the intent's "tag" extra. Login success sets it back to
	 * 1.
	 */
	private int tag = 1;
	//实现点击LOGO5次后，会跳出选择框可以有两种选择，选择更改IP还是更改域名。
	private long[] mHits = new long[5];
	// 提示标签
	private TextView hint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);
		// Must come before initView, which reads the remembered "nickName" through spt.
		spt = new SharedPreferencesTools(LoginActivity.this);
		initView();
		regist_btn.setOnClickListener(this);
		login_btn.setOnClickListener(this);
		forget_password_btn.setOnClickListener(this);
		backbtn.setOnClickListener(this);
	}

	private void initView() {
		XYApplication.addActivity(this);
		regist_btn = (Button) findViewById(R.id.regist);
		username_edt = (EditText) findViewById(R.id.username);
		// Shows the name remembered at the last successful login, or an empty field when that
		// login had "save username" unchecked.
		username_edt.setText(spt.readSharedPreferencesString("nickName"));
		password_edt = (EditText) findViewById(R.id.password);
		save_username_ch = (CheckBox) findViewById(R.id.save_username);
		login_btn = (Button) findViewById(R.id.login);
		forget_password_btn = (Button) findViewById(R.id.forget_password);
		backbtn = (Button) findViewById(R.id.backbtn);
		hint = (TextView) findViewById(R.id.hint);
		findViewById(R.id.changeip).setOnClickListener(this);

		List<String> hints = null;
		try {
			hints = PullHintParser.getHints(getAssets().open("hints.xml"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Random random = new Random();
		// Gives an index from 0 to size - 1, so each hint in hints.xml can be picked.
		int index = random.nextInt(hints.size());
		// 用Handler实现2秒后关闭提示标签
		hint.setVisibility(View.VISIBLE);
		hint.setText(hints.get(index));
		// The Handler is created on the main thread, so the hide step runs there after 2000 ms.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// 计时完成关闭提示标签
				hint.setVisibility(View.GONE);
			}
		}, 2000);

		// Mirrors the static flag written by the last successful login.
		if (XYApplication.saveUsername) {
			save_username_ch.setChecked(true);
		} else {
			save_username_ch.setChecked(false);
		}

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			// Bundle.getInt returns 0 when extras exist without "tag", so such an intent shows the
			// back button.
			tag = bundle.getInt("tag");

			boolean clearDoorbellCount = bundle.getBoolean("clearDoorbellCount");
			boolean clearOpendoorCount = bundle.getBoolean("clearOpendoorCount");

			if (clearDoorbellCount) {
				MyReceiver.doorBellCount = 1;
			}
			if (clearOpendoorCount) {
				MyReceiver.openDoorCount = 1;
			}
		}
		if (tag == 0) {
			backbtn.setVisibility(View.VISIBLE);
		} else if (tag == 1) {
			// In tag 1 mode, devices and user info are dropped and the login flag is cleared, so
			// the screen starts logged out.
			app.devices = null;
			app.userInfo = null;
			XYApplication.isLogin = false;
			backbtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbtn:
			LoginActivity.this.finish();
			break;
		case R.id.regist:
			Intent regist = new Intent(LoginActivity.this, RegistActivity.class);
			this.startActivity(regist);
			break;
		//实现点击LOGO5次后，会跳出选择框可以有两种选择，选择更改IP还是更改域名。
		case R.id.changeip:
			// Shifts the stamps left, dropping the oldest, and appends the current time. For
			// example, taps at 0, 200, 400, 600 and 800 ms leave mHits[0] = 0, which is at least
			// 800 - 1000, so the dialog opens. If the first of the five taps was more than a
			// second before the last, it does not.
			System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
			mHits[mHits.length - 1] = SystemClock.uptimeMillis();
			if (mHits[0] >= (SystemClock.uptimeMillis() - 1000)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton("ip", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent i = new Intent(LoginActivity.this, ChangeIpActivity.class);
						startActivity(i);
					}
				});
				builder.setNegativeButton("域名", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent i = new Intent(LoginActivity.this, RealmActivity.class);
						startActivity(i);
					}
				});
				builder.show();
			}
			break;
		case R.id.forget_password:
			Intent forgetPassword = new Intent(this, ForgetPasswordActivity.class);
			this.startActivity(forgetPassword);
			break;
		case R.id.login:
			String userName = username_edt.getText().toString().trim();
			String password = password_edt.getText().toString().trim();
			String registrationId = JPushInterface.getRegistrationID(this);
			// Checks run in this order and stop at the first failure: empty name, name longer than
			// 16 characters, empty password, password length outside 6 to 16. For example, the
			// password "abc12" has 5 characters and shows 密码错误.
			if ("".equals(userName)) {
				Toast.makeText(this, "用户名不能为空！", Toast.LENGTH_LONG).show();
			} else if (userName.length() > 16) {
				Toast.makeText(this, "用户名错误！", Toast.LENGTH_LONG).show();
			} else if ("".equals(password)) {
				Toast.makeText(this, "密码不能为空！", Toast.LENGTH_LONG).show();
			} else if (password.length() < 6 || password.length() > 16) {
				Toast.makeText(this, "密码错误！", Toast.LENGTH_LONG).show();
			} else {
				login(userName, password, registrationId);
			}
			break;
		default:
			break;
		}
	}

	private void login(String name, String pwd, String registrationId) {
		RequestParams rp = new RequestParams();
		rp.put("name", name);
		rp.put("password", pwd);
		rp.put("registrationID", registrationId);
		// The response handler receives this activity; the callbacks below close the loading
		// indicator on success and on finish.
		PCApi.login(LoginActivity.this, rp, new JsonHttpResponseHandler(LoginActivity.this) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, "onSuccess");
				UIHelper.closeLoading();
				Log.i(TAG, response.toString());
				// optInt returns 0 when "stateCode" is absent, which takes the failure branch and
				// shows the server message.
				int stateCode = response.optInt("stateCode");
				String message = response.optString("message");
				if (stateCode == 200) {
					XYApplication.isLogin = true;
					// The remember choice is stored twice: in preferences for the name field and
					// in the static flag for the checkbox state.
					if (save_username_ch.isChecked()) {
						spt.saveSharedPreferences("nickName", name);
						XYApplication.saveUsername = true;
					} else {
						spt.saveSharedPreferences("nickName", "");
						XYApplication.saveUsername = false;
					}
					JSONObject obj = response.optJSONObject("data");
					UserInfo userinfo = new UserInfo();
					// Fields are read with opt getters, so missing numbers become 0 and missing
					// strings become "".
					userinfo.setId(obj.optInt("id"));
					userinfo.setName(obj.optString("name"));
					userinfo.setRoles(obj.optString("roles"));
					String headimg = obj.optString("faceImg");
					userinfo.setHeadImg(headimg);
					userinfo.setUnread(obj.optInt("unread"));
					Log.i(TAG, "------------headImgPath---------:" + headimg);
					app.userInfo = userinfo;
					// After login the screen behaves as the root: the back key exits, and onResume
					// clears the session if the user returns here.
					tag = 1;
					backbtn.setVisibility(View.GONE);
					isUpdateHeadImg();
				} else {
					Utils.showTip(LoginActivity.this, message);
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i(TAG, "onFailure");
				// Every failure shows the same timeout message, whatever the status code.
				Utils.showTip(LoginActivity.this, "连接超时，请稍候再试");
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFinish() {
				Log.i(TAG, "onFinish");
				UIHelper.closeLoading();
				super.onFinish();
			}
		});
	}

	private void isUpdateHeadImg() {
		// Three outcomes follow. With no server image, rooms load directly. If the server path
		// equals the last downloaded path and the cached file still decodes, rooms load from the
		// cache. Otherwise the image is downloaded and rooms load in that download's onFinish.
		String headImgPath = app.userInfo.getHeadImg();
		String oldHeadImgPath = spt.readSharedPreferencesString("default_head_img_path");
		String path = spt.readSharedPreferencesString("head_path");
		Log.i(TAG, headImgPath + "+++" + oldHeadImgPath);
		if (headImgPath.length() == 0) {
			// Clears the cached image path so no old picture is shown for this user.
			spt.saveSharedPreferences("head_path", "");
			//如果没有头像从网上获取房间列表
			getRoomsDataAndEnterHome(app.userInfo.getId()+"");
		} else if (headImgPath.equals(oldHeadImgPath) && Utils.getLoacalBitmap(path) != null) {
			//如果有头像但是什么都没有改变也从服务器中获取房间列表
			getRoomsDataAndEnterHome(app.userInfo.getId()+"");
		} else {
			try {
				// The regex "\\\\" matches one backslash, so "upload\\a.png" becomes
				// "upload/a.png" before it is appended to PCApi.baseUrl.
				String url = app.userInfo.getHeadImg().replaceAll("\\\\", "/");
				downloadFile(PCApi.baseUrl + url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 图片下载
	 * 
	 * @param url
	 * @throws Exception
	 */
	public void downloadFile(String url) throws Exception {
		Log.i(TAG,"-------url---------:"+url);
		AsyncHttpClient client = new AsyncHttpClient();
		// Only these content types are accepted by the binary handler.
		String[] allowedContentTypes = new String[] { "image/png", "image/jpeg" };
		client.post(url, new BinaryHttpResponseHandler(allowedContentTypes) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				// The directory ends in "/" and the file name starts with "/", so the final path
				// contains "cache//head.png".
				String tempPath = Environment.getExternalStorageDirectory().getPath() + "/ClipHeadPhoto/cache/";
				String filename = "/head.png";
				tempPath = tempPath + filename;
				Log.e("binaryData:", "共下载了：" + binaryData.length);
				Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
				ImageTools.savePhotoToSDCard(bmp, tempPath);
				// Both keys are stored so that the next login can match the server path against
				// default_head_img_path and skip the download.
				spt.saveSharedPreferences("head_path", tempPath);
				spt.saveSharedPreferences("default_head_img_path", app.userInfo.getHeadImg());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				Log.i(TAG, error.toString());
			}

			@Override
			public void onStart() {
				super.onStart();
				UIHelper.showLoading(LoginActivity.this, "请稍后...");
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
				int count = (int) ((bytesWritten * 1.0 / totalSize) * 100);
				Log.e("下载 Progress>>>>>", bytesWritten + " / " + totalSize);
			}

			@Override
			public void onFinish() {
				Log.i(TAG, "onFinish");
				super.onFinish();
				UIHelper.closeLoading();
				// onFinish runs after success or failure, so room loading goes ahead even when the
				// download fails.
				getRoomsDataAndEnterHome(app.userInfo.getId()+"");
			}

			@Override
			public void onRetry(int retryNo) {
				super.onRetry(retryNo);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stays false for the back key, which is handled here without calling super; other keys
		// are passed to the superclass.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (tag == 1) {
				if (isExit == false) {
					isExit = true;
					Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
					// 用Timer实现两秒后改变isExit内容
					final Timer timer = new Timer();
					// The task cancels its own Timer after it runs once, which ends the timer
					// thread.
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							isExit = false;
							timer.cancel();
						}
					}, 2000);
				} else {
					XYApplication.exit();
				}
			} else if (tag == 0) {
				// When another screen opened login with tag 0, back just returns to that screen.
				finish();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume...");
		// Each time the screen comes back in tag 1 mode, the session is cleared again, not only in
		// onCreate.
		if (tag == 1) {
			app.devices = null;
			app.userInfo = null;
			XYApplication.isLogin = false;
		}
		// Paired with JPushInterface.onPause in onPause.
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the XYApplication.addActivity call in initView.
		XYApplication.removeAvtivity(this);
	}
}
