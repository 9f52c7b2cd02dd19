/*
 * Plays the game's part: makes an Activity and calls the three helpers with the values given on
 * the command line (see the README), printing what they return. Plain `mvn test` skips it.
 */
package com.dorrorio.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;

import keystore.AndroidKeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() throws Exception {
    // Each of scope, text and reason must be given as a system property; with reason missing,
    // Integer.parseInt throws NumberFormatException before anything runs.
    String scope = System.getProperty("scope");
    String text = System.getProperty("text");
    int reason = Integer.parseInt(System.getProperty("reason"));
    // setup() takes the Activity through create, start and resume, so the helpers get a fully
    // started Activity as their Context.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The stub provider has to be registered before the first storage call, or no
    // "AndroidKeyStore" provider can be found.
    AndroidKeyStore.install();

    // The concatenation is evaluated left to right, so the calls run as write, read, delete, then
    // read again, and the last value shows what is left after delete.
    System.out.println("write: " + SecureSessionStorage.write(activity, scope, text)
        + ", read: " + SecureSessionStorage.read(activity, scope)
        + ", delete: " + SecureSessionStorage.delete(activity, scope)
        + ", read after delete: " + SecureSessionStorage.read(activity, scope));

    boolean copied = SensitiveClipboard.copy(activity, text);
    ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
    System.out.println("copy: " + copied + ", label: " + clip.getDescription().getLabel()
        + ", text: " + clip.getItemAt(0).getText() + ", sensitive: "
        + clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));

    int pid = 4242;
    long endedAt = System.currentTimeMillis();
    // The record is stamped one second before endedAt, which places it inside the window from
    // endedAt minus 60000 to endedAt that is passed below, so only the reason given on the command
    // line decides the output.
    shadowOf(activity.getSystemService(ActivityManager.class)).addApplicationExitInfo(
        ApplicationExitInfoBuilder.newBuilder().setPid(pid).setReason(reason).setTimestamp(endedAt - 1000).build());
    // The quotes make an empty result visible as "".
    System.out.println("previous exit of pid " + pid + ": \""
        + PreviousExit.reason(activity, endedAt - 60000, endedAt, pid) + "\"");
  }
}
