/*
 * Static helpers: a rate check that reports whether at least one second passed since its previous
 * call, and a generator of random lowercase letter-and-digit strings.
 */
package cn.selrarel.music.util;

import java.util.Random;

public class CommonUtil {
    private static long lastCallTime = 0;

    //判断是否超出两次请求间隔
    public static boolean isIntervalPassed() {
        long currentTime = System.currentTimeMillis();
        boolean isPassed = currentTime - lastCallTime >= 1000; // 检测间隔是否超过1000ms
        // The timestamp updates even when the check fails, so calls less than 1000 ms apart keep
        // failing. The first call passes because lastCallTime starts at 0.
        lastCallTime = currentTime; // 更新上次调用时间
        return isPassed;
    }

    // 生成指定长度的随机字符串
    public static String randomString(int length) {
        String base = "abcdefghijklmnopqrstuvwxyz0123456789"; // 定义字符集，包含小写字母和数字
        Random random = new Random(); // 创建随机数生成器对象
        StringBuffer sb = new StringBuffer(); // 创建字符串缓冲区对象，用于存储生成的字符串
        for (int i = 0; i < length; i++) { // 循环生成指定长度的字符串
            int number = random.nextInt(base.length()); // 生成指定范围内的随机数，这里是0到35之间的整数
            char ch = base.charAt(number); // 根据随机数获取对应的字符，并将其添加到字符串缓冲区中
            sb.append(ch);
        }
        return sb.toString(); // 将字符串缓冲区中的内容转换为字符串返回
    }
}
