// Stand-in for the Flutter engine's plugin registry: add attaches the plugin to the engine.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public class PluginRegistry {
  private final FlutterPlugin.FlutterPluginBinding binding;

  public PluginRegistry(Context applicationContext, BinaryMessenger messenger) {
    binding = new FlutterPlugin.FlutterPluginBinding(applicationContext, messenger);
  }

  /**
   * A repeated add attaches the plugin again; the real registry skips it.
   */
  public void add(FlutterPlugin plugin) {
    plugin.onAttachedToEngine(binding);
  }
}
