/*
 * Tests PreviousExit.reason against exit records added to Robolectric's ActivityManager shadow,
 * asking each time about one pid over the fixed window 100 to 200. A crash or native crash is
 * expected to give "os_crash" and an ANR "anr". Any other reason, or a pid that has no record in
 * the window, gives "".
 */
package com.dorrorio.platform;

import static android.app.ApplicationExitInfo.REASON_ANR;
import static android.app.ApplicationExitInfo.REASON_CRASH;
import static android.app.ApplicationExitInfo.REASON_CRASH_NATIVE;
import static android.app.ApplicationExitInfo.REASON_LOW_MEMORY;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class PreviousExitTest {
  private final Context context = RuntimeEnvironment.getApplication();

  // The OS lists the newest record first, as the shadow does with the last one added.
  private void exit(int pid, int reason, long timestamp) {
    shadowOf(context.getSystemService(ActivityManager.class)).addApplicationExitInfo(
        ApplicationExitInfoBuilder.newBuilder().setPid(pid).setReason(reason).setTimestamp(timestamp).build());
  }

  private String reason(int pid) {
    // Every test uses the same window, 100 to 200, which
    // boundsAreInclusiveAndOutsideRecordsSkipped shows includes both ends.
    return PreviousExit.reason(context, 100, 200, pid);
  }

  @Test
  public void crashInWindowIsOsCrash() {
    exit(42, REASON_CRASH, 150);
    assertEquals("os_crash", reason(42));
  }

  @Test
  public void nativeCrashAnrAndOtherReasons() {
    exit(1, REASON_CRASH_NATIVE, 150);
    exit(2, REASON_ANR, 150);
    exit(3, REASON_LOW_MEMORY, 150);
    assertEquals("os_crash", reason(1));
    assertEquals("anr", reason(2));
    assertEquals("", reason(3));
  }

  @Test
  public void boundsAreInclusiveAndOutsideRecordsSkipped() {
    exit(1, REASON_ANR, 100);
    // This crash at 99 is added after the ANR, so it is listed first. Getting "anr" shows that an
    // out-of-window record is skipped rather than ending the search. The same holds for pid 2,
    // whose crash at 201 precedes its ANR at 200.
    exit(1, REASON_CRASH, 99);
    exit(2, REASON_ANR, 200);
    exit(2, REASON_CRASH, 201);
    assertEquals("anr", reason(1));
    assertEquals("anr", reason(2));
  }

  @Test
  public void onlyThePositivePidsRecordsAreRead() {
    exit(1, REASON_CRASH, 150);
    assertEquals("", reason(2));
    // Pid 0 gets "" even though records exist, as the test name says only positive pids are looked
    // up.
    assertEquals("", reason(0));
  }
}
