/*
 * Static screen that shows the company introduction layout under its title. The back button closes
 * it, and the activity stays registered with XYApplication from onCreate until onDestroy.
 */
package net.rentatix.safeDoor.activities;

import android.os.Bundle;
import android.view.View;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;

/**
 * 公司简介
 */
public class CompanyIntroductionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_company_introduction);
		XYApplication.addActivity(this);
		title.setText(R.string.company_introduction);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled; BaseActivity.onClick is not called.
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
