/*
 * Streams still images from the selected device's camera over a raw TCP connection, and offers a
 * button that asks the server to open the door. onCreate reads the serial and video server address
 * of the device at app.currentDeviceIndex. It then starts a worker thread that connects on
 * videoSocketPort, sends a request and reads length-prefixed frames, decoding each one into bitmap
 * for the static handler to show. After a successful open the button is disabled until a delayed
 * CHANGE message re-enables it. Leaving the screen closes the socket and finishes the activity,
 * which ends the worker.
 */
package net.rentatix.safeDoor.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class VideoMonitorActivity extends BaseActivity {
	private static final int VEDIO = 1;
	private static final int ERROR_VEDIO_PROT = 2;
	private static final int ERROR_VEDIO_NET = 3;
	/**
	 * Public so that code elsewhere can post it. The static handler reacts to it by clearing the
	 * open flag and re-enabling openButton.
	 */
	public static final int CHANGE = 4;
	/**
	 * The views and bitmap are static because the static handler cannot reach instance fields.
	 * They refer to the views of the most recently created instance.
	 */
	static Button openButton;

	/**
	 * Set in onCreate before the worker starts, and read by the worker to connect.
	 */
	public static String hostName;
	public static String videoSocketPort = "9423";
	static ImageView monitorView;
	private static Bitmap bitmap = null;
	private String sn;
	DataInputStream in = null;
	DataOutputStream out = null;
	public static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VEDIO:
				if (bitmap != null) {
					monitorView.setImageBitmap(bitmap);
				}
				break;
			case ERROR_VEDIO_NET:
				Utils.showTip(monitorView.getContext(), "当前没有网络");
				break;
			case CHANGE:
				// Can run after the activity has finished. It clears the device's open flag and
				// updates openButton, which still points at the last instance's button.
				if (app.devices != null) {
					app.devices.get(app.currentDeviceIndex).setOpen(false);
				}
				if (openButton != null) {
					openButton.setEnabled(true);
					openButton.setClickable(true);
					openButton.setTextColor(Color.BLACK);
				}
				break;

			default:
				break;
			}
		}

	};
	private SocketChannel socket = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_video_monitor);
		// initTitleView must run first, because initView dereferences openButton.
		initTitleView();
		initView();
		// On API levels above 9, disk and network access on the main thread is logged, and a
		// leaked SQLite object kills the process.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		if (app.devices != null) {
			if (app.devices.size() > app.currentDeviceIndex) {
				sn = app.devices.get(app.currentDeviceIndex).getSn();
				hostName = app.devices.get(app.currentDeviceIndex)
						.getVideoServerAddress();
				Log.i(TAG, "sn------:" + sn);
				// Without a serial no connection is made and the image stays blank.
				if (!Utils.isNullOrEmpty(sn)) {
					initMonitData();
				}
			} else {
				Utils.showTip(this, "没有设备数据");
			}
		} else {
			Utils.showTip(this, "没有设备数据");
		}
	}

	@Override
	protected void onDestroy() {
		if (socket != null && socket.isOpen()) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		XYApplication.removeAvtivity(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Closing the socket here makes the worker's next channel call fail with
		// ClosedChannelException, which is swallowed, and its finally block then closes the
		// selector. Because the activity finishes, every visit opens a new connection.
		if (socket != null && socket.isOpen()) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		finish();
		super.onPause();
	}

	/**
	 * 初始化监控数据
	 */
	private void initMonitData() {
		Log.v(TAG, "begin .....................");
		if (Utils.hasNet(this)) {
			new Thread() {
				@Override
				public void run() {
					// Parsed outside the inner try; a non-numeric videoSocketPort throws
					// NumberFormatException and ends the thread.
					int port = Integer.parseInt(videoSocketPort);
					try {
						Selector selector = null;
						int len = 0;
						try {
							// 通道管理器
							selector = Selector.open();
							socket = SocketChannel.open();// 获取socket通道
							socket.configureBlocking(false);
							// The connect is non-blocking, so its outcome arrives as an OP_CONNECT
							// event handled in the loop below.
							socket.register(selector, SelectionKey.OP_CONNECT);
							socket.connect(new InetSocketAddress(hostName, port));
							// 添加缓冲区
							ByteBuffer sendbuffer = ByteBuffer.allocate(13);
							// Initial buffer only; once each header is read it is replaced by one
							// of exactly the frame length.
							ByteBuffer receivebuffer = ByteBuffer.allocate(1024 * 63);
							// Holds the 4-byte frame length header.
							ByteBuffer receivebuffer1 = ByteBuffer.allocate(4);
							sendbuffer.put((sn + "0").getBytes());
							sendbuffer.flip();
							while (selector.select() > 0) {// 选择注册过的io操作的事件
								Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
								while (iterator.hasNext()) {
									SelectionKey key = iterator.next();
									iterator.remove();
									// Once connected, interest switches to reads and the first
									// request is written.
									if (key.isConnectable() && socket.isConnectionPending()) {// 判断通道是否连接上
										socket.finishConnect();
										socket.register(selector, SelectionKey.OP_READ);
										socket.write(sendbuffer);
									} else if (key.isReadable()) {
										// each frame is a 4-byte big-endian length followed by the image bytes
										if (len == 0) {
											// the server has closed the connection
											if (socket.read(receivebuffer1) < 0) {
												return;
											}
											// the length is read only once all four bytes are in
											if (receivebuffer1.hasRemaining()) {
												continue;
											}
											receivebuffer1.flip();
											// Example: header bytes 00 00 10 00 give a len of
											// 4096, so the next reads fill a 4096-byte buffer.
											len = byteArrayToInt(receivebuffer1.array());
											Log.i(TAG, len + "");
											receivebuffer = ByteBuffer.allocate(len);
										}
										// A read may return part of a frame. The loop continues
										// until the buffer is full, and because len stays non-zero
										// the header is not read again.
										if (socket.read(receivebuffer) < 0) {
											return;
										}
										if (receivebuffer.hasRemaining()) {
											continue;
										}
										byte[] data = new byte[len];
										receivebuffer.flip();
										receivebuffer.get(data);
										// bitmap is written on this thread and read on the main
										// thread. A failed decode leaves it null, and the handler
										// then keeps showing the previous image.
										bitmap = BitmapFactory.decodeByteArray(
												data, 0, len);
										Message m = handler.obtainMessage();
										m.what = VEDIO;
										handler.sendMessage(m);
										// Resetting len makes the next read start a new header.
										// Flipping sendbuffer after a full write rewinds it, so
										// the same request is sent again to ask for the next
										// frame.
										len = 0;
										sendbuffer.flip();
										socket.write(sendbuffer);
									}
								}
							}
							// Reached when select returns 0. A close from the server returns
							// earlier, from inside the loop.
							return;
						} catch (ClosedChannelException e) {
						} finally {
							if (selector != null) {
								selector.close();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}.start();
		} else {
			// Shows a no-network tip using monitorView's context.
			handler.sendEmptyMessage(ERROR_VEDIO_NET);
			return;
		}
	}

	/**
	 * Combines four bytes in big-endian order, with b[0] the most significant. The & 0xff masks
	 * stop sign extension, so a byte of 0xFF contributes 255 rather than -1.
	 */
	public static int byteArrayToInt(byte[] b) {
		return b[3] & 0xff | (b[2] & 0xff) << 8 | (b[1] & 0xff) << 16
				| (b[0] & 0xff) << 24;
	}

	private void initTitleView() {
		monitorView = (ImageView) findViewById(R.id.monitor_view);
		openButton = (Button) findViewById(R.id.open_button);
	}

	private void initView() {
		XYApplication.addActivity(this);
		title.setText(R.string.video_monitor);
		openButton.setOnClickListener(this);
		backbtn.setOnClickListener(this);
		// The button starts disabled while the device is still marked open from an earlier open
		// whose delay has not yet run out.
		boolean isOpen = app.devices != null && app.devices.size() > app.currentDeviceIndex
				&& app.devices.get(app.currentDeviceIndex).isOpen();
		if (isOpen) {
			openButton.setTextColor(Color.GRAY);
			openButton.setEnabled(false);
			openButton.setClickable(false);
		} else {
			openButton.setTextColor(Color.BLACK);
			openButton.setEnabled(true);
			openButton.setClickable(true);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.open_button:
			if (app.devices != null) {
				String deviceId = app.devices.get(app.currentDeviceIndex)
						.getId();
				RequestParams params = new RequestParams();
				params.put("deviceID", deviceId);
				PCApi.openDoor(this, params, new JsonHttpResponseHandler(this) {
					@Override
					public void onStart() {
						UIHelper.showLoading(VideoMonitorActivity.this, "正在开门...");
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						String message = response.optString("message");
						int stateCode = response.optInt("stateCode");
						Utils.showTip(VideoMonitorActivity.this, message);
						if (stateCode == 205) {
							onLogin(1);
						} else if (stateCode == 200) {
							// 记录上次成功开门的时间
							app.devices
									.get(app.currentDeviceIndex)
									.setCurrentTimeMillis(
											System.currentTimeMillis());
							// 设备的按钮状态为开
							app.devices.get(app.currentDeviceIndex).setOpen(
									true);
							// Stays disabled until CHANGE arrives, so the door cannot be opened
							// again during the auto-close period.
							openButton.setTextColor(Color.GRAY);
							openButton.setEnabled(false);
							openButton.setClickable(false);
							// 延时改变类型消息
							handler.sendEmptyMessageDelayed(
									CHANGE,
									Integer.parseInt(
											app.devices
													.get(app.currentDeviceIndex)
													.getAutoCloseTime())
											* 1000);
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onFinish() {
						UIHelper.closeLoading();
						super.onFinish();
					}
				});
			} else {
				Toast.makeText(this, "未找到设备！", Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}

	}
}
