/*
 * Posts a Flutter reply chosen by kind: 0 and 1 delegate to RpcChannelPlugin, 2 and 4 answer true,
 * 3 answers false, 5 to 7 answer null, and any other kind goes to a library handler.
 */
package app.channel;

import com.antonkarpenko.ffmpegkit.FFmpegKitFlutterMethodResultHandler;
import com.telmevia.orbitv.RpcChannelPlugin;

import io.flutter.plugin.common.MethodChannel;

// 输入: 操作结果
// 结果: 回复 Flutter 异步结果
// 描述: 将 Android 分支结果返回给 Dart MethodChannel
public final class ResultReplyTask implements Runnable {
  public final int kind;
  public final MethodChannel.Result result;
  public ResultReplyTask(int kind, MethodChannel.Result result) {
    this.kind = kind;
    this.result = result;
  }

  public void run() {
    var r = result;
    switch (kind) {
      case 0 -> RpcChannelPlugin.replyTrue(r);
      case 1 -> RpcChannelPlugin.disconnectSppAndReply(r);
      case 2 -> r.success(true);
      case 3 -> r.success(false);
      case 4 -> r.success(true);
      case 5, 6, 7 -> r.success(null);
      default -> FFmpegKitFlutterMethodResultHandler.a(r);
    }
  }
}
