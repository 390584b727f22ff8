/*
 * Stand-in for the host's WebView provider package: install(context) adds an "Android System
 * WebView" package to Robolectric's package manager and makes it the current WebView package, the
 * one WebViewCompat.getCurrentWebViewPackage answers. Robolectric resets the current package after
 * each test, so the start command and the tests call this before launching the app.
 */
package stubs.webkit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.robolectric.shadows.ShadowWebView;

public final class WebViewHost {
    public static final String PACKAGE = "com.google.android.webview";

    private WebViewHost() {
    }

    public static PackageInfo install(Context context) {
        return install(context, PACKAGE, "Android System WebView", "120.0");
    }

    /** Installs a WebView provider package with that label and version and makes it current. */
    public static PackageInfo install(Context context, String packageName, String label, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.setLongVersionCode(1);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.android.webview.WebViewLibrary", "libwebviewchromium.so");
        shadowOf(context.getPackageManager()).installPackage(info);
        ShadowWebView.setCurrentWebViewPackage(info);
        return info;
    }
}
