/*
 * Activates a device from an activation code (sent as sn) and a door note (sent as name). The
 * finish button validates both fields, then getActivitionManagerData posts them through
 * PCApi.activeDevice. The response callbacks write statusCode, stateCode and message into the
 * shared resActivitionManagerData map and send message 1 to myHandler. The handler reads that map
 * on the main thread: stateCode 200 closes the screen and reloads rooms, 205 calls onLogin(1).
 */
package net.rentatix.safeDoor.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationActivity extends BaseActivity implements View.OnClickListener {

	private Button finish;
	private EditText activationCodeEdittext;
	private EditText housingRemarksEdittext;
	
	/**
	 * Shared between the network callbacks, which fill it, and myHandler, which reads it; null
	 * until the first request, then replaced by a fresh map for each request.
	 */
	private Map<String, Object> resActivitionManagerData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_activation);

		initView();
	}

	private void initView() {
		XYApplication.addActivity(this);

		title.setText(R.string.activate);
		
		finish = (Button) findViewById(R.id.finish);

		activationCodeEdittext = (EditText) findViewById(R.id.activation_code);
		housingRemarksEdittext = (EditText) findViewById(R.id.door_nick);

		finish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.finish:
		
				String activationCode = activationCodeEdittext.getText().toString();
				String housingRemarks = housingRemarksEdittext.getText().toString();

				boolean validation = validation(activationCode, housingRemarks);
				if (validation) {
					this.getActivitionManagerData(activationCode, housingRemarks);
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
	 * Returns true only when both trimmed inputs are non-empty, and reports just the first empty
	 * field. Example: code "  " and note "A" shows the activation code toast and returns false.
	 */
	private boolean validation(String activationCode, String housingRemarks) {
		boolean isValid = false;
		
		if ("".equals(activationCode.trim())) {
			Toast.makeText(this, "设备激活码不能为空", Toast.LENGTH_SHORT).show();
		} else if ("".equals(housingRemarks.trim())) {
			Toast.makeText(this, "门禁备注不能为空", Toast.LENGTH_SHORT).show();
		} else {
			isValid = true;
		}
		
		return isValid;
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// onSuccess stores all three keys, but the failure path stores only statusCode, so
				// stateCode and message are read only inside the 200 branch.
				int statusCode = (Integer) resActivitionManagerData.get("statusCode");

				if (statusCode == 200) {
					String message = (String) resActivitionManagerData.get("message");
					Toast.makeText(ActivationActivity.this, message, Toast.LENGTH_LONG).show();
					int stateCode = (Integer) resActivitionManagerData.get("stateCode");

					 if (stateCode == 200) {
						// finish() does not end this method, so the room reload below still runs;
						// a user id of 0 skips it.
						finish();
						
						int userID = app.userInfo.getId();
						if(userID!=0){
							getRoomsDataAndEnterHome(String.valueOf(userID));
						}
						
					} else if (stateCode == 205) {  
						onLogin(1);
					}
				}
				break;
			}
		}
	};

	private void getActivitionManagerData(final String sn, final String note) {
		// A new map per request keeps keys from an earlier response from leaking into this one.
		resActivitionManagerData = new HashMap<String, Object>();

		RequestParams params = new RequestParams();
		params.put("sn", sn);
		params.put("name", note);

		Log.i(TAG, " sn:" + sn + " name:" + note);

		PCApi.activeDevice(this, params, new JsonHttpResponseHandler(ActivationActivity.this) {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// With no error body, nothing is posted to the handler; the user gets only the
				// network toast.
				if (errorResponse != null) {
					Log.e(TAG, ("失败返回数据：" + errorResponse.toString()));

					resActivitionManagerData.put("statusCode", statusCode);
					Message msg = new Message();
					msg.what = 1;
					myHandler.sendMessage(msg);

				} else {
					Log.e(TAG, "请检查网络状态！");
					Toast.makeText(ActivationActivity.this, "请检查网络状态是否可用！", Toast.LENGTH_LONG).show();
				}

				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, "成功返回数据：" + response.toString());

				try {
					// optInt yields 0 and optString an empty string for missing keys. Example:
					// {"stateCode":205,"message":"x"} with HTTP 200 stores 200, 205 and "x", which
					// leads the handler to onLogin(1).
					JSONObject json = new JSONObject(response.toString());

					int stateCode = json.optInt("stateCode");
					String message = json.optString("message");

					resActivitionManagerData.put("statusCode", statusCode);
					resActivitionManagerData.put("stateCode", stateCode);
					resActivitionManagerData.put("message", message);

					Message msg = new Message();
					msg.what = 1;
					myHandler.sendMessage(msg);
				} catch (JSONException e) {
					// On a parse error no message reaches the handler, so the screen shows no
					// result.
					Log.e(TAG, "AccessCardMessager JSON parse Error!");
				}

				super.onSuccess(statusCode, headers, response);
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}
}
