/*
 * Submits pairing codes for a door device: its 12-character sn plus optional doorbell, lock and
 * door-magnet codes. initView reads the "isUpdate" extra; in update mode the sn comes from the
 * "sn" extra and its field is locked. The finish button checks the sn length and calls bindDevice,
 * which sends only the non-empty codes through PCApi.setDeviceAddress with a loading dialog shown
 * for the life of the request. On stateCode 200 it returns RESULT_OK to the caller and closes; 205
 * calls onLogin(1).
 */
package net.rentatix.safeDoor.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;
import net.rentatix.safeDoor.views.ClearEditView;

import org.apache.http.Header;
import org.json.JSONObject;

public class AddOrUpdateBindDoorActivity extends BaseActivity {
	private Button finish;
	
	private ClearEditView cev_door_code;
	private ClearEditView cev_menci_code;
	private ClearEditView cev_doorbell_code;
	private ClearEditView cev_lock_code; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_add_or_update_bind_door);
		
		initView();
	}
	
	private void initView(){
		XYApplication.addActivity(this);
		title.setText("安装配对");
		
		cev_door_code = (ClearEditView)findViewById(R.id.door_code);
		cev_menci_code = (ClearEditView)findViewById(R.id.menci_code);
		cev_doorbell_code = (ClearEditView)findViewById(R.id.doorbell_code);
		cev_lock_code = (ClearEditView)findViewById(R.id.lock_code);
		
		finish = (Button)findViewById(R.id.finish);
		finish.setOnClickListener(this);
		
		// getExtras() must not be null here, so the activity has to be started with extras; a
		// missing "isUpdate" key reads as false.
		boolean isUpdate = getIntent().getExtras().getBoolean("isUpdate");
		if (isUpdate) {
			String sn = getIntent().getExtras().getString("sn");
			cev_door_code.setText(sn);
			
			// In update mode the sn is fixed: it cannot be focused, cleared or edited, so only the
			// other codes change.
			cev_door_code.setFocusable(false);
			cev_door_code.setClearIconVisible(false);
			cev_door_code.setEnabled(false);
		} else {
			cev_door_code.setEnabled(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
			case R.id.finish:
				String door_code = cev_door_code.getText().toString().trim();
				String menci_code = cev_menci_code.getText().toString().trim();
				String doorbell_code = cev_doorbell_code.getText().toString().trim();
				String lock_code = cev_lock_code.getText().toString().trim();
			
				// Only the trimmed length is checked, not the characters. Example: "ABC123456789"
				// passes, while an 11-character code shows the tip and sends nothing.
				if(door_code.length()!=12){
					Utils.showTip(this, "请输入12位sn码！");
					return;
				}
				// The door-magnet code goes last because bindDevice takes (sn, bell, lock,
				// magnet).
				bindDevice(door_code, doorbell_code, lock_code, menci_code);
				break;
				
			case R.id.backbtn:
				finish();	
				break;
				
			default:
				break;
		}
	}
	
	private void bindDevice(String sn, String bell, String lock, String magnet){
		RequestParams params = new RequestParams();
		params.put("sn", sn);
		// Empty optional codes are left out of the request entirely, not sent as empty values.
		if(!Utils.isNullOrEmpty(bell)){
			params.put("bell", bell);
		}
		if(!Utils.isNullOrEmpty(lock)){
			params.put("lock", lock);
		}
		if(!Utils.isNullOrEmpty(magnet)){
			params.put("magnet", magnet);
		}
		
		PCApi.setDeviceAddress(this, params, new JsonHttpResponseHandler(AddOrUpdateBindDoorActivity.this){

			@Override
			public void onStart() {
				super.onStart();
				// The dialog opened when the request starts is closed in onFinish.
				UIHelper.showLoading(AddOrUpdateBindDoorActivity.this, "提交中...");
			}
			
			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// The server message is shown for every stateCode, before the code is checked.
				Utils.showTip(AddOrUpdateBindDoorActivity.this, response.optString("message"));
				int code = response.optInt("stateCode");
				if(code==200){
					// RESULT_OK tells an activity that started this one for a result that the
					// pairing was saved.
					AddOrUpdateBindDoorActivity.this.setResult(RESULT_OK);
					AddOrUpdateBindDoorActivity.this.finish();
				}else if (code == 205) {
					onLogin(1);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (errorResponse != null) {
					Log.e(TAG, ("失败返回数据：" + errorResponse.toString()));
				} else {
					Log.e(TAG, "请检查网络状态！");
					Toast.makeText(AddOrUpdateBindDoorActivity.this, "请检查网络状态是否可用！", Toast.LENGTH_LONG).show();
				}
			}
		}); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}
}
