/*
 * Tests the song_sheet screen that the main screen's first floating button opens: a name dialog,
 * then one list that steps from matching users to their playlists to songs, check boxes on the
 * songs, and downloads of the ticked songs with their covers. The helpers share shown, the last
 * adapter read, so next waits for the list to get a new adapter before reading rows. answer types
 * into the latest dialog's EditText and clicks a button. Each next call must follow the action
 * that swaps the adapter.
 */
package cn.selrarel.music.song_sheet;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrarel.music.AppTestBase;
import cn.selrarel.music.MainActivity;
import cn.selrarel.music.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SongSheetTest extends AppTestBase {
    /**
     * Adapter last read by next; it starts null, so the first call accepts any adapter.
     */
    private Object shown;

    /** song_sheet as the main screen's first floating button opens it. */
    private song_sheet start() {
        // A versionCode of 99 keeps the update offer from appearing, so the latest dialog is
        // song_sheet's own.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 99;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab1).performClick();
        return Robolectric.buildActivity(song_sheet.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void answer(String name, int button) throws Exception {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(name);
        d.getButton(button).performClick();
        // The click's dismissal may take effect only after the looper runs, hence the wait.
        waitFor(() -> !d.isShowing());
    }

    /** Waits for the next list, lays it out and gives its rows' two texts. */
    private String next(ListView lv, int a, int b) throws Exception {
        // Comparing with shown keeps the old list from being read before the new answer arrives.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter() != shown);
        shown = lv.getAdapter();
        // getChildCount counts only laid-out rows, so the list must be laid out first.
        laidOut(lv);
        String t = "";
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            // Each row adds "a b|", so two rows give "x y|u v|".
            t += ((TextView) row.findViewById(a)).getText() + " " + ((TextView) row.findViewById(b)).getText() + "|";
        }
        return t;
    }

    private static CheckBox box(ListView lv, int i) {
        return lv.getChildAt(i).findViewById(R.id.music_checkBox);
    }

    private static String ticks(ListView lv) {
        laidOut(lv);
        String t = "";
        for (int i = 0; i < lv.getChildCount(); i++) {
            // Each box appends 1 if ticked and 0 if not, so three rows with the middle one
            // unticked read "101".
            t += box(lv, i).isChecked() ? 1 : 0;
        }
        return t;
    }

    @Test
    public void selectedSongsOfAUsersPlaylistAreQueuedWithTheirCoversOnceStorageIsMounted() throws Exception {
        // songs is static, so it is cleared to make the size checked below count only this test's
        // entries.
        MainActivity.songs.clear();
        song_sheet s = start();
        View all = s.findViewById(R.id.fab_all), down = s.findViewById(R.id.fab_down);
        ShadowToast.reset();
        all.performClick();
        down.performClick();
        // With no list yet, both buttons only toast; two toasts appear, the down button's last.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("此地无银!", ShadowToast.getTextOfLatestToast());

        answer("晴天", BUTTON_POSITIVE);
        ListView lv = s.findViewById(R.id.lv_sheet);
        assertEquals("晴天小猪 每天都是晴天|晴天的风 听歌中|", next(lv, R.id.user_list, R.id.music_signature));
        // The first user's row opens their playlists, and the first playlist's row then opens its
        // songs.
        lv.getChildAt(0).performClick();
        assertEquals("我喜欢的音乐 3首|晴天合集 2首|", next(lv, R.id.user_list, R.id.music_signature));
        lv.getChildAt(0).performClick();
        assertEquals("晴天 林晓|晴天娃娃 陈雨|等一个晴天 小满乐队|", next(lv, R.id.music_name, R.id.music_author));

        all.performClick();
        assertEquals("111", ticks(lv));
        all.performClick();
        assertEquals("000", ticks(lv));
        // Clicking rows 0, 1 and 2 ticks all three, and the second click on row 1 unticks it
        // again.
        for (int i : new int[] {0, 1, 2, 1}) {
            box(lv, i).performClick();
        }
        assertEquals("101", ticks(lv));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        down.performClick();
        // Unmounted storage blocks the download with a toast; the request count below shows that
        // this click enqueued nothing.
        assertEquals("存储卡不可用!", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs(); // a device's storage has it
        down.performClick();
        ShadowDownloadManager dm = shadowOf((DownloadManager) s.getSystemService(Context.DOWNLOAD_SERVICE));
        // One request for each ticked song, rows 0 and 2, in list order.
        assertEquals(2, dm.getRequestCount());
        assertEquals(server.base() + "/song/media/outer/url?id=101.mp3", shadowOf(dm.getRequest(0)).getUri().toString());
        // Each file is named "title - author.mp3" inside the Music directory.
        assertEquals(new File(music, "晴天 - 林晓.mp3").getPath(), shadowOf(dm.getRequest(0)).getDestination().getPath());
        assertEquals(new File(music, "等一个晴天 - 小满乐队.mp3").getPath(), shadowOf(dm.getRequest(1)).getDestination().getPath());

        // Covers are saved on another thread; each entry's filePath is a non-empty cover file. The
        // list is sorted because entries may arrive in either order.
        waitFor(() -> MainActivity.songs.size() == 2);
        List<String> saved = new ArrayList<>();
        for (MainActivity.MusicInfo m : MainActivity.songs) {
            saved.add(m.title + "=" + m.filePath);
            assertTrue(m.filePath, new File(m.filePath).length() > 0);
        }
        Collections.sort(saved);
        // Covers are named by download index: 0.jpg and 1.jpg in the Music directory.
        assertEquals("[晴天=" + music + "/0.jpg, 等一个晴天=" + music + "/1.jpg]", saved.toString());
    }

    @Test
    public void anEmptyNameOrCancelClosesTheScreen() throws Exception {
        song_sheet s = start();
        // An empty name shows a toast and the screen finishes.
        answer("", BUTTON_POSITIVE);
        assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        s = start();
        // The negative button finishes the screen even when a name was typed.
        answer("晴天", BUTTON_NEGATIVE);
        assertTrue(s.isFinishing());
    }

    @Test
    public void aNameWithNoUserSaysSo() throws Exception {
        start();
        answer("无此人", BUTTON_POSITIVE);
        // showedToast matches any toast shown with that text, not only the latest one.
        waitFor(() -> ShadowToast.showedToast("该用户去火星了"));
    }

    @Test
    public void aReusedRowLoadsItsOwnSongsCover() throws Exception {
        song_sheet s = start();
        answer("晴天", BUTTON_POSITIVE);
        ListView lv = s.findViewById(R.id.lv_sheet);
        next(lv, R.id.user_list, R.id.music_signature);
        lv.getChildAt(0).performClick();
        next(lv, R.id.user_list, R.id.music_signature);
        lv.getChildAt(0).performClick();
        next(lv, R.id.music_name, R.id.music_author);
        View row = lv.getChildAt(0);
        ImageView cover = row.findViewById(R.id.music_image);
        waitFor(() -> !(cover.getDrawable() instanceof BitmapDrawable)); // 晴天's cover replaced the placeholder
        Object first = cover.getDrawable();
        // Passing the row as convertView, as a scrolled list would, must replace the first song's
        // cover rather than keep it.
        lv.getAdapter().getView(2, row, lv); // as a scrolled list reuses the row for 等一个晴天
        assertNotSame(first, cover.getDrawable());
    }

    @Test
    public void aLoadThatFindsNothingOrFailsClosesItsDialogAndAFailureSaysSo() throws Exception {
        song_sheet s = start();
        answer("夜听雨", BUTTON_POSITIVE);
        ListView lv = s.findViewById(R.id.lv_sheet);
        assertEquals("夜听雨 安静|", next(lv, R.id.user_list, R.id.music_signature));
        lv.getChildAt(0).performClick(); // a user with no playlists
        // The list still receives a new, empty adapter, and the loading dialog must be closed by
        // then.
        next(lv, R.id.user_list, R.id.music_signature);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // no server at the address, then one that answers "not found" for every path
        for (String base : new String[] {"http://127.0.0.1:1", server.base() + "/none"}) {
            start();
            // pointAt redirects the app's server addresses to base before the name is answered.
            pointAt(app, base);
            ShadowToast.reset();
            answer("晴天", BUTTON_POSITIVE);
            // A failed load shows this toast and also closes the loading dialog.
            waitFor(() -> ShadowToast.showedToast("加载失败!"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
