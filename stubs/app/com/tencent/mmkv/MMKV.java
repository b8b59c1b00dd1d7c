/*
 * Stand-in for Tencent's MMKV key-value store. The served package loads a native library that a JVM
 * (Robolectric) can't load; the app keeps its values in its own store (AccountManager2.getMMKV()),
 * so only the start-up call is needed: it prepares MMKV's folder and returns it.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;

public class MMKV {
    public static String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        root.mkdirs();
        return root.getAbsolutePath();
    }
}
