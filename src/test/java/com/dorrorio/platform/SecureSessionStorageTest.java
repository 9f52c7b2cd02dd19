/*
 * Tests SecureSessionStorage on the Robolectric application context, installing the stub keystore
 * before each test. Text written for a scope must read back unchanged, and delete must leave read
 * returning null. Bad scopes and sizes must throw without leaving any file. A truncated record,
 * one with an altered first byte, or one whose key is gone must read as null and be removed. A
 * flipped ciphertext bit must raise AEADBadTagException and keep the file.
 */
package com.dorrorio.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

import keystore.AndroidKeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureSessionStorageTest {
  /**
   * 64 lowercase hex characters. The upper-cased copy and the 65-character variant below must both
   * be rejected.
   */
  private static final String SCOPE = "0123456789abcdef".repeat(4);

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Must match the path the storage writes, or the byte-level tests would edit a file it never
   * reads.
   */
  private final File record = new File(context.getNoBackupFilesDir(), "dorrorio-session-" + SCOPE + ".bin");

  @Before
  public void installKeystore() {
    // Security.addProvider returns -1 and changes nothing when a provider of that name is already
    // installed, so repeating this each test is harmless.
    AndroidKeyStore.install();
  }

  @Test
  public void writeReadDelete() throws Exception {
    // Accented, symbol and CJK characters check that the text survives encoding and decoding
    // intact.
    assertTrue(SecureSessionStorage.write(context, SCOPE, "sesión ✓ 鍵"));
    assertEquals("sesión ✓ 鍵", SecureSessionStorage.read(context, SCOPE));
    assertTrue(SecureSessionStorage.delete(context, SCOPE));
    assertNull(SecureSessionStorage.read(context, SCOPE));
  }

  @Test
  public void badScopeOrSizeThrows() {
    for (String scope : new String[] {SCOPE.toUpperCase(), SCOPE + "0"}) {
      assertThrows(IllegalArgumentException.class, () -> SecureSessionStorage.write(context, scope, "x"));
    }
    assertThrows(IllegalArgumentException.class, () -> SecureSessionStorage.write(context, SCOPE, ""));
    // 32769 two-byte characters: under the limit in characters, over it in encoded bytes.
    assertThrows(IllegalArgumentException.class,
        () -> SecureSessionStorage.write(context, SCOPE, "é".repeat(32769)));
    // None of the rejected writes may leave a file behind in the no-backup directory.
    assertEquals(0, context.getNoBackupFilesDir().list().length);
  }

  @Test
  public void malformedRecordOrMissingKeyReadsNullAndIsDeleted() throws Exception {
    SecureSessionStorage.write(context, SCOPE, "session");
    byte[] written = Files.readAllBytes(record.toPath());
    // The record is truncated to a short prefix, and read must then return null and remove the
    // file.
    Files.write(record.toPath(), Arrays.copyOf(written, 29));
    assertNull(SecureSessionStorage.read(context, SCOPE));
    assertFalse(record.exists());

    // written still holds the full record, so only its first byte differs here.
    written[0] = 2;
    Files.write(record.toPath(), written);
    assertNull(SecureSessionStorage.read(context, SCOPE));
    assertFalse(record.exists());

    SecureSessionStorage.write(context, SCOPE, "session");
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // Removing the entry from the stub's map makes the key vanish while the record file stays. The
    // alias is the fixed prefix plus the scope.
    store.deleteEntry("dorrorio.session.v1." + SCOPE);
    assertNull(SecureSessionStorage.read(context, SCOPE));
    assertFalse(record.exists());
  }

  @Test
  public void tamperedCiphertextThrowsAndKeepsFile() throws Exception {
    SecureSessionStorage.write(context, SCOPE, "session");
    byte[] written = Files.readAllBytes(record.toPath());
    // Flipping one bit of an intact record must make decryption fail. The exception propagates
    // instead of null, and the file is kept.
    written[14] ^= 1;
    Files.write(record.toPath(), written);
    assertThrows(AEADBadTagException.class, () -> SecureSessionStorage.read(context, SCOPE));
    assertTrue(record.exists());
  }
}
