/*
 * Shows one record's detail. It reads the log id and type from the launching intent and the device
 * id from RecordActivity's static field, then asks the server for the record. On a 200 reply the
 * date is shown formatted, and the image is downloaded on a worker thread that stores the decoded
 * bitmap in a field and messages the handler to display it. A 205 reply starts re-login, and other
 * codes show the server's message.
 */
package net.rentatix.safeDoor.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.models.Record;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;
import net.rentatix.safeDoor.views.ZoomImageView;

import org.apache.http.Header;
import org.json.JSONObject;

public class RecordDetailActivity extends BaseActivity {

	ZoomImageView imageView;
	TextView textView;
	String logDate, imageurl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_detail);

		initViews();

		Bundle bundle = getIntent().getExtras();
		int logid = bundle.getInt("logID");
		String logtype = bundle.getString("logType");
		// The device is the one whose records RecordActivity lists.
		int deviceid = Integer.valueOf(RecordActivity.deviceID);
		// A zero id or empty type sends no request, so both views stay blank.
		if (logid != 0 && !logtype.equals("")) {
			getRecordInfo(deviceid, logid, logtype);
		}
	}

	private void initViews() {
		XYApplication.addActivity(this);
		imageView = (ZoomImageView) findViewById(R.id.detail_iv);
		textView = (TextView) findViewById(R.id.detail_tv);

		findViewById(R.id.backbtn).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(R.string.record);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbtn: {
			finish();
			break;
		}
		}
	}

	/**
	 * Only strings that Record.isNum accepts are read as epoch milliseconds and formatted with a
	 * short weekday, in the device's time zone; any other text comes back unchanged.
	 */
	public String changeDateFormat(String timeStr) {
		SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E");
		String time = timeStr;

		if (Record.isNum(timeStr)) {
			time = fm.format(Long.parseLong(timeStr));
		}
		return time;
	}

	private void getRecordInfo(int deviceid, int logid, String logtype) {
		RequestParams params = new RequestParams();
		params.put("deviceID", String.valueOf(deviceid));
		params.put("logID", String.valueOf(logid));
		params.put("logType", logtype);

		PCApi.getRecordDetail(this, params, new JsonHttpResponseHandler(this) {

			@Override
			public void onStart() {
				UIHelper.showLoading(RecordDetailActivity.this, "");
				super.onStart();
			}

			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				UIHelper.closeLoading();
				super.onFailure(statusCode, headers, responseString, throwable);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				String msg = response.optString("message");
				int code = response.optInt("stateCode");

				// The outcome is chosen by the body's stateCode, not the HTTP status.
				if (code == 200) {
					Log.i(TAG, response.toString());
					JSONObject data = response.optJSONObject("data");
					if (data != null && data.length() > 0) {
						Log.i(TAG, "ok");
						logDate = data.optString("logDate");
						imageurl = data.optString("images");
						Log.i(TAG, imageurl);
						// Setting the text is posted to the handler, which belongs to the main
						// thread, so views are only touched there.
						handler.post(new Runnable() {
							@Override
							public void run() {

								textView.setText(changeDateFormat(logDate));

								if (imageurl != null) {

									// download the image off the UI thread
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												URL url = new URL(imageurl);
												InputStream in = url.openStream();
												// The bitmap field is written before the message is
												// sent, so handleMessage reads the new value; a
												// stream that can't be decoded leaves it null, which
												// clears the view.
												bitmap = BitmapFactory
														.decodeStream(in);
												in.close();
												handler.sendEmptyMessage(0);
											} catch (Exception e) {
												// A failed download is only printed, and the image
												// view is left as it was.
												e.printStackTrace();
											}
										}
									}).start();

								}
							}
						});
					}
				} else if (code == 205) {
					onLogin(1);// 掉线
				} else {

					Utils.showTip(RecordDetailActivity.this, msg);
				}

				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private Bitmap bitmap = null;
	/**
	 * It is built during field initialisation on the main thread, so it runs there; it displays
	 * the bitmap for any message, whatever its what value.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			imageView.setImageBitmap(bitmap);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in initViews.
		XYApplication.removeAvtivity(this);
	}

}
