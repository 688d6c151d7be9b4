/*
 * Captures a Result and a boolean at construction. A later run, on whichever thread the task is
 * posted to, hands both to RpcChannelPlugin.replyBoolean. kind is stored but does not change what
 * run does.
 */
package replies;

import com.telmevia.orbitv.RpcChannelPlugin;

import io.flutter.plugin.common.MethodChannel;

// 输入: 布尔结果
// 结果: 在主线程回复 Flutter
// 描述: SPP 连接结束后回复连接是否成功
public final class BoolReplyTask implements Runnable {
  public final int kind;
  public final MethodChannel.Result result;
  public final boolean value;

  public BoolReplyTask(MethodChannel.Result result, boolean value, int kind) {
    this.kind = kind;
    this.result = result;
    this.value = value;
  }

  public void run() {
    RpcChannelPlugin.replyBoolean(result, value);
  }
}
