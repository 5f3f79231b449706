/*
 * Runs the app on the desktop for manual tries. main runs Phone as a one-test JUnit run under
 * Robolectric and exits with 0 or 1. Phone sets up the biometric and install-permission shadows
 * from system properties, starts MainActivity through Page, and then reads calls from the
 * arguments or from standard input. It posts each call and waits until an answer arrives, a prompt
 * shows, or the method is known to return nothing. After each line it prints only the messages,
 * prompt and started screens not printed before.
 */
package pl.pelvotor.klient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.PluginMethodHandle;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app on this machine, Robolectric being the phone, and does the web page's part:
 * takes the person's calls ("Plugin.method {json}", one an argument or, without arguments, one a
 * line of standard input, where "$path" stands for the path in the latest answer), posts each to
 * the bridge and prints all that the bridge sends back to the page ("page <- {...}") and each
 * screen that the app asks the system to open ("screen: ...").
 * A line "prompt success|fail|cancel|error CODE MESSAGE" answers the biometric prompt.
 * The device: -Dfont=1.3 (font scale), -Dbiometric=ready|none|nohw, -Dinstall=true|false.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        // Each argument becomes one line of the call list that Phone reads.
        if (args.length > 0) System.setProperty("start.calls", String.join("\n", args));
        // Robolectric instruments the Android classes itself instead of using preinstrumented
        // jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Running Phone as a test gives it Robolectric's sandbox. Failures are printed with their
        // traces, and the exit code reports the outcome.
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run itself, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        /**
         * The count of bridge messages already printed, so each message is printed exactly once.
         */
        private int printed;
        /**
         * The callbackId of the latest posted call, whose answer a prompt line then waits for.
         */
        private String pending = "";

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
            switch (System.getProperty("biometric", "ready")) {
                case "ready": biometrics.setCanAuthenticate(true); break;
                case "none": biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED); break;
                case "nohw": biometrics.setCanAuthenticate(false); break;
                default: throw new IllegalArgumentException("-Dbiometric is ready, none or nohw");
            }
            // Boolean.getBoolean is true only when -Dinstall is the text true. Any other value, or
            // none, leaves installs refused.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("install"));
            MainActivity activity = Page.start(Float.parseFloat(System.getProperty("font", "1")), true);
            System.out.println("started: text zoom " + activity.getBridge().getWebView().getSettings().getTextZoom());

            String calls = System.getProperty("start.calls");
            BufferedReader in = new BufferedReader(calls != null ? new StringReader(calls) : new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                // Substitution happens before the blank and # checks, so a $name in a comment line
                // is looked up too, though the line is then skipped.
                line = withEarlierAnswers(line.trim());
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                if (line.startsWith("prompt ")) {
                    // For "error 7 Za duzo prob" the split gives "error", "7" and "Za duzo prob",
                    // since the limit of 3 keeps the message's spaces.
                    answerPrompt(line.substring(7).split(" ", 3));
                } else {
                    // The split falls at the first two dots or spaces. "AppUpdate.download {...}"
                    // becomes the plugin, the method and the JSON, with any spaces in the JSON
                    // kept whole.
                    String[] call = line.split("[. ]", 3);
                    String id = Page.post(call[0], call[1], call.length > 2 ? call[2] : "{}");
                    pending = id;
                    // A call that returns nothing never gets an answer, so it ends the wait at
                    // once. A call that shows a prompt also ends it, so the next line can answer
                    // that prompt.
                    Page.waitFor(() -> !Page.answers(id).isEmpty() || promptShowing()
                            || returnsNothing(activity, call[0], call[1]));
                }
                print(app);
            }
        }

        /** "$name" stands for the field name of the latest answer that has one, e.g. download's "$path". */
        private static String withEarlierAnswers(String line) throws Exception {
            // Each $name is looked up in all messages in order, so the last data holding that
            // field wins. With no match, the text "$name" stays as written.
            Matcher name = Pattern.compile("\\$(\\w+)").matcher(line);
            StringBuilder out = new StringBuilder();
            while (name.find()) {
                String value = name.group();
                for (JSObject m : Page.messages()) {
                    JSObject data = m.getJSObject("data");
                    if (data != null && data.has(name.group(1))) value = data.getString(name.group(1));
                }
                // quoteReplacement keeps any $ or \ in the value, such as in a path, from being
                // read as a group reference.
                name.appendReplacement(out, Matcher.quoteReplacement(value));
            }
            return name.appendTail(out).toString();
        }

        private void answerPrompt(String[] answer) {
            switch (answer[0]) {
                case "success": ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); break;
                case "fail": ShadowBiometricPrompt.failCurrentSessionOnce(); break;
                case "cancel": ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication canceled by user"); break;
                case "error": ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                        Integer.parseInt(answer[1]), answer.length > 2 ? answer[2] : ""); break;
                default: throw new IllegalArgumentException("prompt success|fail|cancel|error CODE MESSAGE");
            }
            // After "fail" the prompt stays open, so this returns at once. After the other answers
            // it waits for the pending call's result.
            Page.waitFor(() -> !Page.answers(pending).isEmpty() || promptShowing());
        }

        private static boolean promptShowing() {
            return ShadowBiometricPrompt.getCurrentPrompt() != null;
        }

        private static boolean returnsNothing(MainActivity activity, String plugin, String method) {
            PluginHandle handle = activity.getBridge().getPlugin(plugin); // null: the bridge rejects the call
            for (PluginMethodHandle m : handle == null ? List.<PluginMethodHandle>of() : handle.getMethods()) {
                // The call is treated as answerless only when the plugin declares this method with
                // RETURN_NONE.
                if (m.getName().equals(method)) return m.getReturnType().equals(PluginMethod.RETURN_NONE);
            }
            // An unknown plugin or method counts as answering, so the wait lasts until the
            // bridge's error arrives or ten seconds pass.
            return false;
        }

        private void print(Application app) {
            List<JSObject> messages = Page.messages();
            // Only messages past the count already printed are shown.
            for (; printed < messages.size(); printed++) System.out.println("page <- " + messages.get(printed));
            BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
            if (prompt != null) System.out.println("prompt: " + prompt.getTitle() + " / " + prompt.getSubtitle());
            Intent screen;
            // Takes every activity started since the last line off Robolectric's queue, so each
            // screen is printed once.
            while ((screen = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("screen: " + screen.getAction() + ", data " + screen.getData() + ", type "
                        + screen.getType() + ", flags 0x" + Integer.toHexString(screen.getFlags()));
            }
        }
    }
}
