/*
 * Shows a device's event records as tabs of fragments: open door, doorbell and, for devices at
 * version 2 or above, door sensor. The device id comes from the launching intent, and its version
 * is looked up in BaseActivity.app.devices. The version sets the tab count, which initTabLine uses
 * to size and place the underline. Each tab click hides every fragment created so far, moves the
 * underline, and shows or first adds the chosen fragment in one transaction. onAttachFragment
 * keeps the three fragment fields filled.
 */
package net.rentatix.safeDoor.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.fragments.DoorBellFragment;
import net.rentatix.safeDoor.fragments.DoorSensorFragment;
import net.rentatix.safeDoor.fragments.OpenDoorFragment;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.models.Device;
import net.rentatix.safeDoor.receiver.MyReceiver;

/**
 * 开锁信息记录页面
 * **/
@SuppressLint("Recycle") 
public class RecordActivity extends FragmentActivity implements View.OnClickListener {
	private DoorSensorFragment fragdoorsensor;
	private DoorBellFragment fragdoorbell;
	private OpenDoorFragment fragopendoor;
	private LinearLayout radio_doorsensor, radio_doorbell, radio_opendoor;
	/**
	 * Static and public, so it can be read without an instance, and each new RecordActivity
	 * overwrites it.
	 */
	public static String deviceID;
	private Button backbtn;
	private ImageView mTabline;
	/**
	 * part is the width of one tab in pixels, and marginLeft is the offset that centres the
	 * underline in the first tab; initTabLine sets both.
	 */
	private int part, marginLeft;
	private double version;
	private static final String TAG = "RecordActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_top_title);
		initView();
		setDefaultFragment();
	}

	private void setDefaultFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		fragopendoor = new OpenDoorFragment();
		transaction.add(R.id.opendoor_record_fragment, fragopendoor);
		transaction.show(fragopendoor);
		transaction.commit();
	}

	private void initView() {
		XYApplication.addActivity(this);
		// The launching intent must carry extras with a deviceID, because deviceID is dereferenced
		// in the loop below.
		deviceID = getIntent().getExtras().getString("deviceID");
		boolean clearPushCount = getIntent().getExtras().getBoolean("clearOpendoorCount");
		if(clearPushCount){
			MyReceiver.openDoorCount = 1;
		}
		radio_opendoor = (LinearLayout) findViewById(R.id.radio_opendoor);
		radio_doorbell = (LinearLayout) findViewById(R.id.radio_doorbell);
		radio_doorsensor = (LinearLayout) findViewById(R.id.radio_doorsensor);
		backbtn = (Button) findViewById(R.id.backbtn);
		backbtn.setOnClickListener(this);
		radio_doorbell.setOnClickListener(this);
		radio_doorsensor.setOnClickListener(this);
		radio_opendoor.setOnClickListener(this);
		// 获取设备的版本
		for (int i = 0; i < BaseActivity.app.devices.size(); i++) {
			Device device = BaseActivity.app.devices.get(i);
			if (deviceID.equals(device.getId())) {
				version = device.getVersion();
				break;
			}
		}
		//如果是2.0或者2.0以上就要有三个记录切换
		if (version >= 2) {
			radio_doorsensor.setVisibility(View.VISIBLE);
			initTabLine(3);
		}else{
			initTabLine(2);
			radio_doorsensor.setVisibility(View.GONE);
			findViewById(R.id.publine).setVisibility(View.GONE);
		}
	}
	
	/**
	    * 初始化页卡下方横线的宽度和位置，按页卡数量计算每个页卡的宽度
	   * */
	  private void initTabLine(int n) {
	   mTabline = (ImageView) findViewById(R.id.iv_tabline);
	   // 获取分辨率
	   Display display = getWindow().getWindowManager().getDefaultDisplay();
	   DisplayMetrics outMetrics = new DisplayMetrics();
	   display.getMetrics(outMetrics);
	   // Example: a 1080 px wide screen with n = 3 gives part 360 and marginLeft (360 - 200) / 2 =
	   // 80; with n = 2, part is 540 and marginLeft is 170. A tab narrower than 200 px gives a
	   // negative margin.
	   part = outMetrics.widthPixels / n;
	   LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabline.getLayoutParams();
	   lp.width = 200;
	   marginLeft = (part - lp.width) / 2;
	   lp.leftMargin = marginLeft;
	   mTabline.setLayoutParams(lp);
	  }
	 
	@Override
	public void onClick(View view) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Every fragment created so far is hidden first, so only the chosen one is visible after
		// commit. The back button also commits this transaction after calling finish().
		hideAllFragment(transaction);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabline.getLayoutParams();
		switch (view.getId()) {
		case R.id.backbtn:
			finish();
			break;

		case R.id.radio_opendoor:
			lp.leftMargin = marginLeft;
			mTabline.setLayoutParams(lp);
			Log.i(TAG, "radio_opendoor");
			// Fragments are created on first selection and only shown after that, so each keeps
			// its state while hidden.
			if (fragopendoor == null) {
				fragopendoor = new OpenDoorFragment();
				transaction.add(R.id.opendoor_record_fragment, fragopendoor);
			} else {
				transaction.show(fragopendoor);
			}
			break;
		case R.id.radio_doorbell:
			// Tab k (counting from 0) puts the underline at marginLeft + k * part; in the 1080 px
			// example the doorbell line sits at 440 and the door-sensor line at 800.
			lp.leftMargin = marginLeft + part;
			mTabline.setLayoutParams(lp);
			Log.i(TAG, "radio_doorbell");
			if (fragdoorbell == null) {
				fragdoorbell = new DoorBellFragment();
				transaction.add(R.id.doorbell_record_fragment, fragdoorbell);
			} else {
				transaction.show(fragdoorbell);
			}
			break;
		case R.id.radio_doorsensor:
			lp.leftMargin = marginLeft + part * 2;
			mTabline.setLayoutParams(lp);
			Log.i(TAG, "radio_doorsensor");
			if (fragdoorsensor == null) {
				fragdoorsensor = new DoorSensorFragment();
				transaction.add(R.id.doorsensor_record_fragment, fragdoorsensor);
			} else {
				transaction.show(fragdoorsensor);
			}
			break;

		}
		transaction.commit();
	}

	private void hideAllFragment(FragmentTransaction transaction) {
		if (fragopendoor != null) {
			transaction.hide(fragopendoor);
		}
		if (fragdoorbell != null) {
			transaction.hide(fragdoorbell);
		}
		if (fragdoorsensor != null) {
			transaction.hide(fragdoorsensor);
		}
	}

	/**
	 * Fills a still-null fragment field from an attaching fragment of the matching type, so later
	 * clicks show that instance instead of adding another; a field that is already set is never
	 * replaced.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		Log.d(TAG, "onAttachFragment");
		if (fragopendoor == null && fragment instanceof OpenDoorFragment) {
			fragopendoor = (OpenDoorFragment) fragment;
		} else if (fragdoorbell == null && fragment instanceof DoorBellFragment) {
			fragdoorbell = (DoorBellFragment) fragment;
		} else if (fragdoorsensor == null
				&& fragment instanceof DoorSensorFragment) {
			fragdoorsensor = (DoorSensorFragment) fragment;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}
}
