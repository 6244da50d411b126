/*
 * Filters messages by a level fetched from the server, then writes those that pass to logcat and
 * uploads them.
 */
package app.antenna;

import android.util.Log;

import com.cyrovik.sdk.out.data.Constant;

public final class DebugLogger {

    public static DebugLogger instance;

    public int minLevel;

    public static DebugLogger getInstance() {
        if (instance == null) {
            instance = new DebugLogger();
        }
        return instance;
    }

    public DebugLogger() {
    }

    public void fetchLogLevel(String appId) {
        ApiClient.checkAppUploadRun(appId)
                .subscribe(level -> minLevel = level, error -> Log.d(Constant.TAG, "获取日志级别失败"));
    }

    /**
     * Only levels at or below minLevel pass. minLevel is 0 until fetchLogLevel succeeds. With
     * minLevel 3, levels 1 and 3 pass and level 5 is dropped.
     */
    public void log(int logLevel, String logMsg) {
        if (minLevel < logLevel) {
            return;
        }

        Log.d("ES_DEBUG", " msg:" + logMsg);
        ApiClient.uploadAppLog("level: " + logLevel + "--> " + logMsg);
    }
}
