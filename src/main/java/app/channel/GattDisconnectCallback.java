/*
 * Forces a GATT link down and answers Flutter once it is fully closed. A connected report triggers
 * disconnect(), which leads to a later disconnected report. That report closes the BluetoothGatt
 * and posts ResultReplyTask kind 4, which answers true on the main thread, guarded by the shared
 * notified[0] flag.
 */
package app.channel;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

public final class GattDisconnectCallback extends BluetoothGattCallback {
  public final boolean[] notified;
  public final MethodChannel.Result result;
  public GattDisconnectCallback(boolean[] notified, MethodChannel.Result result) {
    this.notified = notified;
    this.result = result;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
    NativeLog.info("RpcChannelPlugin", "forceDisconnectGatt: state=" + state + " status=" + status);
    if (state == BluetoothProfile.STATE_CONNECTED) {
      NativeLog.info("RpcChannelPlugin", "forceDisconnectGatt: GATT 已连接，执行 disconnect...");
      g.disconnect();
    } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
      NativeLog.info("RpcChannelPlugin", "forceDisconnectGatt: GATT 已断开，执行 close");
      g.close();
      // The flag keeps repeated disconnected callbacks from answering the same Result twice.
      if (!notified[0]) { notified[0] = true; new Handler(Looper.getMainLooper()).post(new ResultReplyTask(4, result)); }
    }
  }
}
