package com.common.android.moregame;

/** One promoted app of a config's "apps" list (Gson item). */
public class AppsBean {
    /** Icon URL, or a local path. */
    public String icon;
    public String icon_name;
    /** Store id of the app. */
    public String bundle_id;
}
