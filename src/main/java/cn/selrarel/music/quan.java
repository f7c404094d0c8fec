/*
 * Shows whether external-storage write permission is granted: first from
 * MainActivity.checkStoragePermission, then again after a permission request result returns. Below
 * API 23 it counts as granted.
 */
package cn.selrarel.music;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class quan extends AppCompatActivity {

	private TextView stateView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quan);
		setTitle("权限");
		stateView = findViewById(R.id.quan_state);
		// 没有权限时这里会发起申请，结果在 onRequestPermissionsResult 里显示
		showState(MainActivity.checkStoragePermission(this));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Ignores requestCode and grantResults and reads the current permission state instead.
		boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		showState(granted);
	}

	private void showState(boolean granted) {
		stateView.setText(granted ? "存储权限：已开启" : "存储权限：未开启");
	}

}
