/*
 * Tracks whether any activity of the app is started and locks the app again when it returns from
 * the background after more than five minutes away. onActivityStarted and onActivityStopped raise
 * and lower a shared count under this object's lock, and each stop records the time.
 * onActivityResumed uses the last resumed activity and that count to detect a return from the
 * background, then goes through startLockScreen, lockScreen and unlockTimeout to demand a new
 * login. Starts and stops also ask the application to check for a config reload.
 */
package com.mivenex.Activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsField;

public class AppForeBackStatusCallback implements Application.ActivityLifecycleCallbacks {
    static final String Tag = "AppForeBackStatus";
    /**
     * 1000 * 300 ms = 300,000 ms, which is five minutes; the time since the last stop must exceed
     * this before a lock.
     */
    private static final long MAX_UNLOCK_DURATION = 1000 * 300;
    private Activity lastVisibleActivity;
    private int activityCount = 0;
    /**
     * Set by setForceground so that the next onActivityStarted takes over the forced count of 1
     * instead of raising it to 2.
     */
    private boolean forcedForeground = false;
    private long lastTime;

    public boolean isBackground() {
        return 0 == activityCount;
    }

    /**
     * Lifts the count from 0 to 1 so that isBackground reports foreground before any activity has
     * started; it does nothing if the count is already nonzero.
     */
    synchronized public void setForceground() {
        if (0 == activityCount) {
            activityCount = 1;
            forcedForeground = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    synchronized public void onActivityStarted(Activity activity) {
        if (forcedForeground) {
            // The forced count of 1 now stands for this started activity.
            forcedForeground = false;
        } else {
            ++activityCount;
        }
        MyApplication.chkReloadConfig();
        ConnTcpStatus.checkThread();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Returning to the same activity after the app was in the background
        if (null != lastVisibleActivity && lastVisibleActivity == activity) {
            // A count of 1 means the resumed activity is the only started one. For example, going
            // home drops the count to 0 and coming back raises it to 1, with the same activity
            // resumed.
            if (1 == activityCount) {
                startLockScreen(activity);
            }
        }
        Log.e(Tag, "onActivityResumed" + activityCount);
        lastVisibleActivity = activity;
    }

    private void startLockScreen(Activity activity) {
        if (lockScreen(activity)) {
            // Any lockapp setting other than "0" also sets login2 to -1 before the top activity
            // checks the login.
            if (!MyApplication.gsAppCfg().get("application.sys.lockapp").equals("0")) {
                UtilsField.setLogin2(-1);
            }
            ConfigActivity.topActivity().checkLogin(true);
        }
    }

    private boolean lockScreen(Activity activity) {
        if (unlockTimeout()) {
            // The login flag is set to 1 whenever the timeout has passed, whatever otherCondition
            // returns.
            UtilsField.setLogin(1);
            if (otherCondition()) {
                return true;
            }
        }
        return false;
    }

    private boolean unlockTimeout() {
        return (System.currentTimeMillis() - lastTime) > MAX_UNLOCK_DURATION;
    }

    private boolean otherCondition() {                                                                          // TODO:做其他判断
        return true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    synchronized public void onActivityStopped(Activity activity) {
        --activityCount;
        // unlockTimeout measures the idle gap from this time.
        lastTime = System.currentTimeMillis();
        MyApplication.chkReloadConfig();
        Log.e(Tag, "onActivityResumed" + activityCount);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

}
