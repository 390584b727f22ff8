/*
 * Stand-in for the WebView provider's support of document-start scripts, the host's part that
 * Robolectric lacks: WebViewFeature.isFeatureSupported(DOCUMENT_START_SCRIPT) answers
 * documentStartScriptSupported (true unless a test sets it false); every other feature gets the
 * library's own answer. Registered in src/test/resources/robolectric.properties.
 */
package stubs.webkit;

import static org.robolectric.util.reflector.Reflector.reflector;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(value = WebViewFeature.class, isInAndroidSdk = false)
public class ShadowWebViewFeature {
    /** Whether the stand-in provider runs document-start scripts; also read by ShadowWebViewCompat. */
    public static boolean documentStartScriptSupported = true;

    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        if (WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature)) {
            return documentStartScriptSupported;
        }
        return reflector(WebViewFeatureReflector.class).isFeatureSupported(feature);
    }

    /** Robolectric runs @Resetter only for its own shadows: tests that change the flag call this. */
    @Resetter
    public static void reset() {
        documentStartScriptSupported = true;
    }

    @ForType(WebViewFeature.class)
    interface WebViewFeatureReflector {
        @Static
        @Direct
        boolean isFeatureSupported(String feature);
    }
}
