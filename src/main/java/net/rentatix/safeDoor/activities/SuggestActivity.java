/*
 * Shows the user's feedback as a chat-style list, with each submitted question followed by the
 * replies to it. Loading, sending and deleting all edit the shared msgs list, which MsgAdapter
 * reads directly, and each success handler refreshes the list view afterwards. Deleting depends on
 * currentIndex, which a row's delete button sets just before it sends the request. In every reply
 * a stateCode of 200 means success, and 205 hands control to onLogin(1).
 */
package net.rentatix.safeDoor.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.models.Message;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 建议
 */
public class SuggestActivity extends BaseActivity {
	private ListView listview;
	private TextView id_input_msg;//输入的内容（意见建议）
	private Button send_msg;
	private MsgAdapter adapter;
	/**
	 * Backing list for MsgAdapter. Question and answer rows are interleaved in display order.
	 */
	private List<Message> msgs = new ArrayList<Message>();
	/**
	 * Position of the question row whose delete button was tapped last. deleteQuestion's success
	 * handler removes that index.
	 */
	private int currentIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_suggest);
		XYApplication.addActivity(this);
		title.setText("意见建议");
		id_input_msg = (TextView) findViewById(R.id.id_input_msg);
		send_msg = (Button) findViewById(R.id.send_msg);
		listview = (ListView) findViewById(R.id.suggest_lv);
		adapter = new MsgAdapter();
		listview.setAdapter(adapter);
		send_msg.setOnClickListener(this);

		// 获取意见建议
		getOpinions();
		// Keeps the soft keyboard hidden when the screen opens, even though the input field is
		// present.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.send_msg:
			// Trimming makes input of only spaces count as empty, so it is rejected before any
			// request is made.
			String content = id_input_msg.getText().toString().trim();
			if (content.length() == 0) {
				Utils.showTip(SuggestActivity.this, "内容不能为空！");
				return;
			}
			sendOpinnion(content);

			break;
		case R.id.backbtn:
			finish();
			break;

		default:
			break;
		}
	}

	// 获取意见建议
	private void getOpinions() {
		RequestParams params = new RequestParams();
		// Only the first page of at most 100 questions is requested, and older ones are never
		// loaded.
		params.put("page", 1);
		params.put("rows", 100);

		PCApi.getOpionions(this, params, new JsonHttpResponseHandler(this) {

			@Override
			public void onStart() {
				UIHelper.showLoading(SuggestActivity.this, "加载中...");
				super.onStart();
			}

			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i(TAG, response.toString());
				String message = response.optString("message");
				int statecode = response.optInt("stateCode");
				if (statecode == 200) {

					// Clearing first makes a reload replace the list instead of appending
					// duplicates.
					msgs.clear();

					JSONObject data = response.optJSONObject("data");

					JSONArray ansArray = data.optJSONArray("reply");
					JSONArray questionArray = data.optJSONArray("rows");

					if (questionArray != null) {
						// Walking from the last element to the first reverses the server order, so
						// rows [A, B, C] display as C, B, A. Each question is followed straight
						// away by every reply whose pid equals its id, in reply-array order.
						for (int i = questionArray.length() - 1; i >= 0; i--) {
							Message question = new Message();
							JSONObject obj = questionArray.optJSONObject(i);
							question.setId(obj.optInt("id"));;
							question.setMsg(obj.optString("content"));
							Date date = new Date(obj.optLong("createTime"));
							question.setDate(date);
							question.setType(Message.Type.OUTCOMING);
							msgs.add(question);

							if (ansArray != null) {
								for (int j = 0; j < ansArray.length(); j++) {
									JSONObject ans = ansArray.optJSONObject(j);
									if (question.getId() == ans
											.optInt("pid")) {
										Message answer = new Message();
										answer.setPid(ans.optInt("pid"));
										answer.setId(ans.optInt("id"));
										answer.setMsg(ans
												.optString("content"));
										answer.setDate(new Date(ans
												.optLong("createTime")));
										answer.setType(Message.Type.INCOMING);
										msgs.add(answer);
									}
								}
							}

						}
					}

					// A fresh adapter is bound instead of calling notifyDataSetChanged. Both read
					// the same msgs list.
					adapter = new MsgAdapter();
					listview.setAdapter(adapter);

				} else if (statecode == 205) {
					onLogin(1);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Utils.showTip(SuggestActivity.this, "操作失败~");
			};

		});
	}
	private void deleteQuestion(final int questionId) {
		RequestParams params = new RequestParams();
		params.put("questionID", questionId);
		PCApi.deleteQuestion(this, params, new JsonHttpResponseHandler(this) {
			
			

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				String message = response.optString("message");
				int statecode = response.optInt("stateCode");
				if (statecode == 200) {
					// Removes the tapped question first. The loop below then drops every reply
					// whose pid matches the deleted question's id.
					msgs.remove(currentIndex);
					for (int i = 0; i < msgs.size(); i++) {
						Message msg = msgs.get(i);
						if (msg.getPid() == questionId) {
							msgs.remove(i);
							// Removing shifts the next element into slot i, so i is stepped back
							// to recheck that slot. Without this, the second of two adjacent
							// replies would be skipped.
							i--;
						}
					}
					adapter.notifyDataSetChanged();
				}else if (statecode == 205) {
					onLogin(1);
				} else {
					Utils.showTip(SuggestActivity.this, message);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Utils.showTip(SuggestActivity.this, "操作失败！");
			}
		});

	}

	class MsgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return msgs.size();
		}

		@Override
		public Object getItem(int position) {
			return msgs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			Message chatMessage = msgs.get(position);
			// Replies (INCOMING) get type 0 and everything else gets type 1. This must agree with
			// getViewTypeCount, so that a recycled view always has the layout and holder of its
			// own type.
			if (chatMessage.getType() == Message.Type.INCOMING) {
				return 0;
			}
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final Message message = msgs.get(position);
			
			toHolder holder = null;
			if (convertView == null) {
				// Reply rows bind only msg and date and leave del null. The type-0 branch below
				// never touches del.
				if (getItemViewType(position) == 0) {
					holder = new toHolder();
					convertView = View.inflate(SuggestActivity.this,
							R.layout.answer_listview_item, null);
					holder.msg = (TextView) convertView.findViewById(R.id.msg);
					holder.date = (TextView) convertView.findViewById(R.id.date);
				} else {
					holder = new toHolder();
					convertView = View.inflate(SuggestActivity.this,
							R.layout.question_listview_item, null);
					holder.msg = (TextView) convertView.findViewById(R.id.msg);
					holder.date = (TextView) convertView.findViewById(R.id.date);
					holder.del = (ImageButton) convertView.findViewById(R.id.del);
				}
				convertView.setTag(holder);
			} else {
				holder = (toHolder) convertView.getTag();
			}

			// Reply rows get only their text. Question rows also get a formatted timestamp and a
			// delete handler.
			if (getItemViewType(position) == 0) {
				holder.msg.setText(message.getMsg());
			} else {
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");// 设置日期格式
				holder.date.setText(df.format(message.getDate()));
				holder.msg.setText(message.getMsg());
				// The listener is set again on every bind, so a recycled row always deletes the
				// message it currently shows. Its position is recorded as currentIndex.
				holder.del.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int questionId = message.getId();
						currentIndex =position;
						deleteQuestion(questionId);
					}
				});
			}
			return convertView;
		}

	}

	/**
	 * Caches a row's child views in the row's tag so findViewById runs only when a view is
	 * inflated.
	 */
	class toHolder {
		TextView msg;
		TextView date;
		ImageButton del;
	}

	// 发送意见
	private void sendOpinnion(final String content) {
		RequestParams params = new RequestParams();
		params.put("content", content);
		Log.i(TAG, "content:" + content);
		PCApi.sendOpinon(this, params, new JsonHttpResponseHandler(this) {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
				if (errorResponse != null) {
					Log.e(TAG, "失败返回数据：" + errorResponse.toString());
				} else {
					Log.e(TAG, "请检查网络状态！");
					Toast.makeText(SuggestActivity.this, "请检查网络状态是否可用！", Toast.LENGTH_LONG).show();
				}
				super.onFailure(statusCode, headers, t, errorResponse);

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(TAG, "成功返回数据：" + response.toString());
				try {
					// The server's message is shown as a tip for every stateCode, not only on
					// failure.
					JSONObject obj = new JSONObject(response.toString());
					int stateCode = obj.optInt("stateCode");
					String message = obj.optString("message");
					Utils.showTip(SuggestActivity.this, message);
					if (stateCode == 200) {
						id_input_msg.setText("");
						// The server-assigned feedBackID becomes the new question's id, so
						// deleting it later from its row sends the id the server knows. The
						// question is appended to the end of the list.
						int questionId = obj.optJSONObject("data").optInt("feedBackID");
						
						Message msg = new Message();
						msg.setMsg(content);
						msg.setType(Message.Type.OUTCOMING);
						msg.setDate(new Date());
						msg.setId(questionId);
						msgs.add(msg);
						adapter.notifyDataSetChanged();
					}else if (stateCode == 205) {
						onLogin(1);
					}

				} catch (JSONException e) {

				}

				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onStart() {
				UIHelper.showLoading(SuggestActivity.this, "提交中...");
				super.onStart();
			}

			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the addActivity call in onCreate, so the application-wide activity registry
		// drops this screen.
		XYApplication.removeAvtivity(this);
	}

}
