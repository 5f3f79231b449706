/*
 * Tests the Biometric plugin against Robolectric's biometric shadows. isAvailable is checked
 * against the device states that ShadowBiometricManager can imitate, including the path below
 * Android 11, where the screen lock must not count. verify is checked by showing the prompt,
 * answering it through ShadowBiometricPrompt and reading the single result posted back to its
 * callbackId. Page.start must run before any call, since the shadows are taken from the started
 * activity's services.
 */
package pl.pelvotor.klient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest {

    @Test
    public void isAvailableFollowsTheDevice() throws Exception {
        MainActivity activity = Page.start();
        // The shadow belongs to the activity's BiometricManager, the service the plugin queries.
        ShadowBiometricManager device = Shadow.extract(activity.getSystemService(BiometricManager.class));

        // Three device states: ready gives available and not enrollable, NONE_ENROLLED gives
        // enrollable only, and no capability gives neither.
        device.setCanAuthenticate(true);
        assertAvailability(true, false);
        device.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertAvailability(false, true);
        // The authenticator type is reset to 0 first, so the earlier NONE_ENROLLED does not carry
        // into the last case.
        device.setAuthenticatorType(0);
        device.setCanAuthenticate(false);
        assertAvailability(false, false);
    }

    @Test
    public void isAvailableBelowAndroid11LeavesTheScreenLockOut() throws Exception {
        MainActivity activity = Page.start();
        // The device has a screen lock, yet the expected result stays unavailable.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ShadowBiometricManager device = Shadow.extract(activity.getSystemService(BiometricManager.class));
        device.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is overridden through reflection to Android 10 (Q), so the plugin takes its
        // older path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            // verify allows biometrics alone there, so a screen lock must not count.
            assertAvailability(false, true);
        } finally {
            // SDK_INT is restored even when the assertion fails, so later code sees the real level
            // again.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void verifyResolvesSuccessAfterAFailedAttempt() throws Exception {
        Page.start();
        String id = Page.post("Biometric", "verify", "{\"title\":\"Wejscie\",\"subtitle\":\"Panel\"}");
        assertPrompt("Wejscie", "Panel");

        // A failed attempt sends nothing back and leaves the prompt open for another try.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Page.answers(id).isEmpty());
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());

        // After success, one answer arrives, with success true and canceled false.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        JSObject result = answer(id);
        assertTrue(result.getBoolean("success"));
        assertFalse(result.getBoolean("canceled"));
    }

    @Test
    public void verifyTellsACancelFromAnotherError() throws Exception {
        Page.start();
        // Only a user cancel sets canceled. A lockout fails with canceled false, and both pass the
        // system's message through.
        JSObject canceled = verifyEndingWith(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Anulowano");
        assertFalse(canceled.getBoolean("success"));
        assertTrue(canceled.getBoolean("canceled"));
        assertEquals("Anulowano", canceled.getString("message"));

        JSObject lockout = verifyEndingWith(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Za duzo prob");
        assertFalse(lockout.getBoolean("success"));
        assertFalse(lockout.getBoolean("canceled"));
        assertEquals("Za duzo prob", lockout.getString("message"));
    }

    /** Calls verify without a title or subtitle and ends its prompt with this error. */
    private static JSObject verifyEndingWith(int error, String message) {
        String id = Page.post("Biometric", "verify", "{}");
        // Without a title or subtitle, verify shows these default texts.
        assertPrompt("Odblokuj MNS Panel", "Potwierdź, że to Ty");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(error, message);
        return answer(id);
    }

    private static void assertAvailability(boolean available, boolean enrollable) throws Exception {
        JSObject data = Page.call("Biometric", "isAvailable", "{}").getJSObject("data");
        assertEquals(available, data.getBoolean("available"));
        assertEquals(enrollable, data.getBoolean("enrollable"));
    }

    private static void assertPrompt(String title, String subtitle) {
        // waitFor gives false after ten seconds, so a prompt that never shows fails the test
        // instead of hanging it.
        assertTrue(Page.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        assertEquals(title, ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        assertEquals(subtitle, ShadowBiometricPrompt.getCurrentPrompt().getSubtitle());
    }

    private static JSObject answer(String id) {
        assertTrue(Page.waitFor(() -> !Page.answers(id).isEmpty()));
        // verify answers once, so the first message for the id is its result.
        return Page.answers(id).get(0).getJSObject("data");
    }
}
