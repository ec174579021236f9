/*
 * Holds fixed installer size values as strings, plus a mutable package-name field that
 * CopyObbHelper passes to its Android 11 copy path.
 */
package com.dalmeria.i.a;

/**
 * 该类用于配置游戏相关信息
 */
public class I {
    /**
     * 安装器内容的总大小
     */
    private static final String I_TOTAL_SIZE = "365928272";
    /**
     * 实际apk的大小
     */
    private static final String I_APK_SIZE = "42808978";
    /**
     * 游戏apk的包名
     */
    public static String APK_PACKAGE_NAME = "";

    /**
     * 获取安装器大小
     */
    public static final String getITotalSize() {
        return I_TOTAL_SIZE;
    }

    /**
     * 获取安装器包大小
     */
    public static final String getIApkSize() {
        return I_APK_SIZE;
    }

    public static final String getHanHuaInfo() {
        return "";
    }
}
