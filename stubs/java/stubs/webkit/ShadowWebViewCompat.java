/*
 * Stand-in for the WebView provider's document-start scripts, the host's part that Robolectric
 * lacks: WebViewCompat.addDocumentStartJavaScript records each script with its web view and
 * origin rules in scripts (its handler's remove() drops the record), and throws, like the real
 * call, while ShadowWebViewFeature.documentStartScriptSupported is false. Registered in
 * src/test/resources/robolectric.properties.
 */
package stubs.webkit;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = WebViewCompat.class, isInAndroidSdk = false)
public class ShadowWebViewCompat {
    /** One document-start script as the app added it. */
    public static final class Script {
        public final WebView webView;
        public final String script;
        public final Set<String> allowedOriginRules;

        Script(WebView webView, String script, Set<String> allowedOriginRules) {
            this.webView = webView;
            this.script = script;
            this.allowedOriginRules = allowedOriginRules;
        }
    }

    /** Scripts added since the last reset, oldest first. */
    public static final List<Script> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    protected static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        if (!ShadowWebViewFeature.documentStartScriptSupported) {
            throw new UnsupportedOperationException(
                "This method is not supported by the current version of the framework and the current WebView APK");
        }
        Script record = new Script(webView, script, Set.copyOf(allowedOriginRules));
        scripts.add(record);
        return () -> scripts.remove(record);
    }

    /** Robolectric runs @Resetter only for its own shadows: tests call this (or ShadowWebViewFeature's). */
    @Resetter
    public static void reset() {
        scripts.clear();
        ShadowWebViewFeature.reset();
    }
}
