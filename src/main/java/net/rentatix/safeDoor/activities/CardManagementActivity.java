/*
 * Lists the access cards of the currently selected device in a swipe-menu list, and lets the user
 * enable or disable, delete, add or edit a card. onCreate calls initData, which picks the device
 * ID and starts getData. When a load ends, getData posts INIT to the handler, and the handler then
 * builds the list view through initViewData. Swipe actions send toggle or delete requests. A
 * toggle reloads the whole list, while a delete removes one row locally. The add and edit screens
 * are opened for a result, and any RESULT_OK reloads the list.
 */
package net.rentatix.safeDoor.activities;

import android.content.Intent;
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
import net.rentatix.safeDoor.models.AccessCard;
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
 * 卡管理<br>
 * 获取卡列表并绑定到listview，支持启用/禁用、删除和编辑卡<br>
 */
public class CardManagementActivity extends BaseActivity {

	/**
	 * Message code that the handler maps to initViewData. getData is the only sender, so the list
	 * view is set up only after a list request has ended.
	 */
	private static final int INIT = 1;
    /**
     * Position of the row whose delete request is in flight. It must be set before getDeleteData
     * runs, because the delete success branch removes this index from accessCards.
     */
    private int currentIndex;
	private SwipeMenuListView listView;
	
	/**
	 * Created in initViewData, so it stays null until the first INIT message is handled.
	 */
	private CardAdapter adapter;
	
	/** 当前设备ID */
	private String deviceID;
	
	/**
	 * Backing list for CardAdapter. Each getData response replaces its contents, and a successful
	 * delete shrinks it by one.
	 */
	private List<AccessCard> accessCards = new ArrayList<AccessCard>();
	
	/**
	 * Active flag of the row most recently bound in getView. The menu creator reads it to choose
	 * the enable/disable icon.
	 */
	private boolean actived;
	
	private String keyId; 
	
