package pl.pelvotor.klient;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /** Górna granica powiększenia tekstu w WebView, w procentach. */
    private static final int MAKS_POWIEKSZENIE_TEKSTU = 110;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lokalne wtyczki rejestrujemy przed super.onCreate(), inaczej
        // Capacitor ich nie widzi.
        registerPlugin(SecureStorePlugin.class);

        registerPlugin(BiometricPlugin.class);

        registerPlugin(AppUpdatePlugin.class);

        super.onCreate(savedInstanceState);

        // Po super.onCreate() WebView już istnieje.
        ograniczPowiekszenieTekstu();
    }

    /** Przenosi systemową skalę czcionki do WebView, ale nie powyżej limitu. */
    private void ograniczPowiekszenieTekstu() {
        // Without a bridge or WebView, the WebView keeps its default text zoom.
        if (getBridge() == null || getBridge().getWebView() == null) return;

        // A fontScale of 1.3 gives 130, which is capped to 110. A scale of 0.85 gives 85 and is
        // kept, so shrinking passes through uncapped.
        int procent = Math.round(getResources().getConfiguration().fontScale * 100f);
        if (procent > MAKS_POWIEKSZENIE_TEKSTU) {
            procent = MAKS_POWIEKSZENIE_TEKSTU;
        }
        getBridge().getWebView().getSettings().setTextZoom(procent);
    }
}
