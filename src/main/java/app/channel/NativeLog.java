/*
 * Mirrors native log lines to Logcat and batches them for Flutter. Each call writes to Logcat and
 * appends tag and message, joined by a newline, to the shared pending list. It then schedules at
 * most one LogFlushTask 200 ms later on handler.
 */
package app.channel;

import android.os.Handler;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

/** 桥接日志：将 Android 原生日志回传到 Flutter */
public abstract class NativeLog {
  public static MethodChannel channel;
  public static Handler handler;
  public static final ArrayList pending = new ArrayList();
  public static boolean flushScheduled = false;

  public static void enqueue(String tag, String msg) {
    // Until both channel and handler are set, lines reach only Logcat and are not queued.
    if (channel == null || handler == null) return;
    synchronized (pending) {
      pending.add(tag + "\n" + msg);
      if (!flushScheduled) {
        flushScheduled = true;
        handler.postDelayed(new LogFlushTask(0), 200);
      }
    }
  }

  public static void info(String tag, String msg) {
    Log.i(tag, msg);
    enqueue(tag, msg);
  }

  public static void warn(String tag, String msg) {
    Log.w(tag, msg);
    enqueue(tag, msg);
  }

  public static void error(String tag, String msg) {
    Log.e(tag, msg);
    enqueue(tag, msg);
  }
}
