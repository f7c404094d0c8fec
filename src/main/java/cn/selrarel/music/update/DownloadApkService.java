/*
 * Downloads an APK from the URL in the start intent through the system DownloadManager, saves it
 * as music.apk in the app's external downloads folder, and opens the package installer once that
 * download completes. onStartCommand hands the URL to startDownload, which enqueues the request,
 * keeps its id and registers a DownloadReceiver for completion broadcasts. The receiver matches
 * each broadcast against that id, asks DownloadManager for the file's Uri, launches a view intent
 * on it and stops the service. onDestroy unregisters whichever receiver is still registered.
 */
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
    /**
     * Id of the latest enqueued download; the receiver compares every completion broadcast with
     * it, so a second start replaces the download being waited for.
     */
    long downloadId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String apkUrl = intent.getStringExtra("apkUrl");
		startDownload(apkUrl);
		// Not restarted after its process dies: a restart would bring no intent, hence no apkUrl.
		return START_NOT_STICKY;
	}
	
	private void startDownload(String apkUrl) {
		downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
		// A repeated start drops the earlier receiver, so only one is ever registered and
		// onDestroy unregisters it exactly once.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		receiver = new DownloadReceiver(); 
		DownloadManager.Request request = new DownloadManager.Request(Uri  
		                .parse(apkUrl));  
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);  
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);  
		}		
		request.setVisibleInDownloadsUi(true); 
		request.setDestinationInExternalFilesDir(DownloadApkService.this, Environment.DIRECTORY_DOWNLOADS, "music.apk");  
		downloadId = downloadManager.enqueue(request);  
		registerReceiver(receiver, new IntentFilter(  
		                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Other downloads of the app report here too: only this one's is the installer's.
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					&& intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
					Log.d("DownloadApk", "uri=" + uri);
					if (uri != null) { // null when the download failed or was cancelled
						openApk(uri);
					}
				}
				stopSelf();
			}
		}
		protected void openApk(Uri uri) {  
			// NEW_TASK is required because the activity is started from a service, and the read
			// grant lets the installer open the content Uri returned by DownloadManager.
			Intent intents = new Intent(Intent.ACTION_VIEW);  
			intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			intents.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
			intents.setDataAndType(uri, "application/vnd.android.package-archive");  
			startActivity(intents);  
		}
	}
	
	@Override
	public void onDestroy() {
		// The receiver is still null if no start command ever ran.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
}
