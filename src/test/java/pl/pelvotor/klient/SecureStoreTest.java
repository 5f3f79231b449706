/*
 * Tests the SecureStore plugin's set, get, remove and isEncrypted calls. It checks that a value
 * round-trips, that the encrypted preferences file shows neither key nor value in plain text, that
 * missing options are rejected, that a store whose keyset no longer opens is rebuilt empty, and
 * that without a keystore the plugin falls back to a plain preferences file.
 */
package pl.pelvotor.klient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {

    @Test
    public void keepsSecretsInTheEncryptedStore() throws Exception {
        MainActivity activity = Page.start();
        assertTrue(Page.call("SecureStore", "set", "{\"key\":\"pin-klienta\",\"value\":\"4711-tajne\"}").getBoolean("success"));
        assertEquals("4711-tajne", data("get", "{\"key\":\"pin-klienta\"}").getString("value"));
        assertTrue(Page.call("SecureStore", "remove", "{\"key\":\"pin-klienta\"}").getBoolean("success"));
        // After remove, get still answers, with a null value.
        assertTrue(data("get", "{\"key\":\"pin-klienta\"}").isNull("value"));
        assertTrue(data("isEncrypted", "{}").getBoolean("encrypted"));

        // The value is stored again so the file on disk holds an entry to inspect.
        Page.call("SecureStore", "set", "{\"key\":\"pin-klienta\",\"value\":\"4711-tajne\"}");
        String file = prefsFile(activity, "mns_secure");
        // Both the key name and the value must be encrypted in the file.
        assertFalse(file.contains("pin-klienta"));
        assertFalse(file.contains("4711-tajne"));
    }

    @Test
    public void rejectsAMissingKeyOrValue() throws Exception {
        Page.start();
        assertEquals("Brak klucza albo wartosci.", error("set", "{\"key\":\"a\"}"));
        assertEquals("Brak klucza albo wartosci.", error("set", "{\"value\":\"1\"}"));
        assertEquals("Brak klucza.", error("get", "{}"));
        assertEquals("Brak klucza.", error("remove", "{}"));
    }

    @Test
    public void rebuildsAnEncryptedStoreThatWillNotOpen() throws Exception {
        Page.start();
        Page.call("SecureStore", "set", "{\"key\":\"a\",\"value\":\"1\"}");
        // A new, empty keystore: the stored keyset no longer opens with its master key.
        Page.start(1f, true);
        assertTrue(data("isEncrypted", "{}").getBoolean("encrypted"));
        assertTrue(data("get", "{\"key\":\"a\"}").isNull("value"));
    }

    @Test
    public void fallsBackToThePlainStoreWithoutAKeystore() throws Exception {
        MainActivity activity = Page.start(1f, false);
        // Without the AndroidKeyStore provider, isEncrypted reports false and values go to
        // mns_secure_plain, where the key appears in plain text.
        assertFalse(data("isEncrypted", "{}").getBoolean("encrypted"));
        Page.call("SecureStore", "set", "{\"key\":\"a\",\"value\":\"1\"}");
        assertEquals("1", data("get", "{\"key\":\"a\"}").getString("value"));
        assertTrue(prefsFile(activity, "mns_secure_plain").contains("\"a\""));
    }

    private static JSObject data(String method, String options) throws Exception {
        return Page.call("SecureStore", method, options).getJSObject("data");
    }

    private static String error(String method, String options) throws Exception {
        return Page.call("SecureStore", method, options).getJSObject("error").getString("message");
    }

    private static String prefsFile(Context context, String name) throws Exception {
        // SharedPreferences are kept as XML files under the app's data directory, in
        // shared_prefs/NAME.xml.
        return Files.readString(new File(context.getDataDir(), "shared_prefs/" + name + ".xml").toPath());
    }
}
