/*
 * Keeps one lazily created shared instance that hands out two reusable executors, plus static
 * helpers that store strings either in the private preferences store "Local" or as files in a
 * "Json" folder under the app's files directory. When no context is passed, the helpers take the
 * application context from CustomActivityManager, so they do nothing or return null until that
 * context exists. getCommonKeyExtraValueByKey builds on the file reader: it loads the "common_key"
 * file, parses it into a CommonKeyBean and looks up one extra entry.
 */
package com.common.android.base;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.beans.CommonKeyBean;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class BaseInternalManager {
    private static String TAG = "BaseInternalManager";

    private ExecutorService cacheThreadPool = null;
    private ScheduledExecutorService scheduledThreadPool = null;

    /**
     * Declared volatile so that a thread passing the unlocked check in getInstance sees a fully
     * constructed object.
     */
    private static volatile BaseInternalManager instance;

    private BaseInternalManager() {
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two racing first callers from each creating one.
     */
    public static BaseInternalManager getInstance() {
        if (null == instance) {
            synchronized (BaseInternalManager.class) {
                if (null == instance) {
                    instance = new BaseInternalManager();
                }
            }
        }

        return instance;
    }

    /**
     * Synchronized so that concurrent first calls share one cached pool; every later call returns
     * that same pool.
     */
    public synchronized ExecutorService getThreadPool() {
        if (null == cacheThreadPool) {
            cacheThreadPool = Executors.newCachedThreadPool();
        }

        return cacheThreadPool;
    }

    public synchronized ScheduledExecutorService getScheduledThreadPool() {
        if (null == scheduledThreadPool) {
            // The core size is fixed at the processor count seen on the first call, e.g. 8 threads
            // on an eight-core device.
            scheduledThreadPool = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
        }

        return scheduledThreadPool;
    }

    ///////////////////// IO operation ///////////////////////////////////////////////////////////

    public static void saveLocalValueToSP(String key, String value) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // A null or empty value is dropped silently, so this cannot clear a key; any stored value
        // stays.
        if (null != context && !TextUtils.isEmpty(value)) {
            TLog.d(TAG, key + " : " + value);
            // apply() updates the in-memory copy at once and writes to disk in the background, so
            // getLocalValueFromSP in this process sees the value right away.
            context.getSharedPreferences("Local", Context.MODE_PRIVATE).edit().putString(key, value).apply();
        }
    }

    public static String getLocalValueFromSP(String key) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (null != context) {
            // Gives null when the key has never been saved.
            return context.getSharedPreferences("Local", Context.MODE_PRIVATE).getString(key, null);
        }

        return null;
    }

    /**
     * Gives "" rather than null when the file is missing or empty or the parse yields null;
     * otherwise whatever the bean holds for extraKey.
     */
    public static String getCommonKeyExtraValueByKey(String extraKey) {
        String key = "common_key";
        String commonKey = getLocalValueFromFile(key);
        if (!TextUtils.isEmpty(commonKey)) {
            CommonKeyBean commonKeyBean = AppUtils.fromJson(commonKey, CommonKeyBean.class);
            if (null != commonKeyBean) {
                return commonKeyBean.getExtraDataByKey(extraKey);
            }
        }
        return "";
    }

    public static void saveLocalValueToFile(Context context, String fileName, String value) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        // Any existing file is deleted and recreated, so the new value fully replaces the old
        // contents.
        File jsonFile = new File(getJsonCachedDirPath(context), fileName);
        if (jsonFile.exists()) {
            jsonFile.delete();
        }

        BufferedWriter bufferedWriter = null;
        try {
            jsonFile.createNewFile();
            TLog.d(TAG, "saveLocalValueToFile:" + jsonFile.getAbsolutePath());
            bufferedWriter = new BufferedWriter(new FileWriter(jsonFile));
            bufferedWriter.write(value);
            bufferedWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != bufferedWriter) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void saveLocalValueToFile(String fileName, String value) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        // A null context makes getJsonCachedDirPath fall back to the application context.
        saveLocalValueToFile(null, fileName, value);
    }

    public static String getLocalValueFromFile(Context context, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        File jsonFile = new File(getJsonCachedDirPath(context), fileName);
        TLog.d(TAG, "getLocalValueFromFile:" + jsonFile.getAbsolutePath());
        if (jsonFile.exists()) {
            StringBuilder json = new StringBuilder();
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(jsonFile));
                String str;
                // readLine strips line endings, so multi-line content comes back joined, e.g.
                // "a\nb" is returned as "ab".
                while ((str = bufferedReader.readLine()) != null) {
                    json.append(str);
                }
            } catch (IOException e) {
                // After a read error, the method still returns whatever text was read before the
                // failure.
                e.printStackTrace();
            } finally {
                if (null != bufferedReader) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return json.toString();
        }

        // Null marks a missing file; an existing empty file returns "".
        return null;
    }

    public static String getLocalValueFromFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        return getLocalValueFromFile(null, fileName);
    }

    /**
     * Builds "<filesDir>/Json" and creates the folder the first time; returns null when there is
     * no context at all.
     */
    private static String getJsonCachedDirPath(Context context) {
        if(null == context)
        {
            context = CustomActivityManager.getInstance().getApplicationContext();
        }
        if (null != context) {
            File filesDir = context.getFilesDir();
            StringBuffer dir = new StringBuffer(filesDir.getAbsolutePath());
            dir.append(File.separator);
            dir.append("Json");

            File jsonDir = new File(dir.toString());
            if (!jsonDir.exists()) {
                jsonDir.mkdirs();
                TLog.d(TAG, "getJsonCachedDirPath:" + dir);
            }

            return dir.toString();
        }

        return null;
    }
}
