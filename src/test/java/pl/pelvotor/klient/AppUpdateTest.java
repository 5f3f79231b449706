/*
 * Tests the AppUpdate plugin through the bridge, as the web page would call it. Before each test a
 * local HTTP server on a free port serves a fixed 700,000-byte package and its SHA-256. The tests
 * then download it and check the progress events, reject a wrong checksum, a missing file or
 * missing options, read and open the install-permission setting, and hand a cached package to the
 * system installer. Every test first calls Page.start, which all Page.call and Page.post calls
 * need.
 */
package pl.pelvotor.klient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * At 700,000 bytes the package spans several 256 KiB steps, so the download sends more than
     * one progress event.
     */
    private final byte[] apk = new byte[700_000];
    private HttpServer server;
    private String url;
    private String sha256;

    @Before
    public void serveTheUpdate() throws Exception {
        // A fixed seed gives the same bytes, and so the same checksum, on every run.
        new Random(7).nextBytes(apk);
        StringBuilder hex = new StringBuilder();
        // The checksum is sent as uppercase hex, two digits a byte, and the download accepts it in
        // that case.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02X", b));
        sha256 = hex.toString();
        // Port 0 lets the system pick a free port, which the URL reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mns-panel.apk", exchange -> {
            // Sending the real length gives the download a known total for its progress events.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(apk);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/mns-panel.apk";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadsTheUpdateWithProgress() throws Exception {
        Page.start();
        String listener = Page.post("AppUpdate", "addListener", "{\"eventName\":\"progress\"}");
        JSObject result = Page.call("AppUpdate", "download", "{\"url\":\"" + url + "\",\"sha256\":\"" + sha256 + "\"}");

        File file = new File(result.getJSObject("data").getString("path"));
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates/mns-panel.apk"), file);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        List<JSObject> events = Page.answers(listener);
        long before = 0;
        // Every event but the last must be at least 256 KiB past the one before, starting from 0.
        // For 700,000 bytes that allows at most two such events, at 262,144 and 524,288 or later,
        // since a third would pass the total.
        for (JSObject event : events.subList(0, events.size() - 1)) {
            JSObject data = event.getJSObject("data");
            assertEquals(apk.length, data.getLong("total"));
            assertTrue(data.getLong("downloaded") - before >= 256 * 1024);
            before = data.getLong("downloaded");
        }
        // The last event reports the whole package, with downloaded equal to total.
        JSObject last = events.get(events.size() - 1).getJSObject("data");
        assertEquals(apk.length, last.getLong("downloaded"));
        assertEquals(apk.length, last.getLong("total"));
    }

    @Test
    public void rejectsABadPackageAndANetworkFailure() throws Exception {
        Page.start();
        // Setting the checksum's first byte to 00 makes it differ from the digest, so the download
        // fails with USZKODZONE.
        assertEquals("USZKODZONE", error("download", "{\"url\":\"" + url + "\",\"sha256\":\"00" + sha256.substring(2) + "\"}"));
        // A rejected download leaves no file in the updates folder. list() also needs the folder
        // to exist, or it gives null.
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates").list().length);
        // The server has no context for /brak.apk, so the JDK server answers 404, which the plugin
        // reports as SIEC.
        assertEquals("SIEC", error("download", "{\"url\":\"" + url.replace("mns-panel", "brak") + "\",\"sha256\":\"" + sha256 + "\"}"));
        // Either option missing gives the same message.
        assertEquals("Brak adresu albo sumy kontrolnej.", error("download", "{\"url\":\"" + url + "\"}"));
        assertEquals("Brak adresu albo sumy kontrolnej.", error("download", "{\"sha256\":\"" + sha256 + "\"}"));
    }

    @Test
    public void canInstallFollowsTheSettingThatItsScreenOpens() throws Exception {
        Page.start();
        // The granted flag follows whatever the package manager says at the moment of each call.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(Page.call("AppUpdate", "canInstall", "{}").getJSObject("data").getBoolean("granted"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(Page.call("AppUpdate", "canInstall", "{}").getJSObject("data").getBoolean("granted"));

        // The settings screen opens for this app's own package, as its data URI shows.
        Page.call("AppUpdate", "openInstallSettings", "{}");
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.getAction());
        assertEquals("package:pl.pelvotor.klient", screen.getDataString());
    }

    @Test
    public void installHandsTheFileToTheSystemInstaller() throws Exception {
        Page.start();
        File updates = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates");
        File file = new File(updates, "mns-panel.apk");
        // Each test runs in a fresh sandbox, so mkdirs must create the folder here and returns
        // true.
        assertTrue(updates.mkdirs());
        Files.write(file.toPath(), apk);

        assertTrue(Page.call("AppUpdate", "install", "{\"path\":\"" + file + "\"}").getBoolean("success"));
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a content URI from the app's file provider, not the file path, along
        // with a grant to read it.
        assertEquals("content://pl.pelvotor.klient.fileprovider/updates/mns-panel.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        assertEquals("Brak sciezki do paczki.", error("install", "{}"));
        // A file outside the cache's updates folder cannot be shared through the provider, so
        // install fails with INSTALATOR.
        File outside = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mns-panel.apk");
        Files.write(outside.toPath(), apk);
        assertEquals("INSTALATOR", error("install", "{\"path\":\"" + outside + "\"}"));
        // A path to a file that is gone gives its own message.
        assertTrue(file.delete());
        assertEquals("Paczka zniknela z dysku.", error("install", "{\"path\":\"" + file + "\"}"));
    }

    /**
     * Calls a method that is expected to fail and gives its error message.
     */
    private static String error(String method, String options) throws Exception {
        return Page.call("AppUpdate", method, options).getJSObject("error").getString("message");
    }
}
