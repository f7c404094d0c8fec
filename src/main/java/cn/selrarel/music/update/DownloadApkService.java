package cn.selrarel.music.update;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

public class DownloadApkService extends Service {
	
	DownloadManager downloadManager;  
    DownloadReceiver receiver;  

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String apkUrl = intent.getStringExtra("apkUrl");
		startDownload(apkUrl);
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void startDownload(String apkUrl) {
		downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
		receiver = new DownloadReceiver(); 
		DownloadManager.Request request = new DownloadManager.Request(Uri  
		                .parse(apkUrl));  
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);  
		if(Build.VERSION.SDK_INT >= 11){
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);  
		}		
		request.setVisibleInDownloadsUi(true); 
		request.setDestinationInExternalFilesDir(DownloadApkService.this, Environment.DIRECTORY_DOWNLOADS, "music.apk");  
		downloadManager.enqueue(request);  
		registerReceiver(receiver, new IntentFilter(  
		                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (Build.VERSION.SDK_INT >= 11) {
					Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
					Log.d("DownloadApk", "uri=" + uri);
					openApk(uri);
				}
				stopSelf();
			}
		}
		protected void openApk(Uri uri) {  
			Intent intents = new Intent(Intent.ACTION_VIEW);  
			intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			intents.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
			intents.setDataAndType(uri, "application/vnd.android.package-archive");  
			startActivity(intents);  
		}
	}
	
	@Override
	public void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
}
