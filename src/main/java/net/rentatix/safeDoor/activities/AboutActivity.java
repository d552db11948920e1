/*
 * Shows the about screen: the app version with a red badge, rows that start an update check or
 * open the company introduction and service agreement screens, and a QR code image loaded from the
 * server. initView wires every click to this activity and starts a background thread that
 * downloads the image into the bitmap field, then posts message 1 to the handler, which puts the
 * image on screen from the main thread. The activity registers itself with XYApplication in
 * initView and removes itself in onDestroy.
 */
package net.rentatix.safeDoor.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.tools.UpdateManager;
import net.rentatix.safeDoor.tools.Utils;
import net.rentatix.safeDoor.views.BadgeView;

@SuppressLint("ResourceAsColor") 
public class AboutActivity extends BaseActivity {

	private RelativeLayout current_version;
	private RelativeLayout company_introduction;
	private RelativeLayout server_agreement;
	/**
	 * Filled only by the handler once the background download has decoded an image.
	 */
	private ImageView zxing_img;
	/**
	 * Written by the download thread and read by the handler; message 1 is sent only after this
	 * field is set, so the handler sees the finished bitmap.
	 */
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_about);

		initView();
	}

	private void initView() {
		XYApplication.addActivity(this);

		current_version = (RelativeLayout) findViewById(R.id.current_version);
		company_introduction = (RelativeLayout) findViewById(R.id.company_introduction);
		server_agreement = (RelativeLayout) findViewById(R.id.server_agreement);
		zxing_img = (ImageView) findViewById(R.id.zxing_img);
		
		View backbtn = findViewById(R.id.backbtn);

		backbtn.setOnClickListener(this);
		current_version.setOnClickListener(this);
		company_introduction.setOnClickListener(this);
		server_agreement.setOnClickListener(this);
		
		title.setText(R.string.about);

		TextView version_name = (TextView) findViewById(R.id.version_name);
		version_name.setText("V" + Utils.getVersionName(this));

		// The image address is built from PCApi.baseUrl, so it follows whatever server the API
		// layer points at.
		String url = PCApi.baseUrl + "/download/QRCode.png";
		
		// Android forbids network access on the main thread, so the download runs on its own
		// thread and hands the result back through the handler instead of touching the ImageView
		// directly.
		new Thread() {
			public void run() {
				URL picUrl;
				try {
					picUrl = new URL(url);
					try {
						InputStream in = picUrl.openStream();
						bitmap = BitmapFactory.decodeStream(in);
						in.close();
						// decodeStream returns null when the data cannot be decoded; then no
						// message is sent and the ImageView keeps whatever the layout gave it.
						if (bitmap != null) {
							handler.sendEmptyMessage(1);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
			};
		}.start();
		
		// The badge is anchored to the version label; at 8 by 8 with no text set it shows as a
		// small red dot at the top right.
		BadgeView badgeView = new BadgeView(this, version_name);
		badgeView.setWidth(8);
		badgeView.setHeight(8);
		badgeView.setBadgeBackgroundColor(Color.RED);
		badgeView.setTextSize(12);
		badgeView.setGravity(Gravity.TOP | Gravity.RIGHT);
		badgeView.show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.current_version:
				new UpdateManager(AboutActivity.this).checkUpdate();
				break;
			case R.id.company_introduction:
				startActivity(new Intent(AboutActivity.this, CompanyIntroductionActivity.class));
				break;
			case R.id.server_agreement:
				startActivity(new Intent(AboutActivity.this, Agreement.class));
				break;
			case R.id.backbtn:
				finish();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Created in a field initializer, so it binds to the main thread that builds the activity;
	 * that is why setImageBitmap may run here. Only what == 1 is handled.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				zxing_img.setImageBitmap(bitmap);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}
}
