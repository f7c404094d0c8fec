/*
 * Plays the song in the intent's music extra and shows the lyrics from its geci extra as timed
 * rows. A main-thread runnable re-posts itself every 100 ms. While the shared static
 * AudioPlayer.player is playing, the runnable moves the lyric highlight to the player's position.
 * Tapping a row seeks both the player and the view to that row's time. Any earlier player is
 * stopped and released before play starts and again on destroy.
 */
package cn.selrarel.music;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import cn.selrarel.music.view.OnRowClickListener;
import cn.selrarel.music.view.impl.LrcParserImpl;
import cn.selrarel.music.view.impl.LrcRow;
import cn.selrarel.music.view.impl.LrcViewImpl;

public class lrc extends AppCompatActivity {

	private LrcViewImpl lrcView;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			if (AudioPlayer.player != null && AudioPlayer.player.isPlaying()) {
				lrcView.seekTo(AudioPlayer.player.getCurrentPosition());
			}
			// Re-posts even when nothing plays, so highlighting picks up once buffering ends;
			// onDestroy has to remove it or it keeps running.
			handler.postDelayed(this, 100);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lrc);
		setTitle("歌词");
		lrcView = findViewById(R.id.lrc_view);
		TextView emptyView = findViewById(R.id.lrc_empty);

		String geci = getIntent().getStringExtra("geci");
		String music = getIntent().getStringExtra("music");
		List<LrcRow> rows = new LrcParserImpl().parse(geci);
		if (rows.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			lrcView.setLrc(rows);
		}
		lrcView.setListener(new OnRowClickListener() {
			@Override
			public void onRowClick(int index, LrcRow row) {
				if (AudioPlayer.player != null) {
					try {
						AudioPlayer.player.seekTo((int) row.time);
					} catch (IllegalStateException e) {
						// 还在缓冲，不能跳转
					}
				}
				lrcView.seekTo(row.time);
			}
		});

		// Releases any player left over from another screen before a new one is started.
		stopPlayer();
		AudioPlayer.play(music);
		handler.postDelayed(updateRunnable, 100);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(updateRunnable);
		stopPlayer();
		super.onDestroy();
	}

	private void stopPlayer() {
		if (AudioPlayer.player != null) {
			try {
				AudioPlayer.player.stop();
			} catch (IllegalStateException e) {
				// 还没准备好时 stop 会抛异常，直接 release
			}
			// Release runs even when stop threw; nulling the static field makes later null checks
			// treat playback as stopped.
			AudioPlayer.player.release();
			AudioPlayer.player = null;
		}
	}

}
