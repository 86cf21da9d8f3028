/*
 * Persists the remote pairing credentials as one encrypted file. save() validates a pairing,
 * serialises it to JSON, encrypts it with AES-GCM under a key from the KeyProvider (by default an
 * Android Keystore key) and writes the magic header, the 12-byte IV and the ciphertext with its
 * tag through AtomicFile; read() reverses each step and revalidates the fields. Every method that
 * touches the file holds the static LOCK, so all instances in one process serialise their access.
 * Corrupt, oversized, undecryptable or invalid content surfaces as the same IOException from
 * failure(), while a missing file reads as null.
 */
package com.fenmetix.tv.remote;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Encrypts remote device credentials with a device-bound Android Keystore key and atomic replacement. */
public final class DeviceCredentialStore {
    /**
     * Decrypted pairing record; name is never null, with an empty string meaning unnamed.
     */
    public static final class Credentials {
        public final String id;
        public final String token;
        public final String pairingCode;
        public final long expiresAt;
        public final String name;

        public Credentials(String id, String token, String pairingCode,
                long expiresAt, String name) {
            this.id = id;
            this.token = token;
            this.pairingCode = pairingCode;
            this.expiresAt = expiresAt;
            this.name = name != null ? name : "";
        }
    }

    /**
     * Supplies the encryption key; the package-private constructor accepts one, so the store can
     * run with a key that does not come from the Keystore.
     */
    interface KeyProvider { SecretKey get() throws GeneralSecurityException, IOException; }

    private static final String ALIAS = "com.fenmetix.tv.remote.device.v1";
    /**
     * Written first and also fed to GCM as additional authenticated data, so a changed header
     * makes decryption fail instead of parsing.
     */
    private static final byte[] MAGIC = {'L', 'T', 'V', 1};
    /**
     * Size cap applied both when reading the file and before writing it.
     */
    private static final int MAX_BYTES = 8 * 1024;
    /**
     * Static rather than per instance, so two stores built on the same file still cannot
     * interleave.
     */
    private static final Object LOCK = new Object();
    private final AtomicFile file;
    private final KeyProvider keys;

    public DeviceCredentialStore(Context context) {
        // Stored under the no-backup files directory, which Android excludes from backups.
        this(new File(context.getApplicationContext().getNoBackupFilesDir(),
                "remote-device/credentials.bin"), DeviceCredentialStore::key);
    }

    DeviceCredentialStore(File file, KeyProvider keys) {
        this.file = new AtomicFile(file);
        this.keys = keys;
    }

    public Credentials read() throws IOException {
        synchronized (LOCK) {
            byte[] bytes;
            // bounded() can itself throw failure() for an oversize file; only a missing file is
            // reported as null, meaning no pairing is stored.
            try (InputStream input = file.openRead()) {
                bytes = bounded(input);
            } catch (FileNotFoundException notLinked) {
                return null;
            }
            // Magic, 12-byte IV and 16-byte GCM tag at minimum.
            if (bytes.length < MAGIC.length + 12 + 16
                    || !Arrays.equals(MAGIC, Arrays.copyOfRange(bytes, 0, MAGIC.length))) {
                throw failure();
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The IV is the 12 bytes right after the header, and doFinal decrypts everything
                // after it with the tag included, so GCM rejects any modified byte.
                cipher.init(Cipher.DECRYPT_MODE, keys.get(), new GCMParameterSpec(128,
                        Arrays.copyOfRange(bytes, MAGIC.length, MAGIC.length + 12)));
                cipher.updateAAD(MAGIC);
                byte[] plain = cipher.doFinal(bytes, MAGIC.length + 12,
                        bytes.length - MAGIC.length - 12);
                JSONObject object = new JSONObject(new String(plain, StandardCharsets.UTF_8));
                // The limits match those save() checks with safeText; any RuntimeException from
                // these checks is caught below and reported as failure().
                String id = RemoteApiClient.required(object, "id", 100);
                String token = RemoteApiClient.required(object, "token", 512);
                String code = RemoteApiClient.required(object, "pairingCode", 64);
                RemoteApiClient.validateId(id);
                RemoteApiClient.validateToken(token);
                return new Credentials(id, token, code,
                        RemoteApiClient.positiveLong(object, "expiresAt"),
                        RemoteApiClient.optional(object, "name", 120));
            } catch (GeneralSecurityException | JSONException | RuntimeException invalid) {
                throw failure();
            }
        }
    }

    public void save(RemoteApiClient.Pairing pairing) throws IOException {
        save(pairing, "");
    }

