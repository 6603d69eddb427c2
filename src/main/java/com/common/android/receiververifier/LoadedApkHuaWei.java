/*
 * Runs only on devices whose manufacturer is huawei. It follows Application.mLoadedApk, then its
 * mReceiverResource, then mWhiteList, and appends the app's package name. A List white list is
 * appended in place. A String array is copied one slot longer and written back through the field,
 * and any other type is left alone. Any reflection failure, including a field missing on another
 * ROM version, is logged and ignored.
 */
package com.common.android.receiververifier;

import android.app.Application;
import android.os.Build;

import com.common.android.utils.TLog;

import java.lang.reflect.Field;
import java.util.List;

/**
 * EMUI counts the broadcast receivers an app registers and throws "Register too many Broadcast Receivers" past its
 * limit, unless the package is on the white list of its LoadedApk's ReceiverResource: this puts it there.
 */
public class LoadedApkHuaWei {
    private static final String TAG = "LoadedApkHuaWei";

    @SuppressWarnings("unchecked")
    public static void hookHuaWeiVerifier(Application application) {
        if (!"huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            return;
        }
        try {
            Object loadedApk = field(Application.class, "mLoadedApk").get(application);
            Object receiverResource = field(loadedApk.getClass(), "mReceiverResource").get(loadedApk);
            Field whiteListField = field(receiverResource.getClass(), "mWhiteList");
            Object whiteList = whiteListField.get(receiverResource);
            String packageName = application.getPackageName();
            if (whiteList instanceof List) {
                ((List<String>) whiteList).add(packageName);
            } else if (whiteList instanceof String[]) {
                String[] old = (String[]) whiteList;
                String[] list = new String[old.length + 1];
                System.arraycopy(old, 0, list, 0, old.length);
                list[old.length] = packageName;
                whiteListField.set(receiverResource, list);
            }
        } catch (Throwable e) {
            TLog.w(TAG, "hookHuaWeiVerifier: " + e);
        }
    }

    /**
     * Looks only at fields declared on the given class itself, not inherited ones, and makes them
     * accessible.
     */
    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
