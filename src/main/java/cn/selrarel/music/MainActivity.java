/*
 * Shows a searchable, paged list of songs fetched from a configurable HTTP endpoint, and lets each
 * row be played, inspected, or downloaded. Search launches, the source menu, the radio group, the
 * no-link dialog and the list footer all set the shared fields type, name, filter, page,
 * sameSource and restorePosition, then call Load(). Load() posts a form request on a new thread
 * and passes the body to parseResult(), which builds row maps and sends them to handler. The
 * handler updates items on the main thread and installs a fresh SongAdapter. Whichever path ends a
 * request dismisses the progress dialog held in the dialog field.
 */
package cn.selrarel.music;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.selrarel.music.search.search;
import cn.selrarel.music.song_sheet.RoundedCornerTransform;
import cn.selrarel.music.song_sheet.song_sheet;
import cn.selrarel.music.update.UpdateTask;
import cn.selrarel.music.util.CommonUtil;
import cn.selrarel.music.util.FileHelper;
import cn.selrarel.music.view.MyRadioGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is held in public mutable fields that the main thread writes and the request thread
 * reads, so the order in which callers set them before Load() decides what is sent.
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * Wall-clock time in ms of the last back press that showed the exit hint; 0 until the first
	 * press.
	 */
	private long lastBackPress;
	private MyRadioGroup radioGroup1;
	private EditText editText1;
	public ListView lv;
	Random random = new Random();
	/**
	 * nextInt(6) yields 0 to 5, so a random start picks one of the first six sources;
	 * RadioButtonListener checks the matching button when no fixed source is saved.
	 */
	int defaultSource = random.nextInt(6);
	/**
	 * Index into typeArray in Load() and into the source label array in parseResult(); the menu,
	 * the radio group and the launch intent set it.
	 */
	public int type = defaultSource;
	/**
	 * Sent as the page form field; the footer scroll raises it by one and every source switch
	 * resets it to 1.
	 */
	public int page = 1;
	/**
	 * True while a footer-started page request runs, so stopping at the footer again starts no
	 * second one.
	 */
	private volatile boolean loading;
	/**
	 * Overwritten at the start of every Load() from the "dataurl" preferences, with this value as
	 * the default.
	 */
	public String url = "http://api.example/yy/";
	/**
	 * Holds the entry being read by parseResult(); after a parse it is the last entry of the
	 * array.
	 */
	public JSONObject jsonObject;
	public SharedPreferences prefs;
	/**
	 * Sent, URL-encoded, as the input field: a search keyword when filter is "name", or an id from
	 * the launch intent when filter is "id".
	 */
	public String name;
	public String filter = "name";
	/**
	 * Backing list for SongAdapter; the handler clears or appends to it on the main thread.
	 */
	public ArrayList<Map<String, Object>> items = new ArrayList<>();
	private TextView textView;
	private ProgressBar progressBar;
	private View view;
	/**
	 * List position the handler selects after message 1 and then resets to 0.
	 */
	public int restorePosition = 0;
	private ProgressDialog dialog;
	/**
	 * Counts searches started from onCreate. When it is above 1, parseResult() has the old
	 * items cleared before new ones are added, then sets it back to 1.
	 */
	public int searchCount = 0;
	/**
	 * false while a source switch is pending. parseResult() then has the items replaced and
	 * posts message 2, and the handler sets it true again.
	 */
	public boolean sameSource = true;
	/**
	 * Static, so it outlives this activity; saveCover() and the download button's cover thread
	 * append to it.
	 */
	public static List<MusicInfo> songs = new ArrayList<>();
	public static class MusicInfo {
		public String title;
		public String filePath;
	}
	public List<MusicInfo> getSongs() {
		return songs;
	}
	/**
	 * Returns the external storage root only while it is mounted, otherwise null; the download
	 * button stops with a toast on null.
	 */
	public String getStoragePath() {
		File sdcardDir = null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			sdcardDir = Environment.getExternalStorageDirectory();
		}
		return sdcardDir == null ? null : sdcardDir.toString();
	}
	/**
	 * True only when an active network exists and reports both connected and CONNECTED state;
	 * false when the service is unavailable.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 判断WiFi下是否使用代理
	 */
	private boolean isProxyActive() {
		// A proxy counts only on connected Wi-Fi with a non-empty host and a port other than -1;
		// on API 14+ a missing port property parses as "-1", so a host without a port gives false.
		boolean useProxy = false;
		String proxyHost;
		int proxyPort;
		boolean hasIcsOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		ConnectivityManager mCM = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = mCM.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		boolean isWiFi = state == NetworkInfo.State.CONNECTED;
		if (hasIcsOrLater) {
			proxyHost = System.getProperty("http.proxyHost");
			String proxyPortString = System.getProperty("http.proxyPort");
			proxyPort = Integer.parseInt((proxyPortString != null ? proxyPortString : "-1"));
		} else {
			proxyHost = Proxy.getHost(this);
			proxyPort = Proxy.getPort(this);
		}
		if (isWiFi) {
			useProxy = !TextUtils.isEmpty(proxyHost) && (proxyPort != -1);
		} else {
			useProxy = false;
		}
		return useProxy;
	}
	/**
	 * Scans interfaces that are up and have at least one address, and reports a VPN if one is
	 * named tun0 or ppp0; any Throwable during the scan leaves the result false.
	 */
	public static boolean isVpnActive()
	{
		boolean isVpnUsed = false;
		try
		{
			Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
			if (niList != null)
			{
				for (NetworkInterface intf : Collections.list(niList))
				{
					if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0)
					{
						continue;
					}

					if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName()))
					{
						isVpnUsed = true;
						break;
					}
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return isVpnUsed;
	}

	/**
	 * Screen height in pixels, set in onCreate from the default display's metrics.
	 */
	public static int screenHeight;
	/**
	 * 判断存储权限开启与关闭，开启返回true，关闭返回false
	 * @param activity 当前的activity
	 * @return 开启返回true，关闭返回false
	 */
	public static boolean checkStoragePermission(Activity activity) {
		// Below API 23 this returns true without a check. Otherwise, if write access is missing,
		// it requests read and write with request code 1 and returns false at once, without
		// waiting for the user's answer.
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int result = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (result != PackageManager.PERMISSION_GRANTED) {
				activity.requestPermissions(
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
						1);
				hasPermission = false;
			}
		}
		return hasPermission;
	}
	/**
	 * On API 9+ opens this app's details screen through a package URI; on API 8 and below it
	 * targets the settings component by class name with the package as an extra.
	 */
	private void openAppSettings(Context context) {
		Intent localIntent = new Intent();
		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			localIntent.setData(Uri.fromParts("package", this.getPackageName(), null));
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			localIntent.setAction(Intent.ACTION_VIEW);
			localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			localIntent.putExtra("com.android.settings.ApplicationPkgName", this.getPackageName());
		}
		this.startActivity(localIntent);
	}
	/**
	 * Appends a title and file path pair to the static songs list.
	 */
	public static void saveCover(String title, String filePath) {
		MusicInfo mi = new MusicInfo();
		mi.title = title;
		mi.filePath = filePath;
		songs.add(mi);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		com.b.a.b_2.b(this);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		com.b.a.b_2.a(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back event of a press is handled; key repeats and other keys go to the
		// default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0)
		{
			handleBackPress();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void handleBackPress()
	{
		// Two presses within 2000 ms exit. For example a press at t=0 shows the hint, a press at
		// t=1500 finishes and calls System.exit(0), while a press at t=2500 would show the hint
		// again.
		if(System.currentTimeMillis()-lastBackPress>2000)
		{
			Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
			lastBackPress=System.currentTimeMillis();
		}
		else
		{
			MainActivity.this.finish();
			System.exit(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The index chosen here becomes type, so these seven labels must stay in the same order as
		// the radio buttons and the first seven typeArray entries.
		final String []data = {"网易云音乐","QQ音乐","酷我音乐","虾米音乐","百度音乐","酷狗音乐","咪咕音乐"};
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (item.getItemId()) {
			case R.id.menu_type:
				// Source switching is refused while a Wi-Fi proxy or a VPN interface is detected.
				if (isProxyActive() || isVpnActive()) {
					Toast.makeText(MainActivity.this, "网络异常了亲＾3＾，请关闭WiFi代理或VPN再操作", Toast.LENGTH_SHORT).show();
				} else {
					builder.setTitle("换源");

					builder.setIcon(R.mipmap.ic_launcher);
					// The dialog always opens with item 0 checked, whatever the current type is.
					builder.setSingleChoiceItems(data, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String temp = data[which];
							Toast.makeText(MainActivity.this, "已更换" + temp, Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							type = which;
							prefs = getSharedPreferences("User", MODE_PRIVATE);
							// "Value" true means the user keeps a fixed source, and only then is the
							// choice saved under "data".
							boolean fixedSource = prefs.getBoolean("Value", false);
							if (fixedSource) {
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt("data", MainActivity.this.type);
								editor.commit();
							}
							// A switch restarts at page 1; sameSource false makes parseResult()
							// replace items and post message 2.
							page = 1;
							sameSource = false;
							// Message 2 does not select this position and resets it to 0.
							restorePosition = lv.getChildCount();
							Load();
							dialog.dismiss();
							MainActivity.this.dialog = ProgressDialog.show(MainActivity.this, "换源中...", "正在努力获取数据", true);
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				return true;
			case R.id.menu_settings:
				Intent intent = new Intent();
				intent.setClass(this,Settings.class);
				// Hands the current source index to the settings screen as the "data" extra.
				intent.putExtra("data",type);
				Log.e("hh","------------>"+type);
				startActivity(intent);
				return true;
			case R.id.menu_quan:
				Intent intent2 = new Intent();
				intent2.setClass(this,quan.class);
				startActivity(intent2);
				return true;
			case R.id.menu_about:
				Intent intent3 = new Intent();
				intent3.setClass(this,about.class);
				startActivity(intent3);
				return true;
			case R.id.menu_quit:
				// finish() alone would leave the process running; System.exit(0) ends it as well.
				super.finish();
				System.exit(0);
				return true;
			case R.id.menu_redpacket:
				// If no installed app handles this URI, startActivity throws, and the catch shows
				// a toast instead of crashing.
				try {
					Uri uri = Uri.parse("alipays://platformapi/startapp?appId=20000067&__open_alipay__=YES&url=" +
							"https%3A%2F%2Frender.alipay.com%2Fp%2Ff%2Ffd-j6lzqrgm%2Fguiderofmklvtvw.html%3Fchannel%3DqrCode%26shareId%3DYOUR_SHARE_ID%26sign%3DYOUR_SIGN%26scene%3DofflinePaymentNewSns%26campStr%3DYOUR_CAMP_STR%26token%3DYOUR_TOKEN");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "没找到支付宝", Toast.LENGTH_SHORT).show();
				}
				return true;
			default:
				return false;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
		Beta.enableNotification = true;
		FloatingActionButton addBtn = findViewById(R.id.fab1);
		FloatingActionButton sheetBtn = findViewById(R.id.fab2);
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, song_sheet.class);
				startActivity(intent);
			}
		});
		sheetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(MainActivity.this,"暂未实现",Toast.LENGTH_SHORT).show();
			}
		});

		editText1 = findViewById(R.id.nameText);
		editText1.setFocusable(false);//不获取焦点，点击后打开搜索页
		editText1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, search.class);
				startActivity(intent);
			}
		});
		lv = findViewById(R.id.lv);
		lv.setEmptyView(findViewById(R.id.layout_empty));
		UpdateTask task = new UpdateTask(this, true);
		task.execute();
		// A false result only shows a toast; the launch continues and the request from
		// checkStoragePermission() stays pending.
		boolean result = checkStoragePermission(this);
		if (result != true){//true为有权限
			Toast.makeText(this, "请给本软件存储权限", Toast.LENGTH_LONG).show();
		}

		lv.setFooterDividersEnabled(true);
		Intent intent = getIntent();
		// A "filter" extra starts an id lookup: filter becomes "id", name the id, and the "type"
		// extra is parsed as the source index.
		String id = intent.getStringExtra("filter");
		String typeText = intent.getStringExtra("type");
		if (id != null) {
			// If the intent also carries "result", searchCount reaches 2 in this onCreate, so the
			// first successful parse clears items before adding rows.
			searchCount = searchCount + 1;
			filter = "id";
			type = Integer.parseInt(typeText);
			name = id;
			dialog = ProgressDialog.show(this, "请稍等...", "获取数据中...", true);
			Load();
		}
		// A "result" extra is a search term; it fills the search box and, with a fixed source
		// saved, restores that source before searching.
		String st = getIntent().getStringExtra("result");
		if (st != null) {
			editText1.setText(st);
			if (isProxyActive() || isVpnActive()) {
				Toast.makeText(MainActivity.this, "网络异常了亲＾3＾，请关闭WiFi代理或VPN再操作", Toast.LENGTH_SHORT).show();
			} else {
				prefs = getSharedPreferences("User", MODE_PRIVATE);
				boolean fixedSource = prefs.getBoolean("Value", false);
				if (fixedSource == true) {
					MainActivity.this.type = prefs.getInt("data", 0);
				}
				searchCount = searchCount + 1;
				// Shown before the search starts: a failed answer dismisses it from the worker thread.
				dialog = ProgressDialog.show(this, "请稍等...", "获取数据中...", true);
				// The term sent is the text just put into editText1, with page 1.
				startSearch("", 1);
			}
		}

		// The footer holds a hint text and a spinner; the scroll listener swaps them while a page
		// loads. It is added before the handler first sets an adapter, which older Android
		// versions require.
		view = getLayoutInflater().inflate(R.layout.bottom, null);
		textView = view.findViewById(R.id.textView);
		progressBar = view.findViewById(R.id.progressBar1);
		lv.addFooterView(view);

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				if (isProxyActive() || isVpnActive()) {
					Toast.makeText(MainActivity.this, "网络异常了亲＾3＾，请关闭WiFi代理或VPN再操作", Toast.LENGTH_SHORT).show();
				} else {
					// getCount() includes the footer, so this fires when
					// scrolling stops with the footer as the last visible row. It then requests
					// the next page and later restores the first visible position.
					if (scrollState == SCROLL_STATE_IDLE && !loading
							&& absListView.getLastVisiblePosition() == (absListView.getCount() - 1)) {
						loading = true;

						textView.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
						// Page, name and filter are set before Load() so the worker thread reads
						// the new values; a list opened by id continues paging by name.
						page++;
						name = editText1.getText().toString();
						filter = "name";
						// The handler installs a new adapter, which resets scrolling, so the first
						// visible row is saved here and selected again.
						restorePosition = lv.getFirstVisiblePosition();
						Load();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		Display display = this.getWindowManager().getDefaultDisplay();// 获取屏幕分辨率的方法
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// Screen height is kept in a static field so other screens can read it without a display
		// lookup.
		screenHeight = dm.heightPixels;
		// Runs after the list is set up, because the radio listener calls Load() and reads lv.
		RadioButtonListener();
	}


	/**
	 * Reads the term from editText1 rather than from its first argument, sets filter "name" and
	 * the page, then calls Load().
	 */
	private void startSearch(String keyword, int page) {
		name= editText1.getText().toString();
		filter = "name";
		this.page = page;
		Load();
	}

	/**
	 * Runs on the main thread. Message 1 shows results and restores restorePosition, and message 2
	 * shows results after a source switch. The progress dialog is dismissed 100 ms later.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// parseResult() hands the new rows over here, so items changes on this thread only.
			if (msg.arg1 == 1) {
				// arg1 of 1 comes from parseResult() on a source switch or a repeated launch
				// search.
				items.clear();
			}
			// msg.obj is the row list parseResult() built; appending keeps earlier pages in place.
			items.addAll((List<Map<String, Object>>) msg.obj);
			switch (msg.what) {
				case 1:
					Toast.makeText(MainActivity.this, "数据获取成功", Toast.LENGTH_SHORT).show();
					Log.e("TAG", "sameSource------------>" + sameSource);
					Log.e("TAG", "restorePosition------------->" + restorePosition);
					// A new adapter per message redraws the whole list, so setSelection() restores
					// the saved row.
					lv.setAdapter(new SongAdapter());
					lv.setSelection(restorePosition);
					// This Handler is created on the main thread, so the dismissal runs there 100
					// ms after the list is set.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
						}
					}, 100);
					restorePosition = 0;
					break;
				case 2:
					lv.setAdapter(new SongAdapter());
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
						}
					}, 100);
					sameSource = true;
					restorePosition = 0;
					break;
			}
		}
	};


	/**
	 * Each call starts its own thread with no cancellation, so calls made in quick succession run
	 * in parallel; only the footer path is guarded, by loading.
	 */
	private void Load() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Indexes above 6 wrap to 0; for example the no-link dialog moves type 6 to 7,
					// and this resets it to 0.
					if (type>6) {
						type = 0;
					}
					prefs = getSharedPreferences("dataurl", MODE_PRIVATE);
					// Read on every call, so a changed endpoint applies to the next request.
					url = (prefs.getString("url", "http://api.example/yy/"));
					URL urls=new URL(url);
					Log.e("TAG","链接------------>"+url);
					final HttpURLConnection connection = (HttpURLConnection) urls.openConnection();//建立一个远程连接句柄，此时尚未真正连接
					connection.setRequestMethod("POST");//设置请求方式
					// Only the connect phase is bounded; a timeout throws into the catch below,
					// which shows the timeout toast.
					connection.setConnectTimeout(2000);//设置连接超时时间
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setRequestProperty("X-Requested-With","XMLHttpRequest");
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setUseCaches(false);
					connection.connect();
					// URLEncoder uses form encoding, so "hello world" becomes "hello+world"; a
					// null name is written into the form as the text "null".
					String keyword = name == null ? null : URLEncoder.encode(name, "UTF-8");
					String[] typeArray = new String[]{ "netease", "qq", "kuwo", "xiami", "baidu", "kugou", "migu", "1ting", "lizhi", "qingting", "ximalaya" };
					// With name "hello world", filter "name", type 2 and page 3, the body is
					// "input=hello+world&filter=name&type=" plus typeArray[2] plus "&page=3".
					String data = "input="+ keyword + "&filter=" + filter + "&type=" + typeArray[type] + "&page=" + page;
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
					writer.write(data);
					writer.close();
					// Any status other than 200 dismisses the dialog and shows the busy-source
					// toast without parsing.
					if (connection.getResponseCode() == 200) {
						InputStream inputStream = connection.getInputStream();
						// The whole body is read into one UTF-8 string before parsing.
						String result = org.apache.commons.io.IOUtils.toString(inputStream, "UTF-8");
						Log.e("TAG","bool------------>"+result);
						parseResult(result);
					} else {
						dialog.dismiss();
						toast("源站访问人太多了，请稍后重试或者换源");
					}
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.this, "加载超时！", Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					});
				} finally {
					// Runs on every outcome, including exceptions, so the footer can start the
					// next page again.
					loading = false;
				}
			}
		}).start();
	}

	/** Shows text from a worker thread. */
	private void toast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Runs on the request thread. It expects an object whose "code" is 200 and whose "data" is an
	 * array of entries; org.json's getString also accepts a numeric code and turns it into "200".
	 */
	private void parseResult(String json) {
		if (json != null) {
			try {
				JSONObject result = new JSONObject(json);
				String status = result.getString("code");
				if (status.equals("200")) {
					Message m = new Message();
					List<Map<String, Object>> rows = new ArrayList<>();
					m.obj = rows;
					// A source switch (sameSource false) or a repeated onCreate search replaces the
					// list (handler clears items). Otherwise new entries are appended as the next page.
					if (!sameSource || searchCount > 1) {
						m.arg1 = 1;
						// Back to 1, so later footer pages append until another launch search or
						// source switch.
						searchCount = 1;
					}
					JSONArray arr = result.getJSONArray("data");
					// An entry missing any of title, author, url, pic or lrc throws inside the
					// inner try and is skipped, so one bad entry does not drop the page.
					for (int i=0;i<arr.length();i++) {
						jsonObject = arr.getJSONObject(i);
						Map<String, Object> map = new HashMap<>();
						String title = null;
						try {
							title = jsonObject.getString("title");
							String author = jsonObject.getString("author");
							String url = jsonObject.getString("url");
							String pic = jsonObject.getString("pic");
							String lrc = jsonObject.getString("lrc");
							// Display labels indexed by type, in the same order as typeArray in
							// Load().
							String[] source = new String[]{ "网易云音乐", "QQ音乐", "酷我音乐", "虾米音乐", "百度音乐", "酷狗音乐", "咪咕", "一听", "荔枝**", "蜻蜓**", "喜马拉雅" };
							String yuan = source[type];
							map.put("title", title);
							map.put("author", author);
							map.put("url", url);
							map.put("pic", pic);
							map.put("yuan", yuan);
							map.put("lrc", lrc);
							rows.add(map);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (sameSource== true) {
						// what tells the handler which path to take: 1 for the same source, 2
						// after a switch.
						m.what = 1;
						handler.sendMessage(m);
					} else if (sameSource==false) {
						m.what = 2;
						handler.sendMessage(m);
					}
				} else {
					// A code other than 200 means no rows; the list is left unchanged.
					dialog.dismiss();
					toast("无数据，试试换源吧");
				}
			}catch (JSONException e)
			{
				e.printStackTrace();
				dialog.dismiss();
				toast("源站访问人太多了，请稍后重试或者换源");
			}
		} else {
			// A null body moves to the next source index and calls Load() again; Load() wraps an
			// index above 6 back to 0.
			dialog.dismiss();
			lv = findViewById(R.id.lv);
			type++;
			Load();
		}
	}

	/**
	 * Reads items directly, so it must only be used on the main thread where the handler changes
	 * items.
	 */
	public class SongAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are built only when convertView is null. Recycled rows get their cover, text,
			// tag and listeners rebound.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.listview_item, null);
				holder.coverView = convertView.findViewById(R.id.iv);
				holder.titleView = convertView.findViewById(R.id.tv);
				holder.authorView = convertView.findViewById(R.id.author);
				holder.sourceView = convertView.findViewById(R.id.yuan);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// The "flow" preference, read for each row, shows a fixed drawable instead of loading
			// covers.
			prefs = getSharedPreferences("User", MODE_PRIVATE);
			boolean noCovers = prefs.getBoolean("flow", false);
			Log.e("是否加载图片","-------------->"+noCovers);
			if (noCovers) {
				holder.coverView.setImageResource(R.drawable.flow);
			} else {
				String imgUrl = items.get(position).get("pic").toString();
				if (imgUrl.indexOf("http") == -1 && imgUrl.indexOf("https") == -1) {
					imgUrl = "https:" + imgUrl;
				}
				Log.e("图片链接", "--->" + imgUrl);
				// Covers skip Glide's disk cache and are drawn with rounded corners, using the
				// flow drawable while loading.
				Glide.with(MainActivity.this).load(imgUrl).placeholder(R.drawable.flow).diskCacheStrategy(DiskCacheStrategy.NONE).transform(new RoundedCornerTransform(MainActivity.this)).into(holder.coverView);
			}
			// A keyed tag: Glide keeps its request in the view's plain tag.
			holder.coverView.setTag(R.id.iv, items.get(position).get("pic").toString());
			holder.titleView.setText(items.get(position).get("title").toString());
			holder.authorView.setText(items.get(position).get("author").toString());
			holder.sourceView.setText("数据来源：" + items.get(position).get("yuan").toString());
			// Row values are captured per bind, and the listeners below are replaced on every
			// bind, so a recycled row acts on its new song.
			final String title = items.get(position).get("title").toString();
			final String author = items.get(position).get("author").toString();
			final String url = items.get(position).get("url").toString();
			final String pic = items.get(position).get("pic").toString();
			final String lrc = items.get(position).get("lrc").toString();
			// Tapping the cover toggles playback: a playing AudioPlayer.player is stopped,
			// released and cleared; otherwise AudioPlayer.play() starts this row's url.
			holder.coverView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AudioPlayer.player != null && AudioPlayer.player.isPlaying()) {
						AudioPlayer.player.stop();
						AudioPlayer.player.release();
						AudioPlayer.player = null;
						Toast.makeText(MainActivity.this, "停止播放成功:" + title, Toast.LENGTH_SHORT).show();

					} else {
						AudioPlayer.play(url);
						Toast.makeText(MainActivity.this, "正在播放：" + title, Toast.LENGTH_SHORT).show();
					}
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AudioPlayer.player != null && AudioPlayer.player.isPlaying()) {
						AudioPlayer.player.stop();
						AudioPlayer.player.release();
						AudioPlayer.player = null;
						Toast.makeText(MainActivity.this, "停止播放成功" + title, Toast.LENGTH_SHORT).show();
					} else {
						Log.e("url", "url---------->" + url);
						// org.json turns a JSON null into the text "null", which marks a song
						// without a link.
						if ("null".equals(url)) {
							showNoLinkDialog();
						} else {
							showSongDialog(title, url, author, pic, lrc);
						}
					}
				}
			});
			return convertView;
		}
		/**
		 * Offers to move to the next source when a song has no link.
		 */
		public void showNoLinkDialog()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle("警告");
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setMessage("该歌曲暂无下载链接，是否换源？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The next index is saved as is when a fixed source is kept; a saved 7 later
					// maps to btn1 through int2id()'s default.
					type = type + 1;
					prefs = getSharedPreferences("User", MODE_PRIVATE);
					boolean fixedSource = prefs.getBoolean("Value", false);
					if (fixedSource) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("data", MainActivity.this.type);
						editor.commit();
					}
					page = 1;
					sameSource = false;
					restorePosition = lv.getChildCount();
					Load();
					MainActivity.this.dialog = ProgressDialog.show(MainActivity.this, "换源中...", "获取数据中...", true);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
		/**
		 * Builds the detail dialog with cover, title, singer and lyrics, plus buttons to save
		 * lyrics, download, or play.
		 */
		public void showSongDialog(final String title, final String url, final String author, final String img, final String lyrics)
		{
			final View view = LayoutInflater.from(
					MainActivity.this).inflate(
					R.layout.dialog_view, null);
			final ImageView imageView = view.findViewById(R.id.img);
			final TextView textView = view.findViewById(R.id.lrc_show);
			final TextView textView1 = view.findViewById(R.id.title_dialog);
			final TextView textView2 = view.findViewById(R.id.name_dialog);
			textView1.setText(title);
			textView2.setText("歌手：" + author);
			String imgUrl = img;
			// Same prefix rule as the list rows, so the dialog loads the same cover URL.
			if (imgUrl.indexOf("http") == -1 && imgUrl.indexOf("https") == -1) {
				imgUrl = "https:" + imgUrl;
			}
			final String imgUrl1 = imgUrl;
			Glide.with(MainActivity.this).load(imgUrl1).placeholder(R.drawable.flow).diskCacheStrategy(DiskCacheStrategy.NONE).transform(new RoundedCornerTransform(MainActivity.this)).into(imageView);
			// A lyrics value of a single space means no lyrics; an empty string is shown as empty
			// text.
			if (!" ".equals(lyrics)) {
				textView.setText(lyrics);
			} else {
				textView.setText("当前歌曲无歌词");
			}
			// Buttons are created with null listeners and wired in onShow, because getButton()
			// returns null before the dialog is shown and this way clicks do not close it
			// automatically.
			final AlertDialog dialog1 = new AlertDialog.Builder(
					MainActivity.this).setView(view).setTitle("歌曲详情")
					.setNeutralButton("歌词下载",null)
					.setPositiveButton("下载", null)
					.setNegativeButton("播放", null)
					.create();
			dialog1.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					final Button downloadButton = dialog1.getButton(AlertDialog.BUTTON_POSITIVE);
					final Button playButton = dialog1.getButton(AlertDialog.BUTTON_NEGATIVE);
					Button lyricsButton = dialog1.getButton(AlertDialog.BUTTON_NEUTRAL);
					downloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The cover is cached and copied to Music under a random
							// five-character name on a separate thread, and its path is added to
							// songs; this thread starts before the permission check below.
							Thread th = new Thread(new Runnable() {
								@Override
								public void run() {
									MusicInfo musicInfo = new MusicInfo();
									musicInfo.title = title;
									FileHelper fileHelper = new FileHelper();
									//下载到缓存目录
									String jpgPath = fileHelper.downloadToCache(imgUrl1, MainActivity.this);
									//复制缓存目录下档案到Music目录
									String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/" + CommonUtil.randomString(5) + ".jpg";
									fileHelper.copyFile(jpgPath, savePath);
									musicInfo.filePath = savePath;
									songs.add(musicInfo);
								}
							});
							th.start();
							boolean hasPermission = checkStoragePermission(MainActivity.this);
							if (hasPermission != true) {
								Toast.makeText(MainActivity.this, "无存储权限，请在权限管理中开启", Toast.LENGTH_LONG).show();
								//打开应用授权设置页面
								openAppSettings(MainActivity.this);
								return;
							}
							prefs = getSharedPreferences("User", MODE_PRIVATE);
							// The "xiazai" preference hands the song URL to another app through
							// ACTION_VIEW instead of the system download manager.
							boolean openElsewhere = prefs.getBoolean("xiazai", false);
							if (!openElsewhere) {
								String urlName = url;
								if (urlName.indexOf("http") == -1) {
									Toast.makeText(MainActivity.this, "文件下载链接出错,正在尝试修复", Toast.LENGTH_SHORT).show();
									urlName = "http:" + url;
								}
								if (urlName.indexOf("http://") == -1 && urlName.indexOf("https://") == -1) {
									Toast.makeText(MainActivity.this, "文件下载链接出错,修复失败，请联系作者", Toast.LENGTH_SHORT).show();
								} else {
									DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlName));
									request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
									// The file name comes from server text, so it can contain path
									// parts; the check below guards against them.
									String name = title + " - " + author + ".mp3";
									String path = getStoragePath();
									if (path == null) {
										Toast.makeText(MainActivity.this, "存储卡不可用", Toast.LENGTH_SHORT).show();
										return;
									}
									// The "mulu" preference chooses the target folder, defaulting
									// to Music under the storage root.
									String mulu = prefs.getString("mulu", path + "/Music");
									File target = new File(mulu + "/" + name);
									// With folder "/sdcard/Music" and title "../x", the target
									// resolves to "/sdcard/x - author.mp3", which is outside the
									// folder, so the download is refused.
									if (!isInsideFolder(new File(mulu), target)) {
										Toast.makeText(MainActivity.this, "文件名无效", Toast.LENGTH_SHORT).show();
										return;
									}
									// DownloadManager writes to this file and shows a notification
									// while it runs.
									request.setDestinationUri(Uri.fromFile(target));
									DownloadManager downloadManager = (DownloadManager) MainActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
									downloadManager.enqueue(request);
									Toast.makeText(MainActivity.this, "文件下载在" + mulu + "目录下", Toast.LENGTH_SHORT).show();
									Toast.makeText(MainActivity.this, "感谢使用，您可以领取支付宝红包支持我，谢谢", Toast.LENGTH_LONG).show();
									dialog1.dismiss();
								}
							} else {
								Intent intent = new Intent();
								intent.setData(Uri.parse(url));
								intent.setAction(Intent.ACTION_VIEW);
								MainActivity.this.startActivity(intent);
								dialog1.dismiss();
							}
						}
					});
					lyricsButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Uses the same folder preference and folder check as the song
							// download; any failure is only logged.
							String name = title + " - " + author + ".lrc";
							try {
								String path = getStoragePath();
								prefs = getSharedPreferences("User", MODE_PRIVATE);
								String mulu = prefs.getString("mulu", path + "/Music");
								File target = new File(mulu + "/" + name);
								if (!isInsideFolder(new File(mulu), target)) {
									throw new IOException("Invalid file name: " + name);
								}
								// FileWriter replaces an existing file of the same name and uses
								// the platform default charset.
								FileWriter os = new FileWriter(target);
								os.flush();
								os.write(lyrics);
								os.close();
								Toast.makeText(MainActivity.this, "文件下载在" + mulu + "目录下", Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					playButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The player screen receives the lyrics as "geci" and the song URL as
							// "music".
							Intent intent = new Intent();
							intent.putExtra("geci", lyrics);
							intent.putExtra("music", url);
							intent.setClass(MainActivity.this, lrc.class);
							startActivity(intent);
						}
					});
				}
			});
			dialog1.show();
		}
	}

	/**
	 * The separator appended to the base stops a sibling such as "/a/Music2/x" from matching
	 * "/a/Music". Canonical paths resolve ".." and links first, and any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Binds the seven source buttons and checks the starting one before the listener is
	 * registered, so that initial check does not trigger a load.
	 */
	private void RadioButtonListener() {
		radio1 = findViewById(R.id.btn1);
		radio2 = findViewById(R.id.btn2);
		radio3 = findViewById(R.id.btn3);
		radio4 = findViewById(R.id.btn4);
		radio5 = findViewById(R.id.btn5);
		radio6 = findViewById(R.id.btn6);
		radio7 = findViewById(R.id.btn7);
		//false 表示随机音乐源
		//true 表示上次固定音乐源
		radioGroup1 = super.findViewById(R.id.MyRadioGroup);
		prefs = getSharedPreferences("User", MODE_PRIVATE);
		boolean fixedSource = prefs.getBoolean("Value", false);
		if (fixedSource == true) {
			// A saved index outside 0 to 6 falls back to the first button through int2id()'s
			// default.
			int btnID = int2id(prefs.getInt("data", 0));
			((RadioButton) radioGroup1.findViewById(btnID)).setChecked(true);
		} else {
			int btnID = int2id(defaultSource);
			((RadioButton) radioGroup1.findViewById(btnID)).setChecked(true);
		}
		radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// When CommonUtil.isIntervalPassed() is false, the newly checked button stays
				// checked but type and the list are left as they were.
				if (CommonUtil.isIntervalPassed()) {
					String btnMsg = "";
					switch (checkedId) {
						case R.id.btn1:
							Log.e("按钮点击", radio1.getText().toString());
							btnMsg = radio1.getText().toString();
							MainActivity.this.type = 0;
							break;
						case R.id.btn2:
							Log.e("按钮点击", radio1.getText().toString());
							btnMsg = radio2.getText().toString();
							MainActivity.this.type = 1;
							break;
						case R.id.btn3:
							Log.e("按钮点击", radio1.getText().toString());
							btnMsg = radio3.getText().toString();
							MainActivity.this.type = 2;
							break;
						case R.id.btn4:
							Log.e("按钮点击", radio1.getText().toString());
							btnMsg = radio4.getText().toString();
							MainActivity.this.type = 3;
							break;
						case R.id.btn5:
							Log.e("按钮点击", radio1.getText().toString());
							btnMsg = radio5.getText().toString();
							MainActivity.this.type = 4;
							break;
						case R.id.btn6:
							Log.e("按钮点击", radio1.getText().toString());
							btnMsg = radio6.getText().toString();
							MainActivity.this.type = 5;
							break;
						case R.id.btn7:
							Log.e("按钮点击", radio1.getText().toString());
							btnMsg = radio7.getText().toString();
							MainActivity.this.type = 6;
							break;
						default:
							// An unknown id falls back to source 0, leaving btnMsg empty in the
							// toast.
							MainActivity.this.type = 0;
							break;
					}
					Toast.makeText(MainActivity.this, "已更换" + btnMsg, Toast.LENGTH_SHORT).show();
					prefs = getSharedPreferences("User", MODE_PRIVATE);
					boolean fixedSource = prefs.getBoolean("Value", false);
					if (fixedSource == true) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("data", MainActivity.this.type);
						editor.commit();
					}
					// The same switch steps as the menu: page 1, replace-mode parse, then Load()
					// before the progress dialog is shown.
					page = 1;
					sameSource = false;
					restorePosition = lv.getChildCount();
					Load();
					dialog = ProgressDialog.show(MainActivity.this, "换源中...", "正在努力获取数据", true);
				}
			}
		});
	}
	/**
	 * Bound in RadioButtonListener(); the checked-change listener reads their labels for the
	 * toast.
	 */
	private RadioButton radio1, radio2, radio3, radio4, radio5, radio6, radio7;
	/*
	索引转ID
	 */
	private int int2id(int index) {
		// Starts as btn1 so that any index without a case maps to the first button.
		int ID = R.id.btn1;
		switch (index) {
			case 0:
				ID = R.id.btn1;
				break;
			case 1:
				ID = R.id.btn2;
				break;
			case 2:
				ID = R.id.btn3;
				break;
			case 3:
				ID = R.id.btn4;
				break;
			case 4:
				ID = R.id.btn5;
				break;
			case 5:
				ID = R.id.btn6;
				break;
			case 6:
				ID = R.id.btn7;
				break;
		}
		return ID;
	}
	/**
	 * Cached in each row's tag by getView() to avoid repeated findViewById calls on recycled rows.
	 */
	static final class ViewHolder {
		ImageView coverView;
		TextView titleView;
		TextView authorView;
		TextView sourceView;
	}
}
