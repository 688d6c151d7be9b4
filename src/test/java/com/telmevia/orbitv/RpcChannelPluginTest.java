/*
 * Robolectric tests for the rpc_channel methods. They cover the SPP link to a fixed watch address,
 * strategy order, bonding, GATT state and forced disconnect with its timeout, and phone info
 * queries. Bluetooth permissions are granted before the activity starts, and the shared SppManager
 * singleton is reset after each test.
 */
package com.telmevia.orbitv;

import static com.telmevia.orbitv.Host.args;
import static com.telmevia.orbitv.Host.call;
import static com.telmevia.orbitv.Host.launch;
import static com.telmevia.orbitv.Host.sent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import app.channel.SppManager;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.InputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class RpcChannelPluginTest {
  private static final String RPC = "orbit_v/rpc_channel";
  private static final String WATCH = "00:11:22:33:44:55";
  private final Application app = RuntimeEnvironment.getApplication();
  private MainActivity activity;
  private BluetoothDevice watch;

  @Before
  public void setUp() {
    // Permissions are granted before launch so the plugin sees them from the first call.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    activity = launch(null).get();
    watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WATCH);
  }

  @After
  public void tearDown() {
    // SppManager is a process-wide singleton, so its socket and remembered strategy would
    // otherwise carry into the next test.
    SppManager.getInstance().disconnect();
    SppManager.getInstance().lastSuccessfulStrategy = null;
  }

  private BinaryMessenger.Reply rpc(String method, Object arguments) {
    return call(activity, RPC, method, arguments);
  }

  private static void waitFor(java.util.function.BooleanSupplier condition) {
    // The loop runs at most 500 rounds of idle plus a 10 ms sleep, about 5 seconds. Data from the
    // socket's reader thread reaches Dart only through the main looper.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Host.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void sppLinkCarriesBytesBothWaysAndReportsItsEnd() throws Exception {
    assertEquals(true, rpc("nativeSppConnect", args("address", WATCH)).value);
    assertEquals(true, rpc("nativeSppIsConnected", null).value);
    BluetoothSocket socket = SppManager.getInstance().socket;

    // Bytes fed into the socket's input arrive in Dart as one onSppDataReceived message holding
    // the same bytes.
    shadowOf(socket).getInputStreamFeeder().write(new byte[] {1, 2, 3});
    waitFor(() -> !sent(activity, "onSppDataReceived").isEmpty());
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) sent(activity, "onSppDataReceived").get(0).arguments());

    assertEquals(true, rpc("nativeSppSend", args("data", new byte[] {9, 8})).value);
    InputStream toWatch = shadowOf(socket).getOutputStreamSink();
    // nativeSppSend writes the bytes straight to the socket output, in order.
    assertEquals(9, toWatch.read());
    assertEquals(8, toWatch.read());

    // Closing the input side ends the link from the watch's side. Dart is told through
    // onSppDisconnected, and later sends return false.
    shadowOf(socket).getInputStreamFeeder().close();
    waitFor(() -> !sent(activity, "onSppDisconnected").isEmpty());
    assertEquals(false, rpc("nativeSppIsConnected", null).value);
    assertEquals(false, rpc("nativeSppSend", args("data", new byte[] {1})).value);
  }

  @Test
  public void sppDisconnectOnRequestIsQuietAndArgumentsAreChecked() {
    // a malformed address is refused and leaves the next connect free
    assertEquals(false, rpc("nativeSppConnect", args("address", "not-an-address")).value);
    assertEquals(true, rpc("nativeSppConnect", args("address", WATCH)).value);
    assertEquals(true, rpc("nativeSppDisconnect", null).value);
    assertEquals(false, rpc("nativeSppIsConnected", null).value);
    shadowOf(Looper.getMainLooper()).idle();
    // A disconnect that Dart asked for does not send onSppDisconnected.
    assertTrue(sent(activity, "onSppDisconnected").isEmpty());

    // An empty address and missing data are argument errors, unlike the malformed address above.
    assertEquals("INVALID_ARGUMENT", rpc("nativeSppConnect", args("address", "")).errorCode);
    assertEquals("INVALID_ARGUMENT", rpc("nativeSppSend", args()).errorCode);
    assertTrue(rpc("noSuchMethod", null).notImplemented);
  }

  @Test
  public void sppTriesTheLastWorkingStrategyFirst() {
    // The remembered strategy is tried first. It fails here, and the next one is tried.
    SppManager.getInstance().lastSuccessfulStrategy = "insecure";
    assertEquals(true, rpc("nativeSppConnect", args("address", WATCH)).value);
    String[] tried = ShadowLog.getLogsForTag("NativeSppManager").stream()
        .filter(l -> l.msg.startsWith("SPP 策略")).map(l -> l.msg).toArray(String[]::new);
    assertEquals("SPP 策略 1/3: insecure", tried[0]);
    // There are three strategies in all. The last one logged is the one that connected, and it
    // becomes the remembered strategy.
    assertEquals("SPP 策略 2/3: standard", tried[tried.length - 1]);
    assertEquals("standard", SppManager.getInstance().lastSuccessfulStrategy);
  }

  @Test
  public void createBondRepliesWhenTheSystemReportsTheBond() {
    // setCreatedBond(true) makes the device accept the bond request, so the reply waits for the
    // bond to finish.
    shadowOf(watch).setCreatedBond(true);
    BinaryMessenger.Reply reply = Host.messenger(activity).callFromDart(RPC, "createBond", args("address", WATCH));
    shadowOf(watch).setBondState(BluetoothDevice.BOND_BONDED);
    // The reply settles only when the bond-state broadcast for this device reports BOND_BONDED.
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, watch));
    assertEquals(true, Host.await(reply).value);
    assertEquals(BluetoothDevice.BOND_BONDED, rpc("getBondState", args("address", WATCH)).value);
    // an already bonded device is answered at once
    assertEquals(true, rpc("createBond", args("address", WATCH)).value);
  }

  @Test
  public void createBondFailsWhenRefusedOrWhenBondingFallsBack() {
    // A refused bond request is answered false at once.
    assertEquals(false, rpc("createBond", args("address", WATCH)).value);

    shadowOf(watch).setCreatedBond(true);
    BinaryMessenger.Reply reply = Host.messenger(activity).callFromDart(RPC, "createBond", args("address", WATCH));
    shadowOf(watch).setBondState(BluetoothDevice.BOND_BONDING);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    // While the state is BOND_BONDING the reply stays open, even after 300 ms.
    assertFalse(reply.done);
    shadowOf(watch).setBondState(BluetoothDevice.BOND_NONE);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    // Once the state drops back to BOND_NONE the reply becomes false, with no broadcast sent.
    assertEquals(false, reply.value);
    assertEquals("INVALID_ARGUMENT", rpc("getBondState", args()).errorCode);
  }

  @Test
  public void gattStateAndForcedDisconnect() {
    // With no GATT connection listed, both the state query and the forced disconnect return false.
    assertEquals(false, rpc("isGattConnected", args("address", WATCH)).value);
    assertEquals(false, rpc("forceDisconnectGatt", args("address", WATCH)).value);

    BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
    shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, watch);
    // A lower-case address still matches the connected device.
    assertEquals(true, rpc("isGattConnected", args("address", WATCH.toLowerCase())).value);

    BinaryMessenger.Reply reply = Host.messenger(activity).callFromDart(RPC, "forceDisconnectGatt", args("address", WATCH));
    BluetoothGatt gatt = shadowOf(watch).getBluetoothGatts().get(0);
    // A connected change followed by a disconnected change lets the forced disconnect reply true
    // and close the client it opened.
    shadowOf(watch).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    shadowOf(watch).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    assertEquals(true, Host.await(reply).value);
    assertTrue(shadowOf(gatt).isClosed());

    // no callback: the 5 s timeout closes the client and replies false
    reply = Host.messenger(activity).callFromDart(RPC, "forceDisconnectGatt", args("address", WATCH));
    // With no callback, the 5-second timeout closes the new client and replies false, the default
    // branch of GattCloseTask.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(false, reply.value);
    assertTrue(shadowOf(shadowOf(watch).getBluetoothGatts().get(1)).isClosed());
  }

  @Test
  public void phoneInfoMethods() throws Exception {
    // An empty android_id makes the plugin produce its own 36-character id. That id is the same on
    // the next call.
    Settings.System.putString(app.getContentResolver(), "android_id", "");
    String id = (String) rpc("getAndroidIdOrOtherId", null).value;
    assertEquals(36, id.length());
    assertEquals(id, rpc("getAndroidIdOrOtherId", null).value);
    Settings.System.putString(app.getContentResolver(), "android_id", "a1b2");
    // A non-empty android_id is returned as it is.
    assertEquals("a1b2", rpc("getAndroidIdOrOtherId", null).value);

    // The SDK level reported is the one this Robolectric run uses.
    assertEquals(35, rpc("getAndroidSdkInt", null).value);

    // Without the notes package the reply is not installed, with protocol version 0.
    assertEquals(Map.of("installed", false, "protocolVersion", 0), rpc("getVivoNotesInfo", null).value);
    PackageInfo notes = new PackageInfo();
    notes.packageName = "com.android.notes";
    notes.applicationInfo = new ApplicationInfo();
    notes.applicationInfo.packageName = "com.android.notes";
    notes.applicationInfo.metaData = new Bundle();
    // The protocol version is read from the package's application metadata.
    notes.applicationInfo.metaData.putInt("health.device.manager.version", 3);
    shadowOf(app.getPackageManager()).installPackage(notes);
    assertEquals(Map.of("installed", true, "protocolVersion", 3), rpc("getVivoNotesInfo", null).value);

    // A missing ROM property gives -1.0, while "vos_4.2" is parsed to 4.2.
    assertEquals(-1.0, rpc("getVivoRomVersion", null).value);
    ShadowSystemProperties.override("ro.vivo.os.version", "vos_4.2");
    assertEquals(4.2, rpc("getVivoRomVersion", null).value);

    assertEquals(false, rpc("isVivoPhone", null).value);
    ShadowBuild.setBrand("iQOO");
    // The brand check accepts this second brand string as well.
    assertEquals(true, rpc("isVivoPhone", null).value);
  }

  @Test
  public void productNameIsCutOnCodePointsWithinTheByteLimit() {
    // In UTF-8, "ab中文" is 2 + 3 + 3 = 8 bytes.
    BluetoothAdapter.getDefaultAdapter().setName("ab中文");
    assertEquals("ab中文", rpc("getPhoneProductName", null).value);
    // With 4 bytes, "ab" fits (2) but adding "中" would need 5, so the cut falls between
    // characters, never inside one.
    assertEquals("ab", rpc("getPhoneProductName", args("maxBytes", 4)).value);
    assertEquals("ab中", rpc("getPhoneProductName", args("maxBytes", 5)).value);
    BluetoothAdapter.getDefaultAdapter().setName("中");
    // When not even the first character fits, the name becomes "unknown" rather than an empty
    // string.
    assertEquals("unknown", rpc("getPhoneProductName", args("maxBytes", 2)).value);
  }
}
