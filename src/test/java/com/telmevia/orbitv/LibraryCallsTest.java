/*
 * Robolectric tests for the Java bridge behind the eRPC native library: writes through a
 * registered sender, reads gated on connection state, connect requests gated on SPP client setup,
 * library loading, and the feature-flag proxy forwarding to its delegate.
 */
package com.telmevia.orbitv;

import static org.junit.Assert.*;

import app.featureflag.proxy.FeatureFlagInvocationHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.chromium.support_lib_boundary.FeatureFlagHolderBoundaryInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
  @Test
  public void rpcWriteGoesToTheRegisteredSender() {
    // The static sender is cleared first, so a sender left by another test cannot change the
    // outcome.
    NativeRpcMgr.setBleSender(null);
    assertEquals(NativeRpcMgr.ERROR_CHANNEL_ERROR, NativeRpc.rpc_write(0, new byte[] {1}, 1));
    // With no sender, empty data still gives ERROR_DATA_INVALID while one byte gives
    // ERROR_CHANNEL_ERROR, so the length is checked before the sender.
    assertEquals(NativeRpcMgr.ERROR_DATA_INVALID, NativeRpc.rpc_write(0, new byte[0], 0));

    List<byte[]> toWatch = new ArrayList<>();
    NativeRpcMgr.setBleSender(data -> {
      toWatch.add(data);
      return 1;
    });
    // The sender returns 1, yet rpc_write reports 3, the whole array length, and the sender
    // receives the bytes unchanged.
    assertEquals(3, NativeRpc.rpc_write(7, new byte[] {1, 2, 3}, 1));
    assertArrayEquals(new byte[] {1, 2, 3}, toWatch.get(0));

    NativeRpcMgr.setBleSender(data -> 0);
    // A sender that returns 0 and one that throws both come back as ERROR_CHANNEL_ERROR rather
    // than an exception reaching the caller.
    assertEquals(NativeRpcMgr.ERROR_CHANNEL_ERROR, NativeRpc.rpc_write(0, new byte[] {1}, 1));
    NativeRpcMgr.setBleSender(data -> {
      throw new IllegalStateException("link lost");
    });
    assertEquals(NativeRpcMgr.ERROR_CHANNEL_ERROR, NativeRpc.rpc_write(0, new byte[] {1}, 1));
    // The sender is static state and is reset so later tests start without one.
    NativeRpcMgr.setBleSender(null);
  }

  @Test
  public void receivedBytesAreReadOnlyOnceConnected() {
    NativeRpcMgr mgr = NativeRpcMgr.getInstance();
    mgr.setERpcState(NativeRpcMgr.ERpcState.INIT);
    // Bytes that arrive in INIT are not readable yet, and rpc_read returns an empty array instead
    // of blocking.
    mgr.onReceiveDataFromRemote(new byte[] {5, 6, 7});
    assertArrayEquals(new byte[0], NativeRpc.rpc_read(0, 3));

    NativeRpcMgr.initializeConnection();
    // Once connected, the three buffered bytes come out in order across calls: 2 bytes, then the
    // remaining 1.
    assertArrayEquals(new byte[] {5, 6}, NativeRpc.rpc_read(0, 2));
    assertArrayEquals(new byte[] {7}, NativeRpc.rpc_read(0, 1));
  }

  @Test
  public void watchConnectRequestNeedsTheSppClient() {
    int[] requests = {0};
    NativeRpcMgr.setSppConnector(() -> requests[0]++);
    // Before initSppClient the request is dropped without calling the connector; afterwards the
    // same request calls it once.
    NativeRpcMgr.handleErpcAskConnRequest();
    assertEquals(0, requests[0]);
    NativeRpcMgr.initSppClient();
    NativeRpcMgr.handleErpcAskConnRequest();
    assertEquals(1, requests[0]);
  }

  @Test
  public void libraryLoadFailsWithoutTheLibrary() {
    // Both a null path and a missing file return false instead of throwing.
    assertFalse(NativeRpc.loadLib(null));
    assertFalse(NativeRpc.loadLib("/nonexistent/librpc_channel.so"));
  }

  /**
   * A proxiable interface adds the one method the test calls to the boundary interface.
   */
  public interface Flags extends FeatureFlagHolderBoundaryInterface {
    String[] getSupportedFeatures();
  }

  @Test
  public void featureFlagProxyForwardsToItsDelegate() {
    Flags delegate = () -> new String[] {"MULTI_PROCESS"};
    Flags proxy = (Flags) Proxy.newProxyInstance(Flags.class.getClassLoader(), new Class<?>[] {Flags.class},
        new FeatureFlagInvocationHandler(delegate));
    assertArrayEquals(new String[] {"MULTI_PROCESS"}, proxy.getSupportedFeatures());

    Flags failing = () -> {
      throw new UnsupportedOperationException("old WebView");
    };
    Flags failingProxy = (Flags) Proxy.newProxyInstance(Flags.class.getClassLoader(), new Class<?>[] {Flags.class},
        new FeatureFlagInvocationHandler(failing));
    // The delegate's exception reaches the caller as itself, with its message intact, not wrapped
    // by the proxy.
    UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, failingProxy::getSupportedFeatures);
    assertEquals("old WebView", e.getMessage());
  }
}
