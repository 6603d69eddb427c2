/*
 * Manages an icon banner: it reads a JSON config stored locally under "custom_icon_banner",
 * resolves each icon to a file in the app's files directory, and tells a registered callback when
 * every icon has a path. loadLocalConfig downloads the button image and each app icon on a shared
 * thread pool, and each result comes back through onSuccess, which records the path in iconPaths
 * by role or by app index. With no stored config it falls back to parseConfig, which maps each
 * icon URL to its hashed cache path without downloading. onIconClick sends an analytics event and
 * opens the chosen app's store page, falling back to a web page. A single process-wide instance is
 * shared through getInstance.
 */
package dalvelin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.common.android.InternalInterfaceManager;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.moregame.AppsBean;
import com.common.android.moregame.ImageLoadListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.MkSDK;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own ImageLoadListener, so every download started here reports back into onSuccess or
 * onFail.
 */
public class DalveLinManager implements ImageLoadListener {
    private String referrerParams = null;

    public DalveLinCallback getCallback() {
        return callback;
    }

    private int loadState = 2;

    protected static DalveLinManager instance;
    protected Context context;
    protected DalveLinConfig config = null;
    protected IconPaths iconPaths = new IconPaths();
    private File cacheDir = null;
    private final String pictureConfigName = "MOREGAME_PICTURE_CONFIG";
    private final String jsonSuffix = "json";
    private SharedPreferences prefs = null;
    private String cacheKey = null;
    private boolean loading = false;
    /**
     * Re-entry counter for loadConfigIfNeeded, so that only the outermost call parses the config.
     */
    private Integer loadDepth = 0;

    private DalveLinCallback callback;


    /**
     * An Activity is swapped for its application context because the singleton lives for the whole
     * process. The cache directory is the files directory of the SDK's application.
     */
    protected DalveLinManager(Context context) {
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        cacheDir = MkSDK.getInstance().getApplication().getApplicationContext().getFilesDir();
    }

