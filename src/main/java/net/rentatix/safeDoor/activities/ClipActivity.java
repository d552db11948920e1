/*
 * Shows a picked image, given by the "path" extra, in a clip view and uploads the clipped part as
 * the user's head image. The clip button is wired only when the file exists and decodes to a
 * bitmap. Otherwise a toast is shown and nothing can be uploaded. On a 200 reply the saved file
 * path is stored under "head_path", returned as "receive_path" with RESULT_OK, and the activity
 * finishes.
 */
package net.rentatix.safeDoor.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.gerenal.XYApplication;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.ImageTools;
import net.rentatix.safeDoor.tools.SharedPreferencesTools;
import net.rentatix.safeDoor.tools.Utils;
import net.rentatix.safeDoor.views.clip.ClipImageLayout;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 裁剪Activity<br>
 * 
 * 
 */
public class ClipActivity extends BaseActivity {

	/** ClipImageLayout */                                   
	private ClipImageLayout mClipImageLayout;

	/** SharedPreferences */
	private SharedPreferencesTools spt;
	
	/** path */
	private String path; 
	
	/** 进度框 */
	private ProgressDialog loadingDialog;
	
	/** 返回按钮 */
    private TextView back_tv;    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before content is set, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		XYApplication.addActivity(this); 
		setContentView(R.layout.activity_clipimage);
		
		back_tv = (TextView)findViewById(R.id.back_tv);
		back_tv.setOnClickListener(this);
		
		spt = new SharedPreferencesTools(this);
		// 全屏显示
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Opened by the clip button and closed on every outcome of the upload.
		loadingDialog =  new ProgressDialog(this);
		loadingDialog.setTitle("请稍后...");
		
		path = getIntent().getStringExtra("path");  
		
		// An empty path or a missing file skips the whole setup, leaving mClipImageLayout null and
		// the clip button without a listener.
		if (!TextUtils.isEmpty(path) && new File(path).exists()) {
			// Decoded within 600 by 600 before being shown for clipping.
			Bitmap bitmap = ImageTools.convertToBitmap(path, 600, 600);// 压缩图片
			if (bitmap == null) {
				Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
			} else {
				mClipImageLayout = (ClipImageLayout) findViewById(R.id.id_clipImageLayout);
				mClipImageLayout.setBitmap(bitmap);
				
				((Button) findViewById(R.id.id_action_clip)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						loadingDialog.show();
						uploadHeadImg();
					}
				});
			}
		} else {
			Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
		}

	}
	 
	@Override
	protected void onDestroy() {
		super.onDestroy(); 
		XYApplication.removeAvtivity(this); 
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()) {
		case R.id.back_tv:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * method desc：上传头像文件
	 */
	private void uploadHeadImg() {
		// The local path below is the clipped output file; the field path is the source image.
		Bitmap bitmap = mClipImageLayout.clip();
		// Every clip is saved to the same fixed file path.
		final String path = Environment.getExternalStorageDirectory().getPath() + "/ClipHeadPhoto/cache/" + "/head.png";
		ImageTools.savePhotoToSDCard(bitmap, path);
		RequestParams params = new RequestParams();
		File file = new File(path);
		try {
			params.put("file", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			loadingDialog.dismiss();
			Utils.showTip(this, "图片保存失败");
			return;
		}  
		PCApi.updateHeadImg(this, params, new JsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				Log.i(TAG, response.toString());
				
				int stateCode = response.optInt("stateCode");
				String message= response.optString("message"); 
				// Only on 200 does the caller get the new path and RESULT_OK. Other codes show the
				// message and keep the screen open.
				if(stateCode == 200) { 
					loadingDialog.dismiss();
					Intent intent = new Intent();
					intent.putExtra("receive_path", path); 
					// Saved before finishing so that the stored head path matches the file just
					// uploaded.
					spt.saveSharedPreferences("head_path", path); // 保存客户头像路径
					setResult(RESULT_OK, intent);
					Utils.showTip(ClipActivity.this, message);  
					finish(); 
				} else {
					loadingDialog.dismiss();
					Utils.showTip(ClipActivity.this, message);
				}
			}
			
			@Override 
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onFinish() {
				super.onFinish(); 
				// Also closes the dialog after a failed request, since onFailure is not overridden
				// here.
				loadingDialog.dismiss();
			}
			
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
			}
		});
	}
	
}
