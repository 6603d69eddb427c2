package com.common.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.BaseInternalManager;
import com.common.android.datasync.DataBackupHelper;
import com.common.android.datasync.DataBackupSyncListener;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.NetworkUtil;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.TLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** What the SDK's parts ask of the app: installed apps, URLs, cached keys. */
public class InternalInterfaceManager {
    private static final String TAG = "InternalInterfaceManager";
    private static InternalInterfaceManager instance;

    public static synchronized InternalInterfaceManager getInstance() {
        if (null == instance) {
            instance = new InternalInterfaceManager();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    /** Removes a key from prefs "Local" (saveLocalValueToSP keeps no empty value). */
    public static void cleanLocalValuce(String key) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (null != context) {
            context.getSharedPreferences("Local", Context.MODE_PRIVATE).edit().remove(key).apply();
        }
    }

    public boolean checkAppInstalled(String packageName) {
        try {
            CustomActivityManager.getInstance().getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the URL in a browser, from the top Activity when there is one. */
    public void openUrlInAPP(String url) {
        Context context = CustomActivityManager.getInstance().getTopActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (null == context) {
            context = CustomActivityManager.getInstance().getApplicationContext();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            TLog.e(TAG, "openUrlInAPP: " + e.getMessage());
        }
    }

    /** The cached "common_key" remote config. */
    public String getCommonKeyValue() {
        return BaseInternalManager.getLocalValueFromFile("common_key");
    }

    // ---- what MkSDK asks of it ----

    /** MkSDK keeps a field of this type; nothing on Android listens to the network status. */
    public interface NetworkCheckListener {
    }

    /** An Android (native) app's side of the cloud save: the user data once synced. */
    public interface UserDataSyncListener {
        void onUserDataSynced(String userData);
    }

    private boolean allowedUserDataSync = false;
    private boolean networkIsReady = false;
    private UnityMessageListener unityMessageListener;
    private UserDataSyncListener dataSyncListener;

    public boolean isAllowedUserDataSync() {
        return allowedUserDataSync;
    }

    public void setAllowedUserDataSync(boolean allowed) {
        allowedUserDataSync = allowed;
    }

    /** The switch is read by NetworkUtil, which runs the check. */
    public void setAllowedToCheckNetwork(boolean allowed) {
        NetworkUtil.getInstance().setAllowedToCheckNetwork(allowed);
    }

    /** The app's versionName. */
    public String getAppCurrentVersion() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TLog.e(TAG, "getAppCurrentVersion: " + e.getMessage());
        }
        return null;
    }

    /** A build for a China store, i.e. for any store other than Google Play. */
    public boolean isCN() {
        return !"gp".equals(getAppStoreName());
    }

    public String getAppStoreName() {
        return PlatformCode.getAppStoreName(CustomActivityManager.getInstance().getApplicationContext());
    }

    public void setNetworkIsReady(boolean ready) {
        networkIsReady = ready;
    }

    public boolean isNetworkIsReady() {
        return networkIsReady;
    }

    public void setUnityMessageListener(UnityMessageListener listener) {
        unityMessageListener = listener;
    }

    public void setDataSyncListener(UserDataSyncListener listener) {
        dataSyncListener = listener;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        TLog.d(TAG, "handleActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
    }

    /** The privacy consent a China store asks for: disagree and agree, on the top Activity. */
    public void showPrivacyDialog(final View.OnClickListener onDisagree, final View.OnClickListener onAgree) {
        new AlertDialog.Builder(CustomActivityManager.getInstance().getTopActivity())
                .setTitle(R.string.privacy_dlg_title)
                .setMessage(R.string.privacy_dlg_message)
                .setCancelable(false)
                .setNegativeButton(R.string.privacy_dlg_disagree,
                        (dialog, which) -> onDisagree.onClick(((AlertDialog) dialog).getButton(which)))
                .setPositiveButton(R.string.privacy_dlg_agree,
                        (dialog, which) -> onAgree.onClick(((AlertDialog) dialog).getButton(which)))
                .show();
    }

    /** Writes the app's launcher icon to files/app_icon.png, for the game engine's own screens. */
    public void saveAppIcon() {
        final Context context = CustomActivityManager.getInstance().getApplicationContext();
        BaseInternalManager.getInstance().getThreadPool().execute(() -> {
            Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "app_icon.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                TLog.e(TAG, "saveAppIcon: " + e.getMessage());
            }
        });
    }

    // ---- cloud save and the game engine, for MkSDK ----

    private static final String UNITY_GAME_OBJECT = "MkSDK";

    /** cocos2d-x: the engine's native side of the network status and the synced user data. */
    public native void nativeOnNetworkStatus(boolean isConnected);

    public native void nativeOnDataSync(String userData);

    /** The cloud save runs on the Firebase back end the anonymous sign-in (AuthHelper) signs in to. */
    public void setDataBackupSyncListener(DataBackupSyncListener listener) {
        DataBackupHelper.getInstance().setSyncListener(listener);
    }

    public void userDataSync() {
        DataBackupHelper.getInstance().dataSync();
    }

    public String getUserData() {
        return DataBackupHelper.getInstance().getContentValues();
    }

    public boolean isUserDataSynced() {
        return DataBackupHelper.getInstance().isSynced();
    }

    /** Tells the game engine the network status: Unity, cocos2d-x; a native Android app has no listener for it. */
    public void notifyNetworkStatus(boolean isConnected) {
        TLog.d(TAG, "notifyNetworkStatus: " + isConnected);
        if (AppPlateform.isUnity3D()) {
            if (unityMessageListener != null) {
                unityMessageListener.sendMessage(UNITY_GAME_OBJECT, "OnNetworkStatus", String.valueOf(isConnected));
            }
        } else if (AppPlateform.isCocos2dx()) {
            nativeOnNetworkStatus(isConnected);
        }
    }

    /** Hands the synced user data to the game engine, or to the native Android app's UserDataSyncListener. */
    public void notifyDataSync(String userData) {
        TLog.d(TAG, "notifyDataSync: " + userData);
        if (AppPlateform.isUnity3D()) {
            if (unityMessageListener != null) {
                unityMessageListener.sendMessage(UNITY_GAME_OBJECT, "OnDataSync", userData);
            }
        } else if (AppPlateform.isCocos2dx()) {
            nativeOnDataSync(userData);
        } else if (dataSyncListener != null) {
            dataSyncListener.onUserDataSynced(userData);
        }
    }
}
