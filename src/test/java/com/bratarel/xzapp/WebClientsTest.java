/*
 * Drives the app's WebViewClient and WebChromeClient as the WebView would call them, covering link
 * routing, load and SSL errors, the end of page load, alert, confirm and prompt dialogs, and
 * fullscreen video. The clients are taken from the WebView shadow after launch and called directly
 * with fake requests and results. Effects are read back from started intents, the shadow's loaded
 * data, logs, dialogs and view visibility. One test applies LoadedWebView so that the page reports
 * full progress.
 */
package com.bratarel.xzapp;

import static com.bratarel.xzapp.AppTestSupport.HOME;
import static com.bratarel.xzapp.AppTestSupport.find;
import static com.bratarel.xzapp.AppTestSupport.latestDialog;
import static com.bratarel.xzapp.AppTestSupport.launch;
import static com.bratarel.xzapp.AppTestSupport.launchController;
import static com.bratarel.xzapp.AppTestSupport.message;
import static com.bratarel.xzapp.AppTestSupport.request;
import static com.bratarel.xzapp.AppTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Jobs 4, 5, 9 and 13: link routing, load errors, page dialogs and fullscreen video. */
@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {

    /** A WebView whose page has loaded in full. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        /**
         * Reporting 100 means onPageFinished sees a fully loaded page in the test that applies
         * this shadow.
         */
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    @Test
    public void linksAreBlockedOpenedOutsideLoadedInsideOrHandedToApps() throws Exception {
        MainActivity activity = launch(true);
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        // javascript: URLs that fetch, move the location or open a window, and a data: URL with no
        // comma, are swallowed: the client returns true and starts nothing.
        for (String blocked : new String[]{"javascript:fetch('x')", "javascript:document.location='x'",
                "javascript:window.open('x')", "data:text/plain;base64"}) {
            assertTrue(blocked, client.shouldOverrideUrlLoading(web, request(blocked, true)));
        }
        assertNull(shadow.getNextStartedActivity());

        // Package files with or without a query, the listed https link and tel: links leave the
        // app through a browsable VIEW intent that carries the exact URL.
        for (String outside : new String[]{"https://dl.example/app.apk", "https://dl.example/app.apk?v=2",
                "https://pan.baidu.com/s/1abc", "tel:12345"}) {
            assertTrue(outside, client.shouldOverrideUrlLoading(web, request(outside, true)));
            Intent started = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(outside, started.getDataString());
            assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        }

        // Home-site links, a well-formed data: URL, a blob: URL and a plain javascript: call stay
        // in the WebView: the client returns false and starts nothing.
        for (String inside : new String[]{HOME + "a", "data:text/plain,hi", "blob:" + HOME + "1", "javascript:go()"}) {
            assertFalse(inside, client.shouldOverrideUrlLoading(web, request(inside, true)));
        }
        assertNull(shadow.getNextStartedActivity());

        // checkActivities makes startActivity fail when nothing resolves the intent, so an unknown
        // scheme ends in the not-installed toast instead of a launch.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("someapp://open", true)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未安装相关应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = LoadedWebView.class)
    public void loadErrorsShowErrorPageSslCancelsFinishedPageEndsSplash() throws Exception {
        MainActivity activity = launch(true);
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };

        // An error on a subframe request leaves the page alone; only a main-frame error loads the
        // error page through loadData.
        client.onReceivedError(web, request(HOME + "frame", false), error);
        assertNull(shadowOf(web).getLastLoadData());
        client.onReceivedError(web, request(HOME, true), error);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("网页加载失败"));

        // A one-element array lets the anonymous handler record the call; the SSL error is
        // cancelled even when the error object is null.
        boolean[] cancelled = {false};
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);

        // Finishing the home page closes the splash before the timeout, so no SplashTimeout entry
        // is logged.
        client.onPageFinished(web, HOME);
        assertEquals("启动图已关闭", ShadowLog.getLogsForTag("Splash").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("SplashTimeout").isEmpty());
    }

    @Test
    public void pageDialogsAnswerThePage() throws Exception {
        MainActivity activity = launch(true);
        WebView web = webView(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Object> answers = new ArrayList<>();

        // The receiver passed to JsResult sees confirm and cancel. The alert's OK confirms, so
        // getResult is true.
        JsResult alert = new JsResult(result -> answers.add(result.getResult()));
        assertTrue(chrome.onJsAlert(web, HOME, "保存成功", alert));
        AlertDialog dialog = latestDialog();
        assertEquals("保存成功", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), answers);

        JsResult confirm = new JsResult(result -> answers.add(result.getResult()));
        assertTrue(chrome.onJsConfirm(web, HOME, "确定删除吗？", confirm));
        // The negative button cancels the confirm, and the shadow records that cancel.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(result -> answers.add(((JsPromptResult) result).getStringResult()));
        assertTrue(chrome.onJsPrompt(web, HOME, "你的名字", "小张", prompt));
        dialog = latestDialog();
        assertEquals("你的名字", message(dialog));
        // The prompt's field is found as the first EditText under the decor view. It starts with
        // the page's default value, and the positive button returns the edited text.
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("小张", input.getText().toString());
        input.setText("小李");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, "小李"), answers);
    }

    @Test
    public void fullscreenVideoCoversTheWindowAndComesBack() throws Exception {
        // The accelerometer is added before launch so the activity can register a listener during
        // setup; the end of the test counts that listener.
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<? extends Activity> controller = launchController(true);
        MainActivity activity = (MainActivity) controller.get();
        WebView web = webView(activity);
        View fab = activity.findViewById(R.id.fab);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View video = new View(activity);

        // Showing the custom view puts the video in a container on the decor view and hides the
        // WebView and the button. Hiding detaches that container and makes both visible again.
        chrome.onShowCustomView(video, () -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity.getWindow().getDecorView(), video.getParent().getParent());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.GONE, fab.getVisibility());

        chrome.onHideCustomView();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(video.getParent().getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());

        // One sensor listener exists while the activity lives and none after destroy, so
        // destroying the activity unregisters it.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        controller.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
