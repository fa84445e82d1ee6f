/*
 * Stand-in for the Bmob SDK (cn.bmob.v3), whose cloud can't be reached here: its store is a folder,
 * named by the Java system property "bmob.store", else "bmob" under the app's files folder. Each
 * table is one JSON file, <table>.json, an array of rows; uploaded files are copied into files/.
 * Listeners are called back on the main thread.
 */
package cn.bmob.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.bmob.v3.exception.BmobException;

import java.io.File;

public class Bmob {
    public static final String STORE_PROPERTY = "bmob.store";
    private static File store;

    public static void initialize(Context context, String appId) {
        String dir = System.getProperty(STORE_PROPERTY);
        store = dir != null ? new File(dir) : new File(context.getFilesDir(), "bmob");
    }

    public static File getStore() throws BmobException {
        if (store == null) {
            throw new BmobException("Bmob is not initialized");
        }
        return store;
    }

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
