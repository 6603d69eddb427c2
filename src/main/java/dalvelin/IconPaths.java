/*
 * Holds file paths for the main, secondary and default images, plus app icon paths in a
 * thread-safe map keyed by integer.
 */
package dalvelin;

import java.util.concurrent.ConcurrentHashMap;

public class IconPaths {

    public String btnImagePath;
    public ConcurrentHashMap<Integer, String> appIconPaths = new ConcurrentHashMap<Integer, String>();

    //默认应用图标
    public String defaultAppIconPath;
    //次级 main button
    public String secondaryBtnImagePath;
}
