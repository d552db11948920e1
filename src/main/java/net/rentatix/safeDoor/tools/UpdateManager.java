/*
 * Runs the update flow in order. checkUpdate asks the server for the latest version and compares
 * its versionCode with the installed one. For a newer version, showNoticeDialog asks the user.
 * Accepting opens showDownloadDialog, which downloads the package with progress into the app's
 * external downloads folder, and installApk then hands it to the system installer. The
 * constructor's context serves every dialog, tip and intent. showDownloadDialog sets mProgress,
 * mDownloadDialog and mDownload before the download callbacks and the cancel button use them.
 */
package net.rentatix.safeDoor.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;

import net.rentatix.safeDoor.R;
import net.rentatix.safeDoor.network.PCApi;
import net.rentatix.safeDoor.network.lib.AsyncHttpClient;
import net.rentatix.safeDoor.network.lib.BinaryHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import com.loopj.android.http.RequestHandle;

/**
 * 检查更新：服务器版本比本机新时询问，下载安装包并交给系统安装
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";
	private Context mContext;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	/**
	 * The handle of the running download, which the cancel button uses to stop it.
	 */
	private RequestHandle mDownload;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void checkUpdate() {
		// The request is sent with no parameters.
		PCApi.getVersion(mContext, null, new JsonHttpResponseHandler(mContext) {
			@Override
			public void onStart() {
				UIHelper.showLoading(mContext, "正在检查更新...");
				super.onStart();
			}

			@Override
			public void onFinish() {
				UIHelper.closeLoading();
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int code = response.optInt("stateCode");
				JSONObject data = response.optJSONObject("data");
				// Both a 200 code and a data object are needed; otherwise the server's message is
				// shown.
				if (code == 200 && data != null) {
					// For example, a server version of 12 against an installed 11 asks to update,
					// while 12 against 12 shows the no-update tip.
					if (data.optInt("versionCode") > getVersionCode()) {
						// The url from the answer is appended to PCApi.baseUrl.
						showNoticeDialog(data.optString("versionName"), PCApi.baseUrl + data.optString("url"));
					} else {
						Utils.showTip(mContext, mContext.getString(R.string.soft_update_no));
					}
				} else {
					Utils.showTip(mContext, response.optString("message"));
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returning 0 makes any positive server versionCode count as newer.
			return 0;
		}
	}

	private void showNoticeDialog(final String versionName, final String url) {
		new AlertDialog.Builder(mContext).setTitle(R.string.soft_update_title)
				.setMessage(mContext.getString(R.string.soft_update_info) + "（V" + versionName + "）")
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog(versionName, url);
					}
				}).setNegativeButton(R.string.soft_update_later, null).show();
	}

	private void showDownloadDialog(String versionName, String url) {
		View v = View.inflate(mContext, R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.soft_updating).setView(v)
				.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancels the running request, while the dialog's button closes the dialog
						// itself.
						mDownload.cancel(true);
					}
				}).setCancelable(false).show();
		// The file name carries the version, so each version downloads to its own file.
		final File apk = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "safeDoor_" + versionName + ".apk");
		// With loopj's handler, an answer of any other content type is rejected and goes to
		// onFailure.
		String[] types = new String[] { "application/octet-stream", "application/vnd.android.package-archive" };
		mDownload = new AsyncHttpClient().get(url, new BinaryHttpResponseHandler(types) {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// totalSize is not positive when the length is unknown, and then the bar is left
				// as it is. For example, 512000 of 2048000 bytes gives 25.
				if (totalSize > 0) {
					mProgress.setProgress(bytesWritten * 100 / totalSize);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				// The dialog closes before saving, so a save error leaves only the tip on screen.
				mDownloadDialog.dismiss();
				try {
					apk.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(apk);
					out.write(binaryData);
					out.close();
				} catch (Exception e) {
					Log.e(TAG, "保存安装包失败", e);
					Utils.showTip(mContext, "下载失败！");
					return;
				}
				// Reached only after the file was written in full.
				installApk(apk);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				mDownloadDialog.dismiss();
				Utils.showTip(mContext, "下载失败！");
			}
		});
	}

	// 交给系统安装
	private void installApk(File apk) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Marks the file as an Android package so that the system installer handles it.
		i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Needed when mContext is not an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
