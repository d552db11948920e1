/*
 * Collects the details for a new account, checks them on the device and posts them to the server.
 * It also offers a security-question picker and a countdown for the SMS code. onClick copies every
 * input field into the *Val strings before it dispatches, so isOk and regist read the values from
 * the latest click. Tapping the question field fetches the list into questionList; through handler
 * on the UI thread this becomes a popup whose item clicks set questionId and the shown text. A
 * successful code request starts a one-second Timer whose ticks go through myHandler to count the
 * button down and then re-enable it.
 */
package net.rentatix.safeDoor.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.models.Question;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;
import net.rentatix.safeDoor.views.ClearEditView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "InflateParams" })
public class RegistActivity extends BaseActivity implements
		PopupWindow.OnDismissListener, CompoundButton.OnCheckedChangeListener {
	// Message codes for handler: FAILE carries its tip text in msg.obj, SUCCESS builds and shows
	// the question popup, and NETERROR shows a fixed network tip.
	protected static final int FAILE = 0;
	private static final int SUCCESS = 1;
	private static final int NETERROR = 2;
	private ClearEditView mobile;
	private ClearEditView password;
	private ClearEditView confirmPassword;
	private ClearEditView email;
	private TextView safeProblem;
	private ClearEditView answer;
	private ClearEditView validateCode;
	private CheckBox acceptAgreement;
	private Button regist;
	private Button getValidateCodeBtn;
	private TextView title;

	/**
	 * 问题list
	 */
	private List<Question> questionList;
	/**
	 * 问题popup
	 */
	private PopupWindow questionListPop;
	/**
	 * 问题ID
	 */
	private int questionId;
	// Maps a list position to its checked state for the popup rows; it is rebuilt each time the
	// popup is built, and a click leaves at most one entry true.
	private Map<Integer, Boolean> isSelected;
	private ListAdapter adapter;
	private ListView listview;
	// Used as the request code when the agreement screen is started, and again as the result code
	// that onActivityResult accepts.
	private final int AGREEMENT = 1;

	// Snapshots of the form fields, refreshed at the start of every onClick and read later by isOk
	// and regist.
	String mobileVal;
	String passwordVal;
	String confirmPasswordVal;
	String emailVal;
	String safeProblemVal;
	String answerVal;
	String validateCodeVal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.layout_regist);
		initView();
		// Runs after initView because title is only looked up inside it.
		title.setText(R.string.regist);
	}

	private void initView() {
		// Registers this screen in the app-wide activity list; onDestroy removes it again.
		XYApplication.addActivity(this);
		title = (TextView) findViewById(R.id.title);
		mobile = (ClearEditView) findViewById(R.id.mobile);
		password = (ClearEditView) findViewById(R.id.password);
		confirmPassword = (ClearEditView) findViewById(R.id.confirm_password);
		email = (ClearEditView) findViewById(R.id.email);
		safeProblem = (TextView) findViewById(R.id.safe_problem);
		answer = (ClearEditView) findViewById(R.id.answer);
		validateCode = (ClearEditView) findViewById(R.id.validatecode);
		acceptAgreement = (CheckBox) findViewById(R.id.accept_agreement);
		regist = (Button) findViewById(R.id.regist);
		getValidateCodeBtn = (Button) findViewById(R.id.getvalidatecode);
		safeProblem.setOnClickListener(this);
		getValidateCodeBtn.setOnClickListener(this);
		acceptAgreement.setOnCheckedChangeListener(this);
		regist.setOnClickListener(this);
		// The box starts unchecked; ticking it opens the agreement screen through
		// onCheckedChanged, and that screen's answer decides whether it stays ticked.
		acceptAgreement.setChecked(false);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops pending countdown ticks once the screen is gone; timer is null when no countdown
		// is running.
		if (timer != null) {
			timer.cancel();
		}
		XYApplication.removeAvtivity(this);
	}

	@Override
	public void onClick(View v) {
		// The base class handles shared clicks first; the backbtn case here still closes the
		// screen.
		super.onClick(v);
		// All fields are read on every click, whichever view was tapped.
		mobileVal = mobile.getText().toString().trim();
		passwordVal = password.getText().toString().trim();
		confirmPasswordVal = confirmPassword.getText().toString().trim();
		emailVal = email.getText().toString().trim();
		safeProblemVal = safeProblem.getText().toString().trim();
		answerVal = answer.getText().toString().trim();
		validateCodeVal = validateCode.getText().toString().trim();
		switch (v.getId()) {
		case R.id.getvalidatecode:
			if (Utils.isNullOrEmpty(mobileVal)) {
				Utils.showTip(this, "请输入用户名！");
			} else if (!Utils.isMobile(mobileVal)) {
				Utils.showTip(this, "请输入正确手机号码！");
			} else {
				// The phone number is sent both as the name and as the mobile value.
				getValidateCode(mobileVal, mobileVal);
			}
			break;
		case R.id.regist:
			if (isOk()) {
				regist();
			}
			break;
		case R.id.safe_problem:
			getQuestionList();
			break;
		case R.id.backbtn:
			finish();
			break;
		default:
			break;
		}
	}

	

	// Runs the checks in a fixed order and shows a tip only for the first one that fails. For
	// example, a password "abc12" (5 characters) stops at the length check even if the email is
	// empty. The result is true only when every field passes and the agreement box is ticked.
	private boolean isOk() {
		boolean result = false;
		if (Utils.isNullOrEmpty(mobileVal)) {
			Utils.showTip(this, "请输入用户名！");
		} else if (!Utils.isMobile(mobileVal)) {
			Utils.showTip(this, "请输入正确手机号码！");
		} else if (Utils.isNullOrEmpty(passwordVal)) {
			Utils.showTip(this, "请输入密码！");
		} else if (passwordVal.length() > 16 || passwordVal.length() < 6) {
			Utils.showTip(this, "密码长度应为6-16位");
		} else if (!confirmPasswordVal.trim().equals(passwordVal.trim())) {
			Utils.showTip(this, "两次密码不一致！");
		} else if (Utils.isNullOrEmpty(emailVal)) {
			Utils.showTip(this, "请输入邮箱！");
		} else if (!Utils.isEmail(emailVal)) {
			Utils.showTip(this, "请输入正确的邮箱！");
		} else if (Utils.isNullOrEmpty(safeProblemVal)) {
			Utils.showTip(this, "请选择安全问题！");
		} else if (Utils.isNullOrEmpty(answerVal)) {
			Utils.showTip(this, "请输入问题答案！");
		} else if (Utils.isNullOrEmpty(validateCodeVal)) {
			Utils.showTip(this, "请输入验证码!");
		} else if (!acceptAgreement.isChecked()) {
			Utils.showTip(this, "您不同意该协议，无法完成注册！");
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 加载安全问题popup
	 */
	@SuppressLint("InflateParams")
	private void initPop() {
		// view is created fresh on each call, so every call builds a new PopupWindow and a new
		// adapter over the current questionList.
		View view = null;
		if (view == null) {
			view = LayoutInflater.from(this).inflate(
					R.layout.pop_choose_question, null);
			questionListPop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			questionListPop.setFocusable(true);
			questionListPop.setBackgroundDrawable(new BitmapDrawable());
			// Dismissing the popup restores full window alpha through onDismiss.
			questionListPop.setOnDismissListener(this);
			listview = (ListView) view.findViewById(R.id.lv_question_list);
			initQuestionList();
		}
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// The back key closes the popup, and false is returned so the event is not
				// consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (questionListPop.isShowing()) {
						questionListPop.dismiss();
					}
				}
				return false;
			}
		});
	}

	// Needs initPop to have run first, since it uses questionListPop; it dims the window to 0.7
	// while the popup shows, and onDismiss sets it back to 1.
	private void showPopWindow() {
		questionListPop.setAnimationStyle(R.style.update_door_popwin_anim_style);
		questionListPop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		questionListPop
				.showAtLocation((View) findViewById(R.id.regist_ll), Gravity.CENTER, 0,
						0);
		setAlphaOfBackground(0.7f);
	}

	@Override
	public void onDismiss() {
		setAlphaOfBackground(1f);
	}

	private void setAlphaOfBackground(Float alpha) {
		// The alpha is applied to the whole activity window, not to single views.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = alpha;
		getWindow().setAttributes(lp);
	}

	// Runs on every tap of the question field; each successful reply replaces questionList and
	// leads to a new popup.
	private void getQuestionList() {
		PCApi.getQuestionList(this, null, new JsonHttpResponseHandler(this) {
			@Override
			public void onStart() {
				UIHelper.showLoading(RegistActivity.this, "加载中...");
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i(TAG, response.toString());
				int stateCode = response.optInt("stateCode");
				String message = response.optString("message");
				// A 200 reply with a non-empty data array leads to SUCCESS. A 200 reply with an
				// empty or missing array sends FAILE with "没有数据！". Any other code sends FAILE
				// carrying the server message.
				if (stateCode == 200) {
					questionList = new ArrayList<Question>();
					JSONArray data = response.optJSONArray("data");
					if (data != null && data.length() > 0) {
						for (int i = 0; i < data.length(); i++) {
							JSONObject obj = (JSONObject) data.opt(i);
							Question question = new Question();
							// The raw JSON id value is cast straight to Integer.
							question.setId((Integer) obj.opt("id"));
							question.setQuestionName(obj
									.optString("question"));
							questionList.add(question);
						}

						// The popup is built and shown from handler rather than directly inside
						// this callback.
						handler.sendEmptyMessage(SUCCESS);
					} else {
						Message msg = Message.obtain();
						msg.what = FAILE;
						msg.obj = "没有数据！";
						handler.sendMessage(msg);
					}

				} else {
					Message msg = Message.obtain();
					msg.what = FAILE;
					msg.obj = message;
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// Any network failure ends in the fixed "请检查网络！" tip.
				handler.sendEmptyMessage(NETERROR);
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	/**
	 * RequestParams
	 *            参数：
	 *            mobile 手机号
	 * 			     password 密码
	 * 			     email 邮箱
	 * 			     questionID 当前注册账号的安全问题的ID
	 * 			     answer 当前注册账号的安全问题的答案
	 * 			     registrationID 推送设备的ID
	 * 			     validCode 验证码
	 */
	private void regist() {
		// questionId is whatever the popup last set; isOk only checks that the question text is
		// not empty.
		RequestParams params = new RequestParams();
		params.put("mobile", mobileVal);
		params.put("password", passwordVal);
		params.put("email", emailVal);
		params.put("questionID", questionId);
		params.put("answer", answerVal);
		// Sends the device's JPush registration ID along with the form.
		params.put("registrationID", JPushInterface.getRegistrationID(this));
		params.put("validCode",validateCodeVal);
		PCApi.regist(this, params, new JsonHttpResponseHandler(this) {
			@Override
			public void onStart() {
				UIHelper.showLoading(RegistActivity.this, "正在注册...");
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i(TAG, response.toString());
				int stateCode = response.optInt("stateCode");
				String message = response.optString("message");
				// A 500 code is shown as a phone number that is already registered. A 200 code
				// shows the server message and closes this screen. Any other code only shows the
				// message.
				if (stateCode == 500) {
					Utils.showTip(RegistActivity.this, "手机号已被注册");
				} else if (stateCode == 200) {
					Utils.showTip(RegistActivity.this, message);
					RegistActivity.this.finish();
				} else {
					Utils.showTip(RegistActivity.this, message);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}

		});
	}

	/***
	 * RequestParams 参数： name 用户名 mobile 电话号码 codeType
	 * （数据类型Int） 1注册
	 * @param name 用户名 手机号
	 * @param mobile 手机号
	 * 
	 */
	private void getValidateCode(String name, String mobile) {
		RequestParams params = new RequestParams();
		params.put("name", name);
		params.put("mobile", mobile);
		params.put("codeType", 1); // 1注册
		PCApi.getValidateCode(this, params, new JsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				int stateCode = response.optInt("stateCode");
				String message = response.optString("message");
				Utils.showTip(RegistActivity.this, message);
				Log.i(TAG, "--------------------" + response.toString());
				// A tip is shown for every reply, but the countdown starts only on a 200 code.
				if (stateCode == 200) {
					timerMMS();
				}
				super.onSuccess(statusCode, headers, response);
				UIHelper.closeLoading();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				UIHelper.closeLoading();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onStart() {
				UIHelper.showLoading(RegistActivity.this, "请稍后..");
				super.onStart();
			}

			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}

		});
	}


	// Created on the main thread, so handleMessage updates views on the UI thread even when the
	// request callback posts from elsewhere.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FAILE:
				Utils.showTip(RegistActivity.this, msg.obj.toString());
				break;
			case SUCCESS:
				initPop();
				showPopWindow();
				break;
			case NETERROR:
				Utils.showTip(RegistActivity.this, "请检查网络！");
				break;
			default:
				break;
			}

		}
	};

	// count is decremented on the Timer thread; myHandler works on the copy passed in arg1.
	private Timer timer = null;
	private int count = 60;
	private final static int COUNT = 1;

	// Disables the code button until the countdown ends. Starting at 60, the first tick sends 59
	// ("剩余59秒"), and the sixtieth tick sends 0, which restores the label and re-enables the
	// button.
	private void timerMMS() {
		getValidateCodeBtn.setEnabled(false);

		if (timer == null) {
			timer = new Timer();
		}
		TimerTask timertask = new TimerTask() {
			@Override
			public void run() {
				count--;
				Message message = new Message();
				message.what = COUNT;
				message.arg1 = count;
				myHandler.sendMessage(message);
				// On the tick that reaches 0, the 0 message has already been sent. count is then
				// reset to 60 for the next request, and the timer is cancelled and dropped so the
				// next call creates a new one.
				if (count <= 0) {
					count = 60;
					timer.cancel();
					timer = null;
				}
			}
		};
		// The first tick comes after one second, then one every second, for 60 ticks in all.
		timer.schedule(timertask, 1000, 1000);
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COUNT:
				// This local count shadows the field and holds the value carried in arg1.
				int count = msg.arg1;
				if (count > 0) {
					getValidateCodeBtn.setText("剩余" + count + "秒");
				}
				if (count == 0) {
					getValidateCodeBtn.setText("获取验证码");
					getValidateCodeBtn.setEnabled(true);
				}
				break;
			}
		}
	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only ticking the box opens the agreement screen; unticking does nothing more here.
		if (isChecked) {
			Intent intent = new Intent(this, AgreementForRegistActivity.class);
			startActivityForResult(intent, AGREEMENT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The result code, not the request code, is matched against AGREEMENT. The box is already
		// ticked when this runs, so setChecked(true) fires no new change and does not reopen the
		// agreement screen, while false unticks it.
		if (AGREEMENT == resultCode) {
			boolean isAgre = data.getExtras().getBoolean("agreement");
			if (isAgre) {
				acceptAgreement.setChecked(true);
			} else {
				acceptAgreement.setChecked(false);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initQuestionList() {
		if (isSelected != null) {
			isSelected = null;
		}
		// All positions start unselected each time the popup is built.
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < questionList.size(); i++) {
			isSelected.put(i, false);
		}
		adapter = new ListAdapter();
		listview.setAdapter(adapter);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter.notifyDataSetChanged();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean newSelected;
				// Because the map is rebuilt whenever the popup opens, each click here finds false
				// and marks the item; the question text and questionId are taken from position
				// either way.
				if (isSelected.get(position)) {
					newSelected = false;
				} else {
					newSelected = true;
				}
				for (Integer p : isSelected.keySet()) {
					isSelected.put(p, false);
				}
				isSelected.put(position, newSelected);
				adapter.notifyDataSetChanged();
				questionListPop.dismiss();
				safeProblem.setText(questionList.get(position).getQuestionName());
				questionId = questionList.get(position).getId();
			}
		});
	}

	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return questionList.size();
		}

		@Override
		public Object getItem(int position) {
			return questionList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item clicks rely on position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are reused, with their views cached in a ViewHolder stored as the row tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(RegistActivity.this).inflate(
						R.layout.out_list_item, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tv_name.setText(questionList.get(position).getQuestionName());
			// Each row's checkbox mirrors the isSelected entry for its position.
			holder.checkBox.setChecked(isSelected.get(position));
			return convertView;
		}
	}

	class ViewHolder {
		TextView tv_name;
		CheckBox checkBox;
	}


}
