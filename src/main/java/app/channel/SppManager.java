/*
 * Holds one process-wide SPP Bluetooth connection and manages socket creation, a timed connect,
 * the read and write threads, and teardown. The SppIoTask loops poll the volatile flags.
 * startReadThread and startWriteThread reset a stop flag before spawning. disconnect sets every
 * flag first and then wakes, interrupts and closes so blocked threads exit.
 */
package app.channel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import app.worker.GattCloseTask;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

public final class SppManager {
  /**
   * The standard Serial Port Profile service UUID, used by both service-record strategies.
   */
  public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  public MethodChannel channel;
  public BluetoothSocket socket;
  public InputStream input;
  public OutputStream output;
  public String address;
  public final LinkedBlockingDeque<byte[]> writeQueue = new LinkedBlockingDeque<>();
  public volatile boolean connected = false;
  public volatile boolean busy = false;
  public volatile boolean readStopped = false;
  public volatile boolean writeStopped = false;
  public volatile boolean closed = false;
  public Thread readThread;
  public Thread writeThread;
  public String lastSuccessfulStrategy = null;
  public static SppManager instance;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Returns a socket for the strategy standard, insecure or reflection. Any other strategy, or an
   * exception during creation, yields null after a warning, so callers must check. The reflection
   * path calls createRfcommSocket on channel 1.
   */
  public static BluetoothSocket createSocket(BluetoothDevice dev, String strategy) {
    BluetoothSocket socket = null;
    try {
      switch (strategy) {
        case "standard":
          socket = dev.createRfcommSocketToServiceRecord(sppUuid);
          NativeLog.info("NativeSppManager", "createRfcommSocketToServiceRecord 成功");
          break;
        case "insecure":
          socket = dev.createInsecureRfcommSocketToServiceRecord(sppUuid);
          NativeLog.info("NativeSppManager", "createInsecureRfcommSocketToServiceRecord 成功");
          break;
        case "reflection":
          NativeLog.info("NativeSppManager", "尝试反射 createRfcommSocket(channel=1)...");
          var m = dev.getClass().getMethod("createRfcommSocket", int.class);
          socket = (BluetoothSocket) m.invoke(dev, 1);
          NativeLog.info("NativeSppManager", "反射 createRfcommSocket 成功");
          break;
      }
    } catch (Exception e) {
      NativeLog.warn("NativeSppManager", "策略 " + strategy + " 创建 Socket 异常: " + e.getMessage());
    }
    return socket;
  }

  /**
   * Lazily creates the shared instance, and synchronized makes concurrent first calls get one
   * object.
   */
  public static synchronized SppManager getInstance() {
    if (instance == null) {
      instance = new SppManager();
    }
    return instance;
  }

  public void disconnect() {
    NativeLog.info("NativeSppManager", "SPP 断开连接");
    // Flags are set before anything is closed, so the loops see the stop and treat the resulting
    // I/O errors as expected.
    closed = true;
    readStopped = true;
    writeStopped = true;
    connected = false;
    busy = false;
    address = null;
    if (writeThread != null) {
      writeQueue.offerFirst(new byte[0]);  // 唤醒阻塞的 takeFirst()
      writeThread.interrupt();
      writeThread = null;
    }
    writeQueue.clear();
    // 只 interrupt 读取线程，不 interrupt 连接线程
    if (readThread != null) {
      readThread.interrupt();
      readThread = null;
    }
    // Closing the streams and socket unblocks a reader stuck in input.read(), which an interrupt
    // alone does not do.
    if (input != null) {
      try { input.close(); } catch (IOException ignored) {}
      input = null;
    }
    if (output != null) {
      try { output.close(); } catch (IOException ignored) {}
      output = null;
    }
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
    socket = null;
  }

  public void startReadThread() {
    readStopped = false;
    readThread = new Thread(new SppIoTask(this, 1));
    readThread.setName("SPP-ReadThread");
    readThread.setDaemon(true);
    readThread.start();
  }

  public void startWriteThread() {
    writeStopped = false;
    // Clearing first drops old data and any leftover empty sentinel from an earlier disconnect,
    // which would otherwise end the new writer at once.
    writeQueue.clear();
    writeThread = new Thread(new SppIoTask(this, 0));
    writeThread.setName("SPP-WriteThread");
    writeThread.setDaemon(true);
    writeThread.start();
  }

  // ---------- 在可中断子线程中执行 socket.connect()，20s 超时 ----------
  public boolean connectWithTimeout(BluetoothSocket sock) {
    if (closed) return false;
    final boolean[] done = {false};
    final boolean[] connectOk = {false};
    Thread connectThread = new Thread(new GattCloseTask(sock, connectOk, done, 3));
    connectThread.start();

    // Polls in 500 ms steps. join returns early if the connect thread ends, and closed is checked
    // at each step, so a disconnect cancels within about half a second. After 40 steps waited
    // reaches 20000 and the loop stops.
    long waited = 0;
    while (!done[0] && waited < 20000) {
      try {
        connectThread.join(500);
      } catch (InterruptedException e) {
        NativeLog.warn("NativeSppManager", "连接被中断");
        break;
      }
      waited += 500;
      if (closed) {
        NativeLog.info("NativeSppManager", "连接已取消，中断 socket.connect()");
        connectThread.interrupt();
        try { sock.close(); } catch (IOException ignored) {}
        return false;
      }
    }
    // On timeout, interrupting and closing the socket makes the blocked connect fail, so the
    // helper thread can end.
    if (!done[0]) {
      NativeLog.warn("NativeSppManager", "socket.connect() 超时 (20000ms)");
      connectThread.interrupt();
      try { sock.close(); } catch (IOException ignored) {}
      return false;
    }
    return connectOk[0];
  }
}
