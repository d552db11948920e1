/*
 * Lists the shared app.devices with swipe-to-delete rows. A row's delete item unbinds that one
 * device and updates the shared list in place. The "unbind all" button calls the server and then
 * reloads the list through getRoomsData, whose handler message refreshes the adapter. The right
 * button and each row's set button open AddOrUpdateBindDoorActivity for a result, and RESULT_OK
 * reloads the list. The adapter reads app.devices directly, so every change to that list needs
 * notifyDataSetChanged.
 */
package net.rentatix.safeDoor.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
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
import org.json.JSONObject;

/**
 * 绑定设备管理
 */
public class BindDeviceManagementActivity extends BaseActivity {

	private SwipeMenuListView listview;
	private BindDeviceAdapter adapter;
	/**
	 * Row position of the pending unbind, kept so onSuccess removes the same index.
	 */
	private int currentIndex;
	private String deviceId;
	private Button unBindAll;
	/**
	 * Read in onCreate, so app.userInfo must already be set.
	 */
	private int userId;
	/**
	 * Refreshes on any message, covering both SUCCESS and NODATA from getRoomsData.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			adapter.notifyDataSetChanged();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Counts toward XYApplication.activityList, which AlertDoorBellImgActivity checks, until
		// onDestroy removes it.
		XYApplication.addActivity(this);
		baseSetContentView(R.layout.layout_bind_door_management);
		title.setText(R.string.bind_door_management);
		rightbtn.setVisibility(View.VISIBLE);
		listview = (SwipeMenuListView) findViewById(R.id.listview);
		unBindAll = (Button) findViewById(R.id.unbindAll);
		unBindAll.setOnClickListener(this);
		userId=app.userInfo.getId();
		adapter = new BindDeviceAdapter();
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create divider item
				SwipeMenuItem imgItem = new SwipeMenuItem(
						getApplicationContext());
				// set item icon
				imgItem.setIcon(R.drawable.pub_line);
				// set item width
				imgItem.setWidth(Utils.Dip2Px(BindDeviceManagementActivity.this, 2));
				// add to menu
				menu.addMenuItem(imgItem);
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						BindDeviceManagementActivity.this);
				// set item width
				deleteItem.setWidth(Utils.Dip2Px(
						BindDeviceManagementActivity.this, 60));
				// set a icon
				deleteItem.setIcon(R.drawable.del);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};

		// set creator
		listview.setMenuCreator(creator);
		listview.setAdapter(adapter);
		// step 2. listener item click event
		listview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				switch (index) {
				// Index 1 is the delete icon, because the divider item was added to the menu first
				// at index 0.
				case 1:
					// delete
					currentIndex = position;
					// A row position maps straight to an app.devices index because the adapter is
					// positional.
					deviceId = app.devices.get(currentIndex).getId();
					unBindDevice(deviceId);
					break;
				}
				// false : close the menu; true : not close the menu
				return false;
			}
		});

	}
	
	//批量解绑定设备
	private void unBindAllDeivce(){
		// The request is sent with no parameters.
		RequestParams params=new RequestParams();
		
		PCApi.unBindAllDevice(this, params, new JsonHttpResponseHandler(this){
			@Override
			public void onStart() {
				super.onStart();
				UIHelper.showLoading(BindDeviceManagementActivity.this, "批量解绑中...");
			}
			
			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				String message=response.optString("message");
				int statecode=response.optInt("stateCode");
				Utils.showTip(BindDeviceManagementActivity.this, message);		
				if(statecode==200){
					// The list is reloaded from the server instead of being cleared locally; the
					// handler then refreshes the rows.
					getRoomsData(userId+"",handler);
				}
				super.onSuccess(statusCode, headers, response);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Utils.showTip(BindDeviceManagementActivity.this, "操作失败！");
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			
		});
	}

	// 解绑设备
	private void unBindDevice(String deviceID) {
		RequestParams params = new RequestParams();
		params.put("deviceID", deviceID);
		PCApi.unBindDevice(this, params, new JsonHttpResponseHandler(this) {
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				String message = response.optString("message");
				int stateCode = response.optInt("stateCode");
				Utils.showTip(BindDeviceManagementActivity.this, message);
				if (stateCode == 200) {
					// Since && binds tighter than ||, the index drops when the selection was after
					// the removed row, or when it now equals the size. With [A,B,C] and current 2,
					// removing B gives 1, still C; removing C gives 2==size, so 1.
					app.devices.remove(currentIndex);
					if (app.currentDeviceIndex > currentIndex || app.currentDeviceIndex > 0
							&& app.currentDeviceIndex == app.devices.size()) {
						app.currentDeviceIndex--;
					}
					// An emptied list becomes null, matching the 203 case, and getCount then
					// reports 0.
					if (app.devices.size() == 0) {
						app.devices = null;
					}
					adapter.notifyDataSetChanged();

				} else if (stateCode == 205) {
					onLogin(1);
				}
			};

			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Utils.showTip(BindDeviceManagementActivity.this, "操作失败");
			};

			// 开始请求的时候调用的方法
			public void onStart() {
				super.onStart();
				UIHelper.showLoading(BindDeviceManagementActivity.this,
						"设备解绑中...");
			};

			// 请求结束的时候回调
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			};
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.unbindAll:
			unBindAllDeivce();
			break;
		case R.id.backbtn:
			finish();
			break;
		case R.id.rightbtn:
			Intent goToAddScreen = new Intent(this,
					AddOrUpdateBindDoorActivity.class);
			goToAddScreen.putExtra("isUpdate", false);
			// Request codes 1 (add) and 2 (update) get the same handling, since onActivityResult
			// checks only resultCode.
			startActivityForResult(goToAddScreen, 1);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			getRoomsData(userId+"",handler);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		XYApplication.removeAvtivity(this);
	}

	class BindDeviceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list is shown as empty.
			return app.devices != null ? app.devices.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return app.devices != null ? app.devices.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			viewHolder holder;
			// Rows are recycled through the tag-stored holder, so the color and text are set on
			// every call.
			if (convertView == null) {
				holder = new viewHolder();
				convertView = View.inflate(BindDeviceManagementActivity.this,
						R.layout.binddevicemanagement_listview_item, null);
				holder.descTv = (TextView) convertView.findViewById(R.id.lv_tv);
				holder.setBtn = (ImageButton) convertView.findViewById(R.id.set);
				convertView.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			String adminId=app.devices.get(position).getAdminId();
			// Integer.parseInt throws on a non-numeric admin id; devices administered by another
			// user are shown in red.
			if(Integer.parseInt(adminId)!=app.userInfo.getId()){
				holder.descTv.setTextColor(Color.RED);
			}else{
				holder.descTv.setTextColor(Color.BLACK);
			}
			holder.descTv.setText(app.devices.get(position).getSn());
			// The listener is replaced on every bind, so a recycled row opens the device at its
			// current position.
			holder.setBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BindDeviceManagementActivity.this, AddOrUpdateBindDoorActivity.class);
					intent.putExtra("sn", app.devices.get(position).getSn());
					intent.putExtra("isUpdate", true);
					startActivityForResult(intent, 2);
				}
			});
			return convertView;
		}
	}

	class viewHolder {
		private TextView descTv;
		private ImageButton setBtn;
	}
}
