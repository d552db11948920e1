/*
 * Registration variant of the agreement screen that adds agree and reject buttons and reports the
 * choice to the caller.
 */
package net.rentatix.safeDoor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.tools.UIHelper;

/**
 * 注册时的服务协议：同意或不同意都以结果码1返回，extra "agreement" 为是否同意
 */
public class AgreementForRegistActivity extends Agreement {
	private static final int RESULT_AGREEMENT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These lookups work right after super.onCreate because that call has already inflated the
		// layout returned by the overridden layout().
		findViewById(R.id.agree_btn).setOnClickListener(this);
		findViewById(R.id.reject_btn).setOnClickListener(this);
		UIHelper.showLoading(this, "加载中...");
	}

	@Override
	protected int layout() {
		return R.layout.layout_agreement_for_regist;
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

	/**
	 * Both the agree and reject buttons end here. The back button instead finishes without setting
	 * a result, so the caller receives RESULT_CANCELED.
	 */
	private void back(boolean agreement) {
		Intent data = new Intent();
		data.putExtra("agreement", agreement);
		setResult(RESULT_AGREEMENT, data);
		finish();
	}
}
