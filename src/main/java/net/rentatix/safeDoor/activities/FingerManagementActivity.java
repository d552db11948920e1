/*
 * Lists the fingerprints registered on the selected door device and lets the user toggle, delete,
 * add or edit them. initData takes the device id from app.devices at app.currentDeviceIndex and
 * calls getData. The getData response handlers fill fingerPrintsList and post INIT to the handler,
 * which runs initViewData on the main thread to attach FingerAdapter and the swipe menu. Swipe
 * menu taps call startOrForbidFingerprint or removeFinger for the same deviceId. A successful
 * toggle reloads the whole list, while a successful delete removes the row locally. The add and
 * edit screens are opened for a result, and RESULT_OK starts another getData.
 */
package net.rentatix.safeDoor.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.models.FingerSpring;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.swipemenulistview.SwipeMenu;
import net.rentatix.safeDoor.swipemenulistview.SwipeMenuCreator;
import net.rentatix.safeDoor.swipemenulistview.SwipeMenuItem;
import net.rentatix.safeDoor.swipemenulistview.SwipeMenuListView;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指纹
 */
public class FingerManagementActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Message code the handler treats as a request to rebuild the list view.
	 */
	protected static final int INIT = 0;
	/**
	 * Set in getView from each bound row's actived flag; the swipe menu creator reads it to choose
	 * between the close and star icons.
	 */
	private boolean actived;
	/**
	 * Id of the device at app.currentDeviceIndex, taken once in initData and reused by every
	 * request this screen sends.
	 */
	private String deviceId;
	/**
	 * Backing data for FingerAdapter; getData clears it and refills it in server order on each
	 * successful load.
	 */
	private List<FingerSpring> fingerPrintsList = new ArrayList<FingerSpring>();
	private SwipeMenuListView listView;
	private FingerAdapter adapter;
	/**
	 * Position of the last swipe-menu tap; removeFinger's success handler removes this position,
	 * so it must still name the tapped row when the response arrives.
	 */
	private int currentIndex;
	// rebuilds the list view once loading has finished
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT:
				initViewData();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_fingerprint_management);
		title.setText(R.string.fingerprint_management);
		rightbtn.setVisibility(View.VISIBLE);
		XYApplication.addActivity(this);
		initData();
	}

	/**
	 * Runs after every load, so each call builds a fresh FingerAdapter and swipe menu over the
	 * current contents of fingerPrintsList.
	 */
	private void initViewData() {
		listView = (SwipeMenuListView) findViewById(R.id.listview);
		adapter = new FingerAdapter(this);
		listView.setAdapter(adapter);
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {

				// Items are added as divider, toggle, divider, delete, giving indexes 0 to 3;
				// onMenuItemClick depends on the toggle being 1 and delete being 3.
				SwipeMenuItem openItem = new SwipeMenuItem(
						getApplicationContext());

				SwipeMenuItem imgItem = new SwipeMenuItem(
						getApplicationContext());
				imgItem.setIcon(R.drawable.pub_line);
				// Divider is only 2dp wide, while the toggle and delete items are 60dp each.
				imgItem.setWidth(Utils
						.Dip2Px(FingerManagementActivity.this, 2));
				menu.addMenuItem(imgItem);
				openItem.setIcon(R.drawable.star);
				openItem.setWidth(Utils.Dip2Px(FingerManagementActivity.this,
						60));
				// add to menu
				menu.addMenuItem(openItem);
				// The toggle icon is replaced after the item was added: close when actived is
				// false, star otherwise.
				if (!actived) {
					openItem.setIcon(R.drawable.close);
				} else {
					openItem.setIcon(R.drawable.star);
				}

				menu.addMenuItem(imgItem);
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				// set item width
				deleteItem.setWidth(Utils
						.Dip2Px(FingerManagementActivity.this, 60));
				// set a icon
				deleteItem.setIcon(R.drawable.del);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};

		listView.setMenuCreator(creator);
		// Open and close events are only logged.
		listView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {

			@Override
			public void onMenuOpen(int position) {
				Log.i(TAG, "positon:" + position + ":open");
			}

			@Override
			public void onMenuClose(int position) {
				Log.i(TAG, "positon:" + position + ":close");
			}
		});
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				// Saved so removeFinger's success handler knows which row to drop.
				currentIndex = position;
				// The menu position indexes fingerPrintsList directly, matching the adapter's row
				// order.
				FingerSpring fs = fingerPrintsList.get(position);
				switch (index) {
				case 1:
					// enable or disable
					if (app.devices != null) {
						startOrForbidFingerprint(deviceId, fs.id, fs.actived);
					} else {
						Toast.makeText(FingerManagementActivity.this, "未找到设备！",
								Toast.LENGTH_LONG).show();
					}
					break;
				case 3:
					// delete
					if (app.devices != null) {
						removeFinger(deviceId, fs.id);
					} else {
						Toast.makeText(FingerManagementActivity.this, "未找到设备！",
								Toast.LENGTH_LONG).show();
					}
					break;
				}
				return false;
			}
		});
	}

	private void initData() {
		if (app.devices != null) {
			// Guards the index: with two devices and currentDeviceIndex 2, the check 2 > 2 fails
			// and a tip is shown instead of sending a request.
			if (app.devices.size() > app.currentDeviceIndex) {
				deviceId = app.devices.get(app.currentDeviceIndex).getId();
				// Without a network connection only a tip is shown and no request is sent.
				if (Utils.hasNet(this)) {
					getData(deviceId);
				} else {
					Utils.showTip(this, "请检查网络");
				}
			} else {
				Utils.showTip(this, "没有设备数据");
			}
		} else {
			Utils.showTip(this, "没有设备数据");
		}

	}

	private void startOrForbidFingerprint(String deviceId, int fingerId,
			boolean actived) {
		RequestParams params = new RequestParams();
		params.put("deviceID", deviceId);
		params.put("fingerID", fingerId);
		// Sends the opposite of the current state: a finger with actived true sends 0, and one
		// with actived false sends 1.
		params.put("actived", actived ? 0 : 1);
		PCApi.startOrForbidFingerprint(this, params,
				new JsonHttpResponseHandler(this) {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// A JSON error body is only logged; a failure with no body shows a network
						// toast instead.
						if (errorResponse != null) {
							Log.e(TAG, "失败返回数据：" + errorResponse.toString());
						} else {
							Toast.makeText(FingerManagementActivity.this,
									"请检查网络状态是否可用！", Toast.LENGTH_LONG).show();
						}
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(TAG,
								"成功返回数据：" + response.toString());
						try {
							// optInt yields 0 when stateCode is absent, so a reply without it
							// shows the message but does not reload.
							JSONObject obj = new JSONObject(
									response.toString());
							int stateCode = obj.optInt("stateCode");
							String message = obj.optString("message");
							Utils.showTip(FingerManagementActivity.this,
									message);
							// On 200 the whole list is fetched again so row colours and icons
							// reflect the new state.
							if (stateCode == 200) {
								getData(deviceId);
							}
						} catch (JSONException e) {
							Log.e(TAG,
									"AccessCardMessager JSON parse Error!");
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onStart() {
						UIHelper.showLoading(FingerManagementActivity.this,
								"提交中...");
						super.onStart();
					}

					@Override
					public void onFinish() {
						UIHelper.closeLoading();
						super.onFinish();
					}

				});
	}

	private void getData(String deviceid) {
		RequestParams params = new RequestParams();
		params.put("deviceID", deviceid);
		// Asks for a single page of up to 100 rows; no further pages are requested.
		params.put("page", 1);
		params.put("rows", 100);
		PCApi.getFingerSprings(this, params, new JsonHttpResponseHandler(this) {
			@Override
			public void onStart() {
				UIHelper.showLoading(FingerManagementActivity.this, "正在加载...");
				super.onStart();
			}

			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				// The view is rebuilt after the request ends, whether it succeeded or failed.
				handler.sendEmptyMessage(INIT);
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// Stale rows are cleared on failure so the list shows as empty.
				if (fingerPrintsList.size() > 0) {
					fingerPrintsList.clear();
					adapter.notifyDataSetChanged();
				}
				handler.sendEmptyMessage(INIT);
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(TAG, response.toString());
				int code = response.optInt("stateCode");
				String message = response.optString("message");
				if (code == 200) {
					// Rows come from data.rows; each element becomes one FingerSpring.
					JSONObject object = response.optJSONObject("data");
					JSONArray array = object.optJSONArray("rows");
					// Clearing first keeps repeated loads from duplicating entries.
					if (fingerPrintsList.size() > 0) {
						fingerPrintsList.clear();
					}
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.optJSONObject(i);
							FingerSpring fs = new FingerSpring(obj);
							fingerPrintsList.add(fs);
						}
					} else {
						// An empty rows array leaves the list cleared and shows a tip.
						Utils.showTip(FingerManagementActivity.this, "没有更多数据");
					}
				} else if (code == 205) {
					// Code 205 hands control to onLogin(1) without touching the list.
					onLogin(1);
				} else {
					// Any other code shows the server message and empties the list.
					Utils.showTip(FingerManagementActivity.this, message);
					if (fingerPrintsList.size() > 0) {
						fingerPrintsList.clear();
						adapter.notifyDataSetChanged();
					}
				}
				handler.sendEmptyMessage(INIT);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so both the add screen (1) and the edit screen (2) trigger a
		// reload on RESULT_OK.
		if (resultCode == RESULT_OK) {
			getData(deviceId);
		}
	}

	/**
	 * Reads fingerPrintsList of the enclosing activity directly; item ids are simply positions.
	 */
	public class FingerAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;

		public FingerAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return fingerPrintsList.size();
		}

		@Override
		public Object getItem(int position) {
			return fingerPrintsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Newly inflated rows store their text view and button in a ViewHolder tag, and
			// recycled rows reuse it instead of looking the views up again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.sample_listview_item,
						null);
				holder.nametv = (TextView) convertView.findViewById(R.id.lv_tv);
				holder.set = (ImageButton) convertView.findViewById(R.id.set);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final FingerSpring fs = fingerPrintsList.get(position);
			if (fs != null) {
				holder.nametv.setText(fs.fingerprintNick);
				// Copies this row's state into the activity field that the menu creator reads.
				actived = fs.actived;
				// Active fingers are shown in black, inactive ones in red.
				if (actived) {
					holder.nametv.setTextColor(Color.BLACK);
				} else {
					holder.nametv.setTextColor(Color.RED);
				}
			}
			// A new listener is set on every bind, capturing this row's FingerSpring.
			holder.set.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FingerManagementActivity.this,
							AddOrUpdateFingerprintActivity.class);
					// Opens the edit screen with isUpdate true and request code 2, so a RESULT_OK
					// return reloads the list.
					intent.putExtra("finger", fs);
					intent.putExtra("isUpdate", true);
					startActivityForResult(intent, 2);
				}
			});
			return convertView;
		}

		class ViewHolder {
			private TextView nametv;
			private ImageButton set;
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.rightbtn:
			// The add screen is opened with no extras and request code 1.
			intent = new Intent(this, AddOrUpdateFingerprintActivity.class);
			startActivityForResult(intent, 1);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deregisters from XYApplication, pairing with addActivity in onCreate.
		XYApplication.removeAvtivity(this);
	}

	// 删除指纹
	private void removeFinger(String did, int fid) {
		RequestParams params = new RequestParams();
		params.put("deviceID", did);
		params.put("fingerID", fid);
		PCApi.deleteFingerSprings(this, params,

				new JsonHttpResponseHandler(this) {

					@Override
					public void onStart() {
						UIHelper.showLoading(FingerManagementActivity.this,
								"正在删除...");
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
						// Only the string-body failure overload is handled; it closes the loading
						// dialog before delegating.
						UIHelper.closeLoading();
						super.onFailure(statusCode, headers, responseString,
								throwable);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Utils.showTip(FingerManagementActivity.this,
								response.optString("message"));
						// On 200 the row at currentIndex is dropped locally instead of reloading
						// from the server.
						if (response.optInt("stateCode") == 200) {
							fingerPrintsList.remove(currentIndex);
							adapter.notifyDataSetChanged();
						}
						super.onSuccess(statusCode, headers, response);
					}
				});

	}

}
