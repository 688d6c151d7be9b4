/*
 * Runs deferred work picked by kind. Kind 0 drains NativeLog's pending batch and sends it to
 * Flutter, and the other kinds only call static library methods.
 */
package app.channel;

import java.util.ArrayList;

import org.apache.tika.parser.AbstractExternalProcessParser;
import org.apache.tika.utils.ProcessUtils;

/** 分支 0：将积压的日志一次性推送到 Flutter。 */
public final class LogFlushTask implements Runnable {
  public final int kind;

  public LogFlushTask(int i) {
    kind = i;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        ArrayList queue = NativeLog.pending;
        synchronized (queue) {
          if (queue.isEmpty()) {
            NativeLog.flushScheduled = false;
            return;
          }
          // The queue is copied and cleared inside the lock and sent outside it, so new lines can
          // keep queueing during the channel call. Resetting flushScheduled lets the next enqueue
          // schedule a fresh flush.
          ArrayList list = new ArrayList(queue);
          queue.clear();
          NativeLog.flushScheduled = false;
          queue = list;
        }
        try {
          NativeLog.channel.invokeMethod("nativeLogBatch", queue);
          return;
        } catch (Exception e) {
          return;
        }
      case 1:
        AbstractExternalProcessParser.a();
        return;
      default:
        ProcessUtils.a();
        return;
    }
  }
}
