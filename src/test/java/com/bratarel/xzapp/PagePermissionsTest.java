/*
 * Tests how the page's file chooser, geolocation prompt and camera or microphone requests are
 * answered, depending on the Android permissions the app holds. Permissions are preset through the
 * application shadow or answered with answerPermissions, and the page's answers are collected in
 * lists. The upload callback records every Uri array it is handed, including null. The tests
 * therefore check both what each chooser returned and that it answered once.
 */
package com.bratarel.xzapp;

import static com.bratarel.xzapp.AppTestSupport.answerPermissions;
import static com.bratarel.xzapp.AppTestSupport.latestDialog;
import static com.bratarel.xzapp.AppTestSupport.launch;
import static com.bratarel.xzapp.AppTestSupport.title;
import static com.bratarel.xzapp.AppTestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 10, 11 and 12: file upload, location, and camera and microphone for the page. */
@RunWith(RobolectricTestRunner.class)
public class PagePermissionsTest {
    /**
     * Each upload answer the app gives is appended here in order, nulls included.
     */
    private final List<Uri[]> handed = new ArrayList<>();
    private final ValueCallback<Uri[]> upload = handed::add;

    /**
     * Fixed chooser parameters: open mode, one accept type and capture off. createIntent returns
     * null, and the tests check the chooser intent the app builds itself.
     */
    private static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    private static WebChromeClient chrome(Activity activity) {
        return shadowOf(webView(activity)).getWebChromeClient();
    }

    @Test
    public void chooserOffersGalleryAndCameraAndHandsBackTheChoice() throws Exception {
        MainActivity activity = launch(true);
        ShadowActivity shadow = shadowOf(activity);
        // Registering an activity for both capture actions lets those intents resolve, so the
        // chooser can offer a camera.
        for (String capture : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(capture),
                    ShadowResolveInfo.newResolveInfo("Camera", "com.example.camera", "com.example.camera.Capture"));
        }

        // The first chooser asks for CAMERA before it opens. Once granted, it wraps a GET_CONTENT
        // intent for any type and offers a capture intent whose output URI uses the app's provider
        // authority.
        assertTrue(chrome(activity).onShowFileChooser(webView(activity), upload, accepting("image/*")));
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        answerPermissions(activity, true);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("*/*", gallery.getType());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.bratarel.xzapp.provider", photo.getAuthority());
        // RESULT_OK with no data intent is read as a camera capture, so the page gets the prepared
        // output URI.
        shadow.receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, handed.get(0));

        // A video accept type switches the capture action to video, and a picked gallery item is
        // handed back as the result's data. No prompt is answered here, because CAMERA was granted
        // above.
        chrome(activity).onShowFileChooser(webView(activity), upload, accepting("video/mp4"));
        chooser = shadow.getNextStartedActivityForResult().intent;
        camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        Uri picked = Uri.parse("content://media/external/video/media/7");
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, handed.get(1));

        chrome(activity).onShowFileChooser(webView(activity), upload, accepting("image/*"));
        chooser = shadow.getNextStartedActivityForResult().intent;
        camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // An empty result intent also falls back to the capture output URI.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[]{camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, handed.get(2));

        chrome(activity).onShowFileChooser(webView(activity), upload, accepting("image/*"));
        // Cancelling hands back null, which gives four answers for four choosers.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(4, handed.size());
        assertNull(handed.get(3));
    }

    @Test
    public void refusedUploadHandsNullAndLeadsToSettings() throws Exception {
        MainActivity activity = launch(true);
        // Refusing the permission answers the page with null at once. It also shows a denial
        // dialog whose positive button opens this app's details page in system settings.
        chrome(activity).onShowFileChooser(webView(activity), upload, accepting("image/*"));
        answerPermissions(activity, false);
        assertEquals(1, handed.size());
        assertNull(handed.get(0));

        assertEquals("权限被拒绝", title(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.bratarel.xzapp", settings.getDataString());
    }

    @Test
    public void locationIsGrantedWhenHeldElseAskedFor() throws Exception {
        MainActivity activity = launch(true);
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        // With location already held, the prompt is answered at once for that origin, with allow
        // true and retain false.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome(activity).onGeolocationPermissionsShowPrompt("https://app-home.example", page);
        assertEquals(List.of("https://app-home.example true false"), answers);

        // After revoking, the page gets no answer until the permission request resolves. A denial
        // answers false and shows the denial dialog.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome(activity).onGeolocationPermissionsShowPrompt("https://app-home.example", page);
        assertEquals(1, answers.size());
        answerPermissions(activity, false);
        assertEquals("https://app-home.example false false", answers.get(1));
        assertEquals("权限被拒绝", title(latestDialog()));
    }

    @Test
    public void cameraForThePageIsGrantedWhenHeldElseAskedForAndDeniedAndBothAreAnsweredOnce() throws Exception {
        MainActivity activity = launch(true);
        List<String> answers = new ArrayList<>();
        // The array holder lets the anonymous request's resources change between calls.
        String[][] asked = {{PermissionRequest.RESOURCE_VIDEO_CAPTURE}};
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://app-home.example"); }
            @Override public String[] getResources() { return asked[0]; }
            @Override public void grant(String[] resources) { answers.add(String.join(",", resources)); }
            @Override public void deny() { answers.add("denied"); }
        };

        // With CAMERA held, a video request is granted its resources at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chrome(activity).onPermissionRequest(request);
        assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);

        // Without CAMERA the request waits for the permission answer. A denial calls deny once and
        // shows a toast.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        chrome(activity).onPermissionRequest(request);
        assertEquals(1, answers.size());
        answerPermissions(activity, false);
        assertEquals("denied", answers.get(1));
        assertEquals("需要相机权限才能使用摄像头", ShadowToast.getTextOfLatestToast());

        // The request asks for video and audio with neither permission held, then asks again once
        // both are held. The first request ends denied and the second is granted both resources,
        // each answered exactly once.
        asked[0] = new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        chrome(activity).onPermissionRequest(request);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        chrome(activity).onPermissionRequest(request);
        assertEquals(List.of("denied", "denied", String.join(",", asked[0])), answers.subList(1, answers.size()));
    }
}
