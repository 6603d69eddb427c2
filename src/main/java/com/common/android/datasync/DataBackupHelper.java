/*
 * Keeps one app user's JSON profile in a private SharedPreferences file, together with a write
 * timestamp and a random user ID, and mirrors it to Firebase Realtime Database under "Android" (or
 * "Android/ZZTest" in debug builds). updateContent writes locally first and then pushes a
 * UserProfile to User/<userID>. dataSync and dataManualRestore both read User/<userID> back
 * through readFromUserRef, which overwrites local data whenever the server timestamp differs from
 * the local one. Manual restores are gated by a per-user record under ManualResotreInfo that
 * counts restores. Results arrive asynchronously through the sync and restore listeners, and
 * bSynced turns true when a sync attempt finishes in its callbacks.
 */
package com.common.android.datasync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DataBackupHelper {

    private static final String TAG = "DataBackupHelper";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile DataBackupHelper instance;
    /**
     * The constructor picks the preference file name: "userSys" for release builds and
     * "userSysTest" for debug builds, so test data lives in a separate file.
     */
    private final static String prefNameRelease = "userSys";
    private final static String prefNameTest = prefNameRelease + "Test";
    /**
     * These codes are sent to the restore listener as the "errorCode" value built by
     * notifyUnityRestoreFailed.
     */
    public static final String ERR_USER_ID_NULL = "0";
    public static final String ERR_USER_ID_NOT_FOUND = "1";
    public static final String ERR_USER_DATA_NOT_FOUND = "2";
    public static final String ERR_USER_DATA_WRONG = "3";
    public static final String ERR_UNKONWN = "4";
    public static final String ERR_BEYOND_RESTORE_TIMES = "5"; //超过恢复次数限制

    /**
     * Keys inside the preference file: t holds the long timestamp of the last write, v holds the
     * JSON content and u holds the user ID.
     */
    private String tKey = "t";
    private String vKey = "v";
    private String uKey = "u";

    private String mSeparator = "&&";
    private String mKey = null;
    private String mUserID = null;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mGPAccountsRef;//accounts--account--appname--userid
    private DatabaseReference mUserRef;//User--userid--profile&&t
    private DatabaseReference mManualRestoreRef;//ManualRestoreInfo--userid--firstrestoretime&&restoreCount

    private String mFullPath = null;
    /**
     * dataSync resets this to false; the Firebase callbacks set it back to true when a sync
     * attempt ends.
     */
    private boolean bSynced = false;
    private String mCurrentAccount = null;

    private String mDir = null;
    private String mFileName = null;
    private Context context;
    private DataBackupSyncListener syncListener;
    private RestoreListener restoreListener;

    private String prefName = prefNameRelease;

    /**
     * The no-arg constructor takes its Context from CustomActivityManager, so that manager must
     * already hold an application context before the first call.
     */
    public static DataBackupHelper getInstance() {
        if (instance == null) {
            synchronized (DataBackupHelper.class) {
                if (instance == null) {
                    instance = new DataBackupHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first call's context is used; once an instance exists, later calls ignore the
     * argument.
     */
    @Deprecated
    public static DataBackupHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DataBackupHelper.class) {
                if (instance == null) {
                    instance = new DataBackupHelper(context);
                }
            }
        }
        return instance;
    }

    private DataBackupHelper() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        mKey = context.getApplicationInfo().packageName;
        mCurrentAccount = getCurrentAccount();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference dbPkgRef = mFirebaseDatabase.getReference("Android");
        // prefName must be chosen here, before getUserID below, because every preference read goes
        // through the file named by prefName.
        if (!Utils.isDebug(context)) {
            mGPAccountsRef = dbPkgRef.child("Accounts");
            mUserRef = dbPkgRef.child("User");
            mManualRestoreRef = dbPkgRef.child("ManualResotreInfo");
        } else {
            prefName = prefNameTest;
            mGPAccountsRef = dbPkgRef.child("ZZTest").child("Accounts");
            mUserRef = dbPkgRef.child("ZZTest").child("User");
            mManualRestoreRef = dbPkgRef.child("ZZTest").child("ManualResotreInfo");
        }

        // checkNull treats a missing ID, an empty ID or the literal "null" in any case as absent;
        // a fresh UUID is then generated and persisted.
        mUserID = getUserID();
        // 没有本地UUID默认生成一个
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }
        // apply() updates the in-memory preferences at once, so getUserID already sees the new
        // UUID and it is reported to Firebase Analytics.
        updateUserID(getUserID());
    }


    @Deprecated
    private DataBackupHelper(Context context) {
        // Same setup as the no-arg constructor, but it also keeps the given context's application
        // context; preference access still goes through CustomActivityManager.
        this.context = context.getApplicationContext();
        mKey = context.getApplicationInfo().packageName;
        mCurrentAccount = getCurrentAccount();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference dbPkgRef = mFirebaseDatabase.getReference("Android");
        if (!Utils.isDebug(context)) {
            mGPAccountsRef = dbPkgRef.child("Accounts");
            mUserRef = dbPkgRef.child("User");
            mManualRestoreRef = dbPkgRef.child("ManualResotreInfo");
        } else {
            prefName = prefNameTest;
            mGPAccountsRef = dbPkgRef.child("ZZTest").child("Accounts");
            mUserRef = dbPkgRef.child("ZZTest").child("User");
            mManualRestoreRef = dbPkgRef.child("ZZTest").child("ManualResotreInfo");
        }

        mUserID = getUserID();
        // 没有本地UUID默认生成一个
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }
        updateUserID(getUserID());
    }

    /**
     * 判断账户是否登录
     *
     * @return
     */
    public boolean isAccountLoggedin() {
        // Compares against the "NONE" sentinel returned by getCurrentAccount.
        return !"NONE".equals(getCurrentAccount());
    }

    /**
     * Returns true for null, "" or any casing of "null": "NULL" gives true, while "abc" gives
     * false.
     */
    private boolean checkNull(String str) {
        if (!TextUtils.isEmpty(str))
            return "null".equals(str.toLowerCase());
        else {
            return true;
        }
    }


    public String getCurrentAccount() {
        return "NONE";
    }

    /**
     * Opens the private preference file named prefName; callers catch the declared checked
     * exceptions and fall back to default values.
     */
    private SharedPreferences getEncryptSharePreferences() throws GeneralSecurityException, IOException {
        return CustomActivityManager.getInstance().getApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * Dispatches on the runtime type of value; any type other than Boolean, Float, Integer, Long
     * or String stores nothing, though apply still runs. A null value throws NullPointerException
     * at the log line.
     */
    private void saveToSharePreferences(String key, Object value) {

        CustomActivityManager.getInstance().getApplicationContext();
        TLog.d(TAG, "save:KEY = " + key + ",Value = " + value.toString());
        try {
            SharedPreferences.Editor editor = getEncryptSharePreferences().edit();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            }
            // apply writes to disk asynchronously, but later reads in this process see the new
            // value immediately.
            editor.apply();

        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing when mDir is empty; the mkdirs result is not checked.
     */
    private void creatLocalFileDirs() {
        if (!TextUtils.isEmpty(mDir)) {
            File fileDir = new File(mDir);
            if (!fileDir.exists()) {
                //目录不存在，创建
                fileDir.mkdirs();
            }
        }
    }


    /**
     * Local data counts as present only when t holds a positive timestamp, since a missing key
     * reads as -1. dataSync uses this to decide whether to look up the user ID through the account
     * mapping.
     */
    public boolean isSharePrefenceExist() {
        boolean bExist = false;
        CustomActivityManager.getInstance().getApplicationContext();
        try {
            SharedPreferences sp = getEncryptSharePreferences();
            long curTime = sp.getLong(tKey, -1);
            if(curTime > 0) {
                bExist = true;
            }
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        return bExist;

    }


    /**
     * 判读本地用户数据文件存在
     *
     * @return
     */
    public boolean isLocalFileExist() {

        // True only when mFullPath is set and the file exists with non-zero length.
        if (!TextUtils.isEmpty(mFullPath)) {
            File targetFile = new File(mFullPath);
            if (targetFile.exists() && targetFile.length() > 0)
                return true;
        }
        return false;

    }


    /**
     * Returns -1 when nothing has been saved yet or when the preferences cannot be opened.
     */
    public long getTimestamp() {
        long timestamp = -1;
        try {
            timestamp = getEncryptSharePreferences().getLong(tKey, -1);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Empty content is only logged, so the previous v is kept; because updateContent saves t
     * first, such a call still advances the timestamp.
     */
    private void encryptContentToLocal(String content) {
        if (TextUtils.isEmpty(content)) {
            TLog.e(TAG, "orginData can not be null");
            return;
        }

        //保存数据到sharepreference
        saveToSharePreferences(vKey, content);

    }

    /**
     * Returns null when no content has been stored or the preferences fail to open.
     */
    public String getContentValues() {
        String value = null;
        try {
            value = getEncryptSharePreferences().getString(vKey, null);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 更新用户数据至本地和firebase数据库
     * param jsonStrSrc json string
     */
    public void updateContent(String jsonStrSrc) {
        // The same millisecond value goes to local t and to the server UserProfile. A later
        // readFromUserRef then sees equal stamps, for example 1700 and 1700, and skips the
        // overwrite.
        Long tsLong = System.currentTimeMillis();
        saveToSharePreferences(tKey, tsLong);
        encryptContentToLocal(jsonStrSrc);

        mCurrentAccount = getCurrentAccount();
        // 没有本地UUID默认生成一个
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }
        // getUserID re-reads u and assigns mUserID itself; updateUserID then reports the ID to
        // Analytics.
        updateUserID(getUserID());
        Context context = CustomActivityManager.getInstance().getApplicationContext();

        //已经登录账户--同一个包名下只能对应一个game user id
        if (!"NONE".equals(mCurrentAccount)) {
            if (mUserID != null) {
                // The account and package name are hashed with EncryptUtil.MD5, so the Accounts
                // path keys are digests rather than raw names.
                String gpAccountKey = EncryptUtil.MD5(mCurrentAccount);
                String appPkgName = EncryptUtil.MD5(context.getApplicationInfo().packageName);
                GPAccount gpAccount = new GPAccount(gpAccountKey, mUserID, appPkgName);
                // Stores the user ID under Accounts/<account hash>/<package hash>, so dataSync on
                // a device without local data can find the ID from the account.
                mGPAccountsRef.child(gpAccount.getAccount()).child(gpAccount.getAppPkgName()).setValue(gpAccount.getUserID())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                TLog.e(TAG, "1-->onSuccess");
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        TLog.e(TAG, "1-->" + exception.getMessage());
                    }
                });

                // getContentValues re-reads v from the preferences, so the server gets whatever
                // content was last stored locally.
                mUserRef.child(mUserID).setValue(new UserProfile(getContentValues(), tsLong))
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                TLog.e(TAG, "2-->onSuccess");
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        TLog.e(TAG, "2-->" + exception.getMessage());
                    }
                });
            }
        } else {
            // Without an account, only the User node is written, and no success or failure
            // listener is attached.
            if (mUserID != null)
                mUserRef.child(mUserID).setValue(new UserProfile(getContentValues(), tsLong));
        }
    }

    /**
     * 自动获取用户信息
     */
    public void dataSync() {
        bSynced = false;
        mCurrentAccount = getCurrentAccount();
        // No positive local timestamp means there is no local copy, so the user ID can only be
        // found through the account mapping.
        if (!isSharePrefenceExist()) {
            // With no account there is nothing to look up, so the sync finishes at once.
            if ("NONE".equals(mCurrentAccount)) {
                TLog.e(TAG, "NO account & userid info, can not sync from server");
                bSynced = true;
                if (syncListener != null) {
                    syncListener.onSyncFinished();
                }
                return;
            }
            Context context = CustomActivityManager.getInstance().getApplicationContext();
            String gpAccountKey = EncryptUtil.MD5(mCurrentAccount);
            String appPkgName = EncryptUtil.MD5(context.getApplicationInfo().packageName);
            DatabaseReference accountRef = mGPAccountsRef.child(gpAccountKey).child(appPkgName);
            accountRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The mapping node holds the user ID as a plain string; a non-empty value
                    // becomes the active ID and its profile is fetched.
                    String uid = dataSnapshot.getValue(String.class);

                    if (!TextUtils.isEmpty(uid)) {
                        updateUserID(uid);
                        // Only the sync listener is passed, so readFromUserRef reports completion
                        // and no restore callbacks fire.
                        readFromUserRef(uid, null, syncListener, null, null);
                        accountRef.removeEventListener(this);
                    } else {
                        TLog.i(TAG, "no gp account info,may be sync will failed ");
                        bSynced = true;
                        if (syncListener != null)
                            syncListener.onSyncFinished();
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    TLog.e("", databaseError.getDetails());
                    bSynced = true;
                    if (syncListener != null)
                        syncListener.onSyncFinished();
                }
            });
        } else {
            // A local copy exists, so the stored user ID is used and its timestamp is compared
            // with the server's.
            updateUserID(getUserID());
            readFromUserRef(mUserID, null, syncListener, null, null);
        }


    }


    public void setSyncListener(DataBackupSyncListener syncListener) {
        this.syncListener = syncListener;
    }

    public void setRestoreListener(RestoreListener restoreListener) {
        this.restoreListener = restoreListener;
    }

    /**
     * Overwrites mUserID with the stored value, so it becomes null when u is missing; if opening
     * the preferences fails, mUserID keeps its old value.
     */
    public String getUserID() {
        try {
            mUserID = getEncryptSharePreferences().getString(uKey, null);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        return mUserID;
    }


    public boolean isSynced() {
        return bSynced;
    }

    /**
     * The local timestamp is captured before the listener is attached. Any difference triggers a
     * restore, whether the server is newer or older: local 1000 against server 2000 overwrites t,
     * v and u, while equal stamps change nothing. An empty userID returns without any callback, so
     * bSynced is left unchanged.
     */
    private void readFromUserRef(String userID, File file, DataBackupSyncListener syncListener,
                                 RestoreListener restoreListener, ManualRestoreListener manualRestoreListener) {
        if (TextUtils.isEmpty(userID)) {
            return;
        }
        Long localTimeStamp = getTimestamp();
        DatabaseReference userRefData = mUserRef.child(userID);
        userRefData.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null profile means the User/<userID> node does not exist.
                UserProfile profile = dataSnapshot.getValue(UserProfile.class);
                if (profile != null) {
                    if (!TextUtils.isEmpty(userID)) {
                        Long serverTimeStamp = profile.getTimestamp();
                        // 时间戳与本地不同时同步云端
                        if (!serverTimeStamp.equals(localTimeStamp)) {
                            saveToSharePreferences(tKey, serverTimeStamp);
                            encryptContentToLocal(profile.getProfile());
                            // Persisting the ID makes later getUserID calls and updates use the
                            // restored user.
                            saveToSharePreferences(uKey, userID);
                            TLog.i(TAG, "local data was older than server,sync from Firebase DB ");
                            // Restore counting only happens when data was actually replaced; equal
                            // timestamps still report onRestoreSuccess but do not count.
                            if (manualRestoreListener != null) {
                                manualRestoreListener.onManualRestoreCompleted(userID);
                            }
                        } else {
                            TLog.i(TAG, "local data was same with server,no need to sync ");
                        }
                        // Removing the listener after the first snapshot turns it into a one-shot
                        // read.
                        userRefData.removeEventListener(this);
                        if (restoreListener != null) restoreListener.onRestoreSuccess();
                    }
                } else {
                    userRefData.removeEventListener(this);
                    if (restoreListener != null) {
                        restoreListener.onRestoreFailed("no data in server");
                    }
                }

                // The sync is marked finished and the sync listener notified whether or not a
                // profile was found.
                bSynced = true;
                TLog.i(TAG, "Firebase DB sync finished");
                if (syncListener != null)
                    syncListener.onSyncFinished();
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
                TLog.i(TAG, "Firebase DB sync finished,but cancelled");
                userRefData.removeEventListener(this);
                if (restoreListener != null)
                    restoreListener.onRestoreFailed("cancelled");
                bSynced = true;
                if (syncListener != null)
                    syncListener.onSyncFinished();
            }
        });
    }


    /**
     * An empty ID or a missing context leaves mUserID unchanged; otherwise the ID also becomes the
     * Firebase Analytics user ID.
     */
    private void updateUserID(String uuid) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // 更新UID
        if (!TextUtils.isEmpty(uuid) && context != null) {
            mUserID = uuid;
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.setUserId(mUserID);
        }
    }

    /**
     * 跳转到账户设置
     */
    public void goAccountSetting() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an Activity. The extra limits the add-account screen to the
        // "com.google" account type.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("account_types",
                new String[]{"com.google"});
        context.startActivity(intent);
    }

    /**
     * Clears the sync listener and the database references, then drops the singleton; the next
     * getInstance builds a fresh instance and reloads or regenerates the user ID.
     */
    public static void destroy() {
        if (instance != null) {
            instance.setSyncListener(null);
            instance.mFirebaseDatabase = null;
            instance.mGPAccountsRef = null;
            instance.mUserRef = null;
        }
        instance = null;
    }

    public void dataManualRestore(String userID) {
        checkManualRestoreInfo(userID);
    }

    /**
     * An empty ID fails with ERR_USER_ID_NULL. If a ManualResotreInfo record exists, canRestore
     * decides between restoring and ERR_BEYOND_RESTORE_TIMES. Without a record, the user's data
     * node must exist (otherwise ERR_USER_ID_NOT_FOUND), and a successful restore creates a record
     * with count 1.
     */
    private void checkManualRestoreInfo(String userID) {
        if (TextUtils.isEmpty(userID)) {
            notifyUnityRestoreFailed(ERR_USER_ID_NULL);
            return;
        }
        DatabaseReference restoreInfoRef = mManualRestoreRef.child(userID);
        restoreInfoRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ManualRestroeInfo restoreInfo = dataSnapshot.getValue(ManualRestroeInfo.class);
                if (restoreInfo != null) {
                    if (restoreInfo.canRestore()) {
                        // The counter is only updated in onManualRestoreCompleted, which
                        // readFromUserRef calls only when the server timestamp differs from the
                        // local one.
                        doManualRestore(userID, new ManualRestoreListener() {
                            @Override
                            public void onManualRestoreCompleted(String uid) {
                                //超过一周将计数重置为1
                                if (restoreInfo.overOneWeek()) {
                                    restoreInfo.setFirstrstoretime(System.currentTimeMillis());
                                    restoreInfo.setRestorecount(1);
                                } else {
                                    //未超过一周，将次数添加1
                                    restoreInfo.setRestorecount(restoreInfo.getRestorecount() + 1);
                                }
                                // Writes the updated time and count back to
                                // ManualResotreInfo/<userID>.
                                restoreInfoRef.setValue(restoreInfo);
                            }
                        });
                    } else {
                        notifyUnityRestoreFailed(ERR_BEYOND_RESTORE_TIMES);
                    }

                } else {
                    //查询用户数据是否存在即可
                    DatabaseReference userDataRef = mUserRef.child(userID);
                    userDataRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() == null) {
                                notifyUnityRestoreFailed(ERR_USER_ID_NOT_FOUND);
                            } else {
                                doManualRestore(userID, new ManualRestoreListener() {
                                    @Override
                                    public void onManualRestoreCompleted(String uid) {
                                        ManualRestroeInfo newInfo = new ManualRestroeInfo();
                                        newInfo.setFirstrstoretime(System.currentTimeMillis());
                                        newInfo.setRestorecount(1);
                                        restoreInfoRef.setValue(newInfo);//保存到firebase
                                    }
                                });
                            }
                            // One-shot existence check, so the listener detaches after the first
                            // snapshot.
                            userDataRef.removeEventListener(this);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            notifyUnityRestoreFailed(ERR_UNKONWN);
                        }
                    });
                }
                // Detaches the outer listener after either branch; the nested user-data listener
                // removes itself.
                restoreInfoRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                notifyUnityRestoreFailed(ERR_UNKONWN);
            }
        });

    }

    /**
     * Wraps the code as JSON: ERR_USER_ID_NOT_FOUND becomes {"errorCode":"1"}. Nothing is sent
     * when no restore listener is set.
     */
    private void notifyUnityRestoreFailed(String err) {
        if (getRestoreListener() != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("errorCode", err);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // readFromUserRef reports failures with plain strings such as "no data in server", so
            // onRestoreFailed receives both JSON and plain text.
            getRestoreListener().onRestoreFailed(jsonObject.toString());
        }
    }

    /**
     * No sync listener is passed, so a manual restore sets bSynced but never calls onSyncFinished.
     */
    private void doManualRestore(String userID, ManualRestoreListener manualRestoreListener) {
        readFromUserRef(userID, null, null, restoreListener, manualRestoreListener);
    }

    public RestoreListener getRestoreListener() {
        return restoreListener;
    }
}
