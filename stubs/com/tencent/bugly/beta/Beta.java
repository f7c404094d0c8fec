// Stand-in for the upgrade service's settings that the app writes; nothing reads them here.
package com.tencent.bugly.beta;

public class Beta {
    public static boolean enableNotification;
}
