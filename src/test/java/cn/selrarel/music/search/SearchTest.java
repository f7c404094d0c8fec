/*
 * Tests the search screen: hot-keyword and history chips, the suggestion popup, the history kept
 * in "search_history" preferences, and ZFlowLayout's layout. Helpers read private fields by
 * reflection (searchPopup, popupWindow, suggestions) so tests can wait on the popup's state. open
 * builds the screen and waits for its chips. pick waits until the popup lists the typed word
 * first, then clicks a row and returns the intent the screen sent as it finished.
 */
package cn.selrarel.music.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.selrarel.music.AppTestBase;
import cn.selrarel.music.MainActivity;
import cn.selrarel.music.MainActivityTest;
import cn.selrarel.music.R;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

    private SharedPreferences history() {
        // The "history" value holds each word followed by a comma, so "林晓," is one stored word.
        return app.getSharedPreferences("search_history", Context.MODE_PRIVATE);
    }

    /** Opens the search screen and waits for its chips. */
    private search open(Intent intent) throws Exception {
        final search s = Robolectric.buildActivity(search.class, intent).setup().get();
        waitFor(() -> s.keywordFl.getChildCount() > 0);
        return s;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, and throws
        // NoSuchFieldException for an unknown name.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static EditText edt(search s) {
        return s.findViewById(R.id.edt);
    }

    private static String chip(ZFlowLayout fl, int i) {
        return ((TextView) fl.getChildAt(i).findViewById(R.id.tv_content)).getText().toString();
    }

    /** Waits for the popup to list the field's text first, and picks row i: returns the intent sent. */
    private Intent pick(search s, int i) throws Exception {
        final String word = edt(s).getText().toString();
        final SearchPopup popup = (SearchPopup) field(s, "searchPopup");
        final ListView list = (ListView) popup.findView(R.id.search_list_lv);
        // All three must hold: the popup is showing, it has rows, and its first row is the typed
        // word, so a list left over from earlier text is never clicked.
        waitFor(() -> ((PopupWindow) field(popup, "popupWindow")).isShowing() && list.getCount() > 0
                && word.equals(list.getItemAtPosition(0)));
        // Position and id are both i; no row view is passed.
        list.performItemClick(null, i, i);
        assertTrue(s.isFinishing());
        return shadowOf(s).getNextStartedActivity();
    }

    @Test
    public void mainFieldOpensSearchAndAPickSearchesOnTheMainScreen() throws Exception {
        history().edit().putString("history", "林晓,").commit();
        app.getSharedPreferences("User", 0).edit().putBoolean("Value", true).putInt("data", 1).commit(); // QQ音乐
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nameText).performClick();
        search s = open(shadowOf(main).getNextStartedActivity());
        // Ten hot keywords arrive from the server; only the first and last are checked.
        assertEquals(10, s.keywordFl.getChildCount());
        assertEquals("晴天", chip(s.keywordFl, 0));
        assertEquals("周小舟", chip(s.keywordFl, 9));
        assertEquals(1, s.historyFl.getChildCount());
        assertEquals("林晓", chip(s.historyFl, 0));
        s.keywordFl.getChildAt(0).findViewById(R.id.tv_content).performClick();
        assertEquals("晴天", edt(s).getText().toString());
        edt(s).setText("夜航"); // within the 500 ms: only this is asked for

        // Row 2 is the third suggestion, "夜航 - 林晓", per the list checked next.
        Intent sent = pick(s, 2);
        assertEquals(Arrays.asList("夜航", "夜航 - 小满乐队", "夜航 - 林晓"), field(s, "suggestions"));
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals("夜航 - 林晓", sent.getStringExtra("result"));
        // The picked text is appended after the stored word, with its own trailing comma.
        assertEquals("林晓,夜航 - 林晓,", history().getString("history", ""));
        final MainActivity found = Robolectric.buildActivity(MainActivity.class, sent).setup().get();
        // Opened with the "result" extra, the main screen searches for it; rows formats each
        // result as title/author/source.
        waitFor(() -> MainActivityTest.rows(found).equals("夜航/林晓/数据来源：QQ音乐;"));
    }

    @Test
    public void aStoredWordIsNotStoredTwiceAndTheClearIconEmptiesTheHistory() throws Exception {
        history().edit().putString("history", "晴天,").commit();
        search s = open(null);
        s.historyFl.getChildAt(0).findViewById(R.id.tv_content).performClick();
        assertEquals("晴天", edt(s).getText().toString());
        // Picking a word that is already stored leaves the history unchanged rather than adding it
        // twice.
        assertEquals("晴天", pick(s, 0).getStringExtra("result"));
        assertEquals("晴天,", history().getString("history", ""));

        s = open(null);
        assertEquals(1, s.historyFl.getChildCount());
        // The clear icon removes every history chip and empties the stored string.
        s.findViewById(R.id.clear_iv).performClick();
        assertEquals("已清除历史记录！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, s.historyFl.getChildCount());
        assertEquals("", history().getString("history", ""));
    }

    @Test
    public void noNetworkSaysSoAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network info that exists but is DISCONNECTED still counts as no network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        search s = Robolectric.buildActivity(search.class).setup().get();
        assertEquals("没有检测到网络连接", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
    }

    @Test
    public void aHotKeywordAnswerThatIsNotJsonStillBuildsTheScreen() throws Exception {
        // The hot-keyword address comes from "dataurl" preferences under "hot"; /none answers with
        // something that is not JSON.
        app.getSharedPreferences("dataurl", Context.MODE_PRIVATE).edit().putString("hot", server.base() + "/none").commit();
        search s = open(null);
        // Instead of keywords, one placeholder chip is shown, and suggestions below still work.
        assertEquals("未加载到数据", chip(s.keywordFl, 0));
        edt(s).setText("夜航");
        assertEquals("夜航 - 林晓", pick(s, 2).getStringExtra("result"));
    }

    @Test
    public void suggestionsChangeOnlyOnTheMainThreadAndNotAfterTheScreenIsDestroyed() throws Exception {
        ActivityController<search> c = Robolectric.buildActivity(search.class).setup();
        final search s = c.get();
        waitFor(() -> s.keywordFl.getChildCount() > 0);
        edt(s).setText("夜航");
        // The main looper is not idled here, so empty suggestions show that the answer is posted
        // to the main thread rather than set from the network thread.
        Thread.sleep(2000); // the answer comes while the main thread runs nothing
        assertEquals(Arrays.asList(), field(s, "suggestions"));
        // Destroying before idling lets the posted answer run against a destroyed screen, whose
        // popup must stay closed.
        c.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((PopupWindow) field(field(s, "searchPopup"), "popupWindow")).isShowing());
    }

    @Test
    public void aFlowLayoutLaysOutChildrenAddedFromCodeWithoutMarginParams() {
        ZFlowLayout fl = new ZFlowLayout(app);
        fl.addView(new View(app));
        // Neither child carries MarginLayoutParams: the first gets whatever defaults addView
        // supplies, the second plain 50x20 LayoutParams.
        fl.addView(new View(app), new ViewGroup.LayoutParams(50, 20));
        // A height spec of 0 is UNSPECIFIED with size 0, leaving the height to the layout's own
        // measuring.
        fl.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), 0);
        fl.layout(0, 0, 60, fl.getMeasuredHeight());
        assertEquals(20, fl.getMeasuredHeight());
        assertEquals(50, fl.getChildAt(1).getWidth());
    }
}
