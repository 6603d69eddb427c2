/*
 * Shares image or video bytes with a target app chosen by a numeric app code. A share first maps
 * the code to a package and checks that the package has a launch intent. It then writes the bytes
 * to a timestamped file under external storage's /share directory and starts an ACTION_SEND intent
 * limited to that package. If any step fails, the attempt returns false and the public method
 * posts an AppMissingDialog on the UI thread. One instance is kept, bound to the last activity
 * passed in.
 */
package share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.common.android.utils.TLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareHelper
{

    /**
     * Package-private so the dialog and MarketClickListener can start activities through it.
     */
    Activity activity;

    private ShareHelper(Activity activity)
    {
        if (activity == null)
        {
            throw new IllegalArgumentException("Share initalization needs activity.");
        }
        this.activity = activity;
    }

    /**
     * Returns true only once startActivityForResult accepts the intent; an unmapped app code, such
     * as 2, returns false before touching storage.
     */
    private boolean tryShareImage(int appCode, byte[] image, String weiboText, String shareSubject)
    {
        String appPackage = getAppPackage(appCode);
        if (appPackage == null)
        {
            return false;
        }
        PackageManager packageManager = activity.getPackageManager();
        // A null launch intent is taken to mean the app is not installed.
        if (packageManager.getLaunchIntentForPackage(appPackage) == null)
        {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        File fileToShare = saveMediaFile("/share", "jpg", image);
        if (fileToShare != null)
        {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileToShare));
            intent.putExtra(Intent.EXTRA_TEXT, weiboText);
            if (appCode == 4)
            {
                intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            }
            intent.setPackage(getAppPackage(appCode));
            try
            {
                // Request code 161 lets the activity's onActivityResult tell this share's result
                // apart.
                activity.startActivityForResult(intent, 161);
                return true;
            } catch (ActivityNotFoundException ex)
            {
                TLog.e("Share", "Activtiy not found, appCode = " + appCode);
            }

        }
        return false;
    }

    private boolean tryShareVideo(int appCode, byte[] video, String weiboText, String shareSubject)
    {
        String appPackage = getAppPackage(appCode);
        if (appPackage == null)
        {
            return false;
        }
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager.getLaunchIntentForPackage(appPackage) == null)
        {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        File fileToShare = saveMediaFile("/share", "mp4", video);
        if (fileToShare != null)
        {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileToShare));
            intent.putExtra(Intent.EXTRA_TEXT, weiboText);
            if (appCode == 4)
            {
                intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            }
            intent.setPackage(getAppPackage(appCode));
            try
            {
                activity.startActivityForResult(intent, 161);
                return true;
            } catch (ActivityNotFoundException ex)
            {
                TLog.e("Share", "Activtiy not found, appCode = " + appCode);
            }

        }
        return false;
    }

    public void shareVideo(int appCode, byte[] video, String weiboText, String shareSubject)
    {
        // Any false result leads to the download dialog, including a failed file save when the app
        // is present.
        if (!tryShareVideo(appCode, video, weiboText, shareSubject))
        {
            showDownloadDialog(appCode);
        }
    }

    private static ShareHelper instance;

    public static ShareHelper getInstance(Activity activity)
    {
        // Passing a different activity builds a new instance, so later shares target that
        // activity.
        if (instance == null || instance.activity != activity)
        {
            instance = new ShareHelper(activity);
        }
        return instance;
    }

    private void showDownloadDialog(int appCode)
    {
        // AppMissingDialog is passed as a Runnable, so a share called off the UI thread can still
        // show it.
        activity.runOnUiThread(new AppMissingDialog(this, appCode));
    }

    public void shareImage(int appCode, byte[] image, String weiboText, String shareSubject)
    {
        if (!tryShareImage(appCode, image, weiboText, shareSubject))
        {
            showDownloadDialog(appCode);
        }
    }

    /**
     * 将待分享的内容保存到外部存储
     *
     * @param subdir    存储根目录下的子目录
     * @param ext       文件后缀
     * @param fileBytes 文件内容
     * @return 共享文件
     */
    private File saveMediaFile(String subdir, String ext, byte[] fileBytes)
    {
        BufferedOutputStream outputStream = null;
        File mediaFile = null;
        try
        {
            File file = Environment.getExternalStorageDirectory();//获取手机存储根目录
            File desDir = new File(file.getAbsolutePath() + subdir);//新建一下路径用的文件对象
            if (!desDir.exists())
            {
                // The mkdirs result is not checked; if the directory is still missing, the stream
                // constructor throws and the method returns null.
                desDir.mkdirs();
            }
            // The name has one-second resolution, so two saves with the same extension within one
            // second write to the same file.
            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");//获取时间戳
            String filename = timeStampFormat.format(new Date());
            filename += "." + ext;
            mediaFile = new File(desDir, filename);
            FileOutputStream os = new FileOutputStream(mediaFile);
            outputStream = new BufferedOutputStream(os);//新建io流，准备向外面输出文件内容
            outputStream.write(fileBytes);
        } catch (Exception e)
        {
            e.printStackTrace();
            // Null tells both try methods to give up and return false.
            mediaFile = null;
        } finally
        {
            try
            {
                // Flush and close run in finally so the stream is released on both paths;
                // exceptions here are dropped and do not change the returned file.
                if (outputStream != null)
                {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (Exception ex)
            {
                //do nothing
            }
        }
        return mediaFile;
    }

    /**
     * Code 1 maps to one package, and codes 3 and 5 share another; any other code yields null,
     * which the try methods treat as failure.
     */
    String getAppPackage(int appCode)
    {
        String appPackage = null;
        switch (appCode)
        {
            case 1:
                appPackage = "com.instagram.android";
                break;
            case 3:
            case 5:
                appPackage = "com.pinterest";
                break;
        }
        return appPackage;
    }
}
