/*
 * Keeps one UTF-8 string per scope, encrypted with AES-GCM under an Android Keystore key whose
 * alias ends with that scope, in an AtomicFile in the no-backup directory. The scope must be a
 * 64-character lowercase hex string and is also fed to the cipher as associated data. A read that
 * finds a malformed record or no key deletes the file and returns null; delete removes both file
 * and key. All public methods are synchronized on the class, so writes, reads and deletes within
 * the process never interleave.
 */
package com.dorrorio.platform;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureSessionStorage {
  private SecureSessionStorage() {}

  private static String alias(String scope) {
    // Validation runs before any alias or file name is built from the scope, so only hex
    // characters ever reach the path.
    if (scope == null || !scope.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid scope");
    return "dorrorio.session.v1." + scope;
  }
  private static AtomicFile file(Context context, String scope) {
    // Called only for its validation; the returned alias is discarded.
    alias(scope);
    return new AtomicFile(new File(context.getNoBackupFilesDir(), "dorrorio-session-" + scope + ".bin"));
  }
  private static SecretKey key(String scope, boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    String name = alias(scope);
    if (!store.containsAlias(name)) {
      // Reads pass create=false, so a missing key is reported as null rather than replaced by a
      // new key that could not open the existing file.
      if (!create) return null;
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(
          name, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setKeySize(256)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setRandomizedEncryptionRequired(true)
          .build());
      return generator.generateKey();
    }
    return (SecretKey) store.getKey(name, null);
  }

  public static synchronized boolean write(
      Context context, String scope, String plaintext) throws Exception {
    byte[] plain = plaintext.getBytes(StandardCharsets.UTF_8);
    // The limit is on encoded bytes, so multibyte characters reach it sooner than the character
    // count suggests.
    if (plain.length == 0 || plain.length > 65536) throw new IllegalArgumentException("Invalid session size");
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key(scope, true));
      // Decryption must supply the same scope bytes, or the tag check fails.
      cipher.updateAAD(scope.getBytes(StandardCharsets.US_ASCII));
      byte[] encrypted = cipher.doFinal(plain);
      byte[] iv = cipher.getIV();
      // Record layout: format version, IV length, IV, ciphertext with tag.
      byte[] record = ByteBuffer
          .allocate(2 + iv.length + encrypted.length)
          .put((byte) 1)
          .put((byte) iv.length)
          .put(iv)
          .put(encrypted)
          .array();
      AtomicFile target = file(context, scope);
      FileOutputStream out = null;
      try {
        out = target.startWrite();
        out.write(record);
        target.finishWrite(out);
      } catch (Exception exception) {
        // failWrite discards the partial file and keeps any previous record; the exception is
        // rethrown, so write never returns false.
        if (out != null) target.failWrite(out);
        throw exception;
      }
      return true;
    } finally {
      // Wipes only the byte copy; the caller's String is untouched.
      java.util.Arrays.fill(plain, (byte) 0);
    }
  }

  public static synchronized String read(Context context, String scope) throws Exception {
    AtomicFile target = file(context, scope);
    byte[] record;
    try (FileInputStream in = target.openRead()) {
      long size = in.getChannel().size();
      // 30 is 2 header bytes plus a 12-byte IV and a 16-byte tag with empty ciphertext; anything
      // shorter or far larger is treated as corrupt and removed.
      if (size < 30 || size > 65600) {
        target.delete();
        return null;
      }
      record = new byte[(int) size];
      int offset = 0;
      while (offset < record.length) {
        int count = in.read(record, offset, record.length - offset);
        // An early end of stream before the reported size is read counts as corruption.
        if (count <= 0) {
          target.delete();
          return null;
        }
        offset += count;
      }
    } catch (FileNotFoundException exception) {
      // A missing file returns null without touching the key.
      return null;
    }
    ByteBuffer buffer = ByteBuffer.wrap(record);
    if (buffer.get() != 1) {
      target.delete();
      return null;
    }
    int ivLength = buffer.get() & 255;
    // Requires a 12-byte IV and at least 16 bytes left for the tag.
    if (ivLength != 12 || buffer.remaining() < ivLength + 16) {
      target.delete();
      return null;
    }
    byte[] iv = new byte[ivLength];
    buffer.get(iv);
    byte[] encrypted = new byte[buffer.remaining()];
    buffer.get(encrypted);
    SecretKey secret = key(scope, false);
    if (secret == null) {
      target.delete();
      return null;
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, iv));
    cipher.updateAAD(scope.getBytes(StandardCharsets.US_ASCII));
    // A tag mismatch throws out of read here, and unlike the format checks it leaves the file in
    // place.
    byte[] plain = cipher.doFinal(encrypted);
    try {
      return new String(plain, StandardCharsets.UTF_8);
    } finally {
      java.util.Arrays.fill(plain, (byte) 0);
    }
  }

  public static synchronized boolean delete(Context context, String scope) throws Exception {
    file(context, scope).delete();
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    store.deleteEntry(alias(scope));
    // The result reflects only whether the file is gone, not the key entry.
    return !file(context, scope).getBaseFile().exists();
  }
}
