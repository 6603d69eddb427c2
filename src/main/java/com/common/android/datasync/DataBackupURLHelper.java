/*
 * Keeps one game's save data in a private SharedPreferences store and mirrors it to a remote JSON
 * database over REST. The store holds a user ID, an update timestamp and a content string, and the
 * server keeps the same under User/<id>. updateContent writes locally and then PATCHes the server.
 * dataSync and dataManualRestore GET from the server and overwrite the local store whenever the
 * timestamps differ. All network calls are asynchronous, so results reach callers only through the
 * sync and restore listeners and the bSynced flag.
 */
package com.common.android.datasync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.HttpUtils;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for sync and update data
 */

public class DataBackupURLHelper {
    private static final String ROOT = "Android";
    private static final String TEST_ROOT = ROOT+ File.separator + "ZZTest";
    private static final String ACCOUNTS = "Accounts";
    private static final String USER = "User";
    private static final String MANUAL_RESTORE_INFO = "ManualResotreInfo";

    private static final String prefNameRelease = "userSys";
    private static final String prefNameTest = "userSysTest";

    private static final String TAG = "DataBackupURLHelper";

    /**
     * Single shared instance; volatile so the double-checked locking in both getInstance methods
     * publishes a fully built object.
     */
    private static volatile DataBackupURLHelper instance = null;

    private DataBackupSyncListener syncListener;

    private RestoreListener restoreListener;

    /**
     * Query suffix appended after ".json" on every request, either "?auth=<meta-data value>" or
     * empty.
     */
    private String token = "";
    private Context context;

    private String prefName;
    /**
     * Preference keys: tKey holds the last update time as a long, vKey the content string, uKey
     * the user ID.
     */
    private String tKey = "t";
    private String vKey = "v";
    private String uKey = "u";
    private String mSeparator = "&&";
    private String mKey = null;
    private String mUserID = null;
    private String mFullPath = null;
    /**
     * Set false when dataSync starts and true when a sync finishes on any branch, so callers can
     * poll isSynced instead of using a listener.
     */
    private boolean bSynced = false;
    private String mCurrentAccount = null;
    private String mDir = null;
    private String mFileName = null;

    private String mDataBaseUrl = null;

    /**
     * Base paths ending in "/", built in init; request URLs are these plus "<key>.json" plus
     * token.
     */
    private String mGPAccountsRef;

    private String mUserRef;

    private String mManualRestoreRef;

    private String mFirebaseDatabase;

    /**
     * Restore error codes, sent to the restore listener as {"errorCode":"<code>"}; for example
     * exceeding the restore limit yields {"errorCode":"5"}.
     */
    public static final String ERR_USER_ID_NULL = "0";
    public static final String ERR_USER_ID_NOT_FOUND = "1";
    public static final String ERR_USER_DATA_NOT_FOUND = "2";
    public static final String ERR_USER_DATA_WRONG = "3";
    public static final String ERR_UNKONWN = "4";
    public static final String ERR_BEYOND_RESTORE_TIMES = "5";


    /**
     * @description 构造函数
     */
    private DataBackupURLHelper() {
        // mDataBaseUrl must be read before init, because init builds every reference path from it.
        prefName = prefNameRelease;
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        mKey = context.getApplicationInfo().packageName;
        mCurrentAccount = getCurrentAccount();
        mDataBaseUrl = getCloudFlareBaseUrl();
        init(context);
    }

    @Deprecated
    private DataBackupURLHelper(Context context) {
        // Same setup as the no-argument constructor, but also keeps the application context and
        // reads the package name from the given context.
        prefName = prefNameRelease;
        this.context = context.getApplicationContext();
        mKey = context.getApplicationInfo().packageName;
        mCurrentAccount = getCurrentAccount();
        mDataBaseUrl = getCloudFlareBaseUrl();
        init(context);
    }