    private String getCachePath(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl) || cacheDir == null) {
            return null;
        }
        if (!cacheDir.exists()) cacheDir.mkdirs();
        String imageName = MD5Util.encodeByMD5(imageUrl);
        String cachePath;
        int lastDotIndex = imageUrl.lastIndexOf('.');
        if (lastDotIndex != -1) {
            String extension = imageUrl.substring(lastDotIndex);
            String imageExt = getImageExtension(extension);
            cachePath = cacheDir.getAbsolutePath() + File.separator + imageName + imageExt;
        } else {
            cachePath = cacheDir.getAbsolutePath() + File.separator + imageName;
        }
        return cachePath;
    }


    /**
     * Ready means a button path plus one app path for each config entry; the default and secondary
     * images do not count. Paths are keyed by index, so a repeated callback for the same app
     * cannot inflate the count.
     */
    private boolean isAllIconsLoaded() {
        if (this.iconPaths == null) return false;
        return !TextUtils.isEmpty(iconPaths.btnImagePath)
                && this.iconPaths.appIconPaths != null
                && !this.iconPaths.appIconPaths.isEmpty()
                && iconPaths.appIconPaths.size() == config.apps.size();
    }

    private void notifyDownloadComplete() {
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TLog.d("DalveLin", "IconDowloaded 下载完成");
            }
        });
    }

    //get dalvelin config data from local file.
    public void loadLocalConfig() {

        String configStr = BaseInternalManager.getLocalValueFromFile("custom_icon_banner");
        if (!TextUtils.isEmpty(configStr)) {
            config = AppUtils.fromJson(configStr, DalveLinConfig.class);
            this.iconPaths = new IconPaths();

            // The button uses index -1 because onSuccess reads the index only for the "app" key.
            downloadIcon(context, config.btnImage, "btn_img", -1, this);

            int count = config.apps.size();
            for (int i = 0; i < count; ++i) {
                AppsBean app = config.apps.get(i);
                // Downloads run concurrently and may finish in any order; the index ties each path
                // to its position in config.apps.
                downloadIcon(context, app.icon, "app", i, this);
            }
        } else {
            this.loadConfigIfNeeded();
        }
    }

    public IconPaths getIconPaths() {
        return this.iconPaths;
    }

    /**
     * Called once for each failed download, so one load can produce several error callbacks.
     */
    @Override
    public void onFail(Exception e) {
        if (getCallback() != null) {
            getCallback().onConfigError(e.getMessage());
        }
    }

    /**
     * Synchronized because pool threads call this concurrently, and each call mutates the shared
     * iconPaths.
     */
    @Override
    public synchronized void onSuccess(String cacheKey, int index, File file) {
        String path = file.getAbsolutePath();
        if (cacheKey.equals("btn_img")) {
            this.iconPaths.btnImagePath = path;
        }

        if (cacheKey.equals("default_app_icon")) {
            this.iconPaths.defaultAppIconPath = path;
        }

        if (cacheKey.equals("secondary_btn_img")) {
            this.iconPaths.secondaryBtnImagePath = path;
        }

        if (cacheKey.equals("app")) {
            if (null == this.iconPaths.appIconPaths) {
                this.iconPaths.appIconPaths = new ConcurrentHashMap<Integer, String>();
            }
            this.iconPaths.appIconPaths.put(index, path);
        }

        // Checked after every success, so readiness fires when the last required icon arrives, and
        // fires again for any success that arrives after that.
        if (this.isAllIconsLoaded()) {
            this.notifyDownloadComplete();

            Gson gson = new GsonBuilder().create();
            TLog.i("DalveLin", "UPDATE LAST JSON = "
                    + gson.toJson(this.config));

            if (getCallback() != null) {
                getCallback().onConfigReady();
            }
        }
    }

    /**
     * Double-checked creation: the context matters only for the first call, and later callers'
     * contexts are ignored.
     */
    public static DalveLinManager getInstance(Context context) {
        if (null == instance) {
            synchronized (DalveLinManager.class) {
                if (null == instance) {
                    instance = new DalveLinManager(context);
                }
            }
        }
        return instance;
    }


    /**
     * An empty string leaves the current state untouched. Paths for http icons are predicted cache
     * paths whose files are not checked for existence, while other values are used as given.
     * Readiness is reported synchronously on the caller's thread.
     */
    private void parseConfig(String configStr) {
        if (TextUtils.isEmpty(configStr)) {
            return;
        }
        config = AppUtils.fromJson(configStr, DalveLinConfig.class);
        this.iconPaths = new IconPaths();
        this.loadState = 1;

        if (config.btnImage.startsWith("http")) {
            this.iconPaths.btnImagePath = this.getCachePath(config.btnImage);
        } else {
            this.iconPaths.btnImagePath = config.btnImage;
        }

        this.iconPaths.appIconPaths.clear();
        int count = config.apps.size();
        for (int i = 0; i < count; ++i) {
            AppsBean app = config.apps.get(i);
            if (app.icon.startsWith("http")) {
                String path = this.getCachePath(app.icon);
                this.iconPaths.appIconPaths.put(i, path);
            } else {
                this.iconPaths.appIconPaths.put(i, app.icon);
            }
        }
        if (this.isAllIconsLoaded()) {
            this.notifyDownloadComplete();

            if (getCallback() != null) {
                getCallback().onConfigReady();
            }
        }
    }

    public void setCallback(DalveLinCallback callback) {
        this.callback = callback;
    }

    //上报数据
    private void trackEvent(String eventType, AppsBean app) {
        HashMap<String, String> dataDict = new HashMap<>();

        //更多游戏上报阶段
        if ("icon_banner_impression".equals(eventType) ||
                "icon_banner_click".equals(eventType)) {
            dataDict.put("icon", app.icon_name);
            dataDict.put("store_id", app.bundle_id);

        } else if ("icon_banner_show".equals(eventType)) {
            //showlog上报阶段
        }
        AnalyticsManager.getInstance().sendEventByMap(eventType, dataDict);
    }

    /**
     * Synchronized blocks are reentrant, so a nested call on the same thread sees depth 1 and
     * returns without parsing again.
     */
    private void loadConfigIfNeeded() {
        synchronized (loadDepth) {
            if (loadDepth == 0) {
                loadDepth += 1;

                String dalveLinCache = BaseInternalManager.getLocalValueFromFile("custom_icon_banner");
                this.parseConfig(dalveLinCache);

                loadDepth -= 1;
            }
        }
    }

    /**
     * Prefix matching drops anything after the suffix, such as ".jpg?x=1" becoming ".jpg". An
     * unknown or empty suffix becomes "", which gives a file with no extension.
     */
    private String getImageExtension(String extension) {
        if (TextUtils.isEmpty(extension)) {
            return "";
        }
        extension = extension.toLowerCase();
        if (extension.startsWith(".png"))
            return ".png";
        if (extension.startsWith(".jpeg"))
            return ".jpeg";
        if (extension.startsWith(".jpg"))
            return ".jpg";
        if (extension.startsWith(".gif"))
            return ".gif";
        if (extension.startsWith(".bmp"))
            return ".bmp";

        return "";
    }

    /**
     * Runs on the pool thread. A cached file that passes the header check is reported without any
     * network access, while one that fails is deleted and fetched again. Glide's submit().get()
     * blocks the worker until Glide's own file is ready, and that file is then copied to the
     * hashed cache path.
     */
    private void downloadIcon(final Context context, final String url, final String key, final int index, final ImageLoadListener imageListener) {

        Runnable downloadTask = new Runnable() {
            @Override
            public void run() {
                //cache file use md5
                File file = new File(getCachePath(url));

                if (file.exists()) {
                    if (isImageFileValid(file.getAbsolutePath())) {
                        imageListener.onSuccess(key, index, file);
                        TLog.e("DalveLin", "file already exists:" + file.getAbsolutePath());
                        return;
                    } else {
                        TLog.e("DalveLin", "file is alreday existed,maybe not a picture or the suffix is wrong!!");
                        file.delete();
                    }
                }

                try {
                    //使用glide同步下载
                    File bitMapFile = Glide.with(context).asFile().load(url).submit().get();
                    boolean isSuccess = Utils.copyFile(bitMapFile, file);
                    if (isSuccess && null != imageListener) {
                        imageListener.onSuccess(key, index, file);
                        TLog.e("DalveLin", "download success:" + file.getAbsolutePath());
                    } else if (null != imageListener) {
                        imageListener.onFail(new IOException("copy failed: " + file.getAbsolutePath()));
                    }
                } catch (Exception e) {
                    if (null != imageListener) {
                        TLog.e("DalveLin", "download failed:" + e.getMessage());
                        imageListener.onFail(e);
                    }
                }

            }
        };

        BaseInternalManager.getInstance().getThreadPool().execute(downloadTask);
    }

    /**
     * The index must lie within config.apps; it is the wrapped index that the list adapter
     * reports.
     */
    public void onIconClick(int index) {
        //如果没有配置，则直接返回

        if (null == config || null == config.apps
                || config.apps.isEmpty()) return;
        AppsBean appbean = config.apps.get(index);
        /**
         * 点击Icon后，统计数据上报
         */
        trackEvent("icon_banner_click", appbean);

        //打开GooglePlay中的对应的Icon LINK
        referrerParams = "&referrer=" +
                "utm_source%3Diconbanner%26" +
                "utm_medium%3D" + context.getPackageName() + "%26" +
                "utm_campaign%3D" + appbean.icon_name;
        TLog.d("DalveLin", "More game ext = " + referrerParams);

        if (TextUtils.isEmpty(appbean.icon_name)) {
            Log.e("DalveLin", "icon index = " + index + " icon_name is null");
        }

        String url = "market://details?id=" + appbean.bundle_id + referrerParams;
        TLog.d("DalveLin", "Clicked TO Martket, url = " + url);
        /**尝试打开google play**/
        final Intent intent = new Intent(
                Intent.ACTION_VIEW, Uri.parse(url));
        final PackageManager pm = context.getPackageManager();
        // Of all the activities that can view a market URL, only the one from the store app's
        // package is targeted, through an explicit component. The first match wins.
        List<ResolveInfo> listApp = pm.queryIntentActivities(intent, 0);
        Boolean openInGP = false;
        for (ResolveInfo info : listApp) {
            if (info.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {
                ActivityInfo activity = info.activityInfo;
                //打开GP成功
                openInGP = true;
                ComponentName name = new ComponentName(
                        activity.applicationInfo.packageName, activity.name);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(name);
                // The ignore-resume flag is set before leaving the app for the store.
                CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
                context.startActivity(intent);

                break;
            }
        }
        //没有找到GOOGLE PLAY，直接打开浏览器
        if (openInGP == false) {
            url = "https://play.google.com/store/apps/details?id=" + appbean.bundle_id + referrerParams;
            TLog.d("DalveLin", "Clicked TO Browser, url = " + url);
            InternalInterfaceManager.getInstance().openUrlInAPP(url);
        }
    }


    /**
     * 读取图片文件头，判断文件类型是否与文件后缀一致
     */
    public static boolean isImageFileValid(String filePath) {
        File file = new File(filePath);
        try {
            FileInputStream is = new FileInputStream(file);
            // 获取文件头
            String type = detectImageType(is);
            if (type != null && !type.equals("unknown")) {
                return filePath.endsWith(type) || (type.equals("jpg") && filePath.endsWith(".jpeg"));
            }
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 将字节数组转化成16进制形式的字符串
     */
    public static String bytes2Hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        if (b == null || b.length <= 0) {
            return null;
        }
        for (byte aB : b) {
            int v = aB & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }

    /**
     * 将文件头转换成16进制字符串
     *
     * 支持的图片类型（如需更多，自己进行添加）
     * JPEG (JPG)，文件头：FFD8FF
     * PNG (PNG)，文件头：89504E47
     * GIF (GIF)，文件头：47494638
     * Windows Bitmap (BMP)，文件头：424D
     *
     * @return 图片类型
     */
    public static String detectImageType(FileInputStream in) {
        String suffix;
        byte[] in_b = new byte[4];
        try {
            in.read(in_b, 0, in_b.length);
            String typeCode = bytes2Hex(in_b).toUpperCase();
            if (typeCode.contains("FFD8FF")) {
                suffix = "jpg";
            } else if (typeCode.contains("89504E47")) {
                suffix = "png";
            } else if (typeCode.contains("47494638")) {
                suffix = "gif";
            } else if (typeCode.contains("424D")) {
                suffix = "bmp";
            } else {
                suffix = "unknown";
            }
            return suffix;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "unknown";
    }

    /**
     * The next getInstance builds a fresh manager, without the config, the paths or the callback.
     */
    public static void clearInstance() {
        instance = null;
    }


    /**
     * onConfigReady may arrive on a pool thread (through onSuccess) or on the caller's thread
     * (through parseConfig). onConfigError receives the exception message, which may be null.
     */
    public interface DalveLinCallback {
        void onConfigReady();

        void onConfigError(String msg);
    }
}
