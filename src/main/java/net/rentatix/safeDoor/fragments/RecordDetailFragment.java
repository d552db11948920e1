/*
 * Loads one access record's detail from the server and shows its date and picture. The record's
 * logid, deviceid and logtype travel in the fragment's arguments, and onCreateView reads them and
 * starts the request. The success callback saves logDate and imageurl in fields and posts work to
 * the handler. The posted work sets the date text and starts a thread that downloads the image
 * into the bitmap field. The thread then messages the same handler, which puts the bitmap on the
 * zoom view.
 */
package net.rentatix.safeDoor.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.activities.LoginActivity;
import net.rentatix.safeDoor.models.Record;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;
import net.rentatix.safeDoor.views.ZoomImageView;

import org.apache.http.Header;
import org.json.JSONObject;

public class RecordDetailFragment extends Fragment {

	private ZoomImageView zoomImageView;

	private TextView textView;

	/**
	 * Written by the download thread and read in handleMessage; it is assigned before the message
	 * is sent, so the handler always sees the decoded image.
	 */
	private Bitmap bitmap = null;

	private int logid;
	private String deviceId;
	private String logtype;

	/**
	 * Filled from the response in onSuccess and read later by the posted runnable.
	 */
	private String logDate, imageurl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.recorddetail_frag, container,
				false);

		zoomImageView = (ZoomImageView)view.findViewById(R.id.detail_iv);
		textView = (TextView)view.findViewById(R.id.detail_tv);

		// deviceId, logid and logtype come from the arguments, which the system keeps when it
		// creates the fragment again.
		logid = getArguments().getInt("logid");
		deviceId = getArguments().getString("deviceid");
		logtype = getArguments().getString("logtype");
		// Runs on every onCreateView, so the detail is fetched again each time the view is
		// rebuilt.
		getRecordInfo(deviceId, logid, logtype);
		return view;
	}

	/**
	 * The system calls this no-argument constructor when it recreates the fragment, and the saved
	 * arguments are restored onto the new instance.
	 */
	public RecordDetailFragment() {
	}

	//接收参数logid，deviceid，logtype
	public RecordDetailFragment(int logid, String deviceid, String logtype) {
		// The keys "logid", "deviceid" and "logtype" must match the ones onCreateView reads back.
		Bundle args = new Bundle();
		args.putInt("logid", logid);
		args.putString("deviceid", deviceid);
		args.putString("logtype", logtype);
		setArguments(args);
	}

	/**
	 * An all-digit string is read as epoch milliseconds and formatted with the weekday name, in
	 * the default time zone and locale. Any other string, such as "yesterday", comes back
	 * unchanged. str must not be null, because isNum reads its length, and more than 19 digits
	 * makes parseLong throw NumberFormatException.
	 */
	public String changeDateFormat(String str) {
		String result = null;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss E");
		if (Record.isNum(str)) {
			result = simpleDateFormat.format(Long.parseLong(str));
		} else {
			result = str;
		}
		return result;

	}

    /**
     * 获取平台访问记录详情
     * @param deviceid 设备id
     * @param logid 访问记录id
     * @param logtype 访问记录类型
     */
	private void getRecordInfo(String deviceid, int logid, String logtype) {
		// The server expects the parameter names deviceID, logID and logType, which differ in case
		// from the argument keys.
		RequestParams params = new RequestParams();
		params.put("deviceID", deviceid);
		params.put("logID", String.valueOf(logid));
		params.put("logType", logtype);
		PCApi.getRecordDetail(getActivity(), params,
				new JsonHttpResponseHandler(getActivity()) {

					@Override
					public void onStart() {
						// The loading dialog opened here is closed in onFinish, and onFailure
						// closes it as well.
						UIHelper.showLoading(getActivity(), "");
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
						super.onFailure(statusCode, headers, responseString,
								throwable);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						String msg = response.optString("message");
						int code = response.optInt("stateCode");
						// Status 200 shows the detail, 205 sends the user to login, and any other
						// code shows the server message, while the fragment is still on its screen.
						if (code == 200) {
							JSONObject data = response.optJSONObject("data");
							// A missing or empty data object leaves the screen unchanged.
							if (data != null && data.length() > 0) {
								logDate = data.optString("logDate");
								imageurl = data.optString("images");
                                // Posting moves the view update onto the handler's thread, the one
                                // that created the fragment.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        textView.setText(changeDateFormat(logDate));
                                        if (imageurl != null) {
                                            // The network read cannot run on the main thread, so a
                                            // new thread opens the stream.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String pathUrl = imageurl;
                                                    try {
                                                        URL imageUrl = new URL(pathUrl);
                                                        InputStream imageIS = imageUrl
                                                                .openStream();
                                                        // If the bytes are not a decodable image, this
                                                        // returns null and the handler clears the image
                                                        // view.
                                                        bitmap = BitmapFactory
                                                                .decodeStream(imageIS);
                                                        imageIS.close();
                                                        handler.sendEmptyMessage(0);

                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }).start();
                                        }
                                    }
                                });


                            }
						} else if (getActivity() == null) {
							// The screen was left before the answer came: there is nothing to show it on.
						} else if (code == 205) {
							Intent i = new Intent(getActivity(),
									LoginActivity.class);
							// LoginActivity receives the extra "tag" with value 1.
							i.putExtra("tag", 1);
							startActivity(i);
						} else {
							Utils.showTip(getActivity(), msg);
						}
						// The parent's onSuccess runs after every branch above.
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	/**
	 * Built with the looper of the thread that creates the fragment. Every message, whatever its
	 * what value, just shows the current bitmap.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			zoomImageView.setImageBitmap(bitmap);
		}
	};

}
