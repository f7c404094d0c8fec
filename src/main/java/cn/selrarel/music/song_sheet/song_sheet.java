/*
 * Walks a music web API in three steps inside one list: a name dialog starts searchUsers, tapping
 * a user row calls loadSheets, and tapping a playlist row calls loadTracks. Each step clears the
 * shared items list, sets mode, and starts a worker thread that fills items from the JSON reply
 * and posts to handler; handler dismisses progressDialog and attaches a fresh SheetAdapter, which
 * draws rows for the current mode. In song mode, checkbox taps and the select-all button keep
 * selectedSongs in step with the list's checked positions. The download button enqueues each
 * selected track with DownloadManager while a side thread saves its cover.
 */
package cn.selrarel.music.song_sheet;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import cn.selrarel.music.MainActivity;
import cn.selrarel.music.R;
import cn.selrarel.music.util.FileHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request URL starts with the "netease" string from the "dataurl" shared preferences,
 * falling back to the default written in the code when it is unset.
 */
public class song_sheet extends AppCompatActivity {
    private ListView listView;
    /**
     * Each worker loop overwrites this with the JSON entry it is parsing at that moment.
     */
    private JSONObject currentObject;
    /**
     * Holds one map per row. The keys depend on mode: name/signature/userimg/id for users,
     * sheetid/name/image/num for playlists, and music_name/music_author/music_image/music_id for
     * tracks. getView reads the values back by the same keys.
     */
    public ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    private ProgressDialog progressDialog;

    /**
     * mode decides both how a worker fills items and how getView builds rows. Each loader sets it
     * before its worker starts, so rows drawn afterwards match the newest load.
     */
    final int userMode = 1, sheetMode = 2, songMode = 3;
    int mode = userMode;

    class SongItem {
        public String id;
        public String title;
        public String cover;
    }

    /**
     * Tracks picked for download; fab_down walks this list in order.
     */
    List<SongItem> selectedSongs = new ArrayList<>();

    /**
     * Toggle for fab_all: false means the next press selects every row, true means it clears them
     * all. Checkbox taps never change it.
     */
    private boolean allSelected = false;

