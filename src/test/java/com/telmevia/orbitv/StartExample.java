/*
 * Prints output and asserts nothing, so a changed reply still passes. Each reply is printed as
 * soon as the call returns, so a handler that answers later shows as pending.
 */
package com.telmevia.orbitv;

import static com.telmevia.orbitv.Host.args;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android launches MainActivity under Robolectric, and this example plays the Dart UI,
 * calling a few channel methods and printing each reply and each message sent to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  private MainActivity activity;

  private void dart(String channel, String method, Object arguments) {
    // This prints Reply.toString: notImplemented for a channel with no handler, error with its
    // code and message, success with the value, or pending when no answer has come yet.
    System.out.println(channel + " " + method + " -> " + Host.call(activity, channel, method, arguments));
  }

  @Test
  public void start() {
    activity = Host.launch(null).get();
    dart("orbit_v/rpc_channel", "getAndroidSdkInt", null);
    dart("orbit_v/rpc_channel", "getPhoneProductName", args("maxBytes", 12));
    dart("orbit_v/rpc_channel", "nativeSppIsConnected", null);
    dart("orbit_v/rpc_channel", "getBondState", args("address", "00:11:22:33:44:55"));
    dart("com.telmevia.orbitv/watch_status_widget", "update", args("deviceName", "Orbit S", "connected", true, "battery", 80));
    dart("com.telmevia.orbitv/security", "scanEnvironment", null);
    dart("com.telmevia.orbitv/s0", "a0", null);
    dart("orbit_v/log_channel", "writeWatchLog", args("tag", "WatchFw", "lines", List.of("hello from the watch")));
    dart("orbit_v/log_channel", "captureLogcat", null);
    // the native log lines go to Dart in a batch 200 ms later
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    // sentToDart holds every invokeMethod since launch, in order, so it also includes messages
    // caused by the calls above.
    for (BinaryMessenger.Message message : Host.messenger(activity).sentToDart) {
      System.out.println("to Dart: " + message.channel() + " " + message.method() + " " + message.arguments());
    }
  }
}
