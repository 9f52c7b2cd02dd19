/*
 * Reports why an earlier process of this app ended, looking only at the given pid's exit records
 * whose timestamp falls inside the startedAt to endedAt window.
 */
package com.dorrorio.platform;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.util.List;

public final class PreviousExit {
  private PreviousExit() {}

  public static String reason(Context context, long startedAt, long endedAt, int pid) {
    // Exit history is only queried from API level R on, so older devices and non-positive pids
    // always report the empty string.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || pid <= 0) return "";
    ActivityManager activityManager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager == null) return "";
    List<ApplicationExitInfo> exits =
        activityManager.getHistoricalProcessExitReasons(context.getPackageName(), pid, 8);
    for (ApplicationExitInfo exit : exits) {
      // Both bounds are inclusive; records outside the window are skipped, not treated as a miss.
      if (exit.getTimestamp() < startedAt || exit.getTimestamp() > endedAt) continue;
      if (exit.getReason() == ApplicationExitInfo.REASON_CRASH
          || exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
        return "os_crash";
      }
      // The first in-window crash or ANR decides the result; other reasons fall through to the
      // empty string.
      if (exit.getReason() == ApplicationExitInfo.REASON_ANR) return "anr";
    }
    return "";
  }
}
