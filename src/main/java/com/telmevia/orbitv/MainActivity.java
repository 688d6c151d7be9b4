/*
 * Bridges Android launch events and native services to the Flutter side of the app through several
 * platform channels registered in configureFlutterEngine. Intents that open files, carry orbitv
 * deep links or come from home-screen widgets are either stored in pending fields on a cold start,
 * for Dart to fetch once with getInitialFile, getInitialLink or getInitialAction, or pushed
 * straight to Dart on later intents. The activity also lowers the screen density on narrow phones
 * in attachBaseContext and recreates itself when the system density changes. It also answers
 * channel calls for an environment scan, companion file export, widget state and logcat capture.
 */
package com.telmevia.orbitv;

import app.handler.CompanionExportHandler;

import app.channel.CopyRequest;
import app.channel.ErrorReplyTask;
import app.channel.MediaCopyTask;
import app.channel.MethodCallDispatcher;
import app.channel.NativeLog;
import app.channel.SecurityScanner;
import app.channel.WidgetChannelHolder;
import app.task.DispatchTask;

import com.telmevia.orbitv.paid.PaidChannelUtils;
import com.telmevia.orbitv.paid.PaidMethodHandler;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public class MainActivity extends FlutterActivity {
    private static final String WIDGET_CHANNEL = "com.telmevia.orbitv/watch_status_widget";
    private static final String LOG_CHANNEL = "orbit_v/log_channel";
    private MethodChannel fileOpenerChannel;
    private MethodChannel widgetChannel;
    private MethodChannel deepLinkChannel;
    /**
     * Shared with CompanionExportHandler, which fills its pending fields before the save dialog
     * opens; onActivityResult reads and finishes them.
     */
    private CopyRequest companionFileExportRequest;

    private static final String FILE_OPENER_CHANNEL = "orbit_v/file_opener";
    private static final String DEEP_LINK_CHANNEL = "com.telmevia.orbitv/deeplink";
    /**
     * The three pending file fields are set only by a cold-start VIEW intent and are cleared
     * together after the first getInitialFile call.
     */
    private String pendingInitialFile = null;
    private String pendingInitialMimeType = null;
    private boolean pendingAutoInstall = false;
    /**
     * Holds an orbitv deep link seen at cold start until Dart asks for it with getInitialLink; it
     * is cleared after that one reply.
     */
    private String pendingOAuthLink = null;
    /**
     * Either "findWatch" or "openScreenshots", kept until the first getInitialAction call returns
     * it and clears it.
     */
    private String pendingWidgetAction = null;
    private static final String CUSTOM_TAB_SESSION_EXTRA =
            "android.support.customtabs.extra.SESSION";
    // System density captured before the phone UI density override is applied;
    // a later change of the system density recreates the activity.
    private int phoneUiScaleSystemDpi = 0;

    /**
     * Returns true when the intent carries one of the three widget actions, so onNewIntent stops
     * there; OPEN_FROM_WIDGET only brings the activity forward and sends nothing to Dart.
     */
    private boolean handleWidgetIntent(Intent intent, boolean isColdStart) {
        if (intent == null) return false;

        String action = intent.getAction();
        if ("com.telmevia.orbitv.action.FIND_WATCH_FROM_WIDGET".equals(action)) {
            // On a cold start, or before the widget channel exists, the action is stored rather
            // than invoked, because nothing could receive it yet.
            if (isColdStart || widgetChannel == null) {
                pendingWidgetAction = "findWatch";
                return true;
            }
            widgetChannel.invokeMethod("onWidgetAction", "findWatch");
            return true;
        }

        // Any action other than OPEN_SCREENSHOTS ends here, and true is returned only for
        // OPEN_FROM_WIDGET.
        if (!"com.telmevia.orbitv.action.OPEN_SCREENSHOTS".equals(action)) {
            return "com.telmevia.orbitv.action.OPEN_FROM_WIDGET".equals(action);
        }

        if (isColdStart || widgetChannel == null) {
            pendingWidgetAction = "openScreenshots";
            return true;
        }

        widgetChannel.invokeMethod("onWidgetAction", "openScreenshots");
        return true;
    }

    /**
     * Only the action is checked, so a VIEW intent with no data still counts; handleIntent later
     * drops it when its Uri is null.
     */
    private boolean isHandledViewIntent(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction());
    }

    @Override
    public String getInitialRoute() {
        // VIEW intents always start at the root route.
        if (isHandledViewIntent(getIntent())) {
            return "/";
        }
        return super.getInitialRoute();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Widget actions are consumed here without reaching FlutterActivity.
        if (handleWidgetIntent(intent, false)) {
            setIntent(intent);
            return;
        }
        if (isHandledViewIntent(intent)) {
            // VIEW intents are handled here without passing them to FlutterActivity.
            setIntent(intent);
            handleIntent(intent, false);
            return;
        }
        // Other intents reach FlutterActivity first; handleIntent then does nothing for them
        // because it only acts on VIEW.
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recreate so attachBaseContext recomputes the density override.
        super.onConfigurationChanged(newConfig);
        // The application context is not touched by the activity's override configuration, so this
        // reads the real system density and not the lowered one.
        int currentSystemDpi = getApplicationContext()
                .getResources()
                .getConfiguration()
                .densityDpi;
        // Zero means no density was captured yet. For example, if 440 was captured and the user
        // changes the display size so the system reports 480, the activity is recreated and the
        // scale is recomputed from 480.
        if (
                phoneUiScaleSystemDpi != 0 &&
                currentSystemDpi != phoneUiScaleSystemDpi
        ) {
            recreate();
        }
    }

    @Override
    public void attachBaseContext(@NonNull Context newBase) {
        super.attachBaseContext(newBase);
        // The density is captured before any override, so onConfigurationChanged compares system
        // values against each other.
        phoneUiScaleSystemDpi = newBase
                .getResources()
                .getConfiguration()
                .densityDpi;
        DisplayMetrics metrics = newBase.getResources().getDisplayMetrics();
        int currentDpi = newBase.getResources().getConfiguration().densityDpi;
        int overrideDpi = 0;
        // Guards against a zero density or dpi, which would otherwise give a division by zero or
        // an override of 0.
        if (metrics.density > 0f && currentDpi > 0) {
            // Smallest width in dp. For example, a 1080 by 2400 pixel screen at density 3.0 gives
            // 1080 / 3.0 = 360dp.
            float smallestWidthDp = Math.min(
                    metrics.widthPixels,
                    metrics.heightPixels
            ) / metrics.density;
            // Screens of 600dp and wider keep their density; narrower ones are
            // scaled down against a 393dp baseline, by at most 15%.
            float phoneUiBaselineSwdp = 393.0f;
            if (
                    smallestWidthDp > 0f &&
                    smallestWidthDp < 600.0f
            ) {
                // The ratio is clamped to 0.85 to 1.0. At 360dp it is 360 / 393 ≈ 0.916, so a 480
                // dpi screen becomes round(480 × 0.916) = 440. At 320dp the ratio 0.814 is raised
                // to 0.85.
                float scale = Math.max(
                        0.85f,
                        Math.min(1.0f, smallestWidthDp / phoneUiBaselineSwdp)
                );
                // Ratios from 0.999 to 1.0, such as 392.7dp / 393, leave the density unchanged
                // rather than shifting it by one dpi.
                if (scale < 0.999f) {
                    overrideDpi = Math.round(currentDpi * scale);
                }
            }
        }
        if (overrideDpi > 0) {
            Configuration overrideConfiguration = new Configuration();
            overrideConfiguration.densityDpi = overrideDpi;
            // applyOverrideConfiguration must run before the activity first uses its resources,
            // which is why it is done here in attachBaseContext.
            applyOverrideConfiguration(overrideConfiguration);
        }
    }

    private static boolean shouldForceNewTask(Intent intent) {
        return isShareViewIntent(intent);
    }

    // Back at the root moves the task to the background instead of finishing it.
    @Override
    public boolean popSystemNavigator() {
        return moveTaskToBack(true);
    }

    /**
     * Matches a VIEW intent without an explicit component that is not a Custom Tabs launch; an
     * intent with a Custom Tabs session extra keeps the default task handling.
     */
    private static boolean isShareViewIntent(Intent intent) {
        return Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getComponent() == null
                && !intent.hasExtra(CUSTOM_TAB_SESSION_EXTRA);
    }

    /**
     * Both startActivity overloads add FLAG_ACTIVITY_NEW_TASK to matching VIEW intents before
     * handing them on, so the target does not open inside this app's task.
     */
    @Override
    public void startActivity(Intent intent) {
        if (shouldForceNewTask(intent)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (shouldForceNewTask(intent)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        super.startActivity(intent, options);
    }

    /**
     * Routes a VIEW intent either to the deep link path or to the file import path; on a cold
     * start results go to the pending fields, otherwise they are sent over the matching channel if
     * it exists.
     */
    private void handleIntent(Intent intent, boolean isColdStart) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri == null) return;

            // An orbitv link is passed through as its full string and is never copied as a file.
            if ("orbitv".equals(uri.getScheme())) {
                String link = uri.toString();
                if (isColdStart) {
                    pendingOAuthLink = link;
                } else if (deepLinkChannel != null) {
                    deepLinkChannel.invokeMethod("onDeepLink", link);
                }
                return;
            }

            // Taken from the intent extra and false when absent; it travels with the file as
            // "autoInstall" in buildFileArgs.
            boolean autoInstall = intent.getBooleanExtra("auto_install", false);
            String mimeType = intent.getType();
            // Dart receives a path to a private copy in the cache, not the original Uri; a failed
            // copy sends nothing at all.
            String path = copyContentUriToCache(uri, mimeType);
            if (path == null) return;

            if (isColdStart) {
                pendingInitialFile = path;
                pendingInitialMimeType = mimeType;
                pendingAutoInstall = autoInstall;
            } else if (fileOpenerChannel != null) {
                fileOpenerChannel.invokeMethod(
                        "onFileOpened",
                        buildFileArgs(path, autoInstall, mimeType)
                );
            }
        }
    }

    /**
     * Works out a file name from the provider's DISPLAY_NAME (content scheme) or from the path's
     * last segment (file scheme), then streams the Uri into cacheDir/shared_import. It returns the
     * absolute path, or null on any failure.
     */
    private String copyContentUriToCache(Uri uri, String mimeType) {
        try {
            ContentResolver resolver = getContentResolver();
            String fileName = null;

            if ("content".equals(uri.getScheme())) {
                try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0) {
                            fileName = cursor.getString(nameIndex);
                        }
                    }
                }
            } else if ("file".equals(uri.getScheme())) {
                String path = uri.getPath();
                if (path != null) {
                    fileName = new File(path).getName();
                }
            }

            if (fileName != null) {
                // Keep only the last segment so a supplied name cannot leave the import folder.
                fileName = new File(fileName).getName();
            }

            // A blank name becomes imported_file plus a guessed extension. A name without a dot
            // gets one added, so a display name "report" with mime type text/plain becomes
            // "report.txt".
            if (fileName == null || fileName.trim().isEmpty()) {
                fileName = buildDefaultFileName(uri, mimeType);
            } else if (!fileName.contains(".")) {
                String extension = guessExtension(uri, mimeType);
                if (extension != null && !extension.isEmpty()) {
                    fileName = fileName + "." + extension;
                }
            }

            // The result of mkdirs is not checked; if the folder cannot be made, the
            // FileOutputStream below throws and the catch returns null.
            File dir = new File(getCacheDir(), "shared_import");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Files with the same name share one path, so a later import replaces an earlier copy
            // in shared_import.
            File outFile = new File(dir, fileName);
            try (java.io.InputStream input = resolver.openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(outFile)) {
                // openInputStream returned null, so the call yields null; the output stream is
                // still closed by the try-with-resources.
                if (input == null) {
                    return null;
                }

                // Copies in 8 KB chunks until read returns -1, so the whole source is never held
                // in memory at once.
                byte[] buffer = new byte[8192];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                }
            }

            return outFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to copy content URI", e);
            NativeLog.error("MainActivity", "Failed to copy content URI\n" + Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Used only when no usable name was found; it has no extension when guessExtension returns
     * null.
     */
    private String buildDefaultFileName(Uri uri, String mimeType) {
        String extension = guessExtension(uri, mimeType);
        if (extension != null && !extension.isEmpty()) {
            return "imported_file." + extension;
        }
        return "imported_file";
    }

    /**
     * The checks run in priority order: a known .ovpkg, .rpk or .txt suffix on the Uri, then the
     * mime type, then any suffix on the last segment. For example, ".../backup.ovpkg" sent as
     * text/plain still gives "ovpkg".
     */
    private String guessExtension(Uri uri, String mimeType) {
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null) {
            String lower = lastPathSegment.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".ovpkg")) return "ovpkg";
            if (lower.endsWith(".rpk")) return "rpk";
            if (lower.endsWith(".txt")) return "txt";
        }

        if (mimeType != null && !mimeType.isEmpty()) {
            if ("application/vnd.orbitv.extension".equalsIgnoreCase(mimeType)) {
                return "ovpkg";
            }
            if ("text/plain".equalsIgnoreCase(mimeType)) {
                return "txt";
            }
            // A generic binary mime type maps to "rpk" here, before MimeTypeMap is asked.
            if ("application/octet-stream".equalsIgnoreCase(mimeType)) {
                return "rpk";
            }
            String guessed = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (guessed != null && !guessed.isEmpty()) {
                return guessed;
            }
        }

        // The dot must not be the last character, so "name." yields no extension and the method
        // falls through to null.
        if (lastPathSegment != null) {
            int index = lastPathSegment.lastIndexOf('.');
            if (index >= 0 && index < lastPathSegment.length() - 1) {
                return lastPathSegment.substring(index + 1);
            }
        }

        return null;
    }

    /**
     * The keys "path", "autoInstall" and "mimeType" are the map shape Dart receives from both
     * onFileOpened and getInitialFile; mimeType may be null.
     */
    private HashMap<String, Object> buildFileArgs(
            String path,
            boolean autoInstall,
            String mimeType) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("path", path);
        args.put("autoInstall", autoInstall);
        args.put("mimeType", mimeType);
        return args;
    }

    private static final String CHANNEL = "orbit_v/rpc_channel";
    private static final String SECURITY_CHANNEL = "com.telmevia.orbitv/security";
    private static final String QWF_PACKAGE = "com.telmevia.qwf";

    @Override
    public void onDestroy() {
        // Widget state is reset only when the activity really ends, not when it is recreated for a
        // configuration change.
        if (isFinishing() && !isChangingConfigurations()) {
            WatchStatusWidgetProvider.resetState(getApplicationContext());
        }
        // The holder is cleared only if it still holds this activity's channel; if a newer
        // instance has already registered its own channel there, that one is left in place. Both
        // sides lock on WidgetChannelHolder.class.
        MethodChannel channel = widgetChannel;
        synchronized (WidgetChannelHolder.class) {
            if (WidgetChannelHolder.channel == channel) {
                WidgetChannelHolder.channel = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Creates every platform channel on the engine's binary messenger, then handles the launch
     * intent with isColdStart true so its data waits in the pending fields for Dart's getInitial
     * calls.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // 付费功能原生层初始化
        PaidChannelUtils.initSecurity(getApplicationContext());
        flutterEngine.getPlugins().add(new RpcChannelPlugin());
        MethodChannel rpcChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                CHANNEL
        );
        NativeLog.info(
                "ErpcPacketLogger",
                "MethodChannel 已设置，日志将发送至 Flutter 层"
        );
        // The rpc channel has no call handler set here; NativeLog is given it, together with a
        // Handler on the main looper.
        NativeLog.channel = rpcChannel;
        NativeLog.handler = new Handler(Looper.getMainLooper());
        // Each of the log, security, file opener, deep link and widget channels gets its own
        // MethodCallDispatcher bound to this activity, with a different integer.
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                LOG_CHANNEL
        ).setMethodCallHandler(new MethodCallDispatcher(this, 0));

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                SECURITY_CHANNEL
        ).setMethodCallHandler(new MethodCallDispatcher(this, 1));

        // 付费功能 Channel，分发逻辑在 paid 包。
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.telmevia.orbitv/s0"
        ).setMethodCallHandler(new PaidMethodHandler());

        // A new CopyRequest is created on each engine configuration, and the export handler and
        // onActivityResult share that same instance.
        companionFileExportRequest = new CopyRequest(this);
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "orbit_v/companion_file_export"
        ).setMethodCallHandler(new CompanionExportHandler(companionFileExportRequest, 5));

        // The channel fields are assigned here, so handleIntent and handleWidgetIntent find them
        // null only before this method has run.
        fileOpenerChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                FILE_OPENER_CHANNEL
        );
        fileOpenerChannel.setMethodCallHandler(new MethodCallDispatcher(this, 2));

        deepLinkChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                DEEP_LINK_CHANNEL
        );
        deepLinkChannel.setMethodCallHandler(new MethodCallDispatcher(this, 3));

        widgetChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                WIDGET_CHANNEL
        );
        widgetChannel.setMethodCallHandler(new MethodCallDispatcher(this, 4));
        // The widget channel is published in WidgetChannelHolder under the same lock that
        // onDestroy uses to remove it.
        synchronized (WidgetChannelHolder.class) {
            WidgetChannelHolder.channel = widgetChannel;
        }

        // The boolean from handleWidgetIntent is ignored; handleIntent still runs but only acts on
        // VIEW intents.
        handleWidgetIntent(getIntent(), true);
        handleIntent(getIntent(), true);
    }

    /**
     * Answers "scanEnvironment" with a map holding five flags, each true when its detail list is
     * non-empty, the detail lists themselves, an "unsafe" flag and a combined "reasons" list. The
     * checks run in turn on the calling thread.
     */
    private void handleEnvironmentScan(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (!call.method.equals("scanEnvironment")) {
            result.notImplemented();
            return;
        }

        Context context = getApplicationContext();

        // Each category collects into a LinkedHashSet, so duplicate findings appear once and keep
        // the order in which they were found.
        LinkedHashSet<String> proxyDetails = new LinkedHashSet<>();
        SecurityScanner.addProperty(proxyDetails, "http.proxyHost", System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort"));
        SecurityScanner.addProperty(proxyDetails, "https.proxyHost", System.getProperty("https.proxyHost"), System.getProperty("https.proxyPort"));
        SecurityScanner.addProperty(proxyDetails, "socksProxyHost", System.getProperty("socksProxyHost"), System.getProperty("socksProxyPort"));
        try {
            // The global http_proxy setting is read as a string, and a failed read is logged and
            // skipped without stopping the scan.
            String globalHttpProxy = android.provider.Settings.Global.getString(context.getContentResolver(), "http_proxy");
            if (globalHttpProxy != null && !globalHttpProxy.trim().isEmpty()) {
                proxyDetails.add("Settings.Global.HTTP_PROXY=" + globalHttpProxy.trim());
            }
        } catch (Exception exception) {
            NativeLog.warn("SecurityCheck", "读取全局代理设置失败: " + exception.getMessage());
        }
        List<String> proxyList = new ArrayList<>(proxyDetails);

        LinkedHashSet<String> certificateDetails = new LinkedHashSet<>();
        try {
            // AndroidCAStore lists the CA certificates the device trusts; load(null) is how this
            // store type is opened.
            KeyStore androidCaStore = KeyStore.getInstance("AndroidCAStore");
            androidCaStore.load(null);
            Enumeration<String> aliases = androidCaStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate certificate = androidCaStore.getCertificate(alias);
                if (!(certificate instanceof X509Certificate)) {
                    continue;
                }
                X509Certificate x509 = (X509Certificate) certificate;
                String subject = x509.getSubjectX500Principal().getName();
                String issuer = x509.getIssuerX500Principal().getName();
                // Alias, subject and issuer are joined and lowercased, so only lowercase entries
                // of proxyToolNames can ever match.
                String normalized = (alias + " " + subject + " " + issuer).toLowerCase(Locale.ROOT);
                // Only the first matching name is recorded for each certificate, because of the
                // break.
                for (String toolName : SecurityScanner.proxyToolNames) {
                    if (normalized.contains(toolName)) {
                        certificateDetails.add("certificate[" + toolName + "] alias=" + alias + ", subject=" + subject);
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            NativeLog.warn("SecurityCheck", "扫描 CA 证书失败: " + exception.getMessage());
        }
        List<String> certificateList = new ArrayList<>(certificateDetails);

        LinkedHashSet<String> fridaDetails = new LinkedHashSet<>();
        int[] fridaPorts = SecurityScanner.suspiciousPorts;
        // Only the first three entries of suspiciousPorts are probed, so that array must hold at
        // least three. Each probe can block for up to 120 ms.
        for (int i = 0; i < 3; i++) {
            int port = fridaPorts[i];
            Socket socket = new Socket();
            try {
                // A connection that succeeds means something is listening on that loopback port; a
                // refusal or timeout throws and is ignored.
                socket.connect(new InetSocketAddress("127.0.0.1", port), 120);
                fridaDetails.add("frida-port=127.0.0.1:" + port);
            } catch (Exception ignored) {
            } finally {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }

        // The results of the thread-name and proc-maps scans are merged into the same fridaDetails
        // set as the port hits.
        fridaDetails.addAll(SecurityScanner.scanThreadNames(SecurityScanner.fridaThreadNames));
        fridaDetails.addAll(SecurityScanner.scanProcMaps(SecurityScanner.fridaMapNames));
        List<String> fridaList = new ArrayList<>(fridaDetails);

        LinkedHashSet<String> xposedDetails = new LinkedHashSet<>();
        List<String> xposedClasses = SecurityScanner.xposedClassNames;
        LinkedHashSet<String> classHitDetails = new LinkedHashSet<>();
        for (String className : xposedClasses) {
            try {
                // A class counts as found only if this app's class loader can resolve it.
                // Throwable is caught so that linkage errors are also treated as not found.
                Class.forName(className);
                classHitDetails.add("class=" + className);
            } catch (Throwable ignored) {
            }
        }
        xposedDetails.addAll(new ArrayList<>(classHitDetails));

        List<String> xposedFiles = SecurityScanner.xposedFilePaths;
        LinkedHashSet<String> fileHitDetails = new LinkedHashSet<>();
        for (String filePath : xposedFiles) {
            try {
                if (new File(filePath).exists()) {
                    fileHitDetails.add("file=" + filePath);
                }
            } catch (Exception ignored) {
            }
        }
        xposedDetails.addAll(new ArrayList<>(fileHitDetails));

        List<String> xposedPackages = SecurityScanner.xposedPackages;
        LinkedHashSet<String> stackDetails = new LinkedHashSet<>();
        // Two stack traces are checked, one from a new Throwable and one from the current thread,
        // each tagged with its own label.
        stackDetails.addAll(SecurityScanner.scanStackTrace(new Throwable("security-check").getStackTrace(), xposedPackages, "stack"));
        stackDetails.addAll(SecurityScanner.scanStackTrace(Thread.currentThread().getStackTrace(), xposedPackages, "thread-stack"));
        xposedDetails.addAll(new ArrayList<>(stackDetails));
        xposedDetails.addAll(SecurityScanner.scanThreadNames(xposedPackages));
        xposedDetails.addAll(SecurityScanner.scanProcMaps(SecurityScanner.xposedNames));
        List<String> xposedList = new ArrayList<>(xposedDetails);

        LinkedHashSet<String> debuggerDetails = new LinkedHashSet<>();
        if (android.os.Debug.isDebuggerConnected()) {
            debuggerDetails.add("debugger=attached");
        }
        if (android.os.Debug.waitingForDebugger()) {
            debuggerDetails.add("debugger=waiting");
        }
        Integer tracerPid = null;
        // The TracerPid line in /proc/self/status gives the PID of the process tracing this one; 0
        // means none.
        File statusFile = new File("/proc/self/status");
        if (statusFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(statusFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("TracerPid:")) {
                        String value = line.substring("TracerPid:".length()).trim();
                        if (!value.isEmpty()) {
                            // For example, "TracerPid:\t1234" gives 1234 and adds
                            // "tracerPid=1234". A value that does not parse throws, and the
                            // exception is caught and logged.
                            tracerPid = Integer.parseInt(value);
                        }
                        break;
                    }
                }
            } catch (Exception exception) {
                NativeLog.warn("SecurityCheck", "读取 TracerPid 失败: " + exception.getMessage());
            }
        }
        if (tracerPid != null && tracerPid > 0) {
            debuggerDetails.add("tracerPid=" + tracerPid);
        }
        List<String> debuggerList = new ArrayList<>(debuggerDetails);

        boolean proxyDetected = !proxyList.isEmpty();
        boolean certificateDetected = !certificateList.isEmpty();
        boolean fridaDetected = !fridaList.isEmpty();
        boolean xposedDetected = !xposedList.isEmpty();
        boolean debuggerDetected = !debuggerList.isEmpty();

        HashMap<String, Object> reply = new HashMap<>();
        // "unsafe" is true if any of the five categories found anything.
        reply.put("unsafe", proxyDetected || certificateDetected || fridaDetected || xposedDetected || debuggerDetected);
        reply.put("proxyDetected", proxyDetected);
        reply.put("certificateDetected", certificateDetected);
        reply.put("fridaDetected", fridaDetected);
        reply.put("xposedDetected", xposedDetected);
        reply.put("debuggerDetected", debuggerDetected);
        reply.put("proxyDetails", proxyList);
        reply.put("certificateDetails", certificateList);
        reply.put("fridaDetails", fridaList);
        reply.put("xposedDetails", xposedList);
        reply.put("debuggerDetails", debuggerList);
        // The reasons list joins the categories in a fixed order: proxy, certificate, frida,
        // xposed, debugger.
        List<String> allDetails = new ArrayList<>();
        allDetails.addAll(proxyList);
        allDetails.addAll(certificateList);
        allDetails.addAll(fridaList);
        allDetails.addAll(xposedList);
        allDetails.addAll(debuggerList);
        reply.put("reasons", allDetails);
        result.success(reply);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 59321 is the request code of the companion file export save dialog.
        if (
                companionFileExportRequest != null &&
                        requestCode == 59321 &&
                        companionFileExportRequest.pendingResult != null
        ) {
            // If the result is OK but no Uri came back, it is handled like a cancel in the else
            // branch.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                // Copy the exported file to the chosen location off the main thread.
                new Thread(
                        new MediaCopyTask(
                                companionFileExportRequest,
                                companionFileExportRequest.pendingFile,
                                uri,
                                companionFileExportRequest.pendingName,
                                companionFileExportRequest.pendingResult,
                                0
                        ),
                        "OrbitV-Extension-Export"
                ).start();
            } else {
                // The pending values are read and then cleared before replying, so a later export
                // dialog starts from empty state.
                MethodChannel.Result pendingResult = companionFileExportRequest.pendingResult;
                String pendingName = companionFileExportRequest.pendingName;
                companionFileExportRequest.pendingResult = null;
                companionFileExportRequest.pendingFile = null;
                companionFileExportRequest.pendingName = null;
                HashMap<String, Object> reply = new HashMap<>();
                reply.put("saved", false);
                reply.put("cancelled", true);
                reply.put("name", pendingName);
                // A cancelled dialog is reported as a success with saved false and cancelled true,
                // not as a channel error.
                pendingResult.success(reply);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answers only "getInitialFile": it returns the stored file map or null, then clears the
     * pending fields, so a second call returns null.
     */
    private void handleInitialFile(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method.equals("getInitialFile")) {
            if (pendingInitialFile != null) {
                result.success(
                        buildFileArgs(
                                pendingInitialFile,
                                pendingAutoInstall,
                                pendingInitialMimeType
                        )
                );
            } else {
                result.success(null);
            }
            // Clearing runs in both branches, so the pending state is consumed even when nothing
            // was stored.
            pendingInitialFile = null;
            pendingInitialMimeType = null;
            pendingAutoInstall = false;
        } else {
            result.notImplemented();
        }
    }

    private void handleLaunchCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "getInitialLink":
                // Returns null when no cold-start deep link was stored; the link is cleared after
                // this one reply.
                result.success(pendingOAuthLink);
                pendingOAuthLink = null;
                break;
            case "launchUrl":
                String url = call.argument("url");
                if (url != null) {
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // setFlags replaces any flags already set; startActivity above may add
                        // NEW_TASK again for VIEW intents, which has no further effect.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // qwcommunity links are sent only to the QWF_PACKAGE app and reuse its
                        // existing activity by adding SINGLE_TOP and CLEAR_TOP.
                        if ("qwcommunity".equals(uri.getScheme())) {
                            intent.setPackage(QWF_PACKAGE);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        // If no app can handle the Uri, startActivity throws and the catch reports
                        // it as LAUNCH_ERROR.
                        startActivity(intent);
                        result.success(true);
                    } catch (Exception e) {
                        result.error("LAUNCH_ERROR", e.getMessage(), null);
                    }
                } else {
                    result.error("INVALID_URL", "URL is null", null);
                }
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Handles three widget calls: "update" stores the watch status, "getInitialAction" returns and
     * clears the stored widget action, and "setFindState" stores the ringing flag. Each of them
     * then refreshes or replies.
     */
    private void handleWidgetCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method.equals("update")) {
            String deviceName = call.argument("deviceName");
            Boolean connected = call.argument("connected");
            Number battery = call.argument("battery");
            Number freeStorage = call.argument("freeStorage");
            Number totalStorage = call.argument("totalStorage");

            // Missing values get defaults: "OrbitV" for the name, false unless connected is
            // exactly TRUE, and -1 for battery and both storage sizes.
            getSharedPreferences("orbitv_watch_widget", MODE_PRIVATE)
                    .edit()
                    .putString("deviceName", deviceName == null ? "OrbitV" : deviceName)
                    .putBoolean("connected", Boolean.TRUE.equals(connected))
                    .putInt("battery", battery == null ? -1 : battery.intValue())
                    .putLong("freeStorage", freeStorage == null ? -1L : freeStorage.longValue())
                    .putLong("totalStorage", totalStorage == null ? -1L : totalStorage.longValue())
                    .apply();
            // apply updates the in-memory preferences at once, so widgets refreshed in this
            // process read the new values even before the disk write finishes.
            WatchStatusWidgetProvider.updateAllWidgets(getApplicationContext());
            result.success(null);
        } else if (call.method.equals("getInitialAction")) {
            result.success(pendingWidgetAction);
            pendingWidgetAction = null;
        } else if (call.method.equals("setFindState")) {
            // A null or missing ringing argument is stored as false.
            Boolean ringing = call.argument("ringing");
            getSharedPreferences("orbitv_watch_widget", MODE_PRIVATE)
                    .edit()
                    .putBoolean("ringing", Boolean.TRUE.equals(ringing))
                    .apply();
            WatchFinderWidgetProvider.refreshAll(getApplicationContext());
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Serves the log channel: "captureLogcat" replies later from a worker thread, while
     * "writeWatchLog" replies at once.
     */
    private void dispatchLogcatCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method.equals("captureLogcat")) {
            captureLogcat(result);
        } else if (call.method.equals("writeWatchLog")) {
            // The arguments are read without type checks; "lines" must be a list of strings, or
            // the loop in writeWatchLog fails.
            writeWatchLog(call.argument("tag"), call.argument("lines"));
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Writes each non-empty line to logcat at info level, so that lines sent from Dart appear
     * there under one tag.
     */
    private void writeWatchLog(String tag, List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return;
        }

        // A null or blank tag falls back to "WatchLog".
        String safeTag = tag == null || tag.trim().isEmpty() ? "WatchLog" : tag;
        for (String line : lines) {
            if (line == null || line.isEmpty()) {
                continue;
            }
            // Long lines are split into pieces of at most 3000 characters; a 7000-character line
            // becomes three entries, covering 0–3000, 3000–6000 and 6000–7000.
            for (int index = 0; index < line.length(); index += 3000) {
                int end = Math.min(index + 3000, line.length());
                Log.i(safeTag, line.substring(index, end));
            }
        }
    }

    private void captureLogcat(@NonNull MethodChannel.Result result) {
        // logcat -d dumps the current log buffer once and exits.
        new Thread(new DispatchTask(this, 13, result)).start();
    }

    /**
     * Runs off the main thread and collects the whole logcat dump in memory. It then posts either
     * the text or the IOException to the UI thread with runOnUiThread, because the channel reply
     * is sent from there.
     */
    private void captureLogcatOnThread(@NonNull MethodChannel.Result result) {
        try {
            // -v threadtime adds the date, time, process and thread ids and the tag to every line.
            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream())
            );
            StringBuilder output = new StringBuilder();
            String line;
            // destroy closes the process's streams, whether the read ends or fails.
            try {
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            } finally {
                process.destroy();
            }
            String logcatOutput = output.toString();
            // The reply is posted to the UI thread rather than sent from the worker thread.
            runOnUiThread(new ErrorReplyTask(result, logcatOutput, 0));
        } catch (IOException e) {
            // An IOException from exec or from reading becomes a posted error reply instead of
            // being lost on the worker thread.
            runOnUiThread(new DispatchTask(result, 12, e));
        }
    }

    // Entry points of MethodCallDispatcher, DispatchTask and ErrorReplyTask.
    public static void dispatchLogcatCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        activity.dispatchLogcatCall(call, result);
    }

    public static void dispatchEnvironmentScan(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        activity.handleEnvironmentScan(call, result);
    }

    public static void dispatchInitialFile(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        activity.handleInitialFile(call, result);
    }

    public static void dispatchLaunchCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        activity.handleLaunchCall(call, result);
    }

    public static void dispatchWidgetCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        activity.handleWidgetCall(call, result);
    }

    public static void dispatchLogcatCapture(MainActivity activity, MethodChannel.Result result) {
        activity.captureLogcatOnThread(result);
    }

    /**
     * Sends the captured logcat text as a successful reply.
     */
    public static void replyLogcat(MethodChannel.Result result, String output) {
        result.success(output);
    }

    /**
     * Reports the failure with code LOGCAT_ERROR and the exception text as details.
     */
    public static void reportLogcatError(MethodChannel.Result result, IOException e) {
        result.error("LOGCAT_ERROR", "Failed to capture logcat", e.toString());
    }
}
