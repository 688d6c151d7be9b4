package com.telmevia.orbitv;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test
  public void starts() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    BinaryMessenger m = a.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    BinaryMessenger.Reply r = m.callFromDart("com.telmevia.orbitv/s0", "a0", null);
    System.out.println(r + " " + a.getResources().getConfiguration().densityDpi);
    System.out.println(m.callFromDart("orbit_v/rpc_channel", "getAndroidSdkInt", null));
  }
}
