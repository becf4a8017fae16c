/*
 * A single activity hosts a WebView that loads a fixed home page and connects it to the device:
 * file and blob downloads, image saving and barcode decoding, file upload with camera capture,
 * runtime permissions, geolocation, fullscreen video and a draggable floating menu button.
 * onCreate wires these up in a set order: splash handling, a bounded download thread pool, WebView
 * settings and clients, back handling, activity-result launchers, the JavaScript bridge named
 * Android, then the button. Work that needs a permission is parked in the pending fields, and a
 * launcher callback resumes it through handlePendingTasks. WebView requests answered later (file
 * chooser, geolocation, camera, microphone) are held in fields until their launcher reports back.
 * Network and file work runs on the download pool, with toasts sent to the main thread through
 * showToast.
 */
package com.bratarel.xzapp;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class MainActivity extends AppCompatActivity {
    private FloatingActionButton fab;
    private PopupWindow actionMenuPopup;
    private WebView webView;
    /**
     * Holds the WebView's file chooser callback from onShowFileChooser until a result exists; the
     * launcher callbacks, openFileChooser and handleFileChooserResult each pass it either Uris or
     * null and then set it to null.
     */
    private ValueCallback<Uri[]> mUploadMessages;
    /**
     * Geolocation callback and the origin it was asked for, kept only while
     * locationPermissionLauncher is waiting; its callback invokes them and clears both in a
     * finally block.
     */
    private GeolocationPermissions.Callback mGeoCallback;
    private String mGeoOrigin;
    /**
     * Fullscreen video state: the view and callback from onShowCustomView and the decor-level
     * container that holds them, reset when the container detaches, in onHideCustomView and in
     * onDestroy.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout customViewContainer;
    /**
     * Read repeatedly by the Android 12+ splash keep-on-screen condition; it becomes true once, in
     * dismissSplashScreen, and that is what lets the system splash go away.
     */
    private boolean isSplashDismissed = false;
    /**
     * Milliseconds before the splash is forced closed if no page has finished loading.
     */
    private static final long SPLASH_TIMEOUT = 5000;
    private Runnable splashTimeoutTask;  // 启动图超时任务
    private Handler mainHandler;         // 主线程Handler
    /**
     * URL of the download in progress, written by both the main thread and pool workers; each
     * worker sets it to its own URL and clears it in finally only when it still holds that URL, so
     * a newer download's value is left alone.
     */
    private String currentDownloadUrl;
    /**
     * True while a fullscreen custom view is on screen; the orientation listener uses it to decide
     * whether to re-hide the system bars.
     */
    private boolean isInFullScreen = false;
    private OrientationEventListener orientationListener;
    /**
     * Pool shared by downloads, image saves and barcode decoding; created in onCreate before the
     * WebView can raise any download event, shut down in onDestroy.
     */
    private ThreadPoolExecutor downloadExecutor;
    // 存储待处理数据
    private String pendingDownloadUrl;
    /**
     * Work parked while storage permission is requested; handlePendingTasks consumes these and the
     * storage launcher's finally block nulls them either way.
     */
    private String pendingImageUrl;
    private String pendingBlobData;
    private String pendingBlobMimeType;
    /**
     * Token for the newest blob download, "blob:" plus the current millis; each new blob request
     * overwrites it, and processBlobDownload drops any task whose captured token no longer
     * matches.
     */
    private String currentBlobId;
    // 权限请求相关变量
    private PermissionRequest mWebCameraRequest;
    private PermissionRequest mWebMicrophoneRequest;
    /**
     * content Uri of the temporary file the camera app writes to; handleFileChooserResult uses it
     * as the chosen file when the picker returns no data of its own.
     */
    private Uri mCameraPhotoUri;
    private ActivityResultLauncher<String[]> multiPermissionLauncher;
    private ActivityResultLauncher<String> storagePermissionLauncher;
    private ActivityResultLauncher<String> webCameraLauncher;
    private ActivityResultLauncher<String> webMicrophoneLauncher;
    private ActivityResultLauncher<String> locationPermissionLauncher;
    private ActivityResultLauncher<Intent> mFileChooserLauncher;
    /**
     * Chooser parameters saved so the file chooser can be opened after the upload permissions come
     * back granted.
     */
    private WebChromeClient.FileChooserParams mPendingFileChooserParams;

    // ==================== 常量 ====================
    private static final String BASE_URL = "https://app-home.example/";
    /**
     * Lowercases and trims the URL, then blocks it on three rules; null or empty counts as
     * invalid, so handleUrlLogic swallows such navigations. Example: "  JavaScript:fetch('/x')"
     * becomes "javascript:fetch('/x')" and returns true.
     */
    public static boolean isInvalidUrl(String url) {
        if (url == null || url.isEmpty()) return true;
        String lowerUrl = url.toLowerCase().trim();
        // 拦截空Base64内容
        if (lowerUrl.startsWith("data:text/plain") && !lowerUrl.contains(",")) {
            return true;
        }
        // 拦截JavaScript攻击
        if (lowerUrl.startsWith("javascript:fetch") ||
                lowerUrl.startsWith("javascript:document.location") ||
                lowerUrl.contains("javascript:window.open")) {
            return true;
        }
        return false;
    }

    /**
     * Feeds an ARGB pixel array to ZXing as one grey byte per pixel, taken as the plain mean of
     * red, green and blue with alpha ignored; rows are stored back to back, width bytes each.
     */
    public static class RGBLuminanceSource extends LuminanceSource {
        private final byte[] luminances;
        private final int width;

        /**
         * pixels must hold at least width times height values in row-major order, as
         * Bitmap.getPixels writes them when the stride equals the width.
         */
        public RGBLuminanceSource(int width, int height, int[] pixels) {
            super(width, height);
            this.width = width;
            this.luminances = new byte[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int idx = y * width + x;
                    int pixel = pixels[idx];
                    int r = (pixel >> 16) & 0xFF;
                    int g = (pixel >> 8) & 0xFF;
                    int b = pixel & 0xFF;
                    // Example: pixel 0xFF336699 gives r=51, g=102, b=153, so (51+102+153)/3 = 102.
                    // Means above 127 turn negative as a Java byte, but LuminanceSource callers
                    // read the bytes as unsigned 0..255.
                    luminances[idx] = (byte) ((r + g + b) / 3);
                }
            }
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            if (row == null || row.length < width) {
                row = new byte[width];
            }
            System.arraycopy(luminances, y * width, row, 0, width);
            return row;
        }

        @Override
        public byte[] getMatrix() {
            return luminances;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 在super调用前设置启动主题（Android 12+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The condition is checked again and again until isSplashDismissed turns true, which
            // happens when page loading finishes or when the 5 second timeout fires.
            SplashScreen.installSplashScreen(this)
                    .setKeepOnScreenCondition(() -> !isSplashDismissed);
        } else {
            // 低版本设置启动主题背景
            setTheme(R.style.SplashTheme);
        }
        super.onCreate(savedInstanceState);
        // 确保低版本使用普通主题
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            setTheme(R.style.AppTheme);
        }
        // Keeps the display awake for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The pool has to exist before initWebView, because the download listener and long-press
        // handlers it installs submit work to it.
        initDownloadExecutor();
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        fab = findViewById(R.id.fab);
        // 初始化主线程Handler
        mainHandler = new Handler(Looper.getMainLooper());
        // 初始化启动图超时任务（在主线程执行，确保Handler正确）
        splashTimeoutTask = () -> {
            if (!isSplashDismissed) {
                Log.w("SplashTimeout", "启动超时，强制关闭启动图");
                dismissSplashScreen();
            }
        };
        // 延迟5秒执行超时任务（使用主线程Handler）
        mainHandler.postDelayed(splashTimeoutTask, SPLASH_TIMEOUT);
        // 初始化WebView
        initWebView();
        // 设置返回键处理
        setupBackPressHandler();
        // 初始化权限和文件选择器
        initActivityResultLaunchers();
        // 添加JS接口（确保在初始化后添加）
        webView.addJavascriptInterface(new JavaScriptInterface(), "Android");
        // Needs fab, which was looked up just after setContentView, and is installed last so the
        // menu can act on an already configured WebView.
        setupFloatingButton();
    }

    /**
     * Registers an always-enabled back callback, so the system back gesture never closes the
     * activity directly: it walks WebView history first and asks for confirmation only when none
     * is left.
     */
    private void setupBackPressHandler() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    showExitConfirmationDialog();
                }
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void initDownloadExecutor() {
        // Sizing: 2 core threads, up to 8 queued tasks, then up to 4 threads in all, so at most 12
        // tasks are held at once; the 13th is rejected. Extra threads above the core stay idle for
        // 30 seconds before ending.
        downloadExecutor = new ThreadPoolExecutor(
                2,
                4,
                30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(8),
                Executors.defaultThreadFactory(),
                new ThreadPoolExecutor.DiscardPolicy() {
                    // Per-pool timestamp of the last rejection toast; starting at 0 guarantees
                    // that the first rejection shows one.
                    private long lastToastTime = 0;

                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                        // DiscardPolicy drops the task without running it; the override only adds
                        // a toast limited to one per 10 seconds. Rejections at 0 s, 3 s and 11 s
                        // show toasts at 0 s and 11 s.
                        super.rejectedExecution(r, e);
                        if (System.currentTimeMillis() - lastToastTime > 10000) {
                            runOnUiThread(() ->
                                    Toast.makeText(MainActivity.this, "下载任务过多，请稍后再试", Toast.LENGTH_LONG).show()
                            );
                            lastToastTime = System.currentTimeMillis();
                        }
                    }
                }
        );
    }

    private void initWebView() {
        configureWebView();
        // 适配系统栏和键盘
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (v, windowInsets) -> {
            WindowInsetsCompat insets = WindowInsetsCompat.toWindowInsetsCompat(
                    Objects.requireNonNull(windowInsets.toWindowInsets()), v);
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom + imeInsets.bottom
            );
            // 调整FAB位置（适配系统边距）
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            params.bottomMargin = systemBars.bottom + dpToPx(16);
            fab.setLayoutParams(params);
            // Returns the insets without consuming them, so child views still receive them.
            return windowInsets;
        });

        // 加载网络首页
        if (isNetworkAvailable()) {
            webView.loadUrl(BASE_URL);
        } else {
            showToast("网络连接不可用，请检查网络设置");
        }
    }

    private void configureWebView() {
        // Hardware layer for WebView drawing; file and content access, DOM storage and the
        // database are enabled so pages can use local resources and storage.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // An https page may not load any http subresource.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Both clients hold this activity, the WebViewClient through a weak reference.
        webView.setWebViewClient(new MyWebViewClient(this));
        webView.setWebChromeClient(new MyWebChromeClient(this));
        // 长按图片（支持data:image/）
        webView.setOnLongClickListener(v -> {
            WebView.HitTestResult result = webView.getHitTestResult();
            String imageUrl = result.getExtra();
            // 适配data:image/（Blob图片）
            if (result.getType() == WebView.HitTestResult.IMAGE_TYPE && imageUrl != null) {
                showImageActionDialog(imageUrl);
                return true;
            }
            return false;
        });
        // 下载监听器
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (url.startsWith("blob:")) {
                handleBlobDownload(url);
            } else {
                startDownload(url);
            }
        });
        // The orientation listener is created here, but it acts only while isInFullScreen is true.
        setupOrientationListener();
    }

    /**
     * Opens non-web schemes passed on by handleUrlLogic through an ACTION_VIEW intent in a new
     * task. The BROWSABLE category limits matches to activities that accept links from a browser,
     * and each failure type maps to its own toast instead of crashing.
     */
    private void handleCustomURL(String url) {
        try {
            if (TextUtils.isEmpty(url)) return;

            // ==================== 通用核心逻辑 ====================
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Log.w("URL", "应用未安装:" + url, e);
            showToast("未安装相关应用");
        } catch (SecurityException e) {
            Log.e("URL", "权限错误:" + url, e);
            showToast("无权限打开此链接");
        } catch (Exception e) {
            Log.e("URL", "未知错误:" + url, e);
            showToast("无法打开链接");
        }
    }

    /**
     * Registers every launcher during onCreate; registerForActivityResult has to be called before
     * the activity reaches STARTED, which is why this runs from onCreate rather than when a
     * request comes up.
     */
    private void initActivityResultLaunchers() {
        // 多权限请求（相机+存储）
        multiPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> {
                    // Without a pending chooser callback there is nothing to resume or to answer,
                    // so the result is only logged out.
                    if (mUploadMessages == null) return;
                    for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                        Log.d("PermissionResult", "权限: " + entry.getKey() + " = " + entry.getValue());
                    }
                    // 检查权限是否授予
                    boolean cameraGranted = Boolean.TRUE.equals(permissions.getOrDefault(Manifest.permission.CAMERA, false));
                    boolean allPermissionsGranted;

                    // The version branches match the list built in checkUploadPermissions: three
                    // media permissions on Android 13 only, read-storage on 9 and below, and the
                    // camera alone otherwise.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {// Android 13
                        boolean imagesGranted = Boolean.TRUE.equals(permissions.getOrDefault(Manifest.permission.READ_MEDIA_IMAGES, false));
                        boolean videoGranted = Boolean.TRUE.equals(permissions.getOrDefault(Manifest.permission.READ_MEDIA_VIDEO, false));
                        boolean audioGranted = Boolean.TRUE.equals(permissions.getOrDefault(Manifest.permission.READ_MEDIA_AUDIO, false));
                        allPermissionsGranted = cameraGranted && imagesGranted && videoGranted && audioGranted;
                    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { // Android 9以下
                        boolean storageGranted = Boolean.TRUE.equals(permissions.getOrDefault(Manifest.permission.READ_EXTERNAL_STORAGE, false));
                        allPermissionsGranted = cameraGranted && storageGranted;
                    } else { // Android 10以上分区存储
                        allPermissionsGranted = cameraGranted;
                    }

                    // On success the saved parameters reopen the chooser; otherwise the WebView
                    // receives null, so the page's file input is released, and all chooser state
                    // is reset.
                    if (allPermissionsGranted && mPendingFileChooserParams != null) {
                        openFileChooser(mPendingFileChooserParams);
                    } else {
                        showPermissionDeniedDialog("存储和相机");
                        if (mUploadMessages != null) {
                            mUploadMessages.onReceiveValue(null);
                            mUploadMessages = null;
                        }
                        mCameraPhotoUri = null;
                        mPendingFileChooserParams = null;
                    }
                });

        // 存储权限请求（用于下载）
        storagePermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    // The finally block clears every pending field even after handlePendingTasks
                    // has run, so a denial never leaves a stale request for a later grant to pick
                    // up.
                    try {
                        if (isGranted) {
                            // 权限通过后处理待处理任务
                            if (!downloadExecutor.getQueue().isEmpty()) {
                                showToast("正在恢复排队任务...");
                            }
                            handlePendingTasks();
                        } else {
                            showPermissionDeniedDialog("存储");
                        }
                    } finally {
                        // 清理待处理数据
                        pendingDownloadUrl = null;
                        pendingImageUrl = null;
                        pendingBlobData = null;
                        pendingBlobMimeType = null;
                    }
                }
        );

        // WebView摄像头权限
        webCameraLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    // Grants the page only video capture once the OS camera permission is granted,
                    // or denies the page's request; the finally block clears the stored request in
                    // both cases.
                    if (mWebCameraRequest == null) return;
                    try {
                        if (isGranted) {
                            mWebCameraRequest.grant(new String[]{
                                    PermissionRequest.RESOURCE_VIDEO_CAPTURE
                            });
                        } else {
                            mWebCameraRequest.deny();
                            showToast("需要相机权限才能使用摄像头");
                        }
                    } finally {
                        mWebCameraRequest = null;
                    }
                }
        );

        // WebView麦克风权限
        webMicrophoneLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    // Same flow as the camera launcher, limited to audio capture and RECORD_AUDIO.
                    if (mWebMicrophoneRequest == null) return;
                    try {
                        if (isGranted) {
                            mWebMicrophoneRequest.grant(new String[]{
                                    PermissionRequest.RESOURCE_AUDIO_CAPTURE
                            });
                        } else {
                            mWebMicrophoneRequest.deny();
                            showToast("需要麦克风权限才能录音");
                        }
                    } finally {
                        mWebMicrophoneRequest = null;
                    }
                }
        );

        // 位置权限
        locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (mGeoCallback == null) return;
                    try {
                        // retain is false, so the grant is not remembered and the origin's next
                        // location request comes back here again.
                        mGeoCallback.invoke(mGeoOrigin, granted, false);
                        if (!granted) showPermissionDeniedDialog("位置");
                    } finally {
                        mGeoCallback = null;
                        mGeoOrigin = null;
                    }
                }
        );

        // 文件选择器
        mFileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // handleFileChooserResult delivers the result and clears mUploadMessages
                    // itself, so the finally branch below acts only if it threw before delivering.
                    try {
                        handleFileChooserResult(result.getResultCode(), result.getData());
                    } finally { // 确保回调清空
                        if (mUploadMessages != null) {
                            mUploadMessages.onReceiveValue(null);
                            mUploadMessages = null;
                        }
                        mCameraPhotoUri = null;
                    }
                }
        );
    }

    // ==================== 权限处理 ====================

    private boolean hasPermission(String permission) {
        // True only when the OS reports the permission as granted for this app.
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Used only when a page asks for camera and microphone together; both OS permissions must
     * already be held, since that path never prompts.
     */
    private boolean checkBothPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On Android 10+ MediaStore writes need no permission, so parked work resumes at once; on
     * older versions the launcher's callback resumes it or shows the denial dialog.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 使用MediaStore无需权限
            handlePendingTasks();
        } else {
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Offers a shortcut to this app's settings page, where the user can grant a permission that
     * was denied.
     */
    private void showPermissionDeniedDialog(String permissionName) {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("权限被拒绝")
                .setMessage(permissionName + "权限被拒绝，相关功能将无法使用")
                .setPositiveButton("去设置", (dialog, which) -> openAppSettings())
                .setNegativeButton("取消", null)
                .show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    // ==================== 下载逻辑 ====================

    /**
     * 开始下载
     */
    private void startDownload(String url) {
        // Either starts at once or parks the URL in pendingDownloadUrl until the storage launcher
        // reports back.
        if (hasStoragePermission()) {
            currentDownloadUrl = url;
            handleDownload(url);
        } else {
            pendingDownloadUrl = url;
            requestStoragePermission();
        }
    }

    public void handleBlobDownload(String blobUrl) {
        // Runs in the page: fetches the blob URL with XHR as a Blob, reads it as a data URL and
        // passes it to the bridge's downloadBase64. JSONObject.quote turns the URL into an escaped
        // JavaScript string literal.
        String js = "(function(blobUrl) {" +
                "  try {" +
                "    var xhr = new XMLHttpRequest();" +
                "    xhr.open('GET', blobUrl, true);" +
                "    xhr.responseType = 'blob';" +
                "    xhr.onload = function() {" +
                "      if (xhr.status === 200) {" +
                "        var reader = new FileReader();" +
                "        reader.onloadend = function() {" +
                "          Android.downloadBase64(reader.result);" +
                "        };" +
                "        reader.readAsDataURL(xhr.response);" +
                "      } else {" +
                "        console.error('XHR failed: ' + xhr.status);" +
                "      }" +
                "    };" +
                "    xhr.onerror = function() {" +
                "      console.error('XHR error');" +
                "    };" +
                "    xhr.send();" +
                "  } catch(e) {" +
                "    console.error('Blob error: ' + e);" +
                "  }" +
                "})(" + JSONObject.quote(blobUrl) + ")";

        // The script's return value is ignored; XHR or reader failures appear only in the page
        // console, not in the app.
        webView.evaluateJavascript(js, null);
    }

    /**
     * 在后台处理下载保存
     */
    private void processBlobDownload(String base64Data, String mimeType) {
        // Captures the blob token at call time; decoding runs on the pool and saving runs back on
        // the main thread, where the token is checked again.
        final String taskId = currentBlobId; // 绑定当前任务ID
        downloadExecutor.execute(() -> {
            try {
                // Rejects the task when no token was set or the token lacks its "blob:" prefix.
                if (taskId == null || !taskId.startsWith("blob:")) {
                    runOnUiThread(() -> showToast("无效的Blob下载请求"));
                    return;
                }
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch below turns into a failure toast.
                byte[] decodedData = Base64.decode(base64Data, Base64.DEFAULT);
                if (decodedData == null || decodedData.length == 0) {
                    runOnUiThread(() -> showToast("Blob数据解码失败"));
                    return;
                }
                String extension = getFileExtensionFromMime(mimeType);
                // Example: a "image/png" blob saved at millis 1700000000000 is named
                // blob_1700000000000.png.
                String fileName = "blob_" + System.currentTimeMillis() + "." + extension;
                // 在UI线程验证任务有效性
                runOnUiThread(() -> {
                    // If a newer blob request replaced the token while this one was decoding, the
                    // older task is dropped here instead of writing a file.
                    if (!taskId.equals(currentBlobId)) { // 检查任务是否被替代
                        showToast("Blob任务已过期");
                        return;
                    }

                    saveToPublicDirectory(
                            new ByteArrayInputStream(decodedData),
                            fileName,
                            mimeType
                    );
                    // Clears the token after the save so a late duplicate callback with the same
                    // token is also dropped.
                    currentBlobId = null; // 立即清空ID
                });
            } catch (Exception e) {
                runOnUiThread(() -> showToast("Blob保存失败: " + e.getMessage()));
            }
        });
    }

    /**
     * 处理Base64格式的Blob下载
     */
    private void handleBase64Download(String dataUrl) {
        // Parses a data URL. Example: "data:image/png;base64,AAAA" splits once on the first comma
        // into "data:image/png;base64" and "AAAA"; the header split on ":" or ";" gives "data",
        // "image/png", "base64", so the MIME type is "image/png".
        try {
            if (TextUtils.isEmpty(dataUrl) || !dataUrl.startsWith("data:")) {
                showToast("无效的Blob数据格式");
                return;
            }
            String[] parts = dataUrl.split(",", 2);
            if (parts.length != 2) {
                showToast("Blob数据解析失败");
                return;
            }
            String[] mimeParts = parts[0].split("[:;]");
            if (mimeParts.length < 2) {
                showToast("无法解析MIME类型");
                return;
            }
            String mimeType = mimeParts[1].trim();
            // A new token is made on every call, so only the most recent blob download can finish
            // saving.
            currentBlobId = "blob:" + System.currentTimeMillis();
            if (hasStoragePermission()) {
                processBlobDownload(parts[1], mimeType);
            } else {
                pendingBlobData = parts[1];
                pendingBlobMimeType = mimeType;
                requestStoragePermission();
            }
        } catch (Exception e) {
            // Any parse error drops the token and pending blob data, so a later permission grant
            // has nothing stale to resume.
            showToast("解析Blob数据失败: " + e.getMessage());
            // 立即清除无效任务ID
            currentBlobId = null;
            pendingBlobData = null;
            pendingBlobMimeType = null;
        }
    }



    /**
     * URLs ending in a known image or video extension go through downloadMediaFile, which reads
     * the headers first; all others go to downloadGenericFile.
     */
    private void handleDownload(String url) {
        showToast("开始下载");
        if (isMediaFile(url)) {
            downloadMediaFile(url);
        } else {
            downloadGenericFile(url);
        }
    }

    private void downloadMediaFile(String url) {
        downloadExecutor.execute(() -> {
            try {
                // The connection is opened and connected before the response code is read, so the
                // MIME type and file name come from the first response.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.connect();
                String mimeType = conn.getContentType();
                String fileName = URLUtil.guessFileName(url, conn.getHeaderField("Content-Disposition"), mimeType);
                // Handles 301 and 302 replies the connection did not follow on its own, such as a
                // switch between http and https, by submitting a new task for the Location URL and
                // ending this one.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM ||
                        conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String redirectUrl = conn.getHeaderField("Location");
                    conn.disconnect();
                    downloadMediaFile(redirectUrl);
                    return;
                }
                try (InputStream is = conn.getInputStream()) {
                    currentDownloadUrl = url;
                    if (mimeType != null && mimeType.startsWith("video/")) {
                        saveVideoToPublicDirectory(is, fileName, mimeType);
                    } else {
                        saveToPublicDirectory(is, fileName, mimeType);
                    }
                }
            } catch (Exception e) {
                showToast("下载失败: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                // Clears the shared URL only if no later task has overwritten it.
                if (url.equals(currentDownloadUrl)) {
                    currentDownloadUrl = null;
                }
            }
        });
    }

    private void downloadGenericFile(String url) {
        downloadExecutor.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream is = conn.getInputStream()) {
                    currentDownloadUrl = url;
                    String mimeType = conn.getContentType();
                    // Unlike the media path, no Content-Disposition header is passed, so the name
                    // comes from the URL and MIME type alone.
                    String fileName = URLUtil.guessFileName(url, null, mimeType);
                    // An .apk URL forces the package MIME type, and a guessed name without .apk is
                    // replaced: "/get/app.apk" guessed as "app.bin" becomes
                    // "download_<millis>.apk".
                    if (url.toLowerCase().endsWith(".apk")) {
                        mimeType = "application/vnd.android.package-archive";
                        if (!fileName.toLowerCase().endsWith(".apk")) {
                            fileName = "download_" + System.currentTimeMillis() + ".apk";
                        }
                    }
                    saveToPublicDirectory(is, fileName, mimeType); // 保存到Download目录
                }
            } catch (Exception e) {
                showToast("下载失败: " + e.getMessage());
            } finally {
                if (url.equals(currentDownloadUrl)) {
                    currentDownloadUrl = null;
                }
            }
        });
    }

    /**
     * 将输入流保存文件到公共下载目录
     * 会进行权限检查，如果没有权限会引导用户授予
     */
    private void saveToPublicDirectory(InputStream inputStream, String fileName, String mimeType) {
        // 检查存储权限
        if (!hasStoragePermission()) {
            // Reached only below Android 10, because hasStoragePermission is always true from 10
            // on; the current stream is not saved and the user is asked again.
            showToast("权限丢失，请重新授权");
            requestStoragePermission();
            return;
        }
        try {
            // 检查任务是否仍有效
            if (currentDownloadUrl != null && !isValidDownloadTask(currentDownloadUrl)) {
                showToast("下载任务已失效");
                return;
            }
            // Android 10 (Q) 及以上使用 MediaStore API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    showToast("无法创建下载文件");
                    return;
                }
                // 写入文件内容
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os == null) {
                        showToast("无法写入文件");
                        return;
                    }
                    // 复制输入流到输出流
                    copyStream(inputStream, os);
                    // 显示成功提示
                    showToast(fileName + " 下载成功");
                }
            }
            // Android 9 (P) 及以下使用传统存储方式
            else {
                // 获取公共下载目录
                File downloadsDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                );
                // 确保目录存在
                if (!downloadsDir.exists() && !downloadsDir.mkdirs()) {
                    showToast("无法创建下载目录");
                    return;
                }
                // 创建文件（处理文件名重复）
                File file = new File(downloadsDir, fileName);
                // Finds a free name by inserting _N before the last extension, always starting
                // from the original name: "report.pdf" tries report_1.pdf, then report_2.pdf;
                // "a.tar.gz" gives a.tar_1.gz; "README" gives README_1.
                int counter = 1;
                while (file.exists()) {
                    String newName = fileName.replaceFirst(
                            "(.+?)(\\.[^.]*)?$",
                            "$1_" + counter + "$2"
                    );
                    file = new File(downloadsDir, newName);
                    counter++;
                }
                // 写入文件
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // After writing, the media scanner indexes the file; the success toast appears
                    // only if the scanner returns a Uri.
                    copyStream(inputStream, fos);
                    // 通知媒体扫描器更新（确保文件可见）
                    MediaScannerConnection.scanFile(
                            this,
                            new String[]{file.getAbsolutePath()},
                            new String[]{mimeType},
                            (path, uri) -> {
                                if (uri != null) {
                                    showToast(fileName + " 下载成功");
                                }
                            }
                    );
                }
            }
        } catch (SecurityException e) {
            // A SecurityException while writing triggers another permission request rather than a
            // crash.
            showToast("无存储权限，请重试");
            requestStoragePermission();
        } catch (IOException e) {
            showToast("文件保存失败: " + e.getMessage());
        } finally {
            // 确保关闭输入流
            try {
                // Closes the input stream on every exit, including the early returns above, so the
                // caller's connection stream is released.
                inputStream.close();
            } catch (IOException e) {
                Log.e("StreamClose", "关闭流失败", e);
            }
        }
    }

    /**
     * Same two-path save as saveToPublicDirectory but into Movies and the video MediaStore table;
     * this method does no permission check or task check of its own.
     */
    private void saveVideoToPublicDirectory(InputStream inputStream, String fileName, String mimeType) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                Uri uri = getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    showToast("无法创建视频文件");
                    return;
                }
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os == null) {
                        showToast("无法写入视频文件");
                        return;
                    }
                    copyStream(inputStream, os);
                    showToast(fileName + " 已保存到视频相册");
                }
            } else {
                File moviesDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES);
                if (!moviesDir.exists() && !moviesDir.mkdirs()) {
                    showToast("无法创建视频目录");
                    return;
                }
                File file = new File(moviesDir, fileName);
                int i = 1;
                while (file.exists()) {
                    // Same renaming as the Download path: "clip.mp4" becomes clip_1.mp4,
                    // clip_2.mp4 and so on until the name is free.
                    String newName = fileName.replaceFirst("(.+?)(\\.[^.]*)?$", "$1_" + i + "$2");
                    file = new File(moviesDir, newName);
                    i++;
                }
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    copyStream(inputStream, fos);
                    MediaScannerConnection.scanFile(this,
                            new String[]{file.getAbsolutePath()},
                            new String[]{mimeType},
                            (path, uri) -> {
                                if (uri != null) {
                                    showToast(fileName + " 已保存到视频相册");
                                } else {
                                    showToast("保存成功但无法更新媒体库");
                                }
                            });
                }
            }
        } catch (IOException e) {
            showToast("视频保存失败: " + e.getMessage());
        }
    }

    /**
     * 根据MIME类型获取文件扩展名
     */
    private String getFileExtensionFromMime(String mimeType) {
        // null yields "dat"; common types map through the lowercased switch. Other image, video
        // and audio types take their subtype, e.g. "video/mp4" gives "mp4"; any other type takes
        // the part after the last dot of its subtype.
        if (mimeType == null) return "dat";
        // 处理常见类型
        switch (mimeType.toLowerCase(Locale.ROOT)) {
            case "image/jpeg":
                return "jpg";
            case "image/png":
                return "png";
            case "image/gif":
                return "gif";
            case "image/webp":
                return "webp";
            case "image/svg+xml":
                return "svg";
            case "application/pdf":
                return "pdf";
            case "application/zip":
                return "zip";
            case "application/json":
                return "json";
            case "text/plain":
                return "txt";
            case "text/html":
                return "html";
            case "text/css":
                return "css";
            case "audio/mpeg":
                return "mp3";
            case "application/vnd.android.package-archive":
                return "apk";
            default:
                // 通用类型处理
                if (mimeType.startsWith("image/")) {
                    return extractSubtype(mimeType);
                } else if (mimeType.startsWith("video/")) {
                    return extractSubtype(mimeType);
                } else if (mimeType.startsWith("audio/")) {
                    return extractSubtype(mimeType);
                }
                return extractGenericSubtype(mimeType);
        }
    }
    /**
     * 提取MIME子类型
     * 例如：video/quicktime → quicktime
     */
    private String extractSubtype(String mimeType) {
        // Returns the text after the first slash, stopping at a second slash if one exists:
        // "video/quicktime" gives "quicktime"; a string with no slash comes back unchanged.
        int slashIndex = mimeType.indexOf('/');
        if (slashIndex == -1) return mimeType;
        int start = slashIndex + 1;
        int end = mimeType.indexOf('/', start);
        if (end == -1) {
            return mimeType.substring(start);
        }
        return mimeType.substring(start, end);
    }

    /**
     * 提取通用MIME类型的子类型（取最后一个点之后的部分）
     * 例如：application/vnd.ms-excel → ms-excel, text/xml → xml
     */
    private String extractGenericSubtype(String mimeType) {
        // "application/vnd.ms-excel" gives "ms-excel", "text/xml" gives "xml", and a value with no
        // slash gives "dat".
        String[] parts = mimeType.split("/");
        if (parts.length < 2) return "dat";
        String subtype = parts[1];
        if (subtype.contains(".")) {
            return subtype.substring(subtype.lastIndexOf('.') + 1);
        }
        return subtype;
    }

    /**
     * True when the URL equals the current download URL, or when it is a blob: URL while any
     * download URL is set.
     */
    private boolean isValidDownloadTask(String url) {
        return url != null &&
                (url.equals(currentDownloadUrl) ||
                        (url.startsWith("blob:") && currentDownloadUrl != null));
    }

    private boolean isMediaFile(String url) {
        // Matches the whole URL and is case-sensitive: "a/b.jpg" matches, while "a/b.JPG" and
        // "a/b.jpg?v=1" do not and go to the generic path.
        return url.matches(".*\\.(jpg|jpeg|png|gif|mp4|mov|avi)$");
    }
    // 流复制方法（记录写入字节数）
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        // Copies in 4 KB chunks and flushes, but leaves both streams open; closing them is up to
        // the callers.
        byte[] buffer = new byte[4096];
        int bytesRead;
        long totalBytes = 0;
        while ((bytesRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
            totalBytes += bytesRead;
        }
        os.flush();
        Log.d("Download", "已写入 " + totalBytes + " bytes");
    }

    // ==================== 图片处理 ========================

    private void showImageActionDialog(String imageUrl) {
        // Item 0 saves the image and item 1 decodes a barcode from it; either choice closes the
        // dialog before the work starts.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("选择操作")
                .setItems(new CharSequence[]{"保存图片", "识别二维码"}, (d, which) -> {
                    // 点击后立即关闭对话框
                    d.dismiss();
                    switch (which) {
                        case 0: // 保存图片
                            handleImageSaveWithPermission(imageUrl);
                            break;
                        case 1: // 识别二维码
                            recognizeQRCode(imageUrl);
                            break;
                    }
                })
                .setNegativeButton("取消", null)
                .create();

        // 添加对话框关闭监听，解除引用绑定
        dialog.setOnDismissListener(d -> {
            // 解除对话框与Activity的引用
            dialog.setOnDismissListener(null);
        });

        // The dismiss listener removes itself the first time it runs, so the dialog stops holding
        // that lambda.
        dialog.show();
    }

    /**
     * Without permission the URL is parked in pendingImageUrl and handleImageSave runs later from
     * handlePendingTasks.
     */
    private void handleImageSaveWithPermission(String imageUrl) {
        if (!hasStoragePermission()) {
            pendingImageUrl = imageUrl; // 缓存待处理数据
            requestStoragePermission();
        } else {
            handleImageSave(imageUrl);
        }
    }

    private void handleImageSave(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            showToast("图片地址无效");
            return;
        }
        // data:image URLs are decoded in memory and saved on the calling thread; any other URL is
        // fetched on the download pool.
        if (imageUrl.startsWith("data:image")) {
            saveBase64Image(imageUrl);
        } else {
            saveImageFromUrl(imageUrl);
        }
    }

    private void saveBase64Image(String dataUrl) {
        try {
            // Checks that "data:image/<type>;...,payload" has both a header and a payload and that
            // its MIME type starts with image/ before decoding.
            String[] parts = dataUrl.split(",", 2);
            if (parts.length != 2 || parts[1] == null) {
                showToast("无效的图片格式");
                return;
            }
            String[] mimeParts = parts[0].split("[:;]");
            if (mimeParts.length < 2 || !mimeParts[1].startsWith("image/")) {
                showToast("不支持的图片类型");
                return;
            }
            // "image/png" gives "PNG" and "image/jpeg" gives "JPEG"; the value is later lowercased
            // again to build the saved MIME type.
            String imageExtension = getImageFormatFromMime(mimeParts[1]);
            byte[] imageBytes = Base64.decode(parts[1], Base64.DEFAULT);
            // 检查图片数据是否有效
            if (imageBytes == null || imageBytes.length == 0) {
                showToast("图片解码失败");
                return;
            }
            saveImageToPublicDirectory(imageBytes, imageExtension);
        } catch (Exception e) {
            showToast("保存失败：" + e.getMessage());
        }
    }

    /**
     * Expects a comma-separated data URL; without a comma the [1] index throws, and
     * recognizeQRCode catches that as a failed decode.
     */
    private Bitmap decodeBase64Image(String base64Data) {
        byte[] decoded = Base64.decode(base64Data.split(",", 2)[1], Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
    }

    /**
     * Downloads on the pool, decodes to a Bitmap and re-encodes it in a format guessed from the
     * URL, so the stored bytes differ from the server's: a .gif, for one, is saved as a JPEG
     * still.
     */
    private void saveImageFromUrl(String imageUrl) {
        downloadExecutor.execute(() -> {
            try {
                // URLUtil.isValidUrl accepts only known schemes such as http, https, file or
                // content; anything else ends with a toast.
                if (!URLUtil.isValidUrl(imageUrl)) {
                    showToast("无效的图片地址");
                    return;
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
                try (InputStream is = conn.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    if (bitmap != null) {
                        saveImageToPublicDirectory(bitmap, getImageFormatFromUrl(imageUrl));
                    } else {
                        showToast("图片解码失败");
                    }
                }
            } catch (Exception e) {
                showToast("下载失败：" + e.getMessage());
            }
        });
    }

    /**
     * Loads from a data URL in memory or over HTTP on the calling thread; callers run it on the
     * pool.
     */
    private Bitmap getBitmapFromUrl(String imageUrl) throws IOException {
        if (imageUrl.startsWith("data:image")) {
            return decodeBase64Image(imageUrl);
        } else {
            try (InputStream is = ((HttpURLConnection) new URL(imageUrl).openConnection()).getInputStream()) {
                return BitmapFactory.decodeStream(is);
            }
        }
    }

    /**
     * Encodes at quality 100; a format name outside PNG, JPEG and WEBP yields no CompressFormat
     * and nothing is saved.
     */
    private void saveImageToPublicDirectory(Bitmap bitmap, String format) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap.CompressFormat compressFormat = getCompressFormat(format);
        if (compressFormat == null) {
            showToast("不支持的图片格式");
            return;
        }
        bitmap.compress(compressFormat, 100, baos);
        saveImageToPublicDirectory(baos.toByteArray(), format);
    }

    /**
     * Uses MediaStore on Android 10+ or when write permission is held, otherwise writes directly
     * into Pictures.
     */
    private void saveImageToPublicDirectory(byte[] imageBytes, String format) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
            saveWithMediaStore(imageBytes, format);
        } else {
            saveLegacyWay(imageBytes, format);
        }
    }

    private void saveWithMediaStore(byte[] data, String format) {
        try {
            ContentValues values = new ContentValues();
            // The display name is IMG_ plus a timestamp with no extension; MediaStore relies on
            // the MIME type, e.g. format "PNG" becomes "image/png".
            String filename = "IMG_" +
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                            .format(new Date());
            String mimeType = "image/" + format.toLowerCase();

            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }

            Uri uri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);

            // When the insert or the output stream fails, the method returns without a toast.
            if (uri != null) {
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os != null) {
                        os.write(data);
                        showToast("图片已保存到相册");
                    }
                }
            }
        } catch (IOException e) {
            showToast("保存失败：" + e.getMessage());
        }
    }

    private void saveLegacyWay(byte[] data, String format) {
        try {
            // Legacy saves add the extension themselves, e.g. IMG_<yyyyMMdd_HHmmss>.png, and
            // report success only once the media scanner returns a Uri.
            String filename = "IMG_" +
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                            .format(new Date()) +
                    "." + format.toLowerCase();

            File picturesDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);

            File imageFile = new File(picturesDir, filename);
            try (OutputStream os = new FileOutputStream(imageFile)) {
                os.write(data);

                MediaScannerConnection.scanFile(this,
                        new String[]{imageFile.getAbsolutePath()},
                        new String[]{"image/" + format.toLowerCase()},
                        (path, uri) -> {
                            if (uri != null) {
                                showToast("图片已保存到相册");
                            }
                        });
            }
        } catch (IOException e) {
            showToast("保存失败：" + e.getMessage());
        }
    }

    /**
     * Decodes on the pool and shows the result on the main thread; a null bitmap ends the task
     * with no message, and any exception shows the failure toast.
     */
    private void recognizeQRCode(String imageUrl) {
        downloadExecutor.execute(() -> {
            try {
                Bitmap bitmap = getBitmapFromUrl(imageUrl);
                if (bitmap != null) {
                    String result = decodeQRCode(bitmap);
                    runOnUiThread(() -> showQRCodeResult(result));
                }
            } catch (Exception e) {
                runOnUiThread(() -> showToast("识别失败:非常规可解析的二维码或不是二维码"));
            }
        });
    }

    private String decodeQRCode(Bitmap bitmap) {
        try {
            // Copies every pixel as an ARGB int and hands them to the grey-scale source;
            // MultiFormatReader tries all formats it knows, not only QR codes.
            int[] intArray = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0,
                    bitmap.getWidth(), bitmap.getHeight());
            RGBLuminanceSource source = new RGBLuminanceSource(
                    bitmap.getWidth(), bitmap.getHeight(), intArray);
            BinaryBitmap bitmapBinary = new BinaryBitmap(new HybridBinarizer(source));
            Result result;
            try {
                result = new MultiFormatReader().decode(bitmapBinary);
            } catch (NotFoundException e) {
                // When no code is found, ZXing's NotFoundException is rethrown unchecked so it
                // reaches recognizeQRCode's catch and its failure toast.
                throw new RuntimeException(e);
            }
            return result.getText();
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private void showQRCodeResult(String qrCodeContent) {
        // A null result gets a toast; decoded text gets a dialog with a Copy button.
        if (qrCodeContent == null) {
            showToast("未发现二维码");
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("二维码内容")
                    .setMessage(qrCodeContent)
                    .setPositiveButton("复制", (d, w) ->
                            copyToClipboard(qrCodeContent))
                    .setNegativeButton("关闭", null)
                    .show();
        }
    }

    private String getImageFormatFromMime(String mimeType) {
        try {
            // Takes the text after the slash and uppercases it; an exception or empty subtype
            // falls back to "JPEG".
            String format = mimeType.split("/")[1];
            if (!format.isEmpty()) {
                return format.toUpperCase();
            }
        } catch (Exception ignored) {}
        return "JPEG";
    }

    private String getImageFormatFromUrl(String url) {
        // Substring checks anywhere in the URL, PNG before WEBP: "a.png.jpg" gives PNG, and
        // anything unmatched, GIF included, gives JPEG.
        if (url.contains(".png")) return "PNG";
        if (url.contains(".webp")) return "WEBP";
        return "JPEG";
    }

    private Bitmap.CompressFormat getCompressFormat(String format) {
        // Uppercases the name first, so "png" and "PNG" both map to PNG.
        switch (format.toUpperCase()) {
            case "PNG":
                return Bitmap.CompressFormat.PNG;
            case "JPEG":
                return Bitmap.CompressFormat.JPEG;
            case "WEBP":
                return Bitmap.CompressFormat.WEBP;
            default:
                return null;
        }
    }

    /**
     * Posts to the main thread and copies only while the activity is at least RESUMED and not
     * finishing, so nothing is written to the clipboard from the background.
     */
    private void copyToClipboard(String text) {
        runOnUiThread(() -> {
            // 检查Activity是否处于活动状态
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) || isFinishing()) {
                Log.w("Clipboard", "应用不在前台，跳过剪贴板操作");
                return;
            }

            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("二维码内容", text));
                showToast("已复制到剪贴板");
            } catch (Exception e) {
                Log.e("Clipboard", "复制失败", e);
            }
        });
    }

    //  ==================== 文件上传处理 ====================
    /**
     * 检查存储权限
     * 分版本处理不同的存储权限
     */
    private boolean hasStoragePermission() {
        // Android 10+ 使用MediaStore无需特殊权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore writes on Android 10+ need no storage permission, so every save path
            // treats storage as granted there.
            return true;
        }
        // Android 9及以下需要WRITE_EXTERNAL_STORAGE权限
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Builds the version-specific list, asks only for the ones not held, and returns false when a
     * request went out; the multi-permission launcher's callback then opens the chooser.
     */
    private boolean checkUploadPermissions() {
        List<String> requiredPermissions = new ArrayList<>();
        requiredPermissions.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {// Android 13
            requiredPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            requiredPermissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            requiredPermissions.add(Manifest.permission.READ_MEDIA_AUDIO);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { // Android 9及以下
            requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        List<String> missingPermissions = new ArrayList<>();
        for (String permission : requiredPermissions) {
            if (!hasPermission(permission)) {
                missingPermissions.add(permission);
            }
        }

        if (!missingPermissions.isEmpty()) {
            multiPermissionLauncher.launch(missingPermissions.toArray(new String[0]));
            return false;
        }
        return true;
    }

    private void openFileChooser(WebChromeClient.FileChooserParams params) {
        try {
            // 根据accept类型创建相机Intent
            Intent cameraIntent = createCameraIntent(params.getAcceptTypes());
            Intent galleryIntent = createGalleryIntent();

            // The document picker for any type is the main choice; when a camera intent can be
            // built it appears next to it through EXTRA_INITIAL_INTENTS.
            Intent chooser = Intent.createChooser(galleryIntent, "选择文件上传");
            if (cameraIntent != null) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }
            mFileChooserLauncher.launch(chooser);
        } catch (Exception e) {
            // If building or launching the chooser throws, the WebView still receives null so the
            // page's file input is not left waiting.
            if (mUploadMessages != null) {
                mUploadMessages.onReceiveValue(null);
                mUploadMessages = null;
            }
            mCameraPhotoUri = null;
            mPendingFileChooserParams = null;
            showToast("无法打开文件选择器");
        }
    }

    private Intent createCameraIntent(String[] acceptTypes) {
        try {
            // 根据accept类型判断是拍照还是录像
            boolean isVideo = false;
            if (acceptTypes != null) {
                for (String type : acceptTypes) {
                    if (type.startsWith("video/")) {
                        isVideo = true;
                        break;
                    }
                }
            }
            // 根据类型创建相应的Intent
            Intent cameraIntent;
            if (isVideo) {
                cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            } else {
                cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            }
            // Returns null when no camera app can handle the intent or no output file could be
            // made; the chooser then offers only the picker.
            if (cameraIntent.resolveActivity(getPackageManager()) == null) return null;
            // 创建对应类型的临时文件
            File file = isVideo ? createVideoFile() : createImageFile();
            if (file == null) return null;
            // FileProvider needs a provider registered under packageName + ".provider" whose paths
            // cover the app-specific Pictures and Movies folders; otherwise getUriForFile throws
            // and the catch below returns null.
            mCameraPhotoUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".provider",
                    file
            );
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri);
            // 对视频添加额外参数
            if (isVideo) {
                // Sets the camera app's video quality extra to 1.
                cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // 高质量视频
            }
            return cameraIntent;
        } catch (Exception e) {
            Log.e("CameraIntent", "创建相机Intent失败", e);
            mCameraPhotoUri = null;
            return null;
        }
    }

    // 创建视频临时文件
    private File createVideoFile() {
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    .format(new Date());
            String fileName = "VIDEO_" + timeStamp + "_";
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            // getExternalFilesDir can return null when storage is unavailable, in which case
            // createTempFile uses the default temp directory; the random suffix keeps names unique
            // within the same second.
            return File.createTempFile(fileName, ".mp4", storageDir);
        } catch (IOException e) {
            Log.e("FileCreation", "创建视频文件失败", e);
            return null;
        }
    }

    // 创建图片临时文件
    private File createImageFile() {
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    .format(new Date());
            String fileName = "JPEG_" + timeStamp + "_";
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Same as the video file but with a JPEG_ prefix and .jpg suffix in the app-specific
            // Pictures folder.
            return File.createTempFile(fileName, ".jpg", storageDir);
        } catch (IOException e) {
            Log.e("FileCreation", "创建图片文件失败", e);
            return null;
        }
    }

    private Intent createGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent;
    }

    /**
     * Order of sources: a single data Uri, then every ClipData item for multiple picks, then the
     * camera's output Uri when the picker returned nothing. Canceled, empty and unexpected results
     * all deliver null, and the finally block resets all chooser state.
     */
    private void handleFileChooserResult(int resultCode, Intent data) {
        if (mUploadMessages == null) return; // 回调空检查
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                } else if (data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }
            }
            if (results == null && mCameraPhotoUri != null) {
                results = new Uri[]{mCameraPhotoUri};
            }
        }
        // 确保回调一定被调用且清空
        try {
            if (resultCode == Activity.RESULT_CANCELED) {
                mUploadMessages.onReceiveValue(null); // 明确处理取消
            } else if (results != null) {
                mUploadMessages.onReceiveValue(results);
            } else {
                mUploadMessages.onReceiveValue(null); // 处理意外情况
            }
        } finally {
            mUploadMessages = null;
            mCameraPhotoUri = null;
            mPendingFileChooserParams = null;
        }
    }

    private void setupFloatingButton() {
        final int[] initialPos = new int[2];
        final float[] dragStart = new float[2];
        // Movement under the system touch slop counts as a tap, so small finger jitter never moves
        // the button.
        final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        final boolean[] isDragging = {false}; // 拖动状态标记

        fab.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                // Saves the button's start position and the raw finger position; raw coordinates
                // are used so moving the button does not shift the reference frame.
                case MotionEvent.ACTION_DOWN:
                    initialPos[0] = (int) fab.getX();
                    initialPos[1] = (int) fab.getY();
                    dragStart[0] = event.getRawX();
                    dragStart[1] = event.getRawY();
                    isDragging[0] = false; // 重置拖动状态
                    return true; // 必须返回true以接收后续事件

                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - dragStart[0];
                    float dy = event.getRawY() - dragStart[1];
                    // 超过滑动阈值标记为拖动
                    if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        isDragging[0] = true;
                        fab.setX(initialPos[0] + dx);
                        fab.setY(initialPos[1] + dy);
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    // A drag snaps to an edge; a tap calls performClick, which runs the click
                    // listener that toggles the menu.
                    if (isDragging[0]) {
                        performEdgeSnap();
                    } else {
                        fab.performClick(); // 触发点击响应
                    }
                    return true; // 必须返回true表示事件已处理

                default:
                    return false;
            }
        });

        fab.setOnClickListener(v -> toggleMenuPopup());
    }

    private void toggleMenuPopup() {
        // The popup is built on first use and reused after that; onDestroy dismisses it and clears
        // the field.
        if (actionMenuPopup == null) {
            initMenuPopup();
        }

        // When it is not showing, it opens with its top 16 dp above the FAB's top edge, from the
        // negative offset of the button height plus 16 dp.
        if (actionMenuPopup.isShowing()) {
            actionMenuPopup.dismiss();
        } else {
            // 将菜单显示在FAB上方
            actionMenuPopup.showAsDropDown(fab, 0, -fab.getHeight() - dpToPx(16));
        }
    }

    private void initMenuPopup() {
        // Each menu action closes the popup after acting; Back falls through to the exit dialog
        // when there is no history.
        View contentView = LayoutInflater.from(this).inflate(R.layout.menu_layout, null);

        // 设置菜单项点击事件
        contentView.findViewById(R.id.menu_refresh).setOnClickListener(v -> {
            webView.reload();
            actionMenuPopup.dismiss();
        });

        contentView.findViewById(R.id.menu_home).setOnClickListener(v -> {
            webView.loadUrl(BASE_URL);
            actionMenuPopup.dismiss();
        });

        contentView.findViewById(R.id.menu_back).setOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                showExitConfirmationDialog();
            }
            actionMenuPopup.dismiss();
        });
        // 设置前进按钮
        contentView.findViewById(R.id.menu_forward).setOnClickListener(v -> {
            if (webView.canGoForward()) {
                webView.goForward();
            }
            actionMenuPopup.dismiss();
        });

        // Passing true makes the popup focusable, so it takes touch and key events while open.
        actionMenuPopup = new PopupWindow(
                contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );
        // A non-null background together with outside-touchable lets a tap outside the popup close
        // it.
        actionMenuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionMenuPopup.setOutsideTouchable(true);
        actionMenuPopup.setElevation(16f);
    }

    // 吸附到屏幕边缘
    private void performEdgeSnap() {
        // Picks the nearer edge from the button centre. Example: screen 1080 px, button 150 px,
        // margin 48 dp at density 3 = 144 px. Left gives max(144-150, 0) = 0; right gives
        // min(1080-150-144, 930) = 786.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float buttonWidth = fab.getWidth();
        float currentX = fab.getX();
        float buttonCenter = currentX + buttonWidth / 2f;

        // 边距设置（从边缘）
        float margin = dpToPx(48);
        float targetX;

        if (buttonCenter < screenWidth / 2f) {
            // 吸附到左边缘
            targetX = Math.max(margin - buttonWidth, 0);
        } else {
            // 吸附到右边缘（考虑按钮宽度）
            targetX = Math.min(screenWidth - buttonWidth - margin, screenWidth - buttonWidth);
        }

        // 执行动画
        fab.animate()
                .x(targetX)
                .setDuration(280)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> fab.setX(targetX)) // 确保最终位置精确
                .start();
    }

    // ==================== 工具方法 ====================
    private void handlePendingTasks() {
        // 处理缓存的Blob下载
        if (pendingBlobData != null && pendingBlobMimeType != null) {
            // Resumes parked work in a fixed order (blob, then download, then image), nulling each
            // field after dispatch so a second call does nothing; the blob path gets a fresh token
            // just as handleBase64Download would.
            currentBlobId = "blob:" + System.currentTimeMillis();
            processBlobDownload(pendingBlobData, pendingBlobMimeType);
            pendingBlobData = null;
            pendingBlobMimeType = null;
        }
        // 处理缓存的普通下载
        if (pendingDownloadUrl != null) {
            // Sets the shared URL before dispatch, matching startDownload's granted path.
            currentDownloadUrl = pendingDownloadUrl;
            handleDownload(pendingDownloadUrl);
            pendingDownloadUrl = null;
        }
        // 处理缓存的图片保存
        if (pendingImageUrl != null) {
            handleImageSave(pendingImageUrl);
            pendingImageUrl = null;
        }
    }

    /**
     * Truncates toward zero: 16 dp at density 2.625 gives 42, and 48 dp gives 126.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // From Android 6 the active network must report the INTERNET capability; before that an
        // active network that is connected or connecting is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            return caps != null &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnectedOrConnecting();
        }
    }

    private void showExitConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setTitle("退出提示")
                .setMessage("确定要退出应用吗？")
                .setPositiveButton("确定", (dialog, which) -> finishAndRemoveTask())
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .setCancelable(true) // 允许点击外部取消
                .show();
    }

    private void showToast(String msg) {
        // Can be called from any thread, which is why download workers use it directly.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * 自定义WebViewClient
     */
    private static class MyWebViewClient extends WebViewClient {
        /**
         * A static nested class holding the activity through a WeakReference, so once the activity
         * is gone each callback returns early.
         */
        private final WeakReference<MainActivity> activityReference;
        private int pageLoadRetryCount = 0;
        /**
         * 50 polls at 100 ms apart cap the wait at about 5 seconds.
         */
        private static final int MAX_RETRY = 50; // 最大重试次数（5秒）

        MyWebViewClient(MainActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            MainActivity host = activityReference.get();
            if (host == null) return;
            // 处理主框架错误
            if (request.isForMainFrame()) {
                String errorPage = "<html><body><h2>网页加载失败</h2>"
                        + "<p>请检查您的网络连接</p></body></html>";
                view.loadData(errorPage, "text/html", "UTF-8");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            MainActivity host = activityReference.get();
            if (host == null) return;
            host.runOnUiThread(() -> {
                // Polls every 100 ms until progress reaches 100 or 50 retries pass, then closes
                // the splash and resets the counter. Example: a page still at 80% keeps polling,
                // and once it reaches 100 the next poll closes the splash.
                if (view.getProgress() < 100 && pageLoadRetryCount < MAX_RETRY) {
                    pageLoadRetryCount++;
                    // Re-entering onPageFinished also calls super again on every poll.
                    view.postDelayed(() -> onPageFinished(view,url), 100); // 使用View的延迟机制
                } else {
                    host.dismissSplashScreen();
                    pageLoadRetryCount = 0;
                }
            });
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书错误一律取消加载
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Older WebView versions call this String overload; both overloads share
            // handleUrlLogic.
            return handleUrlLogic(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24+ the request's URL is checked; below that, or with a null URL, WebView's
            // default handling applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 明确版本分支
                Uri uri = request.getUrl();
                if (uri != null) {
                    return handleUrlLogic(uri.toString());
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Rules in order: blocked URLs are dropped, download and cloud-storage links open in an
         * outside browser, http, https, data, blob and javascript stay in the WebView, and any
         * other scheme goes to handleCustomURL.
         */
        private boolean handleUrlLogic(String url) {
            MainActivity activity = activityReference.get();
            if (activity == null) return false;
            if (MainActivity.isInvalidUrl(url)) {
                Log.w("URL", "拦截危险URL: " + url);
                return true; // 阻止加载
            }
            // 外部浏览器优先策略
            if (isDirectDownloadLink(url) || isCloudStorageLink(url)) {
                openInExternalBrowser(activity, url);
                return true;
            }
            if (shouldHandleInternally(url)) {
                return false;
            }
            activity.handleCustomURL(url);
            return true;
        }

        /**
         * Example: "x/app.apk?v=2" matches through ".apk?"; "x/app.zip?v=2" does not, because .zip
         * and .rar are checked only at the end.
         */
        private boolean isDirectDownloadLink(String url) {
            String lowerUrl = url.toLowerCase();
            return lowerUrl.endsWith(".apk") ||
                    lowerUrl.endsWith(".zip") ||
                    lowerUrl.endsWith(".rar") ||
                    lowerUrl.contains(".apk?");
        }

        private boolean isCloudStorageLink(String url) {
            String lowerUrl = url.toLowerCase();
            // Matches a fixed list of host substrings anywhere in the lowercased URL, so a query
            // parameter that contains one also sends the link to an outside browser.
            return lowerUrl.contains("google.com") ||
                    lowerUrl.contains("live.com") || //OneDrive
                    lowerUrl.contains("pan.baidu.com") || //百度网盘
                    lowerUrl.contains("yunpan.com") ||
                    lowerUrl.contains("qhimg.com") ||
                    lowerUrl.contains("123912.com") || //123云盘
                    lowerUrl.contains("123865.com") || //123云盘
                    lowerUrl.contains("123684.com") || //123云盘
                    lowerUrl.contains("123685.com") || //123云盘
                    lowerUrl.contains("123pan.cn") ||  //123云盘
                    lowerUrl.contains("123pan.com") || //123云盘
                    lowerUrl.contains("quark.cn") || //夸克网盘
                    lowerUrl.contains("qq.com") ||
                    lowerUrl.contains("xunlei.com") || //迅雷网盘
                    lowerUrl.contains("uc.cn") ||
                    lowerUrl.contains("aliyundrive.com") || //阿里云盘
                    lowerUrl.contains("terabox.com"); //Terabox
        }

        /**
         * Opens the URL with ACTION_VIEW in a new task; a missing browser app ends in a toast.
         */
        private void openInExternalBrowser(MainActivity activity, String url) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("Browser", "无浏览器应用", e);
                activity.showToast("未安装浏览器应用");
            }
        }

        private boolean shouldHandleInternally(String url) {
            return url.startsWith("http://") ||
                    url.startsWith("https://") ||
                    url.startsWith("data:") ||
                    url.startsWith("blob:") ||
                    url.startsWith("javascript:");
        }
    }

    /**
     * 自定义WebChromeClient
     */
    private class MyWebChromeClient extends WebChromeClient {
        /**
         * An inner class that reads and writes the activity's fields directly; the weak reference
         * is used only by the dialog and chooser paths.
         */
        private final WeakReference<MainActivity> activityReference;

        MyWebChromeClient(MainActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        // === 统一弹窗管理方法 ===
        private void showSecureDialog(
                @Nullable String title,
                @Nullable String message,
                @Nullable String defaultInputText,
                @Nullable JsResult result,
                @Nullable Consumer<String> inputCallback
        ) {
            Activity activity = activityReference.get();
            // If the activity is gone the JS result is canceled so the page's alert, confirm or
            // prompt call does not stay blocked.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                safeCancelResult(result);
                return;
            }
            // 安全文本处理（防御非法字符）
            final String safeTitle = safeText(title, 50);
            // Limits before display: title 50, message 500 and default input 100 characters, after
            // removing NUL and carriage-return characters.
            final String safeMessage = safeText(message, 500);
            final String safeDefaultText = safeText(defaultInputText, 100);
            // The dialog is built on the main thread, with the activity state checked again there
            // because it may have changed since the post.
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Not cancelable, so back presses and outside taps cannot close it without a
                // button.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setTitle(TextUtils.isEmpty(safeTitle) ? "提示" : safeTitle);
                // 安全初始化输入框
                final EditText inputField = (inputCallback != null) ? new EditText(activity) : null;
                if (inputField != null) {
                    inputField.setText(safeDefaultText);
                    builder.setView(inputField);
                }
                builder.setMessage(safeMessage);
                // 确定按钮处理（类型安全+空保护）
                builder.setPositiveButton("确定", (dialog, which) -> {
                    // For prompts the OK button hands the typed text to
                    // JsPromptResult.confirm(String); for alerts and confirms it calls confirm().
                    if (inputField != null) {
                        safeAccept(inputCallback, inputField.getText().toString());
                    } else {
                        safeConfirm(result);
                    }

                });

                // 取消按钮处理
                if (result != null) {
                    // The dismiss listener also fires after the positive button closes the dialog,
                    // not only on Cancel.
                    builder.setNegativeButton("取消", (dialog, which) -> safeCancel(result));
                    builder.setOnDismissListener(d -> safeCancel(result));
                }

                builder.show();
            });
        }


        // === 安全辅助方法 ===
        private String safeText(String text, int maxLength) {
            // Example: "  Hi\r\n" loses "\r" and is trimmed to "Hi"; a 600-character message keeps
            // its first 500 characters.
            if (text == null) return "";
            String cleaned = text.replace("\0", "") // 移除空字符
                    .replace("\r", "") // 移除回车
                    .trim();
            return cleaned.substring(0, Math.min(cleaned.length(), maxLength));
        }
        private void safeCancelResult(JsResult result) {
            if (result != null) {
                try { result.cancel(); } catch (Exception ignored) {}
            }
        }
        private void safeConfirm(JsResult result) {
            try { result.confirm(); } catch (Exception e) { Log.w("JsResult", "确认失败", e); }
        }
        private void safeCancel(JsResult result) {
            try { result.cancel(); } catch (Exception e) { Log.w("JsResult", "取消失败", e); }
        }
        private void safeAccept(Consumer<String> callback, String value) {
            try {
                // Consumer.accept is invoked only on API 24+, the level where java.util.function
                // is available.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    callback.accept(value); // 类型安全的调用
                }
            } catch (Exception e) {
                Log.w("Callback", "输入接收失败", e);
            }
        }

        // === JS接口实现 ===
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            showSecureDialog("提示", message, null, result, null);
            // Returning true tells the WebView the app will finish the JsResult itself, through
            // the dialog.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            showSecureDialog("请确认", message, null, result, null);
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url,
                                  String message, String defaultValue, JsPromptResult result) {
            // The prompt's default value fills the input field, and result::confirm receives the
            // text the user typed.
            showSecureDialog(
                    "请输入",
                    message,
                    defaultValue,
                    result,
                    result::confirm // 确认按钮逻辑
            );
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Stores the callback and parameters before the permission check so the
            // multi-permission launcher can resume this chooser; returning true commits the app to
            // answering the callback later.
            mUploadMessages = filePathCallback;
            mPendingFileChooserParams = fileChooserParams;
            if (!checkUploadPermissions()) {
                return true;
            }
            MainActivity activity = activityReference.get();
            if (activity != null) {
                activity.openFileChooser(mPendingFileChooserParams);
            }
            return true;
        }


        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            mGeoCallback = callback;
            mGeoOrigin = origin;

            // With location already granted the page gets it at once; otherwise the callback waits
            // in mGeoCallback for locationPermissionLauncher.
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Camera-only and microphone-only requests can prompt for the OS permission through
            // their launchers; a request for both is granted or denied at once from the current OS
            // state.
            String[] requestedResources = request.getResources();
            boolean hasVideoCapture = Arrays.asList(requestedResources).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            boolean hasAudioCapture = Arrays.asList(requestedResources).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);

            // 分别处理摄像头和麦克风权限
            if (hasVideoCapture && !hasAudioCapture) {
                mWebCameraRequest = request;
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else {
                    webCameraLauncher.launch(Manifest.permission.CAMERA);
                }
            }

            if (hasAudioCapture && !hasVideoCapture) {
                mWebMicrophoneRequest = request;
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    webMicrophoneLauncher.launch(Manifest.permission.RECORD_AUDIO);
                }
            }

            // 如果同时请求了摄像头和麦克风，需要检查两个权限
            if (hasVideoCapture && hasAudioCapture) {
                // Grants both resources only when both OS permissions are already held; otherwise
                // it denies without asking.
                if (checkBothPermissions()) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    request.deny();
                }
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            MainActivity.this.runOnUiThread(() -> {
                // 1. 严格的Activity生命周期检查
                if (MainActivity.this.isFinishing() || MainActivity.this.isDestroyed()) {
                    callback.onCustomViewHidden();
                    return;
                }

                // 2. 状态锁检查
                if (customView != null) {
                    // Only one custom view at a time: a second request while one is showing is
                    // answered as hidden right away.
                    callback.onCustomViewHidden();
                    return;
                }

                customView = view;
                customViewCallback = callback;
                isInFullScreen = true;

                // 3. 创建全屏容器（脱离窗口时自动清理状态）
                customViewContainer = new FrameLayout(MainActivity.this) {
                    // Detaching the container from the window resets the fullscreen fields,
                    // whatever removed it.
                    @Override
                    protected void onDetachedFromWindow() {
                        super.onDetachedFromWindow();
                        // 自动清理
                        customView = null;
                        customViewCallback = null;
                        isInFullScreen = false;
                    }
                };
                // The container fills the decor view and sits above the whole layout, while the
                // WebView and FAB are set GONE.
                customViewContainer.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                customViewContainer.addView(view);
                ((ViewGroup) MainActivity.this.getWindow().getDecorView()).addView(customViewContainer);

                // 4. 隐藏WebView并确保隐藏其他悬浮按钮
                MainActivity.this.webView.setVisibility(View.GONE);
                if (MainActivity.this.fab != null) {
                    MainActivity.this.fab.setVisibility(View.GONE);
                }
                // Hides the system bars; the orientation listener hides them again after
                // rotations.
                MainActivity.this.hideStatusBar();
            });
        }

        @Override
        public void onHideCustomView() {
            MainActivity.this.runOnUiThread(() -> {
                // 1. 状态有效性检查
                if (!isInFullScreen || MainActivity.this.isFinishing() || MainActivity.this.isDestroyed()) {
                    return;
                }

                // 2. 强制重置全屏状态
                isInFullScreen = false;

                // 3. 安全移除视图
                if (customView == null) return; // 防止重复调用
                MainActivity.this.showStatusBar();
                ViewGroup decor = (ViewGroup) MainActivity.this.getWindow().getDecorView();
                try {
                    // Removing the container triggers its onDetachedFromWindow, which resets
                    // customView, customViewCallback and isInFullScreen.
                    decor.removeView(customViewContainer);
                } catch (Exception e) {
                    Log.e("FullScreen", "移除全屏视图失败", e);
                }

                // 4. 安全回调
                if (customViewCallback != null) {
                    try {
                        customViewCallback.onCustomViewHidden();
                    } catch (Exception e) {
                        Log.e("FullScreen", "调用CustomViewCallback失败", e);
                    }
                    customViewCallback = null;
                }

                // 5. 重置状态并显示WebView
                customView = null;
                customViewContainer = null;
                // Restores the WebView and the FAB that onShowCustomView hid.
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                    if (MainActivity.this.fab != null) {
                        MainActivity.this.fab.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Exposed to pages as window.Android; its methods run on a WebView background thread, not the
     * main thread.
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public void handleWebImage(String imageUrl) {
            runOnUiThread(() -> {
                // Accepts URLs that URLUtil considers valid or data:image URLs, and opens the same
                // dialog as a long press.
                if (URLUtil.isValidUrl(imageUrl) || imageUrl.startsWith("data:image")) {
                    showImageActionDialog(imageUrl);
                }
            });
        }
        @JavascriptInterface
        public void downloadBase64(String dataUrl) {
            // Runs handleBase64Download on the bridge thread; anything that is not a data URL is
            // only logged.
            if (dataUrl != null && dataUrl.startsWith("data:")) {
                handleBase64Download(dataUrl);
            } else {
                Log.e("JSInterface", "Invalid data URL");
            }
        }

    }

    /**
     * Can be called more than once: the timeout task is removed on every call, but the flag lets
     * the rest run only once.
     */
    public void dismissSplashScreen() {
        // 注销超时任务
        if (splashTimeoutTask != null && mainHandler != null) {
            mainHandler.removeCallbacks(splashTimeoutTask);
        }
        // 关闭逻辑
        if (isSplashDismissed) return;
        isSplashDismissed = true;
        // Android 12+通过API自动处理，低版本手动清除背景
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                // Below Android 12 the splash is the window background, so removing it shows the
                // content; on failure it tries once more 100 ms later.
                getWindow().setBackgroundDrawable(null);
            } catch (Exception e) {
                // 防止在某些低版本设备上抛出异常
                new Handler().postDelayed(() -> {
                    try {
                        getWindow().setBackgroundDrawable(null);
                    } catch (Exception ex) {
                        Log.e("Splash", "清除启动图背景失败", ex);
                    }
                }, 100);
            }
        }
        Log.d("Splash", "启动图已关闭");
    }

    /**
     * 设置屏幕方向监听器，用于在全屏时监听方向变化
     */
    private void setupOrientationListener() {
        // Values from 45 through 315 degrees re-hide the bars during fullscreen; values near
        // upright (0–44 and 316–359) and the unknown value -1 do nothing.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // 当处于全屏状态时，方向变化时隐藏状态栏
                if (isInFullScreen && orientation >= 45 && orientation <= 315) {
                    hideStatusBar();
                }
            }
        };
        // On devices without an orientation sensor the listener is never enabled.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /**
     * 隐藏状态栏和导航栏
     */
    private void hideStatusBar() {
        // On Android 11+ the window is laid out edge to edge and the status and navigation bars
        // are hidden through the insets controller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            Objects.requireNonNull(getWindow().getInsetsController()).hide(
                    WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()
            );
        } else {
            // Older versions use immersive-sticky flags, which let the user swipe the bars back in
            // for a short time.
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            // In landscape the layout flags are added so the content is laid out under where the
            // bars would be.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * 显示状态栏和导航栏
     */
    private void showStatusBar() {
        // Reverses hideStatusBar: decor fitting on again with the bars shown, or all UI flags
        // cleared on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
            Objects.requireNonNull(getWindow().getInsetsController()).show(
                    WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()
            );
        } else {
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
    }

    @Override
    protected void onDestroy() {
        // 1. 首先移除所有延迟任务
        if (splashTimeoutTask != null && mainHandler != null) {
            // Removes the pending splash timeout first so it cannot run against a destroyed
            // activity.
            mainHandler.removeCallbacks(splashTimeoutTask);
        }
        // 2. 清理弹窗 - 防止窗口泄漏
        if (actionMenuPopup != null) {
            if (actionMenuPopup.isShowing()) {
                actionMenuPopup.dismiss();
            }
            actionMenuPopup = null;
        }
        // 3. 安全停止线程池
        if (downloadExecutor != null) {
            try {
                downloadExecutor.shutdown();
                // Blocks the main thread for up to 2 seconds waiting for running tasks, then
                // interrupts whatever is left through shutdownNow.
                if (!downloadExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    Log.w("Thread", "未完成任务数: " + downloadExecutor.getActiveCount());
                    downloadExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so code further up can still see the interruption.
                Thread.currentThread().interrupt();
                Log.e("Thread", "线程池关闭被中断", e);
            } finally {
                downloadExecutor = null;
            }
        }
        // 4. 注销方向监听器
        if (orientationListener != null) {
            orientationListener.disable();
        }
        // 5. 清理WebView资源
        if (isInFullScreen) {
            // If fullscreen was still active, the WebView is told its view was hidden and the
            // container is removed before the WebView itself is torn down.
            try {
                // 安全退出全屏
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }
                if (customViewContainer != null) {
                    ((ViewGroup) getWindow().getDecorView()).removeView(customViewContainer);
                }
                webView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e("ExitFullscreen", "强制退出全屏失败", e);
            } finally {
                isInFullScreen = false;
            }
        }
        if (webView != null) {
            // 断开WebView与Activity的引用
            ViewGroup parent = (ViewGroup) webView.getParent();
            // The WebView is detached from its parent before it is destroyed.
            if (parent != null) {
                parent.removeView(webView);
            }
            // 停止所有WebView操作
            webView.stopLoading();
            // History and the cache, including disk files, are cleared, and clients, listeners and
            // the JS bridge are removed so no callback reaches this activity afterwards.
            webView.clearHistory();
            webView.clearCache(true);
            webView.setWebChromeClient(null);
            webView.setDownloadListener(null);
            webView.setOnLongClickListener(null);
            webView.removeJavascriptInterface("Android");
            // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
            // one.
            webView.pauseTimers();
            // 显式清除WebView
            webView.loadUrl("about:blank");
            // destroy runs last, after the blank page load, and the field is nulled so later code
            // sees no WebView.
            webView.destroy();
            webView = null;
        }
        // 6. 清理权限请求对象
        mGeoCallback = null;
        mGeoOrigin = null;
        mUploadMessages = null;
        mCameraPhotoUri = null;
        mWebCameraRequest = null;
        mWebMicrophoneRequest = null;
        // super.onDestroy is called last, after all of the app's own cleanup.
        super.onDestroy();
    }
}