	/**
	 * Created with the activity on the main thread, so initViewData runs on the UI thread
	 * whichever network callback sends INIT.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case INIT:
				initViewData(); 
				
				break;
			default: 
				break;
			} 
		}; 
	}; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_card_management);
		
		title.setText(R.string.card_management);  
		// Shown because rightbtn opens the add-card screen (see onClick).
		rightbtn.setVisibility(View.VISIBLE);  
		 
		// Starts the first load. The list view itself is wired only once that load ends and posts
		// INIT.
		initData(); 
	}
	
	/**
	 * Each call creates a new CardAdapter over accessCards, attaches the menu creator and sets
	 * both listeners. It runs after every getData request, so it also registers the activity with
	 * XYApplication each time.
	 */
	private void initViewData() {
		
		XYApplication.addActivity(this);
		
		listView = (SwipeMenuListView)findViewById(R.id.listview);
		adapter = new CardAdapter();
		listView.setAdapter(adapter);
		
		listView.setMenuCreator(creator);
		
		// listen for menu open / close
		listView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
			@Override
			public void onMenuOpen(int position) {
				Log.i(TAG, "positon:"+position+":open");
			}

			@Override
			public void onMenuClose(int position) {
				Log.i(TAG, "positon:"+position+":close");
			}
		});
		// set Menu Item Click Listener
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				
				// Indexes follow the order in which creator adds items: 0 separator, 1
				// enable/disable, 2 separator, 3 delete. Taps on the separators fall through with
				// no action.
				switch (index) {
				case 1:
					if(app.devices != null) {
						// Passes the row's current state; getEnabledDisableData inverts it before
						// sending.
						getEnabledDisableData(deviceID, accessCards.get(position).getId().trim(), accessCards.get(position).isActived());
					} else {
						Toast.makeText(CardManagementActivity.this, "未找到设备！", Toast.LENGTH_LONG).show();
					}
					break;
				
				case 3:
					if(app.devices != null) {
						// Remembered so that the delete success callback knows which row to drop.
						currentIndex = position;
						getDeleteData(deviceID, accessCards.get(position).getId());
					} else {
						Toast.makeText(CardManagementActivity.this, "未找到设备！", Toast.LENGTH_LONG).show();
					}
					break;
				}
				return false;
			}
		});
		 
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.rightbtn:
			Intent intent = new Intent(this, AddOrUpdateCardActivity.class);
			// Request code 2 with no extras means adding a card. Editing uses code 1 with the card
			// attached.
			startActivityForResult(intent, 2);
			break;
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is ignored, so both a successful add and a successful edit refresh the
		// list from the server.
		if(resultCode == RESULT_OK) {
			getData(deviceID); 
		}   
	}
	
	/**
	 * If app.devices is null, or the index is past its end (for example 2 devices with
	 * currentDeviceIndex 2), deviceID stays null and no request is made. initViewData then never
	 * runs, since only getData posts INIT.
	 */
	private void initData() {  
        if(app.devices != null) { 
        	if(app.devices.size() > app.currentDeviceIndex) { 
    			deviceID = app.devices.get(app.currentDeviceIndex).getId();  
        		
        		if(Utils.hasNet(this)) {
            		getData(deviceID);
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
	
	/** 
	 * 创建侧滑菜单：分隔线、启用/禁用、分隔线、删除
	 */ 
	private SwipeMenuCreator creator = new SwipeMenuCreator() {

		@Override
		public void create(SwipeMenu menu) {
			
			Log.i(TAG, "----------------creator-----------");
			SwipeMenuItem item1 = new SwipeMenuItem(
					getApplicationContext());
			// The same separator instance is added twice, before and after the toggle item, which
			// places it at indexes 0 and 2.
			SwipeMenuItem img = new SwipeMenuItem(
					getApplicationContext());
			img.setIcon(R.drawable.pub_line);  
			// Widths are given in dp and converted to pixels: 2 dp for separators and 60 dp for
			// the action buttons.
			img.setWidth(Utils.Dip2Px(CardManagementActivity.this, 2));  
			menu.addMenuItem(img); 
			
			// create enable / disable item
			SwipeMenuItem openItem = new SwipeMenuItem(
					getApplicationContext());
			// set item width
			openItem.setWidth(Utils.Dip2Px(CardManagementActivity.this, 60));
			// set a icon
			if(!actived) {
				// Uses the close icon when the last bound row is inactive and the star icon when
				// it is active.
				openItem.setIcon(R.drawable.close);
				Log.i(TAG, "----------"+actived+"-----------");
			} else {
				openItem.setIcon(R.drawable.star);
				Log.i(TAG, "----------"+actived+"-----------");
			} 
			menu.addMenuItem(openItem);
			menu.addMenuItem(img); 
			
			// create "delete" item 
			SwipeMenuItem deleteItem = new SwipeMenuItem(
					getApplicationContext());
			// set item width
			deleteItem.setWidth(Utils.Dip2Px(CardManagementActivity.this, 60));
			// set a icon
			deleteItem.setIcon(R.drawable.del);
			// add to menu
			menu.addMenuItem(deleteItem);
		}
	};

	/** 
	 * 删除卡
	 * @param deviceId
	 * @param keyId
	 */
	private void getDeleteData(String deviceId, String keyId) {
		// Deletes the card by device and card ID. On success the row is removed locally rather
		// than reloading the list.
		RequestParams params = new RequestParams();
		params.put("deviceID", deviceId);
		params.put("keyID", keyId);
		Log.i(TAG, "driveID:"+deviceId+" keyID:"+keyId);
		PCApi.deleteDoorCard(this, params, new JsonHttpResponseHandler(this) {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// A null errorResponse means there is no server reply to read, so a network toast
				// is shown. A non-null one is only logged.
				if(errorResponse != null) {
					Log.e(TAG, "失败返回数据：" + errorResponse.toString());
				} else {
					Toast.makeText(CardManagementActivity.this, "请检查网络状态是否可用！", Toast.LENGTH_LONG).show();
				}
			};
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Utils.showTip(CardManagementActivity.this, response.optString("message"));
				// 200 means the card was deleted, and 205 calls onLogin(1). Every code has already
				// shown the server message above.
				int code = response.optInt("stateCode");
				
				if(code == 200 ) { 
					accessCards.remove(currentIndex);
					adapter.notifyDataSetChanged(); 
				} else if(code == 205) { // 自动登录 
					onLogin(1);
				}
				
				super.onSuccess(statusCode, headers, response);
			}
			
			@Override
			public void onStart() {
				// The loading dialog opened here is closed in onFinish.
				UIHelper.showLoading(CardManagementActivity.this, "正在删除...");
				super.onStart();
			}
			
			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}
		});
	}
	
	/** 
	 * 更新卡状态
	 * @param deviceId
	 * @param keyId
	 * @param actived
	 */
	private void getEnabledDisableData(String deviceId, String keyId, boolean actived) {
		RequestParams params = new RequestParams();
		params.put("deviceID", deviceId);
		params.put("keyID", keyId);
		// Sends the target state, not the current one: an active card (true) is sent as 0 and an
		// inactive one as 1.
		params.put("actived", actived ? 0:1);
		Log.i(TAG, "driveID:"+deviceId+" keyID:"+keyId+" actived:"+actived); 
		PCApi.updateCardStatus(this, params, new JsonHttpResponseHandler(this) {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if(errorResponse != null) {
					Log.e(TAG, "失败返回数据：" + errorResponse.toString());
				} else {
					Toast.makeText(CardManagementActivity.this, "请检查网络状态是否可用！", Toast.LENGTH_LONG).show();
				}
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, "成功返回数据：" + response.toString());
				
				try {
					// Re-parses the response from its string form. A parse failure is only logged,
					// and no reload happens.
					JSONObject responseObj = new JSONObject(response.toString());
					int stateCode = responseObj.optInt("stateCode");
					String message = responseObj.optString("message");
					
					Utils.showTip(CardManagementActivity.this, message);
					
					if(stateCode == 200) {
						// On 200 the list is reloaded rather than patched, so the row's flag and
						// colour come from the server.
						getData(deviceID); 
					} 
				} catch (JSONException e) {
					Log.e(TAG, "AccessCardMessager JSON parse Error!");
				}  
				
				super.onSuccess(statusCode, headers, response);
			}
			
			@Override
			public void onStart() {
				UIHelper.showLoading(CardManagementActivity.this, "提交中...");
				super.onStart();
			}
			
			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}
		});
	}
	
	/** 
	 * 获取卡列表数据
	 * @param deviceId
	 */
	private void getData(String deviceId) {
		RequestParams params = new RequestParams();
		params.put("deviceID", deviceId);
		Log.i(TAG, "driveID:"+deviceId);
		// Always asks for page 1 with 100 rows, so at most 100 cards are listed.
		params.put("page", 1);
		params.put("rows", 100);
		PCApi.getDoorCards(this, params, new JsonHttpResponseHandler(this) {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// A failed load empties the list so that cards from an earlier load are not left
				// on screen.
				if(accessCards.size() > 0 ) {
					accessCards.clear();
					adapter.notifyDataSetChanged();
				}
				handler.sendEmptyMessage(INIT);
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, "成功返回数据：" + response.toString());
				
				int stateCode = response.optInt("stateCode");
				String message = response.optString("message");
				JSONObject data = response.optJSONObject("data");
				
				if(stateCode == 200) {
					
					// data is read only after stateCode 200 is confirmed.
					JSONArray rows = data.optJSONArray("rows");
					// Old rows are cleared before parsing, so a reload replaces the list rather
					// than appending to it.
					if(accessCards.size() > 0 ) {
						accessCards.clear();
						adapter.notifyDataSetChanged();
					}
					if( rows != null && rows.length() > 0 ) { 
						for(int i = 0 ; i < rows.length() ; i++ ) {
							AccessCard ac = new AccessCard();
							JSONObject row = rows.optJSONObject(i);
							boolean isActive = row.optBoolean("actived");
							String keyNick = row.optString("keyNick");
							// The server id is an int stored as a string, for example 42 becomes
							// "42". That string is what the toggle and delete requests send back.
							int id = row.optInt("id");
							ac.setActived(isActive);
							ac.setId(String.valueOf(id));
							ac.setKeyNick(keyNick);
							accessCards.add(ac); 
						} 
					} else {
						// A missing or empty rows array leaves the list empty and shows a tip.
						Utils.showTip(CardManagementActivity.this,"没有更多数据");
					}
				} else if(stateCode == 205) { // 自动登录 
					onLogin(1);
				} else {
					Utils.showTip(CardManagementActivity.this, message);
					if(accessCards.size() > 0 ) {
						accessCards.clear();
						adapter.notifyDataSetChanged();
					}
				}
				handler.sendEmptyMessage(INIT);
				super.onSuccess(statusCode, headers, response);
			}
			
			@Override
			public void onStart() {
				UIHelper.showLoading(CardManagementActivity.this, "正在加载...");
				super.onStart();
			}
			
			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish(); 
				// INIT is sent here as well as from onSuccess or onFailure, so each load ends with
				// initViewData running more than once.
				handler.sendEmptyMessage(INIT);
			}
		});
	}
	
	/**
	 * Reads accessCards directly. getItemId returns the position, so an item's ID changes when
	 * rows shift.
	 */
	private class CardAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return accessCards.size();
		}
		
		@Override
		public Object getItem(int position) {
			return accessCards.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			Log.i(TAG, "----------------getView-----------"+position);
			
			ViewHolder holder = null; //创建视图持有者对象 
			
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(CardManagementActivity.this).inflate(R.layout.sample_listview_item, null);
				holder.name_tv = (TextView) convertView.findViewById(R.id.lv_tv);
				holder.set = (ImageButton) convertView.findViewById(R.id.set);
				convertView.setTag(holder);//将holder关联起来
			} else {
				//不为空，获取Tag中的holder
				holder = (ViewHolder) convertView.getTag();
			}
			
			final AccessCard ac = accessCards.get(position);
			// Every bound row overwrites the shared actived and keyId fields.
			actived = ac.isActived();
			keyId = ac.getId();
			holder.name_tv.setText(ac.getKeyNick());
			
			// Active card names are drawn in opaque black and inactive ones in opaque red.
			if(actived) {
				holder.name_tv.setTextColor(0xff000000);
			} else {
				holder.name_tv.setTextColor(0xffff0000);
			}
			
			holder.set.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CardManagementActivity.this, AddOrUpdateCardActivity.class);
					// Fetches the card by the position captured when the row was bound. isUpdate
					// true together with request code 1 opens the edit mode.
					intent.putExtra("accessCard", (Serializable) accessCards.get(position));
					intent.putExtra("isUpdate", true);
					startActivityForResult(intent, 1);
				}
			});
			 
			return convertView;
		}
	}
	
	/**
	 * Kept as the row view's tag so that recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		private TextView name_tv;
		private ImageButton set;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the addActivity call in initViewData.
		XYApplication.removeAvtivity(this); 
	}
	  
}
