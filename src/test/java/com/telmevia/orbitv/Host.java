/*
 * Test helpers that stand in for Dart. They start MainActivity, send method calls into its
 * engine's messenger, pump the main looper until replies arrive, and filter the messages the Java
 * side pushed back.
 */
package com.telmevia.orbitv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the Dart side: launches MainActivity under Robolectric and talks over its channels. */
final class Host {
  static ActivityController<MainActivity> launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static BinaryMessenger messenger(MainActivity activity) {
    return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
  }

  static BinaryMessenger.Reply call(MainActivity activity, String channel, String method, Object arguments) {
    // The call blocks the test until a reply arrives, so it suits methods that answer at once or
    // from a background thread.
    return await(messenger(activity).callFromDart(channel, method, arguments));
  }

  /** Runs the main looper until the reply has come, from whichever thread it is sent. */
  static BinaryMessenger.Reply await(BinaryMessenger.Reply reply) {
    // The loop runs at most 3000 rounds of idle plus a 10 ms sleep, which gives a reply roughly 30
    // seconds. Idling lets main-thread posts run, and the sleep lets worker threads progress.
    for (int i = 0; i < 3000 && !reply.done; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (!reply.done) sleep(10);
    }
    assertTrue("no reply", reply.done);
    return reply;
  }

  /** What the Java side sent to Dart with this method name, in order. */
  static List<BinaryMessenger.Message> sent(MainActivity activity, String method) {
    // Only messages whose method name matches are kept, and they stay in the order they were sent.
    return messenger(activity).sentToDart.stream()
        .filter(m -> m.method().equals(method))
        .collect(Collectors.toList());
  }

  static Map<String, Object> args(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    // Arguments are read as key and value pairs. An odd count throws
    // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // An interrupt becomes an AssertionError, so the test fails rather than carrying on early.
      throw new AssertionError(e);
    }
  }
}
