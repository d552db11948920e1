/*
 * Validation-code step for binding a login. The get-code button requests a bind code with no
 * parameters. The finish button builds a map from the launching intent's name, password and
 * registrationID extras, this device's IMEI and brand/model, and the entered code, then passes it
 * to submitBindRequest with 0. A receiver for the "finishActivity" action is registered in
 * onCreate so a broadcast can close this screen. onDestroy unregisters it, cancels any countdown
 * timer and removes the activity from the application's list.
 */
package net.rentatix.safeDoor.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.tools.Utils;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.views.ClearEditView;

/**
 * 下发绑定验证码
 * 
 */
@SuppressLint("HandlerLeak")
public class ValidateLoginUserActivity extends BaseActivity {
	private ClearEditView codeInput;
	private Button finishButton;
	Button getCodeButton;
	TextView hintText;

	private void initViews() {
		codeInput = (ClearEditView) findViewById(R.id.validatecode);
		getCodeButton = (Button) findViewById(R.id.getvalidatecode);
		finishButton = (Button) findViewById(R.id.finish);
		hintText = (TextView) findViewById(R.id.hint);

		title.setText("验证码");
		// The hint view starts hidden.
		hintText.setVisibility(View.GONE);

		finishButton.setOnClickListener(this);
		getCodeButton.setOnClickListener(this);
	}

	private void requestValidateCode() {
		PCApi
				.sendBindCode(this, null, new RequestCodeCallback(this, this));
	}

	// 接收 finishActivity 广播
	private BroadcastReceiver finishReceiver = new FinishReceiver(this);

	Timer countdownTimer = null;
	int countdownSeconds = 60;
	Handler countdownHandler = new ValidateHandler(this);

	final void startCountdown() {
		getCodeButton.setEnabled(false);
		if (null == countdownTimer)
			countdownTimer = new Timer();
		countdownTimer.schedule(new ValidateCountdownTask(this), 1000, 1000);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.getvalidatecode:
			requestValidateCode();
			break;
		case R.id.finish:

			// An empty code ends here with a toast, and no bind request is built.
			if (codeInput.getText().toString() == null
					|| codeInput.getText().toString().length() == 0) {
				Toast.makeText(this, "验证码格式不正确!", Toast.LENGTH_SHORT).show();
			} else {
				// The launching intent must carry extras, because the map below reads name,
				// password and registrationID from them.
				Bundle bundle = getIntent().getExtras();
				Map params = new HashMap();
				params.put("name", bundle.get("name"));
				params.put("password", bundle.get("password"));
				params.put("registrationID", bundle.get("registrationID"));
				params.put("imei", Utils.getImei(this));
				// Brand and model are joined with two spaces for the request, unlike the single
				// space used in the login-user screen's display.
				params.put("model", Utils.getBrand() + "  " + Utils.getModel());
				params.put("bindCode", codeInput.getText().toString());
				submitBindRequest(params, 0);
			}
			break;
		case R.id.backbtn:
			finish();
			break;
		default:
			break;
		}
	}

	public static String cachedAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseSetContentView(R.layout.activity_validate_login_user);
		XYApplication.addActivity(this);
		// 注册 finishActivity 广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("finishActivity");
		// The receiver is registered before initViews and paired with unregisterReceiver in
		// onDestroy. Without that pairing, the registration would outlive the activity.
		registerReceiver(finishReceiver, filter);

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering comes first, so a late "finishActivity" broadcast cannot reach a destroyed
		// activity.
		unregisterReceiver(finishReceiver);
		if (countdownTimer != null)
			countdownTimer.cancel();
		XYApplication.removeAvtivity(this);

	}
}
