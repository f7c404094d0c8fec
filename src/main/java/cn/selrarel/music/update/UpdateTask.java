/*
 * Checks for an app update off the main thread by fetching JSON from the URL stored under update
 * in the dataurl preferences. Back on the main thread, it compares the JSON's versionCode with the
 * installed one. A newer version shows a dialog whose confirm button starts DownloadApkService
 * with the apkUrl. Any fetch or parse failure yields null, which reads as no update. With auto
 * true the no-update case stays silent; a manual check toasts that the app is current.
 */
package cn.selrarel.music.update;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateTask extends AsyncTask<Void, Void, JSONObject> {

	private Context context;
	private boolean auto;

	public UpdateTask(Context context, boolean auto) {
		this.context = context;
		this.auto = auto;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			String url = context.getSharedPreferences("dataurl", Context.MODE_PRIVATE)
					.getString("update", "http://api.example/update");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			InputStream in = conn.getInputStream();
			try {
				JSONObject json = new JSONObject(IOUtils.toString(in, "UTF-8"));
				// These calls are made only for their exceptions: a missing or mistyped
				// versionCode, versionName or apkUrl throws into the catch, so the result is null.
				json.getInt("versionCode");
				json.getString("versionName");
				json.getString("apkUrl");
				return json;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e("UpdateTask", "检查更新失败：" + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		// 页面已关闭时不能再弹窗
		if (context instanceof Activity && ((Activity) context).isFinishing())
			return;
		// If the package lookup fails, current stays 0 and any positive remote versionCode counts
		// as newer.
		int current = 0;
		try {
			current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (json != null && json.optInt("versionCode") > current) {
			final String apkUrl = json.optString("apkUrl");
			new AlertDialog.Builder(context)
					.setTitle("发现新版本")
					.setMessage("新版本：" + json.optString("versionName"))
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(context, DownloadApkService.class);
							intent.putExtra("apkUrl", apkUrl);
							context.startService(intent);
						}
					})
					.setNegativeButton("取消", null)
					.show();
		} else if (!auto) {
			Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
		}
	}

}
