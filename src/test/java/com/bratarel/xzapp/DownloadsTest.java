/*
 * Tests downloads, blob downloads and the image long-press actions against a real loopback HTTP
 * server, so the app fetches actual bytes. serveFiles starts the server before each test. serve
 * registers a path's content type and body and returns the URL the app is handed; a path with no
 * body gets a 404. Each test launches the activity with internet and triggers the app through the
 * WebView's download listener, the JavaScript bridge or the long-click listener. It then waits for
 * the resulting toast and compares what landed in MediaStore with the bytes that were served.
 */
package com.bratarel.xzapp;

import static com.bratarel.xzapp.AppTestSupport.callFromPage;
import static com.bratarel.xzapp.AppTestSupport.latestDialog;
import static com.bratarel.xzapp.AppTestSupport.launch;
import static com.bratarel.xzapp.AppTestSupport.message;
import static com.bratarel.xzapp.AppTestSupport.saved;
import static com.bratarel.xzapp.AppTestSupport.title;
import static com.bratarel.xzapp.AppTestSupport.waitFor;
import static com.bratarel.xzapp.AppTestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Jobs 6, 7 and 8: downloads, blob downloads, saved images and QR codes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * These are the bodies the server returns; the tests compare saved files with them byte for
     * byte.
     */
    private static final byte[] PDF = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
    private static final byte[] MP4 = "....ftypmp42 clip".getBytes(StandardCharsets.UTF_8);
    /**
     * Both maps are keyed by request path. Tests fill them through serve before triggering the
     * app, and the handler reads them on the server's thread.
     */
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, byte[]> bodies = new HashMap<>();
    private HttpServer server;

    @Before
    public void serveFiles() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address, so serve builds URLs
        // from getAddress(). A backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends no body. An unknown or null-bodied path therefore answers
                // 404, which the last step of the download test expects to end in a failure toast.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(exchange.getRequestURI().getPath()));
                // The length is sent up front, so the response is not chunked.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String serve(String path, String type, byte[] body) {
        types.put(path, type);
        bodies.put(path, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void waitForToast(String pattern) throws InterruptedException {
        // String.valueOf turns a missing toast into "null", so matches never throws before the
        // first toast; the pattern must match the whole text.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches(pattern));
    }

    private static byte[] png(BitMatrix matrix) throws Exception {
        // Each set module becomes a black pixel and every other module a white one. An all-false
        // matrix gives a plain white image with no code in it.
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void filesAreSavedToDownloadsOrVideosWithTheServedBytes() throws Exception {
        MainActivity activity = launch(true);
        DownloadListener downloads = shadowOf(webView(activity)).getDownloadListener();

        // The arguments are URL, user agent, content disposition, MIME type and length. With no
        // disposition, the expected names match the last segment of the URL.
        downloads.onDownloadStart(serve("/files/report.pdf", "application/pdf", PDF), "", null, "application/pdf", PDF.length);
        // The start toast is checked at once; the success toast comes later, after a worker has
        // written the file.
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        waitForToast("report\\.pdf 下载成功");
        assertArrayEquals(PDF, saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI).get("report.pdf"));

        // A video MIME type sends the file to the video collection, with a different toast from
        // the Downloads case.
        downloads.onDownloadStart(serve("/files/clip.mp4", "video/mp4", MP4), "", null, "video/mp4", MP4.length);
        waitForToast("clip\\.mp4 已保存到视频相册");
        assertArrayEquals(MP4, saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get("clip.mp4"));

        // With an empty MIME type, the .apk file goes to Downloads under a generated
        // download_<digits>.apk name. The test reads that name back from the toast, up to the
        // first space.
        downloads.onDownloadStart(serve("/files/app.apk", "application/octet-stream", PDF), "", null, "", PDF.length);
        waitForToast("download_\\d+\\.apk 下载成功");
        String apk = ShadowToast.getTextOfLatestToast().split(" ")[0];
        assertArrayEquals(PDF, saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI).get(apk));

        // A null body makes the server answer 404, so the download ends in a failure toast.
        downloads.onDownloadStart(serve("/files/gone.zip", "", null), "", null, "", 0);
        waitForToast("下载失败.*");
    }

    @Test
    public void blobIsReadByThePageAndSavedFromItsDataUrl() throws Exception {
        MainActivity activity = launch(true);
        WebView web = webView(activity);
        // For a blob: URL the app evaluates script in the page, and that script reads the blob and
        // hands a data URL to Android.downloadBase64. The test checks that the script makes that
        // call and names the blob's id.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://app-home.example/9f2c", "", null, "", 0);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("Android.downloadBase64(reader.result)"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("9f2c"));

        byte[] text = "blob contents".getBytes(StandardCharsets.UTF_8);
        // The page's answer is played by calling downloadBase64 directly. The file is saved as
        // blob_<digits>.txt, here .txt for text/plain.
        callFromPage(activity, "downloadBase64", "data:text/plain;base64," + Base64.encodeToString(text, Base64.NO_WRAP));
        waitForToast("blob_\\d+\\.txt 下载成功");
        String name = ShadowToast.getTextOfLatestToast().split(" ")[0];
        assertArrayEquals(text, saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI).get(name));

        // A data URL with no comma and no payload fails at once with a parse-failure toast, so no
        // waiting is needed.
        callFromPage(activity, "downloadBase64", "data:text/plain;base64");
        assertEquals("Blob数据解析失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imagesAreSavedAndTheirQrCodesRead() throws Exception {
        MainActivity activity = launch(true);
        WebView web = webView(activity);
        // The first image is a 200×200 QR code for a URL; the second is a blank 120×120 image that
        // holds no code.
        byte[] qr = png(new QRCodeWriter().encode("https://app-home.example/invite/42", BarcodeFormat.QR_CODE, 200, 200));
        byte[] blank = png(new BitMatrix(120, 120));

        // A long press on an image whose hit-test result is a data URL returns true and opens the
        // action dialog, where choice 0 saves the image.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "data:image/png;base64," + Base64.encodeToString(blank, Base64.NO_WRAP)));
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
        chooseImageAction(0);
        waitForToast("图片已保存到相册");
        // The blank image is the only image saved so far, so it is the collection's first row.
        assertArrayEquals(blank, saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).values().iterator().next());

        String qrImage = serve("/img/qr.png", "image/png", qr);
        // The toast count is noted first because this save shows the same text as the previous
        // one, and waiting on the text alone would pass at once.
        int toasts = ShadowToast.shownToastCount();
        // handleWebImage takes an image URL from the page, here served locally; idling lets it
        // show the action dialog.
        callFromPage(activity, "handleWebImage", qrImage);
        shadowOf(Looper.getMainLooper()).idle();
        chooseImageAction(0);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());

        callFromPage(activity, "handleWebImage", qrImage);
        shadowOf(Looper.getMainLooper()).idle();
        chooseImageAction(1);
        // Choice 1 decodes the QR code. Its result dialog shows the decoded text, and the positive
        // button copies that text to the clipboard.
        waitFor(() -> "二维码内容".equals(title(latestDialog())));
        AlertDialog result = latestDialog();
        assertEquals("https://app-home.example/invite/42", message(result));
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("已复制到剪贴板");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("https://app-home.example/invite/42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The blank image has no QR code, so decoding ends in a failure toast.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                serve("/img/blank.png", "image/png", blank)));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        chooseImageAction(1);
        waitForToast("识别失败.*");
    }

    /**
     * Asserts that the latest dialog is the action chooser, then clicks the item at the given
     * position: 0 saves and 1 scans in these tests.
     */
    private static void chooseImageAction(int which) {
        AlertDialog dialog = latestDialog();
        assertEquals("选择操作", title(dialog));
        dialog.getListView().performItemClick(null, which, which);
    }
}
