/*
 * Shows the service agreement text. onCreate inflates the layout returned by layout() and then
 * calls getAgreement from BaseActivity with the handler. When a message with what == SUCCESS
 * arrives and the inherited content string is set, the handler puts that string into the text
 * view.
 */
package net.rentatix.safeDoor.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;

/**
 * 服务协议
 */
@SuppressLint("HandlerLeak")
public class Agreement extends BaseActivity {
	private TextView agreement_content;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message with any other what, or arriving before content is set, leaves the view
			// unchanged.
			if (msg.what == SUCCESS && content != null) {
				agreement_content.setText(content);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(layout());
		XYApplication.addActivity(this);
		title.setText("服务协议");
		agreement_content = (TextView) findViewById(R.id.agreement_content);
		getAgreement(handler);
	}

	protected int layout() {
		return R.layout.layout_agreement;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backbtn) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}
}
