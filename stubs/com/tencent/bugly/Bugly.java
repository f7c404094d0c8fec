// Stand-in for the crash-report service's SDK: the real one uploads to its vendor at once, which no
// run here may do. It only notes that the app started it.
package com.tencent.bugly;

import android.content.Context;
import android.util.Log;

public class Bugly {
    public static boolean initialized;

    public static void init(Context context, String appId, boolean debug) {
        initialized = true;
        Log.i("Bugly", "crash reports stay on this device (stand-in)");
    }
}
