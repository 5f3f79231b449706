/*
 * Downloads an APK into the app's cache, checks its SHA-256 against a digest supplied by
 * JavaScript, and hands the file to the system package installer. download starts a worker thread
 * that emits "progress" events and finally resolves with the file path. install takes that path
 * and opens it through a FileProvider content URI. canInstall and openInstallSettings let the
 * caller check and request the unknown-sources permission first. Each download empties the updates
 * directory first and writes under one fixed file name, so only the latest package is kept.
 */
package pl.pelvotor.klient;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Pobiera paczke APK, sprawdza jej sume SHA-256 i uruchamia instalator Androida.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    private static final String TAG = "MnsAppUpdate";

    /** Podkatalog cache'u, do ktorego trafiaja pobrane paczki. */
    private static final String KATALOG = "updates";

    /** Co ile pobranych bajtow wysylamy postep do JS-a. */
    private static final long KROK_POSTEPU = 256 * 1024;

    /**
     * Pobiera paczke w osobnym watku i sprawdza jej sume kontrolna.
     * Postep idzie zdarzeniem "progress", wynikiem jest sciezka do pliku.
     */
    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        String sha256 = call.getString("sha256");
        // Both arguments are required; a missing one rejects at once, before keep-alive is set or
        // a thread is started.
        if (url == null || sha256 == null) {
            call.reject("Brak adresu albo sumy kontrolnej.");
            return;
        }
        call.setKeepAlive(true); // wynik przyjdzie pozniej, z watku pobierania.

        // Lowercased because szesnastkowo produces lowercase hex, so an expected digest given as
        // "AB12..." still matches "ab12...".
        final String oczekiwana = sha256.toLowerCase();
        // The network transfer runs off the calling thread; the call stays open until pobierz
        // resolves or rejects it from there.
        new Thread(() -> pobierz(call, url, oczekiwana)).start();
    }

    /**
     * Ends the call in one of three ways: resolve with the path, reject "USZKODZONE" on a digest
     * mismatch, or reject "SIEC" for any exception, including a non-200 status, an I/O error or a
     * directory that cannot be created.
     */
    private void pobierz(PluginCall call, String url, String oczekiwana) {
        // Declared outside the try so the catch block can remove a partly written file.
        File plik = null;
        try {
            File katalog = new File(getContext().getCacheDir(), KATALOG);
            // Clears leftovers before the directory is created if needed; on the first run nothing
            // exists yet and nothing is cleared.
            wyczysc(katalog);
            if (!katalog.exists() && !katalog.mkdirs()) {
                throw new IllegalStateException("Nie moge utworzyc katalogu na paczke.");
            }

            plik = new File(katalog, "mns-panel.apk");

            HttpURLConnection polaczenie = (HttpURLConnection) new URL(url).openConnection();
            // 20 s to connect and 60 s for each blocking read; exceeding either throws and ends as
            // "SIEC".
            polaczenie.setConnectTimeout(20_000);
            polaczenie.setReadTimeout(60_000);
            polaczenie.setInstanceFollowRedirects(true);
            polaczenie.connect();

            int status = polaczenie.getResponseCode();
            // Only 200 is accepted; any other status, e.g. 404, becomes an exception so the shared
            // catch path handles it.
            if (status != HttpURLConnection.HTTP_OK) {
                polaczenie.disconnect();
                throw new IllegalStateException("Serwer odpowiedzial " + status + ".");
            }
            // -1 when the server sends no length; that value is passed unchanged as "total" in
            // progress events.
            long calosc = polaczenie.getContentLengthLong();

            MessageDigest skrot = MessageDigest.getInstance("SHA-256");

            try (InputStream wejscie = polaczenie.getInputStream();
                 FileOutputStream wyjscie = new FileOutputStream(plik)) {

                byte[] bufor = new byte[64 * 1024];
                long pobrano = 0;
                long ostatni = 0;
                int ile;
                while ((ile = wejscie.read(bufor)) != -1) {
                    wyjscie.write(bufor, 0, ile);
                    skrot.update(bufor, 0, ile); // liczymy od razu - drugiego przejscia po pliku nie ma.
                    pobrano += ile;

                    // Reports at most once per 256 KiB: with full 64 KiB reads the fourth read
                    // brings pobrano to 262144, which fires an event and moves ostatni there;
                    // shorter reads only delay the next event.
                    if (pobrano - ostatni >= KROK_POSTEPU) {
                        ostatni = pobrano;
                        postep(pobrano, calosc);
                    }
                }
                wyjscie.getFD().sync(); // dane musza byc na dysku, zanim oddamy sciezke.
            }

            // Both sides are lowercase hex, so a plain string comparison decides the match.
            String dostana = szesnastkowo(skrot.digest());
            if (!dostana.equals(oczekiwana)) {
                Log.w(TAG, "Suma kontrolna sie nie zgadza: " + dostana + " != " + oczekiwana);
                // The mismatching package is removed so no unverified file stays in the cache.
                plik.delete();
                call.reject("USZKODZONE");
                return;
            }

            // A final event with downloaded equal to total marks completion even when the last
            // bytes fell below the reporting step or the length was unknown.
            postep(plik.length(), plik.length());

            JSObject wynik = new JSObject();
            // This absolute path is what install expects as its "path" argument.
            wynik.put("path", plik.getAbsolutePath());
            call.resolve(wynik);
        } catch (Exception e) {
            Log.e(TAG, "Pobieranie nie udalo sie", e);
            if (plik != null) plik.delete(); // nie zostawiamy niedokonczonego pliku.
            call.reject("SIEC");
        }
    }

    /**
     * Called from the worker thread; every listener registered for "progress" receives the byte
     * counts.
     */
    private void postep(long pobrano, long calosc) {
        JSObject data = new JSObject();
        data.put("downloaded", pobrano);
        data.put("total", calosc);
        notifyListeners("progress", data);
    }

    /**
     * Two hex digits per byte, high nibble first; the & 0xf masks undo sign extension, e.g. byte
     * 0xA3 (-93) gives 'a' then '3'.
     */
    private static String szesnastkowo(byte[] bajty) {
        StringBuilder s = new StringBuilder(bajty.length * 2);
        for (byte b : bajty) {
            s.append(Character.forDigit((b >> 4) & 0xf, 16));
            s.append(Character.forDigit(b & 0xf, 16));
        }
        return s.toString();
    }

    private static void wyczysc(File katalog) {
        // Usuwa paczki zostawione przez poprzednie pobieranie.
        File[] stare = katalog.listFiles();
        // listFiles returns null when the directory does not exist, which is the usual case on a
        // first download.
        if (stare == null) return;
        for (File f : stare) f.delete();
    }

    /**
     * Czy aplikacja moze instalowac paczki spoza sklepu?
     *
     * <p>Od Androida 8 to osobne uprawnienie nadawane w ustawieniach; na starszych
     * zawsze zwracamy zgode.</p>
     */
    @PluginMethod
    public void canInstall(PluginCall call) {
        JSObject wynik = new JSObject();
        // Below Android 8 there is no per-app permission to check, so installs are reported as
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            wynik.put("granted", true);
        } else {
            wynik.put("granted", getContext().getPackageManager().canRequestPackageInstalls());
        }
        call.resolve(wynik);
    }

    /** Otwiera ekran uprawnienia dla tej wlasnie aplikacji. */
    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        // On older versions there is no per-app screen to open; either way the call resolves right
        // after starting the screen, not when the user comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intencja = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:" + getContext().getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intencja);
        }
        call.resolve();
    }

    /**
     * Otwiera instalator systemowy na pobranej paczce.
     */
    @PluginMethod
    public void install(PluginCall call) {
        String sciezka = call.getString("path");
        if (sciezka == null) {
            call.reject("Brak sciezki do paczki.");
            return;
        }

        try {
            Context context = getContext();
            File plik = new File(sciezka);
            // The file may have been removed since download, e.g. by the system clearing the
            // cache.
            if (!plik.exists()) {
                call.reject("Paczka zniknela z dysku.");
                return;
            }

            // content:// z FileProvidera - file:// na Androidzie 7+ rzuca wyjatkiem.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", plik);

            // Read permission on the content URI is granted to the installer, and NEW_TASK lets
            // startActivity run from a non-activity context.
            Intent intencja = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intencja);
            // Resolves once the installer screen is launched; the outcome of the installation
            // itself is not reported.
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Nie moge uruchomic instalatora", e);
            // Any failure, such as a path outside the FileProvider's configured roots or no
            // activity to handle the intent, rejects with "INSTALATOR".
            call.reject("INSTALATOR");
        }
    }
}
