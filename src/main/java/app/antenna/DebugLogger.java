/*
 * Filters messages by a level fetched from the server, then writes those that pass to logcat and
 * uploads them.
 */
package app.antenna;

import android.util.Log;

import com.cyrovik.sdk.out.data.Constant;

public final class DebugLogger {

    public static DebugLogger instance;

    public int maxLevel;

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
                .subscribe(level -> maxLevel = level, error -> Log.d(Constant.TAG, "获取日志级别失败"));
    }

    /**
     * Only levels at or below maxLevel pass. maxLevel is 0 until fetchLogLevel succeeds. With
     * maxLevel 3, levels 1 and 3 pass and level 5 is dropped.
     */
    public void log(int logLevel, String logMsg) {
        if (maxLevel < logLevel) {
            return;
        }

        Log.d("ES_DEBUG", " msg:" + logMsg);
        ApiClient.uploadAppLog("level: " + logLevel + "--> " + logMsg);
    }
}
