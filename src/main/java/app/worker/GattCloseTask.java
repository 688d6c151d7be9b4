/*
 * A single Runnable whose kind picks the branch and decides what the three untyped slots hold.
 * Kinds 0 and 2 expect a CopyRequest, a Result, and either a file name or an Exception. Kind 3
 * expects a BluetoothSocket and two one-element boolean arrays that act as flags read by whoever
 * waits for the connect. Every other kind hands its slots to RpcChannelPlugin.closeGattOnTimeout
 * as a boolean array, a BluetoothGatt and a Result.
 */
package app.worker;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;

import app.channel.CopyRequest;
import app.channel.NativeLog;

import com.telmevia.orbitv.RpcChannelPlugin;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.HashMap;

// 描述: 分支 0/2 在主线程结束导出并回复 Flutter；分支 3 在连接线程执行 socket.connect()；分支 4 为 GATT 断开超时
public final class GattCloseTask implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;
  public final Object third;

  /**
   * This form is always kind 0: the export was written and third is the file name.
   */
  public GattCloseTask(CopyRequest request, MethodChannel.Result result, String fileName) {
    this(request, result, fileName, 0);
  }

  /**
   * Slot types are not checked here; a slot that does not match its kind fails with
   * ClassCastException only when run executes.
   */
  public GattCloseTask(Object first, Object second, Object third, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public void run() {
    switch (kind) {
    case 0, 2 -> {
      CopyRequest request = (CopyRequest) first;
      MethodChannel.Result result = (MethodChannel.Result) second;
      // The pending state is cleared before replying, as the cancel path does.
      request.pendingResult = null;
      request.pendingFile = null;
      request.pendingName = null;
      // For kind 2 the reply message is the exception's getMessage, which can be null.
      if (kind == 2) {
        result.error("EXPORT_FAILED", ((Exception) third).getMessage(), null);
        return;
      }
      HashMap<String, Object> reply = new HashMap<>();
      reply.put("saved", true);
      reply.put("cancelled", false);
      reply.put("name", third);
      result.success(reply);
    }
    case 3 -> {
      // connectOk is set only on success; done is set in every case.
      boolean[] connectOk = (boolean[]) second;
      boolean[] done = (boolean[]) third;
      try {
        ((BluetoothSocket) first).connect();
        connectOk[0] = true;
      } catch (IOException e) {
        NativeLog.warn("NativeSppManager", "socket.connect() 失败: " + e.getMessage());
      } finally {
        done[0] = true;
      }
    }
    // Every kind other than 0, 2 and 3 lands here, not only kind 4.
    default -> RpcChannelPlugin.closeGattOnTimeout((boolean[]) first, (BluetoothGatt) second, (MethodChannel.Result) third);
    }
  }
}
