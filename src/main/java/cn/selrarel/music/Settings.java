/*
 * Runs a settings screen that loads four boolean preferences from the "User" store into a checkbox
 * and three switches at startup. Each is written back when the user changes it. The checkbox saves
 * through a listener set in onCreate, while the switches are saved by the click methods, which
 * receive the clicked View. It also edits the "mulu" path in a dialog, defaulting to the external
 * storage root plus "/Music". It keeps the "data" int from the launching intent so it can be
 * stored when the first switch is turned on.
 */
package cn.selrarel.music;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import java.io.File;

public class Settings extends AppCompatActivity {

    private SharedPreferences prefs;
    public Switch launchSwitch;
    public Switch downloadSwitch;
    public Switch tagSwitch;
    public CheckBox flowCheckBox;
    public int sourceCategory;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setTitle("设置");

        flowCheckBox = findViewById(R.id.checkBox1);
        launchSwitch = findViewById(R.id.switch2);
        downloadSwitch = findViewById(R.id.switch3);
        tagSwitch = findViewById(R.id.switch4);

        prefs = getSharedPreferences("User", MODE_PRIVATE);
        // Each key feeds one view, and every key defaults to false. "Value" feeds launchSwitch,
        // "xiazai" feeds downloadSwitch, "Tag" feeds tagSwitch (Downloadok reads it) and "flow"
        // feeds flowCheckBox.
        boolean b = prefs.getBoolean("Value", false);
        launchSwitch.setChecked(b);

        boolean xiazai = prefs.getBoolean("xiazai", false);
        downloadSwitch.setChecked(xiazai);

        boolean Tag = prefs.getBoolean("Tag", false);
        tagSwitch.setChecked(Tag);

        boolean flow = prefs.getBoolean("flow", false);
        flowCheckBox.setChecked(flow);

        Intent intent = getIntent();
        // sourceCategory is 0 when the launching intent carries no "data" extra.
        sourceCategory = intent.getIntExtra("data",0);
        Log.e("从mainactivity获取到的现在源类别","------------>"+sourceCategory);


        // Both branches write the same isChecked value, so "flow" always mirrors the box. commit
        // writes synchronously.
        flowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                if (isChecked) {
                    editor.putBoolean("flow", isChecked);
                    editor.commit();
                } else {
                    editor.putBoolean("flow", isChecked);
                    editor.commit();
                }
            }
        });


    }




    /**
     * Turning the switch on stores "data" as sourceCategory and "Value" as true. For example,
     * opened with data 2 and switched on, it gives "data" 2. Turning it off leaves "data"
     * unchanged, sets only "Value" to false and shows a toast.
     */
    public void swtich1Click(View v) {
        Switch switch1 = (Switch) v;
        prefs = getSharedPreferences("User", MODE_PRIVATE);
        boolean value = switch1.isChecked();

        SharedPreferences.Editor editor = prefs.edit();
        if (value) {
            //选中了开关时做的事

            editor.putInt("data",sourceCategory);


        } else {

            //取消选中了开关做的事
            Toast.makeText(this, "下次启动生效", Toast.LENGTH_SHORT).show();

        }

        editor.putBoolean("Value", value);
        editor.commit();
    }

    /**
     * When external storage is not mounted, this returns before any dialog appears. Otherwise the
     * edit box starts with the stored "mulu" or the default path.
     */
    public void mulu(View v) {
        final String str = getStorageDir();
        if (str == null) {
            Toast.makeText(this, "存储卡不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        prefs = getSharedPreferences("User", MODE_PRIVATE);
        // The editor is final so both button listeners can use it, and each commits its own
        // change.
        final SharedPreferences.Editor editor = prefs.edit();
        String mulu = prefs.getString("mulu", str + "/Music");
        final EditText editText = new EditText(this);
        editText.setText(mulu);
        final AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
        inputDialog.setTitle("下载目录").setView(editText).
                setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String mulu = editText.getText().toString();
                                // Only an exactly empty string is refused with a toast. Any other
                                // text, even spaces, is saved as typed.
                                if (mulu.equals("")) {
                                    Toast.makeText(getApplicationContext(), "内容不能为空！" + mulu, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(Settings.this, "设置成功" + mulu, Toast.LENGTH_SHORT).show();
                                    editor.putString("mulu", mulu);
                                    editor.commit();
                                }

                            }
                        }).setNegativeButton("恢复默认",
                new DialogInterface.OnClickListener() {
                    // This resets "mulu" to the same default path that prefilled the box when
                    // nothing was stored.
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(Settings.this, "下载目录成功恢复为“" + str + "/Music”", Toast.LENGTH_SHORT).show();
                        editor.putString("mulu", str + "/Music");
                        editor.commit();
                    }
                }).show();


    }

    /**
     * The "xiazai" preference mirrors this switch, and a toast reports the new state.
     */
    public void swtich2Click(View v) {
        Switch switch2 = (Switch) v;
        prefs = getSharedPreferences("User", MODE_PRIVATE);
        boolean value = switch2.isChecked();

        SharedPreferences.Editor editor = prefs.edit();
        if (value) {
            //选中了开关时做的事
            Toast.makeText(this, "开启成功", Toast.LENGTH_SHORT).show();
        } else {

            //取消选中了开关做的事
            Toast.makeText(this, "关闭成功", Toast.LENGTH_SHORT).show();
        }

        editor.putBoolean("xiazai", value);
        editor.commit();
    }


    /**
     * "Tag" controls whether Downloadok writes tags to finished mp3 downloads.
     */
    public void swtich4Click(View v) {
        Switch switch4 = (Switch) v;
        prefs = getSharedPreferences("User", MODE_PRIVATE);
        boolean value = switch4.isChecked();

        SharedPreferences.Editor editor = prefs.edit();
        if (value) {
            //选中了开关时做的事

            Toast.makeText(this, "开启成功", Toast.LENGTH_SHORT).show();
        } else {

            //取消选中了开关做的事
            Toast.makeText(this, "关闭成功", Toast.LENGTH_SHORT).show();
        }

        editor.putBoolean("Tag", value);
        editor.commit();
    }


    /**
     * Returns null unless the external storage state is MEDIA_MOUNTED, and mulu relies on that
     * null to refuse editing.
     */
    public String getStorageDir() {//获取sdcard目录
        File sdcard = null;
        //判断sdcard是否存在
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            //获取跟目录
            sdcard = Environment.getExternalStorageDirectory();
        }
        return sdcard == null ? null : sdcard.toString();
    }


}
