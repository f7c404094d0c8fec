// Stand-in for an analytics service's page timing: b(context) when a page shows, a(context) when it
// leaves. It logs how long the page was shown and sends nothing.
package com.b.a;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public class b_2 {
    private static long shownAt;

    public static void b(Context context) {
        shownAt = SystemClock.elapsedRealtime();
    }

    public static void a(Context context) {
        Log.i("PageTime", context.getClass().getSimpleName() + " " + (SystemClock.elapsedRealtime() - shownAt) + " ms");
    }
}
