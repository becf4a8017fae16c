/*
 * Helpers shared by the Robolectric tests, which launch the manifest's launcher activity,
 * optionally on an active network that reports internet capability. They then act for the WebView
 * page and the user: they build fake requests, call the page's JavaScript bridge by reflection,
 * answer permission prompts and read dialog text. waitFor pumps the main looper while the app's
 * worker threads keep running, so tests call it after starting downloads or decoding. saved reads
 * back what the app wrote to MediaStore so tests can compare bytes. All helpers are static, and
 * HOME is the only state.
 */
package com.bratarel.xzapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does and plays the parts of the page and the user around it. */
final class AppTestSupport {
    /**
     * The home page URL that tests expect the app to load at launch and from the menu's home item.
     * It is compared as a whole string, trailing slash included.
     */
    static final String HOME = "https://app-home.example/";

    private AppTestSupport() {}

    /** Starts the manifest's launcher activity, with or without a network that reaches the internet. */
    static MainActivity launch(boolean internet) throws ClassNotFoundException {
        return (MainActivity) launchController(internet).get();
    }

    /** As {@link #launch}, keeping the controller that takes the activity on through its lifecycle. */
    static ActivityController<? extends Activity> launchController(boolean internet) throws ClassNotFoundException {
        // Capabilities must be shaped before setup(), because the activity is created inside it.
        // When internet is false, the shadow's default capabilities stand, and the no-internet
        // launch test relies on them.
        Application app = RuntimeEnvironment.getApplication();
        if (internet) {
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        }
        // The class to start is read from the manifest's launcher intent. A manifest with no
        // launcher gives a null intent, and the next line then throws; asSubclass throws if the
        // class is not an Activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so the returned
        // activity is already on screen.
        return Robolectric.buildActivity(start, launcher).setup();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * Every fake request is a GET with a user gesture, no redirect and no headers. Only the URL
     * and the main-frame flag vary, which is what link routing and error handling look at.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Calls a method of the "Android" object that the page sees. */
    static void callFromPage(Activity activity, String method, String argument) throws Exception {
        // The bridge is fetched under the name "Android" that the page script uses. Any public
        // one-String method can then be called by name; an exception thrown by that method reaches
        // the caller wrapped in InvocationTargetException.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("Android");
        java.lang.reflect.Method call = bridge.getClass().getMethod(method, String.class);
        call.setAccessible(true);
        call.invoke(bridge, argument);
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The ten-second limit uses wall-clock time, because worker threads run in real time while
        // the looper is idled by hand. Each pass drains queued main-thread work before checking,
        // so results that workers post back are seen. The assert fails the test once the deadline
        // has passed, and the 20 ms sleep gives workers time between passes.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Answers the last permission request as the user would. */
    static void answerPermissions(Activity activity, boolean granted) {
        // Only the most recent request is answered, and every permission in it gets the same
        // result.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // On a grant the permissions are also recorded in the application's shadow, so later
        // permission checks agree with the result array. On a denial the recorded state is left as
        // it was.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Idling lets the dialogs and callbacks the activity posts in response run before the test
        // looks at them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        // Returns null before any dialog has been shown; the cast fails if the latest dialog is
        // not an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        // The title lives in AppCompat's alertTitle view, while the message uses the platform id.
        // Both throw if the dialog lacks that view.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first search in pre-order: the root itself comes first, then children in index order.
     * Returns null when no view of the type exists.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the app saved in a MediaStore collection, by display name. */
    static Map<String, byte[]> saved(Uri collection) {
        // LinkedHashMap keeps the cursor's row order, so the first value is the first row; a
        // repeated display name keeps the later row's bytes.
        Map<String, byte[]> files = new LinkedHashMap<>();
        Application app = RuntimeEnvironment.getApplication();
        try (Cursor cursor = app.getContentResolver().query(collection, null, null, null, null)) {
            // A null cursor yields an empty map.
            while (cursor != null && cursor.moveToNext()) {
                // Each row's content URI is rebuilt from the collection and its _id before its
                // bytes are read in full.
                Uri file = ContentUris.withAppendedId(collection, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                try (InputStream in = app.getContentResolver().openInputStream(file)) {
                    files.put(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)),
                            in.readAllBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return files;
    }
}
