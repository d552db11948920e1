/*
 * Shows the records of one log type for the door in RecordActivity.deviceID. onCreateView builds
 * the list and starts getRecords. Its answer refills records, the list that RecordAdapter reads.
 * Tapping a row opens RecordDetailActivity with that row's id and the log type. Subclasses choose
 * the type only through logType, which goes both into the request and to the detail screen.
 * records is shared by the adapter and the click listener, so a clicked position indexes the list
 * as it was last loaded.
 */
package net.rentatix.safeDoor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.activities.LoginActivity;
import net.rentatix.safeDoor.activities.RecordActivity;
import net.rentatix.safeDoor.activities.RecordDetailActivity;
import net.rentatix.safeDoor.models.Record;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 开门、门铃、门磁记录共用的列表：按记录类型取当前门的记录，点一条看详情
 */
public abstract class RecordListFragment extends Fragment {
	/**
	 * Changed only on a 200 answer, and cleared first, so a reload replaces the rows rather than
	 * appending to them.
	 */
	private List<Record> records = new ArrayList<Record>();
	/**
	 * Created with the fragment, so it already exists when onCreateView hands it to the list.
	 */
	private RecordAdapter adapter = new RecordAdapter();

	/** 记录类型：1开门，2门铃，3门磁 */
	public abstract String logType();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_record_view, container, false);
		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		// lv_tv is shown in place of the list while records is empty, which includes the time
		// before the first answer arrives.
		listView.setEmptyView(view.findViewById(R.id.lv_tv));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getActivity(), RecordDetailActivity.class);
				// The position indexes records directly, because the adapter shows the records in
				// the same order.
				intent.putExtra("logID", records.get(position).id);
				intent.putExtra("logType", logType());
				startActivity(intent);
			}
		});
		// Runs on every onCreateView, so each time the view is recreated the list is loaded again
		// from the server.
		getRecords();
		return view;
	}

	private void getRecords() {
		RequestParams params = new RequestParams();
		params.put("deviceID", RecordActivity.deviceID);
		params.put("logType", logType());
		// Only the first page of at most 100 rows is requested, and no further pages are fetched.
		params.put("page", 1);
		params.put("rows", 100);
		// The handler's onStart shows the loading dialog and its onFinish closes it, so the dialog
		// covers the whole request.
		PCApi.getRecordList(getActivity(), params, new JsonHttpResponseHandler(getActivity()) {
			@Override
			public void onStart() {
				UIHelper.showLoading(getActivity(), "加载中...");
				super.onStart();
			}

			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The stateCode in the body decides the branch, not the HTTP status. 200 loads the
				// rows, 205 sends the user to LoginActivity with tag 1, and any other code shows
				// the server's message.
				int code = response.optInt("stateCode");
				if (code == 200) {
					records.clear();
					JSONObject data = response.optJSONObject("data");
					// A missing data object or rows array leaves records empty, so the empty view
					// is shown.
					JSONArray rows = data == null ? null : data.optJSONArray("rows");
					for (int i = 0; rows != null && i < rows.length(); i++) {
						records.add(new Record(rows.optJSONObject(i)));
					}
					// Needed so the ListView reads getCount again after records changed.
					adapter.notifyDataSetChanged();
				} else if (code == 205) {
					Intent i = new Intent(getActivity(), LoginActivity.class);
					i.putExtra("tag", 1);
					startActivity(i);
				} else {
					Utils.showTip(getActivity(), response.optString("message"));
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	class RecordAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row's position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused, and only a new row is inflated.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.record_list_item, null);
			}
			Record record = records.get(position);
			((TextView) convertView.findViewById(R.id.item_name_tv)).setText(record.name);
			((TextView) convertView.findViewById(R.id.item_date_tv)).setText(record.logDate);
			((TextView) convertView.findViewById(R.id.item_type_tv)).setText(record.way);
			return convertView;
		}
	}
}