    public void save(RemoteApiClient.Pairing pairing, String name) throws IOException {
        // Validation runs before taking the lock, so a rejected pairing never touches the file.
        if (pairing == null) throw failure();
        RemoteApiClient.validateId(pairing.id);
        RemoteApiClient.validateToken(pairing.token);
        if (!RemoteApiClient.safeText(pairing.pairingCode, 64) || pairing.pairingCode.isEmpty()
                || pairing.expiresAt <= 0
                || !RemoteApiClient.safeText(name, 120)) throw failure();
        byte[] output;
        synchronized (LOCK) {
            try {
                JSONObject object = new JSONObject()
                        .put("id", pairing.id)
                        .put("token", pairing.token)
                        .put("pairingCode", pairing.pairingCode)
                        .put("expiresAt", pairing.expiresAt)
                        .put("name", name.isEmpty() ? JSONObject.NULL : name);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the cipher generates a fresh one for each save and getIV()
                // reads it back; the length check keeps the layout that read() slices.
                cipher.init(Cipher.ENCRYPT_MODE, keys.get());
                cipher.updateAAD(MAGIC);
                byte[] iv = cipher.getIV();
                byte[] encrypted = cipher.doFinal(object.toString().getBytes(StandardCharsets.UTF_8));
                if (iv.length != 12) throw failure();
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                file.write(MAGIC);
                file.write(iv);
                file.write(encrypted);
                output = file.toByteArray();
                if (output.length > MAX_BYTES) throw failure();
            } catch (GeneralSecurityException | JSONException | RuntimeException unsafe) {
                throw failure();
            }
            File parent = this.file.getBaseFile().getParentFile();
            // Creates the remote-device directory on first save; if it cannot be created, the save
            // aborts before any write.
            if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) throw failure();
            FileOutputStream pending = null;
            try {
                pending = this.file.startWrite();
                pending.write(output);
                // Syncs to disk before finishWrite commits, then reads the file back and compares
                // byte for byte, so save() returns only once the stored bytes equal what was
                // encrypted.
                pending.getFD().sync();
                this.file.finishWrite(pending);
                try (InputStream committed = this.file.openRead()) {
                    if (!Arrays.equals(output, bounded(committed))) throw failure();
                }
            } catch (IOException writeFailure) {
                // failWrite discards the pending write so the previous file is kept; its own
                // runtime errors are swallowed so the caller still receives failure().
                if (pending != null) {
                    try { this.file.failWrite(pending); } catch (RuntimeException ignored) { }
                }
                throw failure();
            } catch (RuntimeException writeFailure) {
                if (pending != null) {
                    try { this.file.failWrite(pending); } catch (RuntimeException ignored) { }
                }
                throw failure();
            }
        }
    }

    /**
     * AtomicFile.delete removes the file together with any backup copy; the existence check turns
     * a deletion that silently failed into an IOException.
     */
    public void clear() throws IOException {
        synchronized (LOCK) {
            file.delete();
            if (file.getBaseFile().exists()) throw failure();
        }
    }

    /** Clears only if the current credentials still belong to the expected device. */
    public boolean clearIfDevice(String expectedDeviceId) throws IOException {
        // Reading and clearing under one hold of LOCK (synchronized is reentrant, so the nested
        // calls take it again) keeps any save() from slipping in between the check and the delete.
        // A corrupt file makes read() throw instead of returning false.
        RemoteApiClient.validateId(expectedDeviceId);
        synchronized (LOCK) {
            Credentials current = read();
            if (current == null || !expectedDeviceId.equals(current.id)) return false;
            clear();
            return true;
        }
    }

    /**
     * Reuses the AES key stored under ALIAS, or on first use creates a 256-bit GCM key with
     * randomized encryption and no user authentication; the key material stays in the Keystore.
     */
    private static SecretKey key() throws GeneralSecurityException, IOException {
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);
        Key existing = keystore.getKey(ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build());
        return generator.generateKey();
    }

    /**
     * Reads in 1 KiB chunks and fails before the total would pass MAX_BYTES: an 8193-byte file
     * fills 8192 bytes in eight reads, then the ninth read of one byte trips the check.
     */
    private static byte[] bounded(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            if (output.size() + read > MAX_BYTES) throw failure();
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * One fixed message for every cause, asking the user to pair the device again.
     */
    private static IOException failure() {
        return new IOException("No se pudo acceder de forma segura a la vinculación de este dispositivo. Vuelve a vincularlo.");
    }
}
