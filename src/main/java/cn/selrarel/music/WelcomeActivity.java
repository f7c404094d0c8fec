/*
 * Shows a splash screen that picks its next screen from the "first" flag in the "flag"
 * preferences. It goes to NavigationActivity when the flag is true or unset, and to MainActivity
 * otherwise. A Handler message loop then counts down once per second, updating and animating the
 * text each time. When the count reaches zero, it launches the chosen screen and finishes.
 */
package cn.selrarel.music;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class WelcomeActivity extends Activity {
    private TextView countdownView;
    private Animation textAnimation;
    final Intent nextIntent = new Intent();
    /**
     * Starting at 1, the first tick after one second brings the count to 0 and launches. The
     * splash therefore lasts about one second.
     */
    private int countdown = 1;
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                WelcomeActivity.this.countdownView.setText("" + tick());
                // Posting again only while the count is above zero ends the loop. A start value of
                // 3 would show 2, 1 and 0 one second apart.
                if (countdown > 0) {
                    countdownHandler.sendEmptyMessageDelayed(0, 1000);
                }
                textAnimation.reset();
                countdownView.startAnimation(textAnimation);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);
        countdownView = findViewById(R.id.textView);
        textAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_text);
        // This must run before the first tick so nextIntent has its target class when tick
        // launches it.
        chooseNextActivity();
        countdownHandler.sendEmptyMessageDelayed(0, 1000);
    }
    private int tick() {
        --countdown;
        if(countdown==0){
            startActivity(nextIntent);
            finish();
        }
        return countdown;
    }
    private void chooseNextActivity(){
        SharedPreferences sharedPreferences = getSharedPreferences("flag", MODE_PRIVATE);
        //getBoolean第二个形参为默认值
        boolean b = sharedPreferences.getBoolean("first", true);
        if (b) {//第一次使用程序就打开引导界面
            nextIntent.setClass(this, NavigationActivity.class);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Writing true keeps the flag set until the disclaimer's accept button stores false.
            editor.putBoolean("first", true);
            editor.apply();
        } else {
            //不是第一次使用程序就转到曲目列表
            nextIntent.setClass(this, MainActivity.class);
        }
    }
}
