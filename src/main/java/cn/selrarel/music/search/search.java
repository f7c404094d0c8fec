/*
 * Sets up the music search screen: on creation it fetches hot keywords over HTTP on a background
 * thread, then posts message 1 or 2 to the main-thread handler, and only that message builds the
 * views, the keyword and history chips and the suggestion popup. Typed text goes through a
 * PublishSubject that debounces, drops empty strings and switches to a network suggestion request.
 * The results refill the shared suggestions list that the popup's adapter reads. Tapping a
 * suggestion starts MainActivity with that row as "result", stores it in SearchHistory and
 * finishes. Without a network at creation the activity shows a toast and closes.
 */
package cn.selrarel.music.search;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.selrarel.music.MainActivity;
import cn.selrarel.music.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class search extends AppCompatActivity {
    /**
     * Built in initPopup when the handler runs, so it is null before the hot-keyword message
     * arrives.
     */
    private SearchPopup searchPopup;
    private ListView resultList;
    private ArrayAdapter resultAdapter;
    private ImageView clearImage;
    private LinearLayout historyLayout;
    private EditText searchEdit;
    //存放联想数据
    private List<String> suggestions = new ArrayList<>();
    /**
     * Created in initViews; submitQuery must not run before that.
     */
    private PublishSubject<String> querySubject;
    private CompositeDisposable compositeDisposable;
    /**
     * Overwritten from the background fetch thread for each hot-keyword entry it parses.
     */
    private JSONObject currentObject;
    /**
     * Static, so the value outlives a single instance; it holds the one default entry until a
     * fetch replaces it.
     */
    public static String[] hotKeywords = {"存音"};
    @BindView(R.id.keyword_fl)
    ZFlowLayout keywordFl;
    @BindView(R.id.history_fl)
    ZFlowLayout historyFl;
    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so messages are handled there. Both codes run the same setup in the same order, and
     * initPopup comes last because the popup is first needed only on user input.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    initViews();
                    refreshAll();
                    initPopup();
                    break;
                }
                // Sent when the response body was null, malformed or had another code, or when the
                // request failed.
                case 2: {
                    hotKeywords = new String[]{"未加载到数据"};
                    initViews();
                    refreshAll();
                    initPopup();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * ButterKnife.bind fills keywordFl and historyFl and wires clear_iv before any handler message
     * can use them. fetchHotKeywords is the only route to view setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search);
        ButterKnife.bind(this);
        if (MainActivity.isNetworkAvailable(this)) {
            fetchHotKeywords();
        } else {
            Toast.makeText(this, "没有检测到网络连接", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Releases the debounced query subscription and closes the popup so neither outlives the
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (compositeDisposable != null || searchPopup != null) {
            compositeDisposable.dispose();
            searchPopup.dismiss();
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        searchEdit = findViewById(R.id.edt);
        clearImage = findViewById(R.id.iv_clear);
        historyLayout = findViewById(R.id.search_Linear);
        // Clearing the text fires afterTextChanged with an empty string, which hides the popup and
        // shows the history block again.
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.setText("");
            }
        });

        //对输入框进行监听
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Text with only spaces counts as empty because of trim, but non-empty text is
            // submitted untrimmed, so "  ab" is sent with its leading spaces.
            @Override
            public void afterTextChanged(Editable editable) {
                //输入为空，搜索词条为空，输入不为空，提交搜索
                if (editable.toString().trim().isEmpty()) {
                    searchPopup.dismiss();
                    clearImage.setVisibility(View.GONE);
                    historyLayout.setVisibility(View.VISIBLE);
                } else {
                    clearImage.setVisibility(View.VISIBLE);
                    submitQuery(editable.toString());
                    historyLayout.setVisibility(View.GONE);
                }
            }
        });
        //初始化查询信息
        querySubject = PublishSubject.create();
        // Typing "ab" and then "abc" within 500 ms sends only "abc" onward. switchMap disposes the
        // previous request when a newer query arrives, and the create emitter drops onNext after
        // disposal, so late answers for old text never reach updateSuggestions. observeOn moves
        // the result to the main thread.
        DisposableObserver<List<String>> querySubscription = querySubject.debounce(500, TimeUnit.MILLISECONDS)
                .filter(new Predicate<String>() {
                    @Override
                    public boolean test(String query) {
                        return query.length() > 0;
                    }
                })
                .switchMap(new Function<String, ObservableSource<List<String>>>() {
                    @Override
                    public ObservableSource<List<String>> apply(String query) {
                        return requestSuggestions(query);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<String>>() {
                    @Override
                    public void onNext(List<String> t) {
                        updateSuggestions(t);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // Holds the subscription so onDestroy can dispose it.
        compositeDisposable = new CompositeDisposable();
        compositeDisposable.add(querySubscription);
    }

    /**
     * 提交查询
     */
    private void submitQuery(String query) {
        // Called only from the text watcher, after initViews has created the subject.
        querySubject.onNext(query);
    }

    /**
     * 请求联想信息
     */
    private Observable<List<String>> requestSuggestions(final String query) {
        // The request runs on its own thread. The emitter hands the new rows on; the suggestions
        // list itself is refilled on the main thread.
        return Observable.create(new ObservableOnSubscribe<List<String>>() {
            // subscribeOn(io) covers only this method, which starts a raw thread and returns at
            // once. The network work runs on that thread. On an IOException or a parse error the
            // observable emits nothing and never completes; the next query replaces it through
            // switchMap.
            @Override
            public void subscribe(final ObservableEmitter<List<String>> emitter) {
                //请求网络
                Log.d("search", "开始请求，关键词为：" + query);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OkHttpClient client = new OkHttpClient();
                        //音乐联想地址
                        String url =
                                getSharedPreferences("dataurl", MODE_PRIVATE).getString("sug", "http://sug.qianqian.com") + "/info/suggestion?format=json&word=" + Uri.encode(query) + "&version=2" +
                                        "&from=0&third_type=0&client_type=0&_=1538240096565";
                        Request request = new Request.Builder().url(url).build();
                        String json = null;
                        try {
                            json = client.newCall(request).execute().body().string();
                            Log.e("search", "json------------>" + json);
                            if (json != null) {
                                String name = "";
                                List<String> rows = new ArrayList<>();
                                // The typed query is always the first row. For a song entry with
                                // songname "X" and artistname "Y", the rows become [query, "X -
                                // Y"].
                                rows.add(query);
                                try {
                                    JSONObject jsonObject = new JSONObject(json);
                                    // A response with "errno" anywhere in its text skips song
                                    // parsing, leaving only the query row.
                                    if (!json.contains("errno")) {
                                        // data is read as a string and parsed again, so it works
                                        // whether the field holds an object or a JSON-encoded
                                        // string.
                                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                                        JSONArray list = data.getJSONArray("song");
                                        for (int i = 0; i < list.length(); i++) {
                                            JSONObject currentObject = list.getJSONObject(i);
                                            // An entry missing either field is skipped on its own;
                                            // the rest of the list is still read.
                                            try {
                                                String songName = currentObject.getString("songname");
                                                String artistName = currentObject.getString("artistname");
                                                Log.e("TAG", "解析歌名->" + songName + "  歌手->" + artistName);
                                                name += songName;
                                                rows.add(songName + " - " + artistName);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    if (!name.contains("")) {
                                        searchPopup.dismiss();
                                    } else {
                                        emitter.onNext(rows);
                                        emitter.onComplete();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * 更新联想信息
     */
    private void updateSuggestions(List<String> t) {
        // Runs on the main thread, so the list the adapter reads changes only here.
        suggestions.clear();
        // Cleared and refilled in place because the adapter holds this exact list instance;
        // assigning a new list would leave the adapter showing old rows.
        suggestions.addAll(t);
        resultAdapter.notifyDataSetChanged();//刷新adapter
        // Shown for every list that arrives, even one that holds only the typed query.
        searchPopup.show(searchEdit, 0, 1);
    }

    /**
     * 初始化popup
     */
    private void initPopup() {
        searchPopup = new SearchPopup.Builder(this)
                .setLayoutResId(R.layout.search_pop)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setDimAmount(1f)
                .build();
        resultList = (ListView) searchPopup.findView(R.id.search_list_lv);
        //初始化适配器
        resultAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, suggestions);
        resultList.setAdapter(resultAdapter);
        //item事件
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(search.this, MainActivity.class);
                // CLEAR_TASK with NEW_TASK empties the current task before MainActivity starts,
                // and finish closes this screen as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The whole row is passed on: row 0 is the raw query and the others are "song -
                // artist" text.
                intent.putExtra("result", suggestions.get(i));
                startActivity(intent);
                String keyword = suggestions.get(i);
                if (!isBlank(keyword)) {
                    SearchHistory.getInstance(search.this).addHistory(keyword);
                }
                finish();
            }
        });
    }

    /**
     * 刷新搜索热词和历史记录
     */
    private void refreshAll() {
        // Hot keywords are drawn first, then history; both replace their flow layout's children.
        showKeywords(hotKeywords);
        loadHistory();
    }

    /**
     * 展示搜索历史
     */
    private void loadHistory() {
        // removeAllViews below keeps repeated calls, after clearing or on an activity result, from
        // stacking duplicate chips.
        final String[] keywords = SearchHistory.getInstance(search.this).getHistory();
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 10);
        historyFl.removeAllViews();
        for (int i = 0, size = keywords.length; i < size; i++) {
            // Stops at the first blank entry instead of skipping it, so ["a", "", "b"] shows only
            // "a".
            if (isBlank(keywords[i])) {
                return;
            }
            View child = getLayoutInflater().inflate(R.layout.search_keyword, null);
            TextView key = child.findViewById(R.id.tv_content);
            key.setText(keywords[i]);
            key.setBackgroundResource(R.drawable.search_whitebg_radius3);
            historyFl.addView(child, params);
            final int position = i;
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting the text triggers the watcher, which hides history and submits the
                    // keyword as a query.
                    searchEdit.setText(keywords[position]);
                }
            });
        }
    }

    /**
     * 展示搜索热词
     */
    private void showKeywords(final String[] keywords) {
        // Unlike loadHistory, there is no blank check, so the placeholder entry from message 2
        // also becomes a clickable chip that submits its text.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 10);
        keywordFl.removeAllViews();
        for (int i = 0, size = keywords.length; i < size; i++) {
            View child = getLayoutInflater().inflate(R.layout.search_keyword, null);
            TextView key = child.findViewById(R.id.tv_content);
            key.setText(keywords[i]);
            key.setBackgroundResource(R.drawable.search_whitebg_radius3);
            keywordFl.addView(child, params);
            final int position = i;
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchEdit.setText(keywords[position]);
                }
            });
        }
    }

    /**
     * Reached through the debouncing listener set in search_ViewBinding.
     */
    @OnClick({R.id.clear_iv})
    public void onClick(View view) {
        if (view.getId() == R.id.clear_iv) {
            // The store is cleared first and then reloaded, so the chips reflect what
            // SearchHistory now returns.
            SearchHistory.getInstance(search.this).clearHistory();
            showToast(search.this, "已清除历史记录！");
            loadHistory();
        }
    }

    private boolean isBlank(final String str) {
        // Does not trim, so " " is not blank and gets stored in history.
        return null == str || "".equals(str);
    }

    private void showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // Centred rather than placed at the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 0 with RESULT_OK reloads the history chips; other results are ignored.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                loadHistory();
            }
        }
    }

    /**
     * 获取热搜词
     */
    private void fetchHotKeywords() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                // The base address comes from the "dataurl" preferences under key "hot", with a
                // built-in default.
                String url = getSharedPreferences("dataurl", MODE_PRIVATE).getString("hot", "https://c.y.qq.com") + "/splcloud/fcgi-bin/gethotkey.fcg?hostUin=0&format=jsonp&inCharset=utf8&outCharset=utf" + "-8&notice=0&platform=yqq&needNewCode=0";
                Request request = new Request.Builder().url(url).build();
                String json = null;
                try {
                    json = client.newCall(request).execute().body().string();
                    Log.e("TAG", "获取QQ音乐热搜——json------------>" + json);
                    if (json != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // getString returns the text form, so a numeric 0 still compares equal
                            // to "0".
                            String code = jsonObject.getString("code");
                            // Any other code sends message 2.
                            if (code.equals("0")) {
                                JSONObject data = new JSONObject(jsonObject.getString("data"));
                                JSONArray list = data.getJSONArray("hotkey");
                                List<String> keyword = new ArrayList<>();
                                for (int i = 0; i < list.length(); i++) {
                                    currentObject = list.getJSONObject(i);
                                    try {
                                        String tempKeyword = currentObject.getString("k");
                                        String tempTimes = currentObject.getString("n");
                                        Log.e("search", "QQ音乐热度排行榜------------>" + tempKeyword);
                                        // Every entry is parsed, but only indexes 0 to 9 are kept.
                                        // A skipped entry still uses up an index, so with entry 3
                                        // missing "n", 15 entries give 9 keywords.
                                        if (i < 10) {
                                            keyword.add(tempKeyword);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Assigned before message 1 is sent, so refreshAll on the main
                                // thread draws the new list.
                                search.hotKeywords = keyword.toArray(new String[keyword.size()]);
                                //输出检查
                                for (String w : hotKeywords) {
                                    Log.e("searchWord", "------------>" + w);
                                }
                                Message msg = new Message();
                                msg.what = 1;
                                handler.sendMessage(msg);
                            } else {
                                handler.sendEmptyMessage(2);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // The toast and message 2 are queued on the main thread in this order, so the
                    // toast shows first and then the setup runs with the placeholder keyword.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(search.this, "没开网络吗(问号脸)", Toast.LENGTH_SHORT).show();
                        }
                    });
                    handler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

}
