// Stand-in for an internal of a library the app bundles (ffmpeg-kit's reply Runnable). Kind 1 is the success reply of the paid tasks.
package com.antonkarpenko.ffmpegkit;

import io.flutter.plugin.common.MethodChannel;

public class AsyncResultReply implements Runnable {
  public final MethodChannel.Result result;
  public final Object value;
  public final int kind;

  public AsyncResultReply(MethodChannel.Result result, Object value, int kind) {
    this.result = result;
    this.value = value;
    this.kind = kind;
  }

  @Override
  public void run() {
    if (kind == 1) result.success(value);
  }
}
