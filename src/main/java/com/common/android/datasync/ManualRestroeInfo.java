/*
 * Tracks manual restores by the time of the first one and a running count, and canRestore decides
 * whether another is allowed. Callers update both values through the setters.
 */
package com.common.android.datasync;

import java.io.Serializable;

public class ManualRestroeInfo implements Serializable {
    private long firstrstoretime;//首次恢复时间
    private int restorecount;//恢复次数

    public ManualRestroeInfo(long firstrstoretime, int restorecount) {
        this.firstrstoretime = firstrstoretime;
        this.restorecount = restorecount;
    }


    public ManualRestroeInfo() {
        // A first time of -1 makes overOneWeek true, so a fresh record permits restoring.
        firstrstoretime = -1;
        restorecount = 0;
    }

    public boolean canRestore() {
        if (overOneWeek()) {//判断时间是否已超过一周
            return true;
        }
        // Within a week of the first restore, only counts 0, 1 and 2 pass.
        return getRestorecount() < 3;
    }

    public long getFirstrstoretime() {
        return firstrstoretime;
    }

    public int getRestorecount() {
        return restorecount;
    }

    public boolean overOneWeek() {
        // The week is 604,800,000 ms, which still fits in an int.
        return System.currentTimeMillis() - getFirstrstoretime() > 7 * 24 * 60 * 60 * 1000;
    }

    public void setFirstrstoretime(long firstrstoretime) {
        this.firstrstoretime = firstrstoretime;
    }

    public void setRestorecount(int restorecount) {
        this.restorecount = restorecount;
    }
}
