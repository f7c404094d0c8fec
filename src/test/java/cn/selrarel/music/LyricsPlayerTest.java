/*
 * Robolectric tests of the lyrics screen. One follows a search for 晴天 through the song dialog's
 * play button into lrc. It then advances the main looper's clock to check that the highlight
 * follows playback and that a row tap seeks the player. The other checks the parser's tag
 * expansion, skipping and sorting, and that a song with no timed lines shows the empty notice.
 * Each test destroys its activity so the static player does not carry over.
 */
package cn.selrarel.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cn.selrarel.music.view.impl.LrcParserImpl;
import cn.selrarel.music.view.impl.LrcRow;

@RunWith(RobolectricTestRunner.class)
public class LyricsPlayerTest extends AppTestBase {

    /** Opens the player with its song known; destroy it after: a song still playing changes other screens. */
    private static ActivityController<lrc> open(Intent intent) {
        // Registers a 10 s media entry for the music URL so the shadow MediaPlayer can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra("music")),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        return Robolectric.buildActivity(lrc.class, intent).setup();
    }

    /**
     * Advances the main looper's clock by ms, running the ticker posts that fall due.
     */
    private static void play(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playFromTheDetailsDialogMarksTheCurrentRowAndSeeksOnTap() throws Exception {
        // A high installed versionCode keeps the update dialog away; the User prefs fix the source
        // to index 0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 99;
        app.getSharedPreferences("User", 0).edit().putBoolean("Value", true).putInt("data", 0).commit();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("result", "晴天")).setup().get();
        waitFor(() -> main.lv.getAdapter() != null);
        assertEquals(3, main.items.size());
        main.lv.getAdapter().getView(0, null, main.lv).performClick();
        play(100);
        // Clears earlier starts so the next started activity is the one the negative button sends.
        shadowOf(main).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(server.base() + "/media/101.mp3", sent.getStringExtra("music"));

        ActivityController<lrc> c = open(sent);
        ListView rows = c.get().findViewById(R.id.lrc_view);
        play(100);
        assertTrue(AudioPlayer.player.isPlaying());
        assertEquals(3, rows.getCount());
        String[] texts = {"晴天 第一句", "晴天 第二句", "晴天 第三句"};
        for (int i = 0; i < 3; i++) {
            assertEquals(texts[i], rows.getItemAtPosition(i));
        }
        // Nothing is checked before the first row's 1000 ms time.
        assertEquals(ListView.INVALID_POSITION, rows.getCheckedItemPosition());
        play(1200); // the ticker runs every 100 ms
        // About 1300 ms in, the first row (1000 ms) is checked; 1500 ms more passes the second
        // row's 2500 ms.
        assertEquals(0, rows.getCheckedItemPosition());
        play(1500);
        assertEquals(1, rows.getCheckedItemPosition());

        View third = rows.getAdapter().getView(2, null, rows);
        // Tapping the third row seeks the player to 4000 ms; the range allows for up to 100 ms of
        // further playback.
        rows.performItemClick(third, 2, 2);
        play(100);
        int at = AudioPlayer.player.getCurrentPosition();
        assertTrue(at + "", at >= 4000 && at <= 4100 && AudioPlayer.player.isPlaying());
        assertEquals(2, rows.getCheckedItemPosition());
        c.destroy();
    }

    @Test
    public void parserGivesARowPerTagSkipsUntimedLinesAndSortsAndNoTimedLineShowsNoLyrics() {
        // Two tags on one line give two rows, the ti tag and the untimed line give none, and
        // sorting places 3500 after 2050.
        List<LrcRow> rows = new LrcParserImpl().parse("[ti:标题]\n无时间\n[00:03.50][00:01.00]甲\n[00:02.05]乙");
        assertEquals(3, rows.size());
        long[] times = {1000, 2050, 3500};
        String[] texts = {"甲", "乙", "甲"};
        for (int i = 0; i < 3; i++) {
            assertEquals(times[i], rows.get(i).time);
            assertEquals(texts[i], rows.get(i).text);
        }

        ActivityController<lrc> c = open(new Intent(app, lrc.class).putExtra("geci", "无时间\n")
                .putExtra("music", server.base() + "/media/106.mp3"));
        lrc player = c.get();
        TextView empty = player.findViewById(R.id.lrc_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("当前歌曲无歌词", empty.getText().toString());
        assertEquals(0, ((ListView) player.findViewById(R.id.lrc_view)).getCount());
        c.destroy();
    }
}
