/*
 * Checks SensitiveClipboard.copy against a Robolectric activity's clipboard. A copy replaces any
 * earlier clip with a single plain-text item labelled "DORRORIO export" and marked sensitive. A
 * null activity or null text returns false and leaves the existing clip untouched.
 */
package com.dorrorio.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensitiveClipboardTest {
  /**
   * JUnit makes a new instance for each test method, so every test starts with a fresh activity.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  private ClipData primaryClip() {
    return activity.getSystemService(ClipboardManager.class).getPrimaryClip();
  }

  @Test
  public void copyReplacesClipWithSensitivePlainText() {
    assertTrue(SensitiveClipboard.copy(activity, "first"));
    assertTrue(SensitiveClipboard.copy(activity, "export code"));
    ClipData clip = primaryClip();
    // After two copies only one item remains, so the second copy replaced the clip instead of
    // adding to it.
    assertEquals(1, clip.getItemCount());
    assertEquals("export code", clip.getItemAt(0).getText());
    assertEquals("DORRORIO export", clip.getDescription().getLabel());
    assertTrue(clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN));
    assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
  }

  @Test
  public void nullActivityOrTextLeavesClipboard() {
    // The result is not checked; this clip only gives the later failed calls something to leave
    // untouched.
    SensitiveClipboard.copy(activity, "kept");
    assertFalse(SensitiveClipboard.copy(null, "other"));
    assertFalse(SensitiveClipboard.copy(activity, null));
    assertEquals("kept", primaryClip().getItemAt(0).getText());
  }
}
