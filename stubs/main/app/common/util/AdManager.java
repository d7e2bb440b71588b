package app.common.util;

import android.app.Activity;

/**
 * Stand-in for the ad and update service, which can't be had here. It shows no ad and reports no
 * event. Whoever plays the service calls adListener.onAdEvent(1, "") (event 1: a newer version,
 * see AppInfo.upgradeFlag).
 */
public class AdManager {
    public interface AdListener {
        void onAdEvent(int event, String tag);
    }

    public static AdListener adListener;

    public void showAd(Activity activity) {
    }
}
