/*
 * Shows an about screen with the app's label and installed version name; if the package lookup
 * throws, the stack trace is printed and the version shows empty after the 版本： prefix.
 */
package cn.selrarel.music;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class about extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle("关于");
		TextView nameView = findViewById(R.id.about_name);
		TextView versionView = findViewById(R.id.about_version);
		nameView.setText(getApplicationInfo().loadLabel(getPackageManager()));
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		versionView.setText("版本：" + versionName);
	}

}
