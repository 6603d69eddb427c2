/*
 * Gson-mapped configuration that reads the main button image from "btn_img" and app entries from
 * "apps".
 */
package dalvelin;

import com.common.android.moregame.AppsBean;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DalveLinConfig {

    /**
     * 主按钮图片
     */
    @SerializedName("btn_img")
    public String btnImage;

    /**
     * Starts as an empty list when constructed.
     */
    @SerializedName("apps")
    public List<AppsBean> apps = new ArrayList<AppsBean>();

}
