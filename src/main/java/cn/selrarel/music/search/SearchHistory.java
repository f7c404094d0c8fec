/*
 * Keeps a comma-separated list of past search terms under the "history" key of the
 * "search_history" shared preferences file. The file is opened through the static context that the
 * latest getInstance call stored, so getInstance must run before any instance method.
 */
package cn.selrarel.music.search;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

@TargetApi(9)
public class SearchHistory {

    public static Context context;
    private static SearchHistory instance = new SearchHistory();
    private static SharedPreferences preferences;

    private SearchHistory() {

    }

    /**
     * Every call replaces the stored context, so the instance methods use whichever context was
     * passed last.
     */
    public static SearchHistory getInstance(Context cont) {
        context = cont;
        if (preferences == null) {
            preferences = cont.getApplicationContext().getSharedPreferences("selrarel", Context.MODE_PRIVATE);
        }
        return instance;
    }

    /**
     * The check wraps both the stored string and the term in commas so that it matches whole
     * entries only. For example, with "rock,jazz," stored, adding "jazz" changes nothing, while
     * "jaz" is appended as "rock,jazz,jaz,".
     */
    public void addHistory(String history) {
        SharedPreferences prefs = context.getSharedPreferences("search_history", Context.MODE_PRIVATE);
        String currHistory = prefs.getString("history", "");
        StringBuilder sb = new StringBuilder(currHistory).append(history + ",");
        if (!("," + currHistory).contains("," + history + ",")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("history", sb.toString());
            editor.commit();
        }
    }

    /**
     * Splitting on commas drops the trailing empty entry, and only the first 50 entries are
     * returned, which are the oldest because new terms are appended. An empty store yields a
     * one-element array holding an empty string.
     */
    public String[] getHistory() {
        SharedPreferences prefs = context.getSharedPreferences("search_history", Context.MODE_PRIVATE);
        String currHistory = prefs.getString("history", "");
        String[] history = currHistory.split(",");
        if (history.length > 50) {
            String[] newArrays = new String[50];
            System.arraycopy(history, 0, newArrays, 0, 50);
            history = newArrays;
        }
        return history;
    }

    /**
     * Clears every key in the "search_history" file, not only "history".
     */
    public void clearHistory() {
        SharedPreferences prefs = context.getSharedPreferences("search_history", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

}
