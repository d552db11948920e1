package net.rentatix.safeDoor.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.tools.UIHelper;

/**
 * 注册时的服务协议：同意或不同意都以结果码1返回，extra "agreement" 为是否同意
 */
@SuppressLint("HandlerLeak")
public class AgreementForRegistActivity extends BaseActivity {
	private static final int RESULT_AGREEMENT = 1;
	private TextView agreement_content;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SUCCESS && content != null) {
				agreement_content.setText(content);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_agreement_for_regist);
		XYApplication.addActivity(this);
		title.setText("服务协议");
		agreement_content = (TextView) findViewById(R.id.agreement_content);
		findViewById(R.id.agree_btn).setOnClickListener(this);
		findViewById(R.id.reject_btn).setOnClickListener(this);
		UIHelper.showLoading(this, "加载中...");
		getAgreement(handler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.agree_btn:
			back(true);
			break;
		case R.id.reject_btn:
			back(false);
			break;
		case R.id.backbtn:
			finish();
			break;
		default:
			break;
		}
	}

	private void back(boolean agreement) {
		Intent data = new Intent();
		data.putExtra("agreement", agreement);
		setResult(RESULT_AGREEMENT, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}
}
