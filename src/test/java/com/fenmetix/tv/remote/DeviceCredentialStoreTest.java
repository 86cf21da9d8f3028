/*
 * Tests DeviceCredentialStore, which keeps this device's pairing encrypted in a file. Before each
 * test, install() registers the in-memory AndroidKeyStore provider, so the context-only
 * constructor has a key source under Robolectric. The other tests pass a file and a key supplier
 * directly, which lets them control which key is used.
 */
package com.fenmetix.tv.remote;

import android.content.Context;

import com.fenmetix.stubs.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceCredentialStoreTest {
    /**
     * The expiry is one minute ahead, so the pairing is still unexpired when it is saved and read
     * back.
     */
    private static final RemoteApiClient.Pairing PAIRING = new RemoteApiClient.Pairing(
            "dev-1", "token-0123456789abcdef", "K7P2QX", System.currentTimeMillis() + 60_000);

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void savedCredentialsReadBackAndClearOnlyForTheirDevice() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        DeviceCredentialStore store = new DeviceCredentialStore(context);
        // A store with nothing saved reads as null, not as an error.
        assertNull(store.read());
        store.save(PAIRING, "Sala");
        // A fresh store does the read, so the values must come from the file and not from the
        // first object's memory.
        DeviceCredentialStore.Credentials read = new DeviceCredentialStore(context).read();
        assertEquals("dev-1", read.id);
        assertEquals("token-0123456789abcdef", read.token);
        assertEquals("K7P2QX", read.pairingCode);
        assertEquals(PAIRING.expiresAt, read.expiresAt);
        assertEquals("Sala", read.name);
        // clearIfDevice removes the credentials only when the id matches, and its result tells
        // whether it did.
        assertFalse(store.clearIfDevice("dev-2"));
        assertNotNull(store.read());
        assertTrue(store.clearIfDevice("dev-1"));
        assertNull(store.read());
    }

    @Test
    public void tamperedOrForeignFilesFailAsOne() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "credentials.bin");
        DeviceCredentialStore store = new DeviceCredentialStore(file, () -> new SecretKeySpec(new byte[32], "AES"));
        store.save(PAIRING, "");
        assertEquals("", store.read().name);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Flipping one bit of the last byte is enough to make the read throw.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file.toPath(), bytes);
        IOException tampered = assertThrows(IOException.class, store::read);

        // Saving again writes a valid file, so the next failure can only come from the other key.
        store.save(PAIRING, "");
        byte[] other = new byte[32];
        // This key differs from the first in a single byte.
        other[0] = 1;
        IOException foreign = assertThrows(IOException.class,
                new DeviceCredentialStore(file, () -> new SecretKeySpec(other, "AES"))::read);
        // Both failures carry the same message, so a caller cannot tell tampering from a wrong
        // key.
        assertEquals(tampered.getMessage(), foreign.getMessage());
    }

    @Test
    public void unsafePairingsAreNeverWritten() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "unsafe.bin");
        DeviceCredentialStore store = new DeviceCredentialStore(file, () -> new SecretKeySpec(new byte[32], "AES"));
        // A pairing code containing a newline fails with IOException, while an id containing a
        // space fails with IllegalArgumentException.
        assertThrows(IOException.class, () -> store.save(new RemoteApiClient.Pairing(
                "dev-1", "token-0123456789abcdef", "K7\nP2", PAIRING.expiresAt)));
        assertThrows(IllegalArgumentException.class, () -> store.save(new RemoteApiClient.Pairing(
                "dev 1", "token-0123456789abcdef", "K7P2QX", PAIRING.expiresAt)));
        // Neither refused save may create the file, not even an empty one.
        assertFalse(file.exists());
    }
}
