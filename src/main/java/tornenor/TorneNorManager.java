/*
 * Freezes user input on one activity at a time by laying a clickable, full-size mask view over its
 * content view, and removes it again. The masked activity is the shared state: showMask on a new
 * activity first hides the previous mask, and hideMask clears it. One lazily created instance
 * serves all callers until release drops it.
 */
package tornenor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.common.android.R;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TorneNorManager
{

    private static TorneNorManager instance;
    /**
     * Activity currently showing the mask; null means none, and both showMask and hideMask check
     * it.
     */
    private Activity activity;
    private List<Activity> activities = new ArrayList<Activity>();

    private PopupWindow popupWindow;

    private boolean locked = false;
    private int layoutRes = -1;

    private Map<Integer, PopupWindow> popupWindows = new HashMap<Integer, PopupWindow>();

    private TorneNorManager()
    {
    }

    /**
     * 释放单例及其持有的对象
     */
    public static void release()
    {
        // Each step checks instance for null, so release does no harm before getInstance or when
        // called twice.
        if (instance != null && instance.activities != null)
        {
            instance.activities.clear();
            instance.activities = null;
        }
        if (instance != null && instance.popupWindows != null)
        {
            instance.popupWindows.clear();
            instance.popupWindows = null;
        }
        if (instance != null)
        {
            instance.popupWindow = null;
            instance.activity = null;
        }
        instance = null;
    }

    public static TorneNorManager getInstance()
    {
        if (instance == null)
        {
            synchronized (TorneNorManager.class)
            {
                if (instance == null)
                {
                    instance = new TorneNorManager();
                }
            }

        }
        return instance;
    }

    /**
     * 立即冻结用户操作
     */
    public synchronized void showMask(Activity act, int layoutRes, int patchFlag)
    {
        // Calling showMask again on the activity that is already masked returns early.
        if (activity != null && activity == act)
        {
            TLog.d("TorneNor", "Mask is showing maybe! ");
            return;
        }
        if (activity != null)
        {
            hideMask();
        }
        activity = act;
        // -1000 and -999 select the two built-in mask layouts; any other value is used directly as
        // a layout resource id.
        if (layoutRes == -1000)
        {
            this.layoutRes = R.layout.layout_lock_mask_default1;
        } else if (layoutRes == -999)
        {
            this.layoutRes = R.layout.layout_lock_mask_default2;
        } else
        {
            this.layoutRes = layoutRes;
        }
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        View maskView = null;
        if (contentView != null)
        {
            // An existing screen_mask view is detached and re-added so it sits above views added
            // since; hideMask finds the mask only by that id, so a custom layout's root needs it.
            maskView = contentView.findViewById(R.id.screen_mask);
            if (maskView != null)
            {
                contentView.removeView(maskView);
            } else
            {
                maskView = LayoutInflater.from(act).inflate(this.layoutRes, contentView, false);
            }
            // Clickable so the mask takes touches instead of letting them reach the views beneath.
            maskView.setClickable(true);
            contentView.addView(maskView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * 立即解除按键冻结
     */
    public synchronized void hideMask()
    {
        if (activity == null)
        {
            return;
        }
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        View maskView = null;
        if (contentView != null)
        {
            maskView = contentView.findViewById(R.id.screen_mask);
            if (maskView != null)
            {
                contentView.removeView(maskView);
            }
        }
        // Cleared even when no content view or mask was found, so the next showMask starts afresh.
        activity = null;
    }

}
