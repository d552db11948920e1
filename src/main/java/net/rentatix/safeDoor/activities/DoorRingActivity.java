/*
 * Doorbell settings for the device named by the intent extra "deviceID": a list of ten bundled
 * ringtones with preview playback, and a seek bar bound to the phone's music stream volume. With a
 * network connection it first fetches the device's stored sound and volume. initView then runs
 * only when the request callbacks post a message to the handler. Without a network it runs at once
 * with the local volume and sound 1. Server volume is twice the local value, and the code converts
 * it in both directions. Finish posts the sound id and the doubled volume. One MediaPlayer field
 * is released before each preview, after playback, after saving and in onDestroy.
 */
package net.rentatix.safeDoor.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门铃设置
 */
public class DoorRingActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "SoundsSettingActivity";
    private ListView sounds_lv;

    private Button finish;

    private soundsSettingAdapter adapter;

    private AudioManager audioManager;

    private int maxVolume;
    private int currentVolume;
    /**
     * One-based id of the selected tone; list position equals id - 1. The default of 1 selects the
     * first entry when nothing comes from the server.
     */
    private int currentSoundID = 1;
    private SeekBar seekBar;
    private TextView sounds_persent_tv;  //声音百分比
    /**
     * Position to checked flag for the ten tones; initView and each click leave exactly one key
     * true.
     */
    private Map<Integer, Boolean> isSelected;
    private String deviceID;
    private MediaPlayer player;
    protected static final int FAILED = 0;
    protected static final int SUCCESS = 1;
    /**
     * Assigned after the request is started in onCreate. SUCCESS and FAILED both lead to initView.
     */
    private Handler handler;
    /**
     * 是否获取到current音量
     */
    private boolean isGet;

    /**
     * 门铃数据源
     */
    private String[] mData = {"经典一", "经典二", "经典三", "优雅", "风铃", "欢乐", "角落", "卡农", "飘零", "童真"};

    /**
     * Parallel to mData: mSounds[i] is the raw resource played for mData[i], so both arrays must
     * keep the same length and order.
     */
    private Integer[] mSounds = {R.raw.goldenfst, R.raw.goldensnd, R.raw.goldenthd, R.raw.elegant, R.raw.wind_chime,
            R.raw.happy, R.raw.corner, R.raw.cannon, R.raw.wandering, R.raw.naivete};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XYApplication.addActivity(this);
        baseSetContentView(R.layout.layout_sounds_setting);
        title.setText(R.string.doorbell_setting);

        deviceID = getIntent().getStringExtra("deviceID");

        // 门铃UI
        sounds_lv = (ListView) findViewById(R.id.sounds_lv);
        finish = (Button) findViewById(R.id.finish);

        seekBar = (SeekBar) findViewById(R.id.setting_sounds_seekbar);
        sounds_persent_tv = (TextView) findViewById(R.id.sounds_persent_tv);
        if (Utils.hasNet(this)) {
            // 根据DeviceID获取Device音量和声音Sound id，注意这里在请求结束之后才初始化View
            getSoundVolume(deviceID);

            handler = new Handler() {
                public void handleMessage(android.os.Message msg) {
                    switch (msg.what) {
                        case SUCCESS:
                            initView();
                            break;
                        case FAILED:
                            initView();
                            break;

                        default:
                            break;
                    }
                }
            };
        } else {
            Utils.showTip(this, "请检查网络");
            initView();
        }
    }

    /**
     * 初始化Sound列表和音量SeekBar
     */
    @SuppressLint("UseSparseArrays")
    private void initView() {

        // maxVolume must be set before the percentage division below.
        initSeekBarMax();
        // When the server gave no volume, the device's current music volume is used; otherwise the
        // server-derived value is kept.
        if (!isGet) {
            setSeekBarProcess();
        }
        seekBar.setProgress(currentVolume);
        // Integer percentage, for example volume 7 with max 15 gives 700 / 15 = 46 %.
        sounds_persent_tv.setText(currentVolume * 100 / maxVolume + " %");
        finish.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        if (isSelected != null) {
            isSelected = null;
        }
        isSelected = new HashMap<Integer, Boolean>();
        for (int i = 0; i < mData.length; i++) {
            isSelected.put(i, false);
        }

        Log.i(TAG, "currentSoundID:" + currentSoundID);
        // Converts the one-based id to a position; for example server sound 3 checks row 2.
        isSelected.put(currentSoundID - 1, true);
        adapter = new soundsSettingAdapter();
        sounds_lv.setAdapter(adapter);

        sounds_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored one-based so it can be sent unchanged as the "sound" parameter.
                currentSoundID = position + 1;
                for (int i = 0; i < mData.length; i++) {
                    isSelected.put(i, false);
                }
                isSelected.put(position, true);
                adapter.notifyDataSetChanged();

                // 每次点击释放资源
                if (player != null) {
                    Log.i(TAG, player.toString() + "即将释放");
                    player.release();
                    player = null;
                }
                // Builds an android.resource URI from the package name and the raw resource id of
                // the tapped tone.
                String uriStr = "android.resource://" + DoorRingActivity.this.getPackageName() + "/"
                        + mSounds[position];
                player = MediaPlayer.create(DoorRingActivity.this, Uri.parse(uriStr));

                player.start();

                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Resets the player after an error; returning false lets MediaPlayer go on
                        // to call the completion listener.
                        mp.reset();
                        return false;
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // 试听完后释放资源
                        player.release();
                        // Clearing the field lets later null checks in the click handler, save
                        // callback and onDestroy skip the released player.
                        player = null;

                    }
                });
            }
        });

    }

    // 设置音量SeekBar

    /**
     * 初始化SeekBar最大值
     */
    private void initSeekBarMax() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // 获取系统最大音量
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        seekBar.setMax(maxVolume);
    }

    /**
     * 设置SeekBar当前的进度
     */
    private void setSeekBarProcess() {
        // Overwrites currentVolume with the live system volume each time it is called, including
        // from every seek bar change.
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);// strem_music对应音乐音量
        Log.i(TAG, "currentVolume1:" + currentVolume);
        seekBar.setProgress(currentVolume);
        sounds_persent_tv.setText(currentVolume * 100 / maxVolume + " %");
    }

    // 获取门铃
    private void getSoundVolume(String deviceID) {
        RequestParams params = new RequestParams();
        params.put("deviceID", deviceID);
        PCApi.getSoundVolume(this, params, new JsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, response.toString() + "-----------------");
                int code = response.optInt("stateCode");
                if (code == 200) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        if (data != null && data.length() > 0) {
                            // The server scale is twice the local one, so a server value of 10
                            // becomes local 5; odd values round down.
                            currentVolume = data.optInt("volume") / 2; // 服务器音量为本地音量的两倍
                            currentSoundID = data.optInt("sound");
                            isGet = true;// 已获取到音量
                        }
                        // SUCCESS is sent even when "data" is empty, in which case isGet stays
                        // false and the local volume is used.
                        handler.sendEmptyMessage(SUCCESS);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (code == 205) {
                    onLogin(1);
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish also posts FAILED, which leads to initView just as SUCCESS does.
                handler.sendEmptyMessage(FAILED);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.sendEmptyMessage(FAILED);
            }

            @Override
            public void onCancel() {
                handler.sendEmptyMessage(FAILED);
            }
        });
    }

    public void setSoundVolume() {
        RequestParams params = new RequestParams();
        params.put("deviceID", deviceID);
        params.put("sound", currentSoundID);
        // Converts back to the server scale with a floor of 5: local 2 gives 4, which is raised to
        // 5, and local 6 gives 12.
        params.put("volume", currentVolume * 2 >= 5 ? currentVolume * 2 : 5);

        PCApi.setSoundVolume(this, params, new JsonHttpResponseHandler(this) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.showTip(DoorRingActivity.this, "设置失败");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String message = response.optString("message");
                Utils.showTip(DoorRingActivity.this, message);
                if (player != null) {
                    player.release();
                    player = null;
                }
                Log.i(TAG, response.toString() + "-----------------setSoundVolume-----------------");
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish:
                // A volume of zero is refused, so a muted doorbell is never sent.
                if (currentVolume == 0) {
                    Utils.showTip(this, "亲，默认铃声不能为静音哦-.-");
                } else {
                    setSoundVolume();
                }
                break;

            case R.id.backbtn:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
        XYApplication.removeAvtivity(this);
    }

    static class viewHolder {
        TextView sound_tv;
        CheckBox checkbox;
    }

    class soundsSettingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mData.length;
        }

        @Override
        public Object getItem(int position) {
            return mData[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            viewHolder holder;
            if (convertView == null) {
                holder = new viewHolder();
                convertView = View.inflate(DoorRingActivity.this, R.layout.item_sounds_setting, null);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.sound_tv = (TextView) convertView.findViewById(R.id.sound_tv);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }

            holder.sound_tv.setText(mData[position]);
            // Each row's checkbox mirrors isSelected; rows without a key would unbox null here, so
            // the map must cover every position.
            holder.checkbox.setChecked(isSelected.get(position));
            return convertView;
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The seek bar drives the system music volume directly, with no flags and so no system
        // volume UI. setSeekBarProcess then re-reads the value into currentVolume and the
        // percentage label.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        Log.i(TAG, "系统音量：" + progress);
        setSeekBarProcess();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true; // 默认值，为true表示这个事件已经被处理，false没有
        // The local variable shadows the field; the field is refreshed through the seek bar
        // listener once setProgress changes the bar.
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // 物理按键加音量的功能
            if (currentVolume < maxVolume) {
                currentVolume++;
            }
            // adjustStreamVolume moves the system volume one step. The local counter, capped at
            // maxVolume and 0, only predicts that new value for the seek bar.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            seekBar.setProgress(currentVolume);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // 物理按键减音量的功能
            if (currentVolume > 0) {
                currentVolume--;
            }
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            seekBar.setProgress(currentVolume);
        } else {
            // Keys other than the volume keys go to the base handling, so Back still works.
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }
}
