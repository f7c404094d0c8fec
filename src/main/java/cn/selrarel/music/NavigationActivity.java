/*
 * Shows a full-screen guide page with no title bar. It first builds a disclaimer dialog that
 * cannot be cancelled. With a network connection, it shows that dialog and loads a web page whose
 * JavaScript can call into the app as "android". Without a connection, it shows a toast and
 * finishes. Accepting the disclaimer stores "first" as false in the "flag" preferences, while
 * rejecting stores true and ends the process. The page's startActivity call opens MainActivity and
 * closes this screen.
 */
package cn.selrarel.music;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class NavigationActivity extends Activity{
    private AlertDialog alertDialog;
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView adds content, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yindao);

        // The dialog is built here but shown by showDialog. Building it first keeps alertDialog
        // non-null when showDialog runs.
        showDisclaimer();

        if(MainActivity.isNetworkAvailable(NavigationActivity.this)){
            showDialog();
            initWebView();
        }else{
            Toast.makeText(this, "没有检测到网络连接,正在退出", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void showDisclaimer() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("免责声明");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("  在使用存音音乐搜索器（以下简称APP）前，请您务必仔细阅读并透彻理解本声明。您可以选择不使用本APP，但如果您使用，您的使用行为将被视为对本声明全部内容的认可。\n" +
                    "  本APP音频文件来自各网站接口，不会修改任何音频文件。\n" +
                    "  音频版权来自各网站，APP只提供数据查询服务，不提供任何音频存储和贩卖服务，其内容仅供学习交流，所下载资源请在24小时内删除。\n" +
                    "  本APP提供免费的音乐搜索服务，但不保证永久免费。\n");
            builder.setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // With "first" set to false, WelcomeActivity sends the next launch straight to
                    // MainActivity instead of this guide.
                    SharedPreferences.Editor editor = getSharedPreferences("flag", MODE_PRIVATE).edit();
                    editor.putBoolean("first", false);
                    editor.apply();
                }
            });
            builder.setNeutralButton("拒绝", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = getSharedPreferences("flag", MODE_PRIVATE).edit();
                    editor.putBoolean("first", true);
                    editor.apply();
                    // finish closes this screen, and System.exit(0) then ends the whole process.
                    finish();
                    System.exit(0);
                }
            });
            alertDialog = builder.create();
            // With cancel disabled, back or an outside tap cannot dismiss the dialog, so the user
            // must press one of its two buttons.
            alertDialog.setCancelable(false);
    }

    public void showDialog(){
            // The null check covers the case where the dialog was never built. The isShowing check
            // avoids showing it twice.
            if (null != alertDialog && !alertDialog.isShowing()) {
                    alertDialog.show();
                }
    }

    /**
     * 初始化Webivew
     */
    private void initWebView(){
            webView = findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);//启用javascript
        // Any page loaded in this WebView can call JsInterface methods as android.startActivity().
        webView.addJavascriptInterface(new JsInterface(NavigationActivity.this), "android");    //android为在js中调用的名字，JsInterface为实现方法的类
        // The base address comes from the "guide" string in "dataurl" preferences, with
        // "/index.html" appended. A built-in default applies when that key is absent.
        webView.loadUrl(getSharedPreferences("dataurl", MODE_PRIVATE).getString("guide", "http://music.example") + "/index.html");//加载url
    }

    public class JsInterface {
        Activity activity;
        public JsInterface(Activity activity) {
            this.activity = activity;
        }

        /**
         * From Android 4.2 on, only methods carrying this annotation are visible to JavaScript.
         */
        @JavascriptInterface//一定加上这个
        public void startActivity() {
            Intent intent=new Intent();
            intent.setClass(activity,MainActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
    }

}
