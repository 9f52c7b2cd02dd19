/*
 * Puts text on the system clipboard as a plain-text clip labelled "DORRORIO export" and marked
 * sensitive through its description extras, returning false when the activity, text or clipboard
 * service is missing.
 */
package com.dorrorio.platform;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.PersistableBundle;

public final class SensitiveClipboard {
  private SensitiveClipboard() {}

  public static boolean copy(Activity activity, String text) {
    if (activity == null || text == null) return false;
    ClipboardManager clipboard =
        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipboard == null) return false;
    ClipData data = ClipData.newPlainText("DORRORIO export", text);
    PersistableBundle flags = new PersistableBundle();
    // The flag goes into a fresh bundle attached to the clip's description before the clip is set.
    flags.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
    data.getDescription().setExtras(flags);
    // Replaces whatever clip was previously primary.
    clipboard.setPrimaryClip(data);
    return true;
  }
}