    /**
     * Manual restore runs in two steps: it reads the restore record at ManualResotreInfo/<id>,
     * then either restores and bumps the record or reports an error code through
     * notifyUnityRestoreFailed.
     */
    private void checkManualRestoreInfo(String userID) {
        if (checkNull(userID)) {
            notifyUnityRestoreFailed(ERR_USER_ID_NULL);
            return;
        }
        // Kept final so the nested callbacks can PATCH the same record URL after the restore
        // completes.
        final String restoreInfoUrl = mManualRestoreRef + userID + ".json" + token;
        HttpUtils.doGetAsyn(restoreInfoUrl, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                //获取当前UserID下面手动恢复的数据，如果不存在，创建这个用户
                Gson gson = new Gson();
                // An empty body or a literal null body means no restore record exists for this ID.
                ManualRestroeInfo manualRestroeInfo = checkNull(result) ? null : AppUtils.fromJson(result, ManualRestroeInfo.class);
                // With a record, canRestore() decides between restoring and
                // ERR_BEYOND_RESTORE_TIMES; without one, the user path is checked first.
                if (manualRestroeInfo != null) {
                    //ManualResotreInfo下有当前UserID的可恢复数据
                    if (manualRestroeInfo.canRestore()) {
                        //可以恢复，从User下取出对应数据
                        doManualRestore(userID, new ManualRestoreListener() {
                            @Override
                            public void onManualRestoreCompleted(String userID) {
                                //可以恢复，更新恢复次数
                                if (manualRestroeInfo.overOneWeek()) {
                                    manualRestroeInfo.setFirstrstoretime(System.currentTimeMillis());
                                    manualRestroeInfo.setRestorecount(1);
                                } else {
                                    manualRestroeInfo.setRestorecount(manualRestroeInfo.getRestorecount() + 1);
                                }
                                //Patch 恢复信息
                                try {
                                    String contentTmp = gson.toJson(manualRestroeInfo);
                                    HttpUtils.doPatchAsyn(restoreInfoUrl, contentTmp, new HttpUtils.CallBack() {
                                        @Override
                                        public void onRequestComplete(String result) {
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        //超过恢复次数
                        notifyUnityRestoreFailed(ERR_BEYOND_RESTORE_TIMES);
                    }
                } else {
                    //没有当前UserID对应的恢复信息,看User下是否有该用户
                    HttpUtils.doGetAsyn(mUserRef + userID + ".json" + token, new HttpUtils.CallBack() {
                        @Override
                        public void onRequestComplete(String result) {
                            // No record exists yet, so an empty User/<id> means the ID is unknown;
                            // otherwise the restore runs and a fresh record with count 1 is
                            // written.
                            if (checkNull(result)) {
                                //不存在的用户ID
                                notifyUnityRestoreFailed(ERR_USER_ID_NOT_FOUND);
                            } else {
                                //恢复数据，成功后在ManualResotreInfo下存入恢复信息
                                doManualRestore(userID, new ManualRestoreListener() {
                                    @Override
                                    public void onManualRestoreCompleted(String userID) {
                                        // Only runs when readFromUserRef actually overwrote local
                                        // data, because that is the only place
                                        // onManualRestoreCompleted fires.
                                        ManualRestroeInfo manualRestroeInfo = new ManualRestroeInfo();
                                        manualRestroeInfo.setFirstrstoretime(System.currentTimeMillis());
                                        manualRestroeInfo.setRestorecount(1);
                                        try {
                                            String content = gson.toJson(manualRestroeInfo);
                                            //写入当次恢复次数
                                            HttpUtils.doPatchAsyn(restoreInfoUrl, content, new HttpUtils.CallBack() {
                                                @Override
                                                public void onRequestComplete(String result) {
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Returns true for null, "", or "null" in any letter case, e.g. "NULL" gives true and "abc"
     * gives false, so a JSON null response counts as missing.
     */
    private boolean checkNull(String input) {
        if (!TextUtils.isEmpty(input)) {
            return "null".equals(input.toLowerCase());
        }
        return true;
    }

    /**
     * Creates mDir and any missing parents, and does nothing when mDir is empty.
     */
    private void creatLocalFileDirs() {
        if (!checkNull(mDir)) {
            File file = new File(mDir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    /**
     * @description 销毁，重置
     */
    public static void destroy() {
        // Clears the listener and remote paths so the next getInstance call builds a new instance,
        // which runs init again.
        if (instance != null) {
            instance.setSyncListener(null);
            instance.mFirebaseDatabase = null;
            instance.mGPAccountsRef = null;
            instance.mUserRef = null;
        }
        instance = null;
    }

    /**
     * @description 通过UserID还原对应数据
     */

    private void doManualRestore(String userID, ManualRestoreListener manualRestoreListener) {
        //更新本地数据
        readFromUserRef(userID, null, null, restoreListener, manualRestoreListener);
    }

    /**
     * @description 把需要存储的内容保存到本地SharedPreferences
     */
    private void encryptContentToLocal(String inputStr) {
        // Empty or "null" content is logged and dropped, leaving the previously stored content in
        // place.
        if (checkNull(inputStr)) {
            TLog.e(TAG, "orginData can not be null");
            return;
        }
        saveToSharePreferences(vKey, inputStr);
    }

    /**
     * Reads the TMP_AUTH manifest meta-data; with no context or no value it returns "" so requests
     * go out without an auth parameter.
     */
    private String getAuthToken() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return "";
        }
        String auth = AppUtils.getMetaData(context, "TMP_AUTH");
        if (!checkNull(auth)) {
            auth = "?auth=" + auth;
        } else {
            auth = "";
        }
        return auth;
    }

    /**
     * Appends a trailing slash when missing, e.g. "X" becomes "X/", so the fixed "Android/..."
     * segments join correctly.
     */
    private String getCloudFlareBaseUrl() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }
        String url = AppUtils.getMetaData(context, "CLOUD_FLARE_URL");
        if (!checkNull(url) && !url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    /**
     * Opens the private preferences file named by prefName, so release and debug builds keep
     * separate stores.
     */
    private SharedPreferences getEncryptSharePreferences() throws GeneralSecurityException, IOException {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    private String getFirebaseDbUrl() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }
        String pkgName = context.getApplicationInfo().packageName;

        // Looks up the string resource by name at runtime and normalises it to end with "/" like
        // the other base URL.
        int resID = context.getResources().getIdentifier("firebase_database_url", "string", pkgName);
        String url = context.getResources().getString(resID);
        if (!checkNull(url) && !url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    /**
     * Shares the same instance as getInstance(); once the instance exists, the context argument is
     * ignored.
     */
    @Deprecated
    public static DataBackupURLHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DataBackupURLHelper.class) {
                if (instance == null) {
                    instance = new DataBackupURLHelper(context);
                }
            }
        }
        return instance;
    }

    public static DataBackupURLHelper getInstance() {
        if (instance == null) {
            synchronized (DataBackupURLHelper.class) {
                if (instance == null) {
                    instance = new DataBackupURLHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Chooses the store and server paths from the debug state, then makes sure a user ID exists
     * before anything reads it.
     */
    private void init(Context context) {
        if (!Utils.isDebug(context)) {
            // With base B/ a release build uses B/Android/User/, and a debug build uses
            // B/Android/ZZTest/User/ together with the userSysTest preferences.
            mGPAccountsRef = mDataBaseUrl + "Android/Accounts/";
            mUserRef = mDataBaseUrl + "Android/User/";
            mManualRestoreRef = mDataBaseUrl + "Android/ManualResotreInfo/";
        } else {
            prefName = prefNameTest;
            mGPAccountsRef = mDataBaseUrl + "Android/ZZTest/Accounts/";
            mUserRef = mDataBaseUrl + "Android/ZZTest/User/";
            mManualRestoreRef = mDataBaseUrl + "Android/ZZTest/ManualResotreInfo/";
        }
        // The token must be ready before any request URL is built.
        token = getAuthToken();

        //本地没有UserID时生成一个随机UserID并保存
        this.mUserID = getUserID();
        // The first run has no stored ID, so a random UUID is created and persisted; later runs
        // keep reusing it.
        if (checkNull(mUserID)) {
            this.mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, this.mUserID);
        }

        // Reads the ID back from preferences, which apply() has already updated in memory, and
        // registers it as the analytics user ID.
        updateUserID(getUserID());
    }

    /**
     * @param context 上下文
     * @param file    从文件中加载到SharedPreferences
     * @desc 用文件dump的信息恢复SharedPreferences
     */
    private boolean loadSharedPreferencesFromFile(Context context, File file) {
        // Restores the store from a file written by saveSharedPreferencesToFile and returns
        // whether the whole read succeeded.
        boolean res = false;
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(file));
            SharedPreferences.Editor prefEdit = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
            // clear() only marks the editor; nothing changes until apply(), so a failed read
            // leaves the existing preferences as they were.
            prefEdit.clear();
            @SuppressWarnings("unchecked")
            Map<String, ?> entries =
                    (Map<String, ?>) input.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object value = entry.getValue();
                String key = entry.getKey();
                TLog.d(TAG, "read:KEY = " + key + ",Value = " + value.toString());

                // Only boolean, float, int, long and String values are copied back; entries of any
                // other type are dropped.
                if (value instanceof Boolean)
                    prefEdit.putBoolean(key, (Boolean) value);
                else if (value instanceof Float)
                    prefEdit.putFloat(key, (Float) value);
                else if (value instanceof Integer)
                    prefEdit.putInt(key, (Integer) value);
                else if (value instanceof Long)
                    prefEdit.putLong(key, (Long) value);
                else if (value instanceof String)
                    prefEdit.putString(key, ((String) value));
            }
            prefEdit.apply();
            res = true;
        } catch (FileNotFoundException e) {
            res = false;
            e.printStackTrace();
        } catch (IOException e) {
            res = false;
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            res = false;
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return res;
    }


    /**
     * Sends the error code as a JSON string, and does nothing when no restore listener is set.
     */
    private void notifyUnityRestoreFailed(String errType) {
        if (getRestoreListener() != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("errorCode", errType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            getRestoreListener().onRestoreFailed(jsonObject.toString());
        }
    }

    /**
     * @desc 读取服务器上的最新数据后，写入本地SharedPreferences
     */
    private void readFromUserRef(final String userID, final File sharePreference, final DataBackupSyncListener syncListener, final RestoreListener restoreListener, final ManualRestoreListener manualRestoreListener) {
        // An empty ID returns at once without calling any listener.
        if (checkNull(userID)) return;
        // The local timestamp is taken before the request, and the comparison below uses this
        // snapshot.
        final Long localTime = getTimestamp();
        HttpUtils.doGetAsyn(mUserRef + userID + ".json" + token, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                // A missing or unparsable profile counts as no server data and reports "no data in
                // server" as plain text.
                UserProfile userProfile = checkNull(result) ? null : AppUtils.fromJson(result, UserProfile.class);
                if (userProfile != null) {
                    if (checkNull(userID)) return;
                    Long timestamp = userProfile.getTimestamp();
                    // Any difference makes the server win, e.g. local 1000 with server 2000, or
                    // local -1 with no data yet; equal times skip the write.
                    if (!localTime.equals(timestamp)) {
                        //如果服务器信息和本地SharedPreferences不一致，以服务器为准。
                        saveToSharePreferences(tKey, timestamp);
                        encryptContentToLocal(userProfile.getProfile());
                        saveToSharePreferences(uKey, userID);

                        TLog.i(TAG, "local data was older than server,sync from Firebase DB ");
                        // The manual-restore callback fires only when data was written, so an
                        // unchanged restore does not update the restore count.
                        if (manualRestoreListener != null) {
                            manualRestoreListener.onManualRestoreCompleted(userID);
                        }
                    } else {
                        TLog.i(TAG, "local data was same with server,no need to sync ");
                    }
                    // Success is reported whether or not data was copied, as long as the server
                    // had a profile.
                    if (restoreListener != null) {
                        restoreListener.onRestoreSuccess();
                    }
                } else {
                    if (restoreListener != null) {
                        restoreListener.onRestoreFailed("no data in server");
                    }
                }
                // Runs after both branches, so a sync reaches onSyncFinished even when the server
                // has no data.
                bSynced = true;
                TLog.i(TAG, "Firebase DB sync finished");
                if (syncListener != null) {
                    syncListener.onSyncFinished();
                }
            }
        });
    }

    /**
     * @desc SharedPreferences 信息本地文件dump,备份用
     */
    private boolean saveSharedPreferencesToFile(Context context, File dst) {
        // Writes the whole store as one serialized map, the format loadSharedPreferencesFromFile
        // expects, and returns false on any I/O error.
        boolean res = false;
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(dst));
            SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            output.writeObject(pref.getAll());
            res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Writes one value with the put method that matches its runtime type; any other type is
     * skipped silently.
     */
    private void saveToSharePreferences(String key, Object content) {
        TLog.d(TAG, "save:KEY = " + key + ",Value = " + content.toString());
        try {
            SharedPreferences pref = getEncryptSharePreferences();
            SharedPreferences.Editor prefEdit = pref.edit();
            if (content instanceof Boolean)
                prefEdit.putBoolean(key, (Boolean) content);
            else if (content instanceof Float)
                prefEdit.putFloat(key, (Float) content);
            else if (content instanceof Integer)
                prefEdit.putInt(key, (Integer) content);
            else if (content instanceof Long)
                prefEdit.putLong(key, (Long) content);
            else if (content instanceof String)
                prefEdit.putString(key, ((String) content));
            prefEdit.apply();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param userID 当前用户的UserID
     * @description updateUserID
     */
    private void updateUserID(String userID) {
        // Does nothing for an empty ID or when no application context is available.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (!checkNull(userID) && context != null) {
            this.mUserID = userID;
            FirebaseAnalytics.getInstance(context).setUserId(mUserID);
        }
    }

    /**
     * @description 提供手动恢复接口供Unity 调用
     */
    public void dataManualRestore(String userID) {
        // Results arrive only through the restore listener, as onRestoreSuccess or onRestoreFailed
        // with an error JSON.
        checkManualRestoreInfo(userID);
    }

    /**
     * @description 提供同步接口供Unity调用
     */
    public void dataSync() {
        // Cleared first, so isSynced stays false until one of the branches below finishes.
        bSynced = false;
        mCurrentAccount = getCurrentAccount();

        //本地有信息
        if (isSharePrefenceExist()) {
            //以本地UserID和服务器同步数据
            updateUserID(getUserID());
            // A stored timestamp means a local profile exists, so it syncs against the stored user
            // ID and skips the account lookup.
            readFromUserRef(mUserID, null, syncListener, null, null);
        } else {
            // Without local data or an account there is nothing to look up, so the sync finishes
            // immediately.
            if ("NONE".equals(mCurrentAccount)) {
                TLog.e(TAG, "NO account & userid info, can not sync from server");
                bSynced = true;
                if (syncListener != null) {
                    syncListener.onSyncFinished();
                }
            } else {
                Context context = CustomActivityManager.getInstance().getApplicationContext();
                // The account lookup path is Accounts/<MD5 of account>/<MD5 of package>.json, and
                // its value is the user ID for this app.
                String gp_account_md5 = EncryptUtil.MD5(mCurrentAccount);
                String app_md5 = EncryptUtil.MD5(context.getApplicationInfo().packageName);

                //Query Accounts/<帐号md5>/<包名md5>
                HttpUtils.doGetAsyn(mGPAccountsRef + gp_account_md5 + "/" + app_md5 + ".json" + token, new HttpUtils.CallBack() {
                    @Override
                    public void onRequestComplete(final String result) {
                        if (!checkNull(result)) {
                            //账号信息存在
                            String uid = AppUtils.fromJson(result, String.class);
                            updateUserID(uid);
                            readFromUserRef(uid, null, syncListener, null, null);
                        } else {
                            TLog.i(TAG, "no gp account info,may be sync will failed ");
                            bSynced = true;
                            if (syncListener != null) {
                                syncListener.onSyncFinished();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * @return 返回SharedPreferences上次更新的时间，不存在时为-1
     */
    public long getTimestamp() {
        // Returns -1 when no time was ever stored or the store could not be opened.
        Long timeStamp = -1L;
        try {
            SharedPreferences pref = getEncryptSharePreferences();
            timeStamp = pref.getLong(tKey, -1);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return timeStamp;
    }

    /**
     * @return 返回SharedPreferences上次更新的数据内容
     */
    public String getContentValues() {
        // Returns null when no content has been stored yet.
        String res = null;
        try {
            SharedPreferences pref = getEncryptSharePreferences();
            res = pref.getString(vKey, null);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    public RestoreListener getRestoreListener() {
        return restoreListener;
    }

    /**
     * @return 返回SharedPreferences里保存的UserID
     */
    public String getUserID() {
        // Also refreshes mUserID from the store, so an ID written by a restore takes effect here.
        try {
            SharedPreferences pref = getEncryptSharePreferences();
            this.mUserID = pref.getString(uKey, null);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mUserID;
    }

    public void goAccountSetting() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from the application
        // context, and the screen is limited to Google accounts.
        Intent intent = new Intent("android.settings.ADD_ACCOUNT_SETTINGS").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("account_types",
                new String[]{"com.google"});
        context.startActivity(intent);
    }

    /**
     * @return 返回当前登录设备是否有GP帐号
     */
    public boolean isAccountLoggedin() {
        // True only when getCurrentAccount returns something other than "NONE".
        return !"NONE".equals(getCurrentAccount());
    }

    /**
     * @return 返回当前sharePrefence保存的文件是否存在
     */
    public boolean isLocalFileExist() {
        // True only for an existing file with non-zero length; an empty mFullPath gives false.
        if (!checkNull(mFullPath)) {
            File file = new File(mFullPath);
            return file.exists() && file.length() > 0;
        }
        return false;
    }

    /**
     * @return 返回当前SharePrefence里信息是否存在
     */
    public boolean isSharePrefenceExist() {
        CustomActivityManager.getInstance().getApplicationContext();
        // Local data exists only when a positive timestamp is stored, which updateContent or a
        // server sync write.
        Long timeStamp = -1L;
        try {
            SharedPreferences pref = getEncryptSharePreferences();
            timeStamp = pref.getLong(tKey, -1);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing key falls back to -1 and so counts as no local data.
        return timeStamp > 0L;
    }

    /**
     * Reflects only the latest dataSync; it is false while a request is in flight.
     */
    public boolean isSynced() {
        return bSynced;
    }

    public void setRestoreListener(RestoreListener restoreListener) {
        this.restoreListener = restoreListener;
    }

    public void setSyncListener(DataBackupSyncListener syncListener) {
        this.syncListener = syncListener;
    }

    /**
     * @param content 更新保存成功的游戏数据
     * @description 把这次更新的数据保存到本地，并且更新到云端。
     */
    public void updateContent(String content) {
        //step 0. 更新时间，更新用户数据为content
        Long updateAt = System.currentTimeMillis();
        // The same updateAt goes to the store and to the uploaded profile, so a later sync finds
        // equal times and skips the download.
        saveToSharePreferences(tKey, updateAt);
        encryptContentToLocal(content);

        // If content was empty, the previous stored content is what gets uploaded, stamped with
        // this new time.
        mCurrentAccount = getCurrentAccount();
        // Ensures an ID exists before the URLs are built, the same way init does.
        if (checkNull(mUserID)) {
            this.mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, this.mUserID);
        }
        updateUserID(getUserID());
        if (!"NONE".equals(mCurrentAccount)) {
            //step 1.有GP帐号
            if (mUserID != null) {
                //更新User/userid.json，更新Accounts下当前帐号对应的userID
                String gp_account_md5 = EncryptUtil.MD5(mCurrentAccount);
                String app_md5 = EncryptUtil.MD5(CustomActivityManager.getInstance().getApplicationContext().getApplicationInfo().packageName);
                final GPAccount gpAccount = new GPAccount(gp_account_md5, mUserID, app_md5);
                // PATCH updates only the named child, so the package entry under the account is
                // set without touching other apps' entries.
                String url_acc = mGPAccountsRef + gpAccount.getAccount() + ".json" + token;
                String url_user = mUserRef + mUserID + ".json" + token;
                try {
                    //update Accounts/xxx/compkg/userID
                    HttpUtils.doPatchAsyn(url_acc, "{\"" + gpAccount.getAppPkgName() + "\":\"" + gpAccount.getUserID() + "\"}", new HttpUtils.CallBack() {
                        @Override
                        public void onRequestComplete(String result) {
                        }
                    });
                    //update content
                    UserProfile userProfile = new UserProfile(getContentValues(), updateAt);
                    Gson gson = new Gson();
                    // Both PATCH responses are ignored, so upload failures reach no listener and
                    // the local copy stays ahead of the server.
                    String contentTmp = gson.toJson(userProfile);
                    HttpUtils.doPatchAsyn(url_user, contentTmp, new HttpUtils.CallBack() {
                        @Override
                        public void onRequestComplete(String result) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //step 2.无GP帐号
        } else {
            // Without an account only User/<id> is updated, so this data can later be found only
            // through its user ID.
            if (mUserID != null) {
                //直接更新User/userid.json
                String url_user = mUserRef + mUserID + ".json" + token;
                try {
                    UserProfile userProfile = new UserProfile(getContentValues(), updateAt);
                    Gson gson = new Gson();
                    String contentTmp = gson.toJson(userProfile);
                    HttpUtils.doPatchAsyn(url_user, contentTmp, new HttpUtils.CallBack() {
                        @Override
                        public void onRequestComplete(String result) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the sentinel "NONE" that isAccountLoggedin, dataSync and updateContent compare
     * against, so with this body the account branches are not taken.
     */
    public String getCurrentAccount() {

        return "NONE";
    }
}
