/*
 * The start command's entry (README): runs the app in Robolectric as the launcher does. The
 * manifest's application is up when this runs; it then gives the app the host's parts that
 * Robolectric lacks (prepareHost: the outside-services stand-in, a WebView provider, WorkManager,
 * the battery broadcast, storage, brightness), launches the activity that the launcher intent
 * names, lets the first start download the userscript and recreate, and prints what the main
 * screen reached: the URL it loaded, whether a userscript was injected for https://*.xbox.com, and
 * which of its views show. It replaces no class of the app.
 */
package stubs.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;
import stubs.webkit.ShadowWebViewCompat;
import stubs.webkit.WebViewHost;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String ORIGIN = "https://*.xbox.com";

    /**
     * The host's parts that the app finds on a device and Robolectric lacks: the outside services
     * (StubServer), a WebView provider (WebViewHost), WorkManager started with a synchronous
     * executor, the system's sticky battery broadcast (full, on AC), a primary external storage
     * folder and the system's screen brightness setting. Tests may call it too.
     */
    public static void prepareHost(Application app) throws Exception {
        StubServer.start();
        WebViewHost.install(app);
        ShadowWebViewCompat.reset();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 100)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        ShadowEnvironment.addExternalDir("emulated-0");
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 153);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        prepareHost(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new AssertionError("The manifest names no launcher activity");
        }
        Class<? extends Activity> activityClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launch).setup();
        print("launched " + activityClass.getName() + " from the launcher intent");

        // The first start downloads the userscript through WorkManager, then recreates the activity.
        WebView webView = null;
        for (int i = 0; i < 600 && (webView == null || shadowOf(webView).getLastLoadedUrl() == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            webView = find(controller.get().getWindow().getDecorView(), WebView.class);
        }
        ShadowLooper.idleMainLooper();
        Activity activity = controller.get();

        print("loaded URL: " + (webView == null ? "none" : shadowOf(webView).getLastLoadedUrl()));

        String injected = "no";
        for (ShadowWebViewCompat.Script script : ShadowWebViewCompat.scripts) {
            if (script.webView == webView && script.allowedOriginRules.contains(ORIGIN)) {
                Matcher tag = Pattern.compile("BX_STUB_SCRIPT = \"([^\"]*)\"").matcher(script.script);
                injected = "yes (" + script.script.length() + " characters" + (tag.find() ? ", script " + tag.group(1) : "") + ")";
            }
        }
        print("userscript injected for " + ORIGIN + ": " + injected);

        List<String> shown = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        collect(activity, activity.findViewById(android.R.id.content), shown, hidden);
        print("views shown: " + String.join(", ", shown));
        print("views not shown: " + String.join(", ", hidden));
    }

    private static void print(String line) {
        System.out.println("AppStart: " + line);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The app's views with an id, by whether they show on screen. */
    private static void collect(Activity activity, View view, List<String> shown, List<String> hidden) {
        if (view == null) {
            return;
        }
        Resources resources = activity.getResources();
        if (view.getId() != View.NO_ID && activity.getPackageName().equals(resources.getResourcePackageName(view.getId()))) {
            (view.isShown() ? shown : hidden).add(resources.getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(activity, group.getChildAt(i), shown, hidden);
            }
        }
    }
}
