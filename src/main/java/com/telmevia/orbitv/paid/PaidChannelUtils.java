/*
 * Bridges Flutter method calls to the native security layer with shared static helpers: an
 * environment check, one background thread that runs each PaidTask in submission order, and
 * lenient argument readers that turn missing or malformed values into "" or 0.
 */
package com.telmevia.orbitv.paid;

import app.task.DispatchTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * MethodChannel 与签名后台任务的入口。
 */
public abstract class PaidChannelUtils {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void initSecurity(Context ctx) {
        try {
            PaidEnvironment environment = PaidEnvironment.collect(ctx);
            PaidSecurityNative.checkEnvironment(environment);
        } catch (Exception e) {
            // checkEnvironment throws PaidSecurityException without declaring it; only that one is ignored.
            if (!(e instanceof PaidSecurityException)) {
                // Only PaidSecurityException is swallowed; any other exception from collecting or
                // checking reaches the caller.
                throw e;
            }
        }
    }

    public static void runAsync(MethodChannel.Result result, PaidTask task) {
        // The single-thread executor means a slow task delays every task queued after it.
        executor.execute(new DispatchTask(task, 17, result));
    }

    public static long getLongArgument(MethodCall arguments, String name) {
        Object raw = arguments.argument(name);
        // Numbers are truncated by longValue, so 3.9 gives 3; other values are parsed as text, so
        // "42" gives 42 and "4x" gives 0.
        if (raw instanceof Number) return ((Number) raw).longValue();
        if (raw == null) return 0L;
        try {
            return Long.parseLong(raw.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static String getStringArgument(MethodCall arguments, String name) {
        Object raw = arguments.argument(name);
        // A missing or null argument becomes "", so callers cannot tell it apart from a real empty
        // string.
        return raw == null ? "" : raw.toString();
    }
}
