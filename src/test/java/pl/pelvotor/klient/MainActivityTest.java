/*
 * Checks that MainActivity starts the bridge with its WebView and with the SecureStore, Biometric
 * and AppUpdate plugins all answering, and that the WebView's text zoom follows the font scale up
 * to a cap of 110.
 */
package pl.pelvotor.klient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithTheThreePlugins() throws Exception {
        MainActivity activity = Page.start();
        assertNotNull(activity.getBridge().getWebView());
        // One call to each plugin shows that it is registered and answers.
        assertTrue(Page.call("SecureStore", "isEncrypted", "{}").getBoolean("success"));
        assertTrue(Page.call("Biometric", "isAvailable", "{}").getJSObject("data").has("available"));
        assertTrue(Page.call("AppUpdate", "canInstall", "{}").getJSObject("data").has("granted"));
    }

    @Test
    public void textZoomFollowsTheFontScaleUpTo110() throws Exception {
        // The zoom is the scale times 100, capped at 110. A scale of 1.3 would give 130 but yields
        // 110, while 0.85 gives 85.
        assertEquals(110, Page.start(1.3f, true).getBridge().getWebView().getSettings().getTextZoom());
        assertEquals(85, Page.start(0.85f, true).getBridge().getWebView().getSettings().getTextZoom());
    }
}
