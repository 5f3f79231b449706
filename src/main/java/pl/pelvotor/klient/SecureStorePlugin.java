/*
 * Keeps string key/value secrets for JavaScript in EncryptedSharedPreferences, with a private
 * plain SharedPreferences file as the last resort. The store is opened once in load and then
 * shared by get, set and remove, while the encrypted flag records which backend opened and
 * isEncrypted reports it.
 */
package pl.pelvotor.klient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Magazyn sekretow klienta na EncryptedSharedPreferences.
 *
 * <p>Gdy szyfrowanego magazynu nie da sie otworzyc nawet po skasowaniu pliku,
 * schodzimy do zwyklych preferencji; {@link #isEncrypted} mowi, ktory dziala.</p>
 */
@CapacitorPlugin(name = "SecureStore")
public class SecureStorePlugin extends Plugin {

    private static final String TAG = "MnsSecureStore";
    private static final String FILE = "mns_secure";
    private static final String FALLBACK_FILE = "mns_secure_plain";

    /**
     * Assigned once in load; every plugin method reads or writes through it.
     */
    private SharedPreferences store;
    /**
     * Becomes true only when zbuduj completes; stays false when otworz falls back to the plain
     * file.
     */
    private boolean encrypted = false;

    @Override
    public void load() {
        store = otworz();
    }

    private SharedPreferences otworz() {
        Context context = getContext().getApplicationContext();
        try {
            return zbuduj(context);
        } catch (Exception e) {
            // Plik, ktorego nie da sie otworzyc, kasujemy i budujemy magazyn od nowa.
            Log.w(TAG, "Magazyn szyfrowany nie otwiera sie — kasuje i probuje ponownie", e);
            // Deleting the unreadable file discards its entries, so the retry starts from an empty
            // encrypted store.
            context.deleteSharedPreferences(FILE);
            try {
                return zbuduj(context);
            } catch (Exception e2) {
                Log.e(TAG, "Szyfrowanie niedostepne — schodze do zwyklego magazynu", e2);
                // A separate file name keeps plain entries apart; values saved earlier in
                // encrypted form are not visible here.
                return context.getSharedPreferences(FALLBACK_FILE, Context.MODE_PRIVATE);
            }
        }
    }

    private SharedPreferences zbuduj(Context context) throws Exception {
        // Key names are encrypted with AES-256-SIV, which is deterministic so one name always maps
        // to the same stored key; values use AES-256-GCM.
        MasterKey key = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        SharedPreferences sp = EncryptedSharedPreferences.create(
                context,
                FILE,
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
        // Set only after create succeeds, so an exception from either step leaves the flag false.
        encrypted = true;
        return sp;
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = call.getString("key");
        if (key == null) {
            call.reject("Brak klucza.");
            return;
        }
        JSObject wynik = new JSObject();
        // An absent key yields JSObject.NULL, so JavaScript receives an explicit null value rather
        // than a missing field.
        Object value = store.getString(key, null);
        wynik.put("value", value == null ? JSObject.NULL : value);
        call.resolve(wynik);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = call.getString("key");
        String value = call.getString("value");
        if (key == null || value == null) {
            call.reject("Brak klucza albo wartosci.");
            return;
        }
        // commit, nie apply - zapis konczy sie przed resolve.
        store.edit().putString(key, value).commit();
        call.resolve();
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = call.getString("key");
        if (key == null) {
            call.reject("Brak klucza.");
            return;
        }
        // Removing a key that is not stored still resolves.
        store.edit().remove(key).commit();
        call.resolve();
    }

    @PluginMethod
    public void isEncrypted(PluginCall call) {
        JSObject wynik = new JSObject();
        wynik.put("encrypted", encrypted);
        call.resolve(wynik);
    }
}
