/*
 * Changes the account's mobile number with a validation code. The get-code button checks the
 * entered number and asks PCApi to send a code through a SendCodeCallback. The finish button
 * checks the number and the code, then posts the old number, the new number and the code through
 * updateMobile. startCountdown disables the get-code button and schedules a repeating
 * CountdownTask that shares countdownSeconds and countdownHandler with this activity. onDestroy
 * cancels that timer and removes the activity from the application's list.
 */
package net.rentatix.safeDoor.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import java.util.Timer;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.Utils;
import net.rentatix.safeDoor.tools.SharedPreferencesTools;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.views.ClearEditView;

public class UpdateMobileActivity extends BaseActivity {
    private ClearEditView mobileInput;
    private ClearEditView codeInput;
    private Button finishButton;
    Button getCodeButton;
    /**
     * Static, so it is shared by all instances and reassigned on every onCreate. It is null until
     * the first onCreate finishes.
     */
    public static SharedPreferencesTools userSession;

    private void initData() {

    }

    private void bindClickListeners() {
        finishButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
    }

    // 发送验证码
    private void sendValidateCode(String mobile) {
        RequestParams requestParams = new RequestParams();
        // Besides the number, the request carries a fixed "name" value and codeType 1.
        requestParams.put("name", "wsh");
        requestParams.put("mobile", mobile);
        requestParams.put("codeType", 1);
        System.out.println("params" + requestParams.toString());
        PCApi.getValidateCode(this, requestParams,
                new SendCodeCallback(this, this));
    }

    private void initViews() {
        mobileInput = (ClearEditView) findViewById(R.id.mobile);
        codeInput = (ClearEditView) findViewById(R.id.validatecode);
        getCodeButton = (Button) findViewById(R.id.getvalidatecode);
        finishButton = (Button) findViewById(R.id.finish);
    }

    private void submitUpdate() {
        RequestParams params = new RequestParams();
        // 旧的电话号码
        params.put("old", userSession.readSharedPreferencesString("nickName"));
        // 新的电话号码
        params.put("new", mobileInput.getText().toString());
        // 验证码
        params.put("validCode", codeInput.getText().toString());

        // Passes the application context here, while sendValidateCode passes the activity itself.
        PCApi.updateMobile(getApplicationContext(), params,
                new UpdateMobileCallback(this, this));
    }

    Timer countdownTimer = null;
    /**
     * The countdown starts at 60. Nothing in this class resets it, so any reset has to happen in
     * the task or the handler.
     */
    int countdownSeconds = 60;
    Handler countdownHandler = new UpdateMobileHandler(this);

    /**
     * Once created, the Timer is reused. Each call schedules a task that first fires after 1000 ms
     * and then repeats every 1000 ms.
     */
    final void startCountdown() {
        getCodeButton.setEnabled(false);
        if (null == countdownTimer)
            countdownTimer = new Timer();
        countdownTimer.schedule(new CountdownTask(this), 1000, 1000);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.getvalidatecode:
                // The empty check runs before the format check, so each failure shows its own tip
                // and returns before any request is sent.
                if (Utils.isNullOrEmpty(mobileInput.getText().toString())) {
                    Utils.showTip(this, "请输入手机号！");
                    return;
                }
                if (!Utils.isMobile(mobileInput.getText().toString())) {
                    Utils.showTip(this, "请输入正确手机号码！");
                    return;
                }
                sendValidateCode(mobileInput.getText().toString());
                break;
            case R.id.finish:
                if (Utils.isNullOrEmpty(mobileInput.getText().toString())) {
                    Utils.showTip(this, "请输入手机号！");
                    return;
                }
                if (!Utils.isMobile(mobileInput.getText().toString())) {
                    Utils.showTip(this, "请输入正确手机号码！");
                    return;
                }
                // The code is only checked for being non-empty. Whether it is correct is left to
                // the server request.
                if (Utils.isNullOrEmpty(codeInput.getText().toString())) {
                    Utils.showTip(this, "请输入验证码!");
                    return;
                }
                submitUpdate();
                break;
            case R.id.backbtn:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseSetContentView(R.layout.activity_update_mobile);
        XYApplication.addActivity(this);
        initViews();
        bindClickListeners();
        initData();
        // Created last in onCreate. Any click that reaches submitUpdate comes after this, so the
        // preference read has a source.
        userSession = new SharedPreferencesTools(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the repeating countdown task once the activity is gone. The timer may
        // still be null if no countdown ever started.
        if (countdownTimer != null)
            countdownTimer.cancel();
        XYApplication.removeAvtivity(this);
    }

}
