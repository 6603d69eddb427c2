/*
 * Reads real-name verification settings from the app's own manifest meta-data, using the
 * application context held by CustomActivityManager. Both methods repeat the same package lookup
 * and differ only in the key read and its type.
 */
package app.realname;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.common.android.utils.CustomActivityManager;

/**
 * Desc     : 实名认证配置读取类
 */
public class RealNameConfig {
    /**
     * 从AndroidManifest.xml填写的meta-data字段中获取APPcode
     */
    public static String getAppCode(){
        try {
            Context context = CustomActivityManager.getInstance().getApplicationContext();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The key must match the manifest meta-data entry exactly; if the key is absent,
            // getString yields null rather than an empty string.
            return appInfo.metaData.getString("RealNameVerifyAppCode");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package lookup throws NameNotFoundException, so callers get an
        // empty string in that case.
        return "";
    }

    /**
     * 从AndroidManifest.xml填写的meta-data字段中判断是否使用沙箱
     */
    public static boolean isSandbox(){
        try {
            Context context = CustomActivityManager.getInstance().getApplicationContext();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // getBoolean returns false when the key is absent, so an unset entry means no sandbox.
            return appInfo.metaData.getBoolean("RealNameVerifySandbox");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

}
