// Stand-in for the Flutter engine: no Dart VM; its messenger is where the Dart side would be.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor(new BinaryMessenger());
  private final PluginRegistry plugins;

  /**
   * This registers no plugins, unlike the real constructor, which adds the generated ones.
   */
  public FlutterEngine(Context context) {
    plugins = new PluginRegistry(context.getApplicationContext(), dartExecutor.getBinaryMessenger());
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
