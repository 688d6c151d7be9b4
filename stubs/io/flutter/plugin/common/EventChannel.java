// Stand-in for the Flutter engine's EventChannel: only the sink type is named by the app.
package io.flutter.plugin.common;

public final class EventChannel {
  /**
   * This is empty here; Flutter's sink has success, error and endOfStream.
   */
  public interface EventSink {}
}
