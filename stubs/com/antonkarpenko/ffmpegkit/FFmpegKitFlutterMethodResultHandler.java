// Stand-in for an internal of a library the app bundles (ffmpeg-kit's Flutter result handler); the calls do nothing here.
package com.antonkarpenko.ffmpegkit;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public class FFmpegKitFlutterMethodResultHandler {
  public static void a(MethodChannel.Result result) {}

  public static void sendEvent(EventChannel.EventSink sink, Object event) {}
}
