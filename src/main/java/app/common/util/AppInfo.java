/*
 * Plain static fields for version, ad and upgrade state, read and written by other classes;
 * nothing here computes them.
 */
package app.common.util;

/**
 * What the app knows of itself and of its newest version.
 */
public class AppInfo {
    public static String versionName = "";
    public static boolean adsEnabled = true;
    // "Y" when a newer version exists
    public static String upgradeFlag = "";
    public static boolean upgraded = false;
    public static String upgradeMessage = "";
}
