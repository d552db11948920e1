/*
 * Grants a user rights on the current door device, either adding a new authorised user or editing
 * one passed in. Each of the seven checkboxes is paired by index with a permission id string in
 * RIGHTS. When editing, onCreate fills the account and nickname from the "authuser" extra, and
 * getAuthorInfo loads the user's current rights to tick the boxes. submit joins the ticked ids
 * into a comma list and posts it with the account and nickname. A stateCode of 200 on submit
 * returns RESULT_OK and closes the screen.
 */
package net.rentatix.safeDoor.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.models.AuthUser;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 添加或修改授权用户及其权限
 */
public class AddOrUpdateUserActivity extends BaseActivity {

	/** 权限ID，与 checkBoxes 一一对应 */
	private static final String[] RIGHTS = { "1", "2", "3", "4", "6", "7", "8" };
	private CheckBox[] checkBoxes;
	private EditText username;
	private EditText nickname;
	private String deviceID;
	private boolean isUpdate;
	private AuthUser authUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_add_or_update_user);
		XYApplication.addActivity(this);
		title.setText(R.string.granting_authority);
		username = (EditText) findViewById(R.id.username);
		nickname = (EditText) findViewById(R.id.nickname);
		// Order and count here must match RIGHTS, because getAuthorInfo and submit both loop by
		// RIGHTS.length over checkBoxes; index 4 is battery_chk and pairs with id "6".
		int[] ids = { R.id.opendoor_chk, R.id.doorbell_chk, R.id.history_chk, R.id.opendoor_tip_chk,
				R.id.battery_chk, R.id.magnetometer_chk, R.id.dismantle_chk };
		checkBoxes = new CheckBox[ids.length];
		for (int i = 0; i < ids.length; i++) {
			checkBoxes[i] = (CheckBox) findViewById(ids[i]);
		}
		((Button) findViewById(R.id.finish)).setOnClickListener(this);

		if (app.devices != null && app.devices.size() > app.currentDeviceIndex) {
			deviceID = app.devices.get(app.currentDeviceIndex).getId();
		}
		isUpdate = getIntent().getBooleanExtra("isUpdate", false);
		authUser = (AuthUser) getIntent().getSerializableExtra("authuser");
		if (isUpdate && authUser != null) {
			username.setText(authUser.getName());
			// The account field is locked while editing, so only the nickname and rights can
			// change.
			username.setEnabled(false);
			nickname.setText(authUser.getNick());
			getAuthorInfo();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.finish:
			submit();
			break;
		case R.id.backbtn:
			finish();
			break;
		default:
			break;
		}
	}

	/** 读取该用户在当前门上的权限 */
	private void getAuthorInfo() {
		RequestParams params = new RequestParams();
		params.put("deviceID", deviceID);
		params.put("userID", authUser.getId());
		PCApi.getDeviceUserAuthorInfo(this, params, new JsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int code = response.optInt("stateCode");
				if (code == 200) {
					JSONObject data = response.optJSONObject("data");
					// permissionID is read as one comma-separated string; for "1,6" the opendoor
					// and battery boxes are ticked and all others cleared. A missing data object
					// gives "", which splits into a single empty entry and clears every box.
					String ids = data == null ? "" : data.optString("permissionID");
					List<String> rights = Arrays.asList(ids.split(","));
					for (int i = 0; i < RIGHTS.length; i++) {
						checkBoxes[i].setChecked(rights.contains(RIGHTS[i]));
					}
				} else if (code == 205) {
					onLogin(1);
				} else {
					// Any other state code just shows the server message; network failures are
					// left to the base JsonHttpResponseHandler because onFailure is not overridden
					// here.
					Utils.showTip(AddOrUpdateUserActivity.this, response.optString("message"));
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onStart() {
				UIHelper.showLoading(AddOrUpdateUserActivity.this, "正在加载...");
				super.onStart();
			}

			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}
		});
	}

	/** 提交账号、昵称和勾选的权限 */
	private void submit() {
		String name = username.getText().toString().trim();
		String nick = nickname.getText().toString().trim();
		if (Utils.isNullOrEmpty(name)) {
			Utils.showTip(this, "请输入账号");
			return;
		}
		if (Utils.isNullOrEmpty(nick)) {
			Utils.showTip(this, "请输入昵称");
			return;
		}
		// Ids are appended in RIGHTS order with a comma only between entries. Ticking the first
		// and fifth boxes gives "1,6"; ticking none sends an empty string.
		StringBuilder rights = new StringBuilder();
		for (int i = 0; i < RIGHTS.length; i++) {
			if (checkBoxes[i].isChecked()) {
				rights.append(rights.length() > 0 ? "," : "").append(RIGHTS[i]);
			}
		}
		RequestParams params = new RequestParams();
		params.put("deviceID", deviceID);
		params.put("name", name);
		params.put("nick", nick);
		params.put("permissionID", rights.toString());
		// userID is added only when editing an existing user; a request for a new user carries no
		// userID.
		if (isUpdate && authUser != null) {
			params.put("userID", authUser.getId());
		}
		PCApi.addUpdateUserDeviceAuhtor(this, params, new JsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Utils.showTip(AddOrUpdateUserActivity.this, response.optString("message"));
				int code = response.optInt("stateCode");
				if (code == 200) {
					setResult(RESULT_OK);
					AddOrUpdateUserActivity.this.finish();
				} else if (code == 205) {
					onLogin(1);
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// The network tip appears only when no JSON error body came back.
				if (errorResponse == null) {
					Utils.showTip(AddOrUpdateUserActivity.this, "请检查网络状态是否可用！");
				}
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onStart() {
				UIHelper.showLoading(AddOrUpdateUserActivity.this, "提交中...");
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
