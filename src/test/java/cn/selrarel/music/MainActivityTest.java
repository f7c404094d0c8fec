/*
 * Robolectric tests of the search screen against a local server. They cover results and paging,
 * and the toasts for empty, code-less and timed-out answers. They also cover switching source by
 * menu and by each radio button, the no-link dialog's move to another source, id lookup, cover-tap
 * playback and exiting with a double back press. Each test pins source 0 with no update prompt.
 * Rows are read by laying out the real list and joining each row's title, author and source text;
 * waits poll that string while the app's workers run.
 */
package cn.selrarel.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
    /**
     * Suffix of source 0's rows; each row string from rows() ends in it plus a semicolon.
     */
    static final String N = "/数据来源：网易云音乐;";
    /**
     * The three rows the server gives for 晴天 from source 0.
     */
    static final String SUNNY = "晴天/林晓" + N + "晴天娃娃/陈雨" + N + "等一个晴天/小满乐队" + N;

    @Before
    public void pinSource() {
        // no update dialog; source 0 (netease) kept through the fixed-source setting
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 99;
        app.getSharedPreferences("User", 0).edit().putBoolean("Value", true).putInt("data", 0).commit();
    }

    /**
     * Starts MainActivity through create, start, resume and visible, with one string extra when
     * key is given.
     */
    private MainActivity start(String key, String value) {
        Intent i = new Intent(app, MainActivity.class);
        if (key != null) i.putExtra(key, value);
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    /** The rows shown, as title/author/source;… ("" while the search's worker is still adding to items) */
    public static String rows(MainActivity a) {
        ListView lv;
        // Laying out makes the list build child views for its rows; children without R.id.tv, such
        // as the footer, are skipped below.
        try {
            lv = laidOut(a.lv);
        } catch (IllegalStateException e) {
            return ""; // the list's count changed before the main thread heard of it: the next turn lays it out
        }
        String s = "";
        for (int i = 0; i < lv.getChildCount(); i++) {
            View r = lv.getChildAt(i);
            if (r.findViewById(R.id.tv) != null) {
                s += text(r, R.id.tv) + "/" + text(r, R.id.author) + "/" + text(r, R.id.yuan) + ";";
            }
        }
        return s;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void waitRows(MainActivity a, String want) throws Exception {
        waitFor(() -> rows(a).equals(want));
    }

    /** Runs 1 s of the main looper's clock: the progress dialog closes 100 ms after a result. */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A finger down and up, as MyRadioGroup's touch listener sees it, a second (of real time, which the
     * app's 1000 ms gate reads) after the last touch. */
    private static void touch(View v) throws InterruptedException {
        Thread.sleep(1000);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void searchShowsRowsAndTheFooterAppendsTheNextPage() throws Exception {
        MainActivity a = start("result", "晴天");
        waitRows(a, SUNNY);
        // Lets the progress dialog's delayed close run before it is checked.
        later();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ListView lv = laidOut(a.lv);
        ImageView cover = lv.getChildAt(0).findViewById(R.id.iv);
        cover.setImageDrawable(null);
        // Passing row 0's view as convertView makes the adapter reuse it for row 1, which must set
        // a new drawable after it was cleared.
        lv.getAdapter().getView(1, lv.getChildAt(0), lv); // a recycled row starts loading its new cover
        assertNotNull(cover.getDrawable());
        AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
        // An idle scroll state asks for the next page; the second call, made while that page
        // loads, must not request another, as the single added row and page 2 show.
        scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // again while it loads
        Thread.sleep(1000); // the page is in: the shown list takes it on the main thread only
        assertEquals(3, a.items.size());
        waitRows(a, SUNNY + "雨后晴天/林晓" + N);
        assertEquals(2, a.page);
    }

    @Test
    public void noDataAnswerSaysSoAndClosesTheProgress() throws Exception {
        start("result", "zzz");
        waitFor(() -> "无数据，试试换源吧".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void silentServerTimesOutAndClosesTheProgress() throws Exception {
        // Stopping the server before the search makes the request fail, which must surface as the
        // load-timeout toast.
        server.stop();
        start("result", "晴天");
        waitFor(() -> "加载超时！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void answerWithoutACodeSaysSoAndClosesTheProgress() throws Exception {
        // A second local server that answers every path with an empty JSON object, which has no
        // code field.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", ex -> {
            // A length of 2 matches the bytes of {} exactly.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        bad.start();
        // Points every dataurl entry at the bad server for this test only.
        pointAt(app, "http://127.0.0.1:" + bad.getAddress().getPort());
        start("result", "晴天");
        waitFor(() -> "源站访问人太多了，请稍后重试或者换源".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        bad.stop(0);
    }

    @Test
    public void menuAndEachRadioSwitchTheSourceAndTheFixedOneIsCheckedNextStart() throws Exception {
        MainActivity a = start("result", "晴天");
        waitRows(a, SUNNY);
        shadowOf(a).clickMenuItem(R.id.menu_type);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        waitRows(a, "晴天/周小舟/数据来源：虾米音乐;");
        String[] want = {SUNNY, "晴天/林晓/数据来源：QQ音乐;", "晴天娃娃/陈雨/数据来源：酷我音乐;",
                "晴天/周小舟/数据来源：虾米音乐;", "晴天/林晓/数据来源：百度音乐;",
                "等一个晴天/小满乐队/数据来源：酷狗音乐;", "晴天/林晓/数据来源：咪咕;"};
        int[] ids = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7};
        // Each radio button i must show source i's rows and store i as the User data preference;
        // later() first lets the previous progress dialog close.
        for (int i = 0; i < 7; i++) {
            later();
            touch(a.findViewById(ids[i]));
            waitRows(a, want[i]);
            assertEquals(i, app.getSharedPreferences("User", 0).getInt("data", -1));
        }
        // A fresh start with no extras must check the button of the last stored source, the
        // seventh.
        assertTrue(((RadioButton) start(null, null).findViewById(R.id.btn7)).isChecked());
    }

    @Test
    public void noLinkDialogMovesToTheNextSourceWrappingToTheFirst() throws Exception {
        MainActivity a = start("result", "陈雨");
        // Source 0 has two rows for 陈雨, while source 6 has none, as the no-data toast shows.
        String both = "晴天娃娃/陈雨" + N + "七里风/陈雨" + N;
        waitRows(a, both);
        touch(a.findViewById(R.id.btn7));
        waitFor(() -> ShadowToast.showedToast("无数据，试试换源吧"));
        Object shown = a.lv.getAdapter();
        // Confirming the second row's dialog from source 6 wraps to source 0 and shows both rows
        // again in a new adapter.
        a.lv.getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.lv.getAdapter() != shown && rows(a).equals(both));
    }

    @Test
    public void idLookupShowsThatSongFromTheGivenSource() throws Exception {
        // filter carries a song id and type the source index, here 1.
        Intent i = new Intent(app, MainActivity.class).putExtra("filter", "202").putExtra("type", "1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        waitRows(a, "夜航/林晓/数据来源：QQ音乐;");
    }

    @Test
    public void coverTapPlaysAndStopsAndARowTapStops() throws Exception {
        MainActivity a = start("result", "晴天");
        waitRows(a, SUNNY);
        String url = server.base() + "/media/101.mp3";
        // A 60 s media entry lets the shadow player prepare the cover's URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        View row = a.lv.getChildAt(0), cover = row.findViewById(R.id.iv);
        cover.performClick();
        MediaPlayer first = AudioPlayer.player;
        cover.performClick(); // again before it plays: the first player is let go
        // END is the shadow player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        later();
        assertTrue(AudioPlayer.player.isPlaying());
        assertEquals(DataSource.toDataSource(url), shadowOf(AudioPlayer.player).getDataSource());
        // A tap while playing stops the song, nulls the static player and toasts with a colon; the
        // row tap's stop toast has none.
        cover.performClick();
        assertNull(AudioPlayer.player);
        assertEquals("停止播放成功:晴天", ShadowToast.getTextOfLatestToast());
        cover.performClick();
        later();
        row.performClick();
        assertNull(AudioPlayer.player);
        assertEquals("停止播放成功晴天", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceExits() {
        MainActivity a = start(null, null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.dispatchKeyEvent(back);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // The second back press calls System.exit, which exits() traps, and the activity is
        // finishing.
        assertTrue(exits(() -> a.dispatchKeyEvent(back)));
        assertTrue(a.isFinishing());
    }
}
