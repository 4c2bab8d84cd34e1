package com.brivotro.uniapp.plugin.cache;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

/**
 * Size and clean-up of the app's cache directory and its external cache directory.
 */
public class CacheUtils {

    public static String getTotalCacheSize(Context context) {
        long cacheSize = getFolderSize(context.getCacheDir());
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            cacheSize += getFolderSize(externalCacheDir);
        }
        return getFormatSize(cacheSize);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            deleteContents(externalCacheDir);
        }
    }

    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) deleteContents(child);
            child.delete();
        }
    }

    private static long getFolderSize(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) {
            size += child.isDirectory() ? getFolderSize(child) : child.length();
        }
        return size;
    }

    /**
     * Under 1 KB gives "0K"; otherwise two decimals in the largest unit of KB, MB, GB and TB that
     * stays at least 1, e.g. 12288 bytes give "12.00KB".
     */
    private static String getFormatSize(double size) {
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024;
        if (value < 1) return "0K";
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[unit];
    }
}
