package pl.pelvotor.klient;

import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.Executor;

/**
 * Natywna biometria (BiometricPrompt) – potwierdza tożsamość użytkownika przy odblokowaniu.
 *
 * <p>Na sukcesie resolvujemy call z {success:true}; anulowanie/błąd → {success:false, canceled, message}.
 * Bez sprzętu biometrycznego isAvailable() zwróci available:false.</p>
 */
@CapacitorPlugin(name = "Biometric")
public class BiometricPlugin extends Plugin {

    // BIOMETRIC_WEAK + fallback do PIN/wzorca/hasła systemowego.
    private static final int DOZWOLONE = BiometricManager.Authenticators.BIOMETRIC_WEAK
                                       | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    /** Czy urządzenie ma biometrię zarejestrowaną i gotową do użycia? */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject wynik = new JSObject();
        try {
            // BIOMETRIC_SUCCESS       — gotowy, można od razu użyć.
            // BIOMETRIC_ERROR_NONE_ENROLLED — sprzęt jest, ale user nie zapisał palca/twarzy
            //   → enrollable:true.
            // Inne błędy (brak sprzętu, uszkodzony, HW busy) → available:false.
            // Poniżej Androida 11 verify dopuszcza samą biometrię, więc pytamy o to samo.
            int dozwolone = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    ? BiometricManager.Authenticators.BIOMETRIC_WEAK : DOZWOLONE;
            int kod = BiometricManager.from(getContext()).canAuthenticate(dozwolone);
            wynik.put("available", kod == BiometricManager.BIOMETRIC_SUCCESS);
            wynik.put("enrollable", kod == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        } catch (Exception e) {
            wynik.put("available", false);
            wynik.put("enrollable", false);
        }
        call.resolve(wynik);
    }

    /** Otwiera biometryczne okno; resolve dopiero gdy user potwierdzi lub anuluje. */
    @PluginMethod
    public void verify(PluginCall call) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            call.reject("Brak aktywnosci.");
            return;
        }

        // These defaults are used when JS omits title or subtitle.
        String title = call.getString("title", "Odblokuj MNS Panel");
        String subtitle = call.getString("subtitle", "Potwierdź, że to Ty");

        // BiometricPrompt tworzymy w wątku UI, a metoda wtyczki może być
        // zawołana z innego wątku.
        activity.runOnUiThread(() -> {
            try {
                // Callbacks arrive on the main thread, so resolve is called from there.
                Executor executor = ContextCompat.getMainExecutor(activity);
                BiometricPrompt prompt = new BiometricPrompt(activity, executor,
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                JSObject r = new JSObject();
                                r.put("success", true);
                                r.put("canceled", false);
                                call.resolve(r);
                            }

                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                JSObject r = new JSObject();
                                r.put("success", false);
                                // Anulowanie przez usera lub system oznaczamy osobno od błędu.
                                boolean canceled = errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                        || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                        || errorCode == BiometricPrompt.ERROR_CANCELED;
                                // Any error code other than these three, such as a lockout, is
                                // reported with canceled false.
                                r.put("canceled", canceled);
                                r.put("message", errString != null ? errString.toString() : "");
                                // Errors resolve instead of rejecting, so JS always receives the
                                // same {success, canceled, message} shape.
                                call.resolve(r);
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                // Odcisk/twarz nie pasuje — user zostaje w promptcie
                                // i może spróbować ponownie. NIE kończymy calla.
                            }
                        });

                BiometricPrompt.PromptInfo.Builder infoBuilder = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(title)
                        .setSubtitle(subtitle)
                        .setAllowedAuthenticators(DOZWOLONE);

                // Poniżej Androida 11 (API 30) zostaje sama biometria
                // z przyciskiem "Anuluj".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // Below API 30, combining BIOMETRIC_WEAK with DEVICE_CREDENTIAL is not
                    // supported, so the authenticators are narrowed to biometrics only.
                    infoBuilder.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_WEAK);
                    // When device credential is not allowed, PromptInfo.Builder.build() throws
                    // unless a negative button text is set. When it is allowed, setting one
                    // throws, so this stays inside the version check.
                    infoBuilder.setNegativeButtonText("Anuluj");
                }

                prompt.authenticate(infoBuilder.build());
            } catch (Exception e) {
                // Failures while building or showing the prompt also resolve with success false.
                // The message can be null here.
                JSObject r = new JSObject();
                r.put("success", false);
                r.put("canceled", false);
                r.put("message", e.getMessage());
                call.resolve(r);
            }
        });
    }
}