    /**
     * Numbers the saved cover files 0.jpg, 1.jpg and so on; it only grows while the activity
     * lives.
     */
    int imageIndex = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_sheet);
        FloatingActionButton fab_all = findViewById(R.id.fab_all);
        FloatingActionButton fab_down = findViewById(R.id.fab_down);
        fab_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all clears selectedSongs and rebuilds it from every row in row order, so
                // tracks picked earlier by checkbox are not listed twice.
                if (mode == songMode) {
                    if (!allSelected) {
                        selectedSongs.clear();
                        for (int i = 0; i < items.size(); i++) {
                            listView.setItemChecked(i, true);
                            SongItem item = new SongItem();
                            item.id = items.get(i).get("music_id").toString();
                            item.title = items.get(i).get("music_name").toString() + " - " + items.get(i).get("music_author").toString();
                            item.cover = items.get(i).get("music_image").toString();
                            // Right after clear(), index i always equals the list's size, so
                            // add(i, item) appends.
                            selectedSongs.add(i, item);
                        }
                        allSelected = true;
                        listView.deferNotifyDataSetChanged();
                    } else {
                        for (int i = 0; i < items.size(); i++) {
                            listView.setItemChecked(i, false);
                        }
                        selectedSongs.clear();
                        allSelected = false;
                        listView.deferNotifyDataSetChanged();
                    }
                    for (int i = 0; i < selectedSongs.size(); i++) {
                        Log.e("music_all", "---->" + selectedSongs.get(i).id);
                        Log.e("music_all", "---->" + selectedSongs.get(i).title);
                    }
                } else {
                    // Outside song mode the list holds no tracks, so there is nothing to select or
                    // download.
                    Toast.makeText(song_sheet.this, "此地无银!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        fab_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == songMode) {
                    // When external storage is missing or unmounted, the whole batch stops before
                    // any track is queued.
                    String dir = getStorageDir();
                    if (dir == null) {
                        Toast.makeText(song_sheet.this, "存储卡不可用!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    for (int i = 0; i < selectedSongs.size(); i++) {
                        Log.e("music_all", "---->" + selectedSongs.get(i).id);
                        Log.e("music_all", "---->" + selectedSongs.get(i).title);
                        // The track URL is the base plus the track id and ".mp3"; for example, id
                        // 123 gives .../song/media/outer/url?id=123.mp3.
                        String downloadUrl = getSharedPreferences("dataurl", MODE_PRIVATE).getString("netease", "http://music.163.com") + "/song/media/outer/url?id=" + selectedSongs.get(i).id + ".mp3";
                        downloadSong(selectedSongs.get(i).title, downloadUrl, dir, selectedSongs.get(i).cover);
                    }
                } else {
                    Toast.makeText(song_sheet.this, "此地无银!", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // The same EditText is placed in the dialog and read back in its positive handler.
        EditText nameText = new EditText(this);

        // Nothing loads until the user confirms a name.
        showNameDialog(nameText);
    }

    private void showNameDialog(final EditText nameText) {

        new AlertDialog.Builder(this).setTitle("网易云名称")
                .setView(nameText).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String searchText = nameText.getText().toString();
                // Empty input closes the activity instead of showing the dialog again.
                if (searchText.equals("")) {
                    Toast.makeText(getApplicationContext(), "内容不能为空！" + searchText, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // The progress dialog must exist before searchUsers runs, because handler
                    // dismisses progressDialog on every reply.
                    progressDialog = ProgressDialog.show(song_sheet.this, "请稍等...", "正在加载数据", true);
                    searchUsers(searchText);
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).show();
    }

    /**
     * Each holder class caches one row's child views in the row's tag, with one class per mode;
     * getView casts the tag according to the current mode.
     */
    public class MusicHolder {

        ImageView cover;
        TextView title;
        TextView author;
    }

    public class SheetHolder {

        ImageView cover;
        TextView title;
        TextView count;
    }

    static final class UserHolder {
        ImageView avatar;
        TextView name;
        TextView signature;
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            if (msg.what == 1) {
                SheetAdapter adapter = new SheetAdapter();
                listView.setAdapter(adapter);
            } else {
                Toast.makeText(song_sheet.this, "加载失败!", Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Serves items to the list and reads mode on every call, so this one class draws all three
     * kinds of row.
     */
    public class SheetAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getCount() {
            // items is the shared list that the loaders clear and refill.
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
            UserHolder userHolder = null;
            SheetHolder sheetHolder = null;
            MusicHolder musicHolder = null;

            // Builds a new row for the current mode: user and playlist rows share the
            // music_sheet_item1 layout, while song rows use music_sheet_item2, which carries the
            // checkbox.
            if (convertView == null) {

                switch (mode) {
                    case songMode:
                        musicHolder = new MusicHolder();
                        convertView = getLayoutInflater().inflate(R.layout.music_sheet_item2, null);

                        musicHolder.title = convertView.findViewById(R.id.music_name);
                        musicHolder.author = convertView.findViewById(R.id.music_author);
                        musicHolder.cover = convertView.findViewById(R.id.music_image);
                        convertView.setTag(musicHolder);
                        break;
                    case sheetMode:
                        sheetHolder = new SheetHolder();
                        convertView = getLayoutInflater().inflate(R.layout.music_sheet_item1, null);

                        sheetHolder.title = convertView.findViewById(R.id.user_list);
                        sheetHolder.count = convertView.findViewById(R.id.music_signature);
                        sheetHolder.cover = convertView.findViewById(R.id.imageView);
                        convertView.setTag(sheetHolder);
                        break;
                    case userMode:
                        userHolder = new UserHolder();
                        convertView = getLayoutInflater().inflate(R.layout.music_sheet_item1, null);
                        userHolder.name = convertView.findViewById(R.id.user_list);
                        userHolder.signature = convertView.findViewById(R.id.music_signature);
                        userHolder.avatar = convertView.findViewById(R.id.imageView);
                        convertView.setTag(userHolder);
                        break;


                }


            } else {
                // A recycled row's tag is cast to the holder class of the current mode.
                switch (mode) {
                    case songMode:
                        musicHolder = (MusicHolder) convertView.getTag();
                        break;
                    case sheetMode:
                        sheetHolder = (SheetHolder) convertView.getTag();
                        break;
                    case userMode:
                        userHolder = (UserHolder) convertView.getTag();
                        break;
                }
            }

            switch (mode) {
                case songMode:
                    // The author text comes from music_author, which loadTracks fills with the
                    // album's name. Covers go through RoundedCornerTransform and are not stored in
                    // Glide's disk cache.
                    musicHolder.title.setText(items.get(position).get("music_name").toString());
                    musicHolder.author.setText(items.get(position).get("music_author").toString());
                    Glide.with(song_sheet.this).
                            load(items.get(position).get("music_image").toString()).
                            placeholder(R.drawable.flow).
                            diskCacheStrategy(DiskCacheStrategy.NONE).
                            transform(new RoundedCornerTransform(song_sheet.this)).
                            into(musicHolder.cover);
                    // The values are copied into finals so the click listener keeps this row's
                    // track; for example, music_name "Song" and music_author "Album" give the
                    // title "Song - Album".
                    final String musicId = items.get(position).get("music_id").toString();
                    final String title = items.get(position).get("music_name").toString() + " - " + items.get(position).get("music_author").toString();
                    final String cover = items.get(position).get("music_image").toString();
                    final CheckBox checkBox = convertView.findViewById(R.id.music_checkBox);
                    // The box takes the list's checked state for this position, because a recycled
                    // row still carries the previous row's checkbox state.
                    checkBox.setChecked(listView.isItemChecked(position));
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("lalalla", "onClick" + checkBox.isChecked());
                            // The list's checked position follows the box, so later redraws and
                            // select-all see the same state.
                            listView.setItemChecked(position, checkBox.isChecked());
                            Log.e("lalalla", "CheckedItemCount = " + listView.getCheckedItemCount());
                            Log.e("lalalla", "CheckedItemCount = " + listView.getCheckedItemPositions());
                            Log.d("lalala", "id = " + musicId);
                            // Unchecking removes at most one entry and stops at the first match;
                            // checking appends a new entry, so selectedSongs keeps the order of
                            // the taps.
                            if (!checkBox.isChecked()) {
                                for (int i = 0; i < selectedSongs.size(); i++) {
                                    if (selectedSongs.get(i).id == musicId) {
                                        selectedSongs.remove(i);
                                        break;
                                    }
                                }
                            } else {
                                SongItem item = new SongItem();
                                item.id = musicId;
                                item.title = title;
                                item.cover = cover;
                                selectedSongs.add(item);
                            }
                        }
                    });
                    break;
                case sheetMode:
                    sheetHolder.title.setText(items.get(position).get("name").toString());
                    sheetHolder.count.setText(items.get(position).get("num").toString());
                    Glide.with(song_sheet.this).
                            load(items.get(position).get("image").toString()).
                            placeholder(R.drawable.flow).
                            diskCacheStrategy(DiskCacheStrategy.NONE).
                            transform(new RoundedCornerTransform(song_sheet.this)).
                            into(sheetHolder.cover);
                    // Tapping a playlist row loads its tracks by its sheetid.
                    final String sheetId = items.get(position).get("sheetid").toString();
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            loadTracks(sheetId);
                        }
                    });
                    break;
                case userMode:
                    userHolder.name.setText(items.get(position).get("name").toString());
                    userHolder.signature.setText(items.get(position).get("signature").toString());
                    Glide.with(song_sheet.this).
                            load(items.get(position).get("userimg").toString()).
                            placeholder(R.drawable.flow).
                            diskCacheStrategy(DiskCacheStrategy.NONE).
                            transform(new RoundedCornerTransform(song_sheet.this)).
                            into(userHolder.avatar);
                    // Tapping a user row loads that user's playlists by its id.
                    final String userId = items.get(position).get("id").toString();
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            loadSheets(userId);
                        }
                    });
                    break;


            }
            return convertView;
        }


    }

    /**
     * Starts the first load: on the main thread it clears items, binds listView, sets user mode
     * and the title; a worker thread then runs the search query for up to 30 results.
     */
    private void searchUsers(final String s) {
        items.clear();
        // listView is first bound here; getView and the song-mode branches of the buttons only run
        // after that.
        listView = findViewById(R.id.lv_sheet);
        mode = userMode;
        setTitle(s + "的歌单");
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();
                // The search text is URI-encoded so spaces and non-ASCII names survive inside the
                // query string.
                String url = getSharedPreferences("dataurl", MODE_PRIVATE).getString("netease", "http://music.163.com") + "/api/search/pc/?s=" + Uri.encode(s) + "&limit=30&type=1002&offset=0";
                // OkHttp's headers() replaces all headers set before it, so the request goes out
                // with only this referer.
                Headers responseHeaders = new Headers.Builder().add("referer", "http://music.163.com").build();
                Request request = new Request.Builder()
                        .url(url)
                        .header("referer", "music.163.com")
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .headers(responseHeaders)
                        .build();
                try {
                    // execute() blocks, which is why this runs off the main thread. A network
                    // failure lands in the IOException branch and a reply that is not JSON lands
                    // in the JSONException branch; both report failure through handler.
                    String json = okHttpClient.newCall(request).execute().body().string();
                    Log.e("TAG", "获取网易云用户ID——json------------>" + json);
                    if (json != null) {
                        try {
                            JSONObject object = new JSONObject(json);
                            String code = object.getString("code");
                            // Android's getString turns a numeric code into text, so a JSON number
                            // 200 also equals "200".
                            if (code.equals("200")) {
                                // result is read as text and parsed again, which also works when
                                // the reply holds it as a nested object.
                                JSONObject result = new JSONObject(object.getString("result"));
                                JSONArray userprofiles = result.getJSONArray("userprofiles");
                                result.getString("userprofileCount");
                                int userCount = result.getInt("userprofileCount");
                                Log.e("用户数2", String.valueOf(userCount));
                                // With zero users the toast still appears and then message 1
                                // attaches an adapter, so the list shows empty.
                                if (userCount > 0) {
                                    for (int i1 = 0; i1 < userprofiles.length(); i1++) {
                                        currentObject = userprofiles.getJSONObject(i1);
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        // A profile that lacks any of the four fields is skipped,
                                        // and the other profiles still load.
                                        try {
                                            String userId = currentObject.getString("userId");
                                            String userimg = currentObject.getString("avatarUrl");
                                            String name = currentObject.getString("nickname");
                                            String signature = currentObject.getString("signature");
                                            Log.e("TAG", "解析网易云用户id------------>" + userId);
                                            map.put("name", name);
                                            map.put("signature", signature);
                                            map.put("userimg", userimg);
                                            map.put("id", userId);
                                            items.add(map);

                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                } else {
                                    progressDialog.dismiss();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(song_sheet.this, "该用户去火星了", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                // Sending to handler passes the filled items over to the main
                                // thread.
                                Message message = new Message();
                                message.what = 1;
                                handler.sendMessage(message);
                            } else {
                                handler.sendEmptyMessage(0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(0);
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }


    /**
     * Second step: lists a user's playlists, up to 1000 per request. It switches to sheet mode
     * before the worker starts, so the next rows drawn use playlist holders.
     */
    private void loadSheets(final String id) {
        items.clear();
        listView = findViewById(R.id.lv_sheet);
        // The shown list lets go of items while the worker refills them for the new mode.
        listView.setAdapter(null);
        mode = sheetMode;
        progressDialog = ProgressDialog.show(song_sheet.this, "请稍等...", "正在加载数据", true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();
                // The uid is the id taken from the tapped user row.
                String url = getSharedPreferences("dataurl", MODE_PRIVATE).getString("netease", "http://music.163.com") + "/api/user/playlist?offset=0&uid=" + id + "&limit=1000";
                Request request = new Request.Builder()
                        .url(url)
                        .header("referer", "music.163.com")
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .build();
                try {
                    String json = okHttpClient.newCall(request).execute().body().string();
                    Log.e("TAG", "获取网易云用户歌单列表——json------------>" + json);
                    if (json != null) {
                        try {
                            JSONObject object = new JSONObject(json);
                            String code = object.getString("code");
                            if (code.equals("200")) {
                                JSONArray playlists = object.getJSONArray("playlist");
                                for (int i1 = 0; i1 < playlists.length(); i1++) {
                                    currentObject = playlists.getJSONObject(i1);
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    try {
                                        String name = currentObject.getString("name");
                                        // This local id hides the method's id parameter inside the
                                        // loop.
                                        String id = currentObject.getString("id");
                                        Log.e("TAG", "解析歌单名->" + name + "  歌单id->" + id);
                                        String count = currentObject.getString("trackCount");
                                        String image = currentObject.getString("coverImgUrl");
                                        // The shown count gets a suffix; for example, trackCount
                                        // 12 becomes "12首".
                                        String num = count + "首";
                                        map.put("sheetid", id);
                                        map.put("name", name);
                                        map.put("image", image);
                                        map.put("num", num);
                                        items.add(map);

                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }

                                Message message = new Message();
                                message.what = 1;
                                handler.sendMessage(message);
                            } else {
                                handler.sendEmptyMessage(0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(0);
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }


    /**
     * Third step: loads one playlist's tracks and turns on multiple choice, so the list keeps the
     * checked positions that the checkboxes and select-all rely on.
     */
    private void loadTracks(final String id) {
        items.clear();
        listView = findViewById(R.id.lv_sheet);
        // The shown list lets go of items while the worker refills them for the new mode.
        listView.setAdapter(null);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mode = songMode;
        progressDialog = ProgressDialog.show(song_sheet.this, "请稍等...", "正在加载数据", true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();
                // The query asks for up to 10000 tracks in a single reply.
                String url = getSharedPreferences("dataurl", MODE_PRIVATE).getString("netease", "http://music.163.com") + "/api/playlist/detail?id=" + id + "&offset=0&total=true&limit=10000&n=10000";
                Request request = new Request.Builder()
                        .url(url)
                        .header("referer", "music.163.com")
                        .addHeader("content-type", "application/x-www-form-urlencoded")
                        .build();
                try {
                    String json = okHttpClient.newCall(request).execute().body().string();
                    Log.e("TAG", "获取网易云用户歌曲列表——json------------>" + json);
                    if (json != null) {
                        try {
                            JSONObject object = new JSONObject(json);
                            String code = object.getString("code");
                            if (code.equals("200")) {
                                // As in searchUsers, result is read as text and parsed again.
                                JSONObject result = new JSONObject(object.getString("result"));
                                JSONArray tracks = result.getJSONArray("tracks");
                                for (int i1 = 0; i1 < tracks.length(); i1++) {
                                    currentObject = tracks.getJSONObject(i1);
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    try {
                                        String music_name = currentObject.getString("name");
                                        String music_id = currentObject.getString("id");
                                        // album is read as text and parsed again; its picUrl
                                        // becomes the cover and its name becomes music_author.
                                        String music_album = currentObject.getString("album");
                                        JSONObject album = new JSONObject(music_album);
                                        String music_image = album.getString("picUrl");
                                        String music_author = album.getString("name");
                                        Log.e("TAG", "解析歌单名->" + music_name + "  歌单id->" + music_id);
                                        map.put("music_name", music_name);
                                        map.put("music_author", music_author);
                                        map.put("music_image", music_image);
                                        map.put("music_id", music_id);
                                        items.add(map);

                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }

                                Message message = new Message();
                                message.what = 1;
                                handler.sendMessage(message);
                            } else {
                                handler.sendEmptyMessage(0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(0);
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Queues one track. A side thread copies its cover to Music/<n>.jpg under the external storage
     * root and hands that file to MainActivity.saveCover, keyed by the title's part before the
     * last " - ". Meanwhile the audio goes through the system DownloadManager to
     * dir/Music/<title>.mp3.
     */
    private void downloadSong(final String title, final String downloadUrl, final String dir, final String cover) {
        // Numbered here, on the main thread: the covers' threads wake together when their downloads end.
        final String to = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/" + imageIndex + ".jpg";
        imageIndex++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileHelper fileHelper = new FileHelper();
                String from = fileHelper.downloadToCache(cover, song_sheet.this);
                // The cache path returned for the cover is copied to the numbered file before
                // saveCover receives it.
                fileHelper.copyFile(from, to);
                // For example, "Song - Album" gives "Song" and "A - B - C" gives "A - B". Every
                // title built in this class contains " - ", so lastIndexOf never returns -1 here.
                String s = title.substring(0, title.lastIndexOf(" - "));
                Log.e("歌单文件名---->", s);
                MainActivity.saveCover(s, to);
            }
        }).start();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Slashes and backslashes become underscores so the title stays a single file name; for
        // example, "A/B - C" becomes "A_B - C.mp3".
        String file = title.replace('/', '_').replace('\\', '_') + ".mp3";
        File path = new File(dir + "/Music");
        request.setDestinationUri(Uri.fromFile(new File(path, file)));
        DownloadManager downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
        // enqueue returns at once; the system runs the download and shows it in the notifications
        // while it runs and after it completes.
        downloadManager.enqueue(request);
    }

    /**
     * Returns the path of the external storage root, or null whenever its state is anything other
     * than MEDIA_MOUNTED, such as a removed or read-only card.
     */
    public String getStorageDir() {
        File sdcardDir = null;

        //判断sdcard存在不存在
        boolean sdcardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

        if (sdcardExist) {
            sdcardDir = Environment.getExternalStorageDirectory();
        }

        return sdcardDir == null ? null : sdcardDir.toString();
    }

}
