/*
 * Shows a doorbell picture downloaded from the URL in the launching intent's "image" extra,
 * falling back to a fail drawable. onCreate sets MyReceiver.doorBellCount to 1, reads the URL and
 * calls getImage. getImage posts to the main-thread handler, then downloads on a background thread
 * into the shared bitmap field and messages the handler to display it. Tapping the picture closes
 * the screen, first opening the app's launch activity when XYApplication.activityList is empty.
 */
package net.rentatix.safeDoor.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.receiver.MyReceiver;

public class AlertDoorBellImgActivity extends BaseActivity {
	private ImageView imageView;
	private String imageUrl;
	/**
	 * Written by the download thread and read by the handler; null means the download or decode
	 * gave no image.
	 */
	private Bitmap bitmap = null;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			imageView.setImageBitmap(bitmap);
			if (bitmap == null) {
				imageView.setImageResource(R.drawable.fail);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyReceiver.doorBellCount = 1;
		setContentView(R.layout.layout_doorbell_dialog);
		imageView = (ImageView) findViewById(R.id.img);
		// The launching intent must carry an "image" string extra, because getImage calls length()
		// on it.
		imageUrl = getIntent().getExtras().getString("image");
		getImage();
		imageView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.img:
			Log.i(TAG, XYApplication.activityList.size() + "==========");
			// With no tracked activities left, the launch intent is started so dismissing the
			// alert leads into the app.
			if (XYApplication.activityList.size() == 0) {
				PackageManager pm = getPackageManager();
				String packageName = getPackageName();
				Intent intent = pm.getLaunchIntentForPackage(packageName);
				startActivity(intent);
				finish();
			} else {
				finish();
			}
			break;
		}
	}

	private void getImage() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// An empty URL shows the fail image without touching the network.
				if (imageUrl.length() > 0) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								InputStream in = new URL(imageUrl).openStream();
								// decodeStream returns null for data it cannot decode, which the
								// handler turns into the fail image.
								bitmap = BitmapFactory.decodeStream(in);
								in.close();
								handler.sendEmptyMessage(0);
							} catch (Exception e) {
								e.printStackTrace();
								// The bitmap stays null, so the handler shows the fail image.
								handler.sendEmptyMessage(0);
							}
						}
					}).start();
				} else {
					imageView.setImageResource(R.drawable.fail);
				}
			}
		});

	}
}
