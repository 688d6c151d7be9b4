/*
 * Body of the SPP worker threads, sharing state through the SppManager it holds. Kind 0 drains
 * writeQueue into the socket, kind 1 posts received bytes to the main handler, and any other kind
 * tells Flutter the link dropped. Both loops end once their stop flag is set or connected goes
 * false.
 */
package app.channel;

import app.task.DispatchTask;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;

// 输入: I/O 流
// 结果: 持续传输数据
// 描述: SPP 写入线程、读取线程及断开通知
public final class SppIoTask implements Runnable {
  public final int kind;
  public final SppManager manager;

  public SppIoTask(SppManager manager, int kind) {
    this.kind = kind;
    this.manager = manager;
  }

  @Override
  public void run() {
    switch (kind) {
    case 0 -> {
      SppManager spp = manager;
      NativeLog.info("NativeSppManager", "SPP 写入线程启动");
      while (!spp.writeStopped && spp.connected) {
        try {
          byte[] chunk = spp.writeQueue.takeFirst();
          // An empty array is the wake-up sentinel that disconnect() pushes to the front of the
          // queue, so it ends the loop instead of being written.
          if (chunk.length == 0) break;
          if (spp.output != null) {
            spp.output.write(chunk);
            spp.output.flush();
          }
        } catch (InterruptedException e) {
          break;
        } catch (IOException e) {
          // Errors after a deliberate stop are expected, because disconnect() closes the stream,
          // so only unexpected ones are logged.
          if (!spp.writeStopped) {
            NativeLog.error("NativeSppManager", "SPP 写入异常: " + e.getMessage());
          }
          break;
        }
      }
      NativeLog.info("NativeSppManager", "SPP 写入线程退出");
    }
    case 1 -> {
      SppManager spp = manager;
      byte[] buf = new byte[4096];
      NativeLog.info("NativeSppManager", "SPP 读取线程启动");
      while (!spp.readStopped && spp.connected) {
        try {
          if (spp.input != null) {
            int n = spp.input.read(buf);
            if (n > 0) {
              // buf is reused on the next read, so each chunk gets its own copy of exactly n bytes
              // before it is posted.
              byte[] data = new byte[n];
              System.arraycopy(buf, 0, data, 0, n);
              spp.mainHandler.post(new DispatchTask(
                  spp, 14, data));
            } else if (n == -1) {
              NativeLog.info("NativeSppManager", "SPP 输入流结束 (EOF)");
              break;
            }
          } else {
            break;
          }
        } catch (IOException e) {
          if (!spp.readStopped) {
            NativeLog.warn("NativeSppManager", "SPP 读取异常: " + e.getMessage());
          }
          break;
        }
      }
      NativeLog.info("NativeSppManager", "SPP 读取线程退出");
      // Only a loop that ends on its own, by EOF or error rather than through disconnect(), marks
      // the link down and posts kind 2 to notify Flutter.
      if (!spp.readStopped) {
        spp.connected = false;
        spp.address = null;
        spp.mainHandler.post(new SppIoTask(spp, 2));
      }
    }
    default -> {
      MethodChannel ch = manager.channel;
      if (ch != null) {
        try {
          ch.invokeMethod("onSppDisconnected", null);
        } catch (Exception e) {
          NativeLog.error("NativeSppManager", "通知 SPP 断开失败: " + e.getMessage());
        }
      }
    }
    }
  }
}
