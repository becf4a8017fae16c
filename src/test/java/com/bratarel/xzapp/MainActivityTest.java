/*
 * Tests MainActivity's launch path, back key and floating button. Each test launches through
 * AppTestSupport, then calls the activity's handlers or dispatches touch events to it. It checks
 * the WebView shadow, dialogs, the popup menu and log entries by tag.
 */
package com.bratarel.xzapp;

import static com.bratarel.xzapp.AppTestSupport.HOME;
import static com.bratarel.xzapp.AppTestSupport.latestDialog;
import static com.bratarel.xzapp.AppTestSupport.launch;
import static com.bratarel.xzapp.AppTestSupport.title;
import static com.bratarel.xzapp.AppTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 1 to 3: launch, the back key and the floating button. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsHomeAndShowsButtonThenSplashTimesOut() throws Exception {
        // At launch the home page loads and mixed content is refused. No Splash log exists yet, so
        // the splash is still up.
        MainActivity activity = launch(true);
        assertEquals(HOME, shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(activity).getSettings().getMixedContentMode());
        assertTrue(webView(activity).isShown());
        assertTrue(activity.findViewById(R.id.fab).isShown());
        assertTrue(ShadowLog.getLogsForTag("Splash").isEmpty());

        // Five seconds of virtual time with no onPageFinished fire the splash timeout exactly
        // once. That logs under SplashTimeout and then under Splash as the splash closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, ShadowLog.getLogsForTag("SplashTimeout").size());
        assertEquals("启动图已关闭", ShadowLog.getLogsForTag("Splash").get(0).msg);
    }

    @Test
    public void launchWithoutInternetLoadsNothingAndSaysSo() throws Exception {
        MainActivity activity = launch(false);
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals("网络连接不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackThenAsksBeforeExit() throws Exception {
        MainActivity activity = launch(true);
        WebView web = webView(activity);
        // When the WebView can go back, the back key navigates inside it and shows no dialog. When
        // it cannot, the exit confirmation appears, and its positive button finishes the activity
        // once the looper runs.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(latestDialog());

        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog dialog = latestDialog();
        assertEquals("退出提示", title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapOpensMenuAndDragSnapsToNearerSide() throws Exception {
        MainActivity activity = launch(true);
        WebView web = webView(activity);
        View fab = activity.findViewById(R.id.fab);
        // Loading a page other than home lets the menu's home item be seen to change the last
        // loaded URL.
        web.loadUrl(HOME + "news");

        // A DOWN and UP at the same point count as a tap, which opens the popup menu; choosing
        // home loads HOME and dismisses the menu.
        touch(fab, MotionEvent.ACTION_DOWN, 270, 420);
        touch(fab, MotionEvent.ACTION_UP, 270, 420);
        PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.menu_home).performClick();
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertFalse(menu.isShowing());

        float screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The button starts on the right half. Moving 200 px from the DOWN point makes the gesture
        // a drag, so no menu opens. After one second of animation the button sits at x 0 on the
        // left edge, within half a pixel.
        assertTrue(fab.getX() > screenWidth / 2);
        touch(fab, MotionEvent.ACTION_DOWN, 270, 420);
        touch(fab, MotionEvent.ACTION_MOVE, 70, 400);
        touch(fab, MotionEvent.ACTION_UP, 70, 400);
        assertFalse(menu.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, fab.getX(), 0.5f);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0. The event is recycled to the
        // pool after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
