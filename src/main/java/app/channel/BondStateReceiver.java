/*
 * Waits for bond-state broadcasts about one Bluetooth address and turns the outcome into a single
 * Flutter reply. Each state change for that device is logged. A bonding state only sets
 * sawBonding[0]. Bonded or none ends the wait: the receiver unregisters itself and posts a
 * ResultReplyTask to the main looper, where kind 2 answers true and kind 3 answers false.
 */
package app.channel;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

/**
 * The arrays are shared with the caller. sawBonding becomes true once bonding starts. notified
 * makes sure the Result is answered only once, because the bonded and none states can both arrive.
 */
public final class BondStateReceiver extends BroadcastReceiver {
  public final String address;
  public final boolean[] sawBonding;
  public final boolean[] notified;
  public final MethodChannel.Result result;
  public BondStateReceiver(String address, boolean[] sawBonding, boolean[] notified, MethodChannel.Result result) {
    this.address = address;
    this.sawBonding = sawBonding;
    this.notified = notified;
    this.result = result;
  }

  /**
   * The single-argument getParcelableExtra is deprecated on newer API levels, hence the
   * suppression.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onReceive(Context ctx, Intent intent) {
    if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) return;
    BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    // Broadcasts about other devices are ignored, and the address match is case-insensitive, so
    // lower- and upper-case MAC forms both count.
    if (dev == null || !address.equalsIgnoreCase(dev.getAddress())) return;
    int state = dev.getBondState();
    NativeLog.info("RpcChannelPlugin", "createBond state changed: " + state);
    if (state == BluetoothDevice.BOND_BONDING) sawBonding[0] = true;
    if (state == BluetoothDevice.BOND_BONDED) {
      NativeLog.info("RpcChannelPlugin", "createBond: 配对成功");
      // Unregistering is wrapped because it throws if the receiver is already unregistered, and
      // the reply below must still be posted.
      try { ctx.unregisterReceiver(this); } catch (Exception ignored) {}
      if (!notified[0]) { notified[0] = true; new Handler(Looper.getMainLooper()).post(new ResultReplyTask(2, result)); }
    } else if (state == BluetoothDevice.BOND_NONE) {
      NativeLog.warn("RpcChannelPlugin", "createBond: 配对失败/取消");
      try { ctx.unregisterReceiver(this); } catch (Exception ignored) {}
      if (!notified[0]) { notified[0] = true; new Handler(Looper.getMainLooper()).post(new ResultReplyTask(3, result)); }
    }
  }
}
