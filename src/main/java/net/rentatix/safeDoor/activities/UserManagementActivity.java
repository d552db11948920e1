/*
 * Shows and manages the users authorised on the device selected by app.currentDeviceIndex.
 * initData reads that device's ID and, when a network is available, fetches the user list. The
 * response fills users and posts INIT to handler, which builds the list view, adapter and swipe
 * menu on the main thread. Swiping a row offers a toggle action and a delete action; each calls
 * the server and then reloads or trims users. The add button and each row's set button open
 * AddOrUpdateUserActivity, and a RESULT_OK from it reloads everything through initData.
 */
package net.rentatix.safeDoor.activities;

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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.models.AuthUser;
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
import org.json.JSONObject;

/**
 * @Description 用户管理
 */
public class UserManagementActivity extends BaseActivity {
	private static final int INIT = 1;
	/**
	 * Position of the row whose delete was requested. removeAuthorUser's success callback removes
	 * users at this index, so it must be set before that call is made.
	 */
	private int currentIndex;
	private SwipeMenuListView listView;
	/**
	 * Backing list for UserAdapter. It is cleared and refilled on every successful list fetch and
	 * trimmed by one entry after a delete.
	 */
	private List<AuthUser> users = new ArrayList<AuthUser>();
	private UserAdapter adapter;
	private String deviceID;
	/**
	 * Written by UserAdapter.getView as each row is bound and read by creator to choose the toggle
	 * icon, so it holds the state of the row drawn most recently when a menu is built.
	 */
	private boolean isActived;
	/**
	 * Activation state of the swiped user, passed on to disableAuthorUser.
	 */
	private Boolean actived;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// INIT comes from the list response callback, so view setup always runs through this
			// handler.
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
		baseSetContentView(R.layout.layout_usermanagement);
		XYApplication.addActivity(this);
		initData();
	}

	private void initData(){
		// The null check and the size check together guard app.currentDeviceIndex. Without a
		// device nothing is fetched and only a tip is shown.
		if (app.devices != null) {
			if (app.devices.size() > app.currentDeviceIndex) {
				deviceID = app.devices.get(app.currentDeviceIndex).getId();
				if(Utils.hasNet(this)){
					getAuhtorUserList(deviceID);
				}else{
					// Offline, only the title, the list and the add button are set up. No adapter
					// is attached, so the list stays empty.
					initView();
					Utils.showTip(this, "请检查网络");
				}
			}else{
				Utils.showTip(this, "没有设备数据");
			}
		}else{
			Utils.showTip(this, "没有设备数据");
		}
	}
	
	private void initView(){
		title.setText(R.string.users_management);
		listView = (SwipeMenuListView)findViewById(R.id.listview);
		rightbtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs after every list fetch, so each reload replaces the old adapter and menu listener with
	 * new ones.
	 */
	private void initViewData() {
		initView();
		adapter = new UserAdapter();
		listView.setAdapter(adapter);
		listView.setMenuCreator(creator);
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				int userId = users.get(position).getId();
				// Menu indices follow the order in which creator adds items: 0 separator, 1
				// toggle, 2 separator, 3 delete. Taps on a separator match no case and do nothing.
				switch (index) {
				case 1:
					actived = users.get(position).isActived();
					disableAuthorUser(userId,deviceID,actived);
					break;
				case 3:
					{
						if (app.devices != null) {
							currentIndex = position;
							removeAuthorUser(userId,deviceID);
						} else {
							Toast.makeText(UserManagementActivity.this,
									"未找到设备！", Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Builds four items per row: a 2 dp separator, a 60 dp toggle whose icon depends on isActived,
	 * the same separator instance again, and a 60 dp delete item.
	 */
	private SwipeMenuCreator creator = new SwipeMenuCreator() {

		@Override
		public void create(SwipeMenu menu) {
			Log.i(TAG, "----------------creator-----------");
			// the same separator item is placed before and after the toggle item
			SwipeMenuItem lineItem = new SwipeMenuItem(
					getApplicationContext());
			lineItem.setIcon(R.drawable.pub_line);
			lineItem.setWidth(Utils.Dip2Px(UserManagementActivity.this, 2));
			menu.addMenuItem(lineItem);
			{
				SwipeMenuItem openItem = new SwipeMenuItem(
						getApplicationContext());
				openItem.setWidth(Utils.Dip2Px(UserManagementActivity.this, 60));
				if(isActived){
					openItem.setIcon(R.drawable.star);
				}else{
					openItem.setIcon(R.drawable.close);
				}
				menu.addMenuItem(openItem);
			}
			menu.addMenuItem(lineItem);
			{
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				deleteItem.setWidth(Utils.Dip2Px(UserManagementActivity.this, 60));
				deleteItem.setIcon(R.drawable.del);
				menu.addMenuItem(deleteItem);
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		// Request code 2 marks an add. onActivityResult reloads on RESULT_OK whatever the request
		// code.
		case R.id.rightbtn:
			{
				Intent intent = new Intent(UserManagementActivity.this,AddOrUpdateUserActivity.class);
				// 2 为添加用户
				startActivityForResult(intent, 2);
			}
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 禁用授权用户
	 * @param userid
	 * @param deviceid
	 */
	private void disableAuthorUser(int userid,String deviceid , boolean actived){
		RequestParams params = new RequestParams();
		params.put("userID", userid);
		params.put("deviceID", deviceid);
		// The server receives the opposite of the current state: an active user (true) is sent 0
		// and an inactive one is sent 1.
		params.put("actived", actived ? 0:1);
		PCApi.updateDeviceUser(this, params,new JsonHttpResponseHandler(this) {
			@Override
			public void onStart() {
				UIHelper.showLoading(UserManagementActivity.this, "提交中...");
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
				Utils.showTip(UserManagementActivity.this, response.optString("message"));
				// A stateCode of 200 reloads the list so the row shows its new state; 205 sends
				// the user to log in.
				if(response.optInt("stateCode") == 200){
					getAuhtorUserList(deviceID);
				}else if(response.optInt("stateCode") == 205){
					onLogin(1);
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * 获取授权用户列表
	 * @param deviceid
	 */
	private void getAuhtorUserList(String deviceid){
		RequestParams params = new RequestParams();
		params.put("deviceID", deviceid);
		PCApi.getDeviceUsers(this, params,new JsonHttpResponseHandler(this) {
			@Override
			public void onStart() {
				UIHelper.showLoading(UserManagementActivity.this, "");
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
				int code = response.optInt("stateCode");
				String msg = response.optString("message");
				Log.i(TAG, "" + response);
				// The list is emptied before the code is checked, so any non-200 reply leaves it
				// empty. A 205 shows no tip here.
				users.clear();
				if(code == 200){
					JSONArray array = response.optJSONArray("data");
					if(array != null && array.length() > 0){
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.optJSONObject(i);
							AuthUser authUser = new AuthUser(object);
							users.add(authUser);
						}
					}
				}else if(code != 205){
					Utils.showTip(UserManagementActivity.this, msg);
				}
				// INIT is sent for every successful HTTP response, error codes included, so the
				// view is rebuilt from whatever users now holds.
				handler.sendEmptyMessage(INIT);
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
	
	/**
	 * 删除授权用户
	 * @param userid
	 * @param deviceid
	 */
	private void removeAuthorUser(int userid,String deviceid){
		RequestParams params = new RequestParams();
		params.put("userID", userid);
		params.put("deviceID", deviceid);
		PCApi.deleteDeviceUser(this, params,new JsonHttpResponseHandler(this) {
			@Override
			public void onStart() {
				UIHelper.showLoading(UserManagementActivity.this, "正在删除...");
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
				Log.i(TAG, response.toString());
				Utils.showTip(UserManagementActivity.this, response.optString("message"));
				if(response.optInt("stateCode") == 200){
					// Removes the user at the position stored when delete was tapped, without
					// reloading from the server.
					users.remove(currentIndex);
					adapter.notifyDataSetChanged();
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both the update request (1) and the add request (2) end here, and any RESULT_OK
		// refetches the whole list.
		if (resultCode == RESULT_OK) {
			initData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with XYApplication.addActivity in onCreate.
		XYApplication.removeAvtivity(this);
	}

	private class UserAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row IDs are list positions, not user IDs.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(UserManagementActivity.this).inflate(
						R.layout.sample_listview_item, null);
				holder.name_tv = (TextView)convertView.findViewById(R.id.lv_tv);
				holder.set = (ImageButton) convertView.findViewById(R.id.set);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			AuthUser user = users.get(position);
			holder.name_tv.setText(user.getNick());
			if(user.isActived()){
				holder.name_tv.setTextColor(Color.BLACK);
				// Shared field updated for each bound row; creator reads it when building a menu.
				isActived = true;
			}else{
				holder.name_tv.setTextColor(Color.RED);
				isActived = false;
			}
			
			holder.set.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 显示修改操作
					Intent intent = new Intent(UserManagementActivity.this, AddOrUpdateUserActivity.class);
					//1 为更新用户
					intent.putExtra("isUpdate", true);
					// The listener captures the final position and looks the user up again when
					// clicked.
					intent.putExtra("authuser", (Serializable)users.get(position));
					startActivityForResult(intent, 1);
				}
			});
			return convertView;
		}

	}

	class ViewHolder {
		private ImageButton set;
		private TextView name_tv;
	}
}
