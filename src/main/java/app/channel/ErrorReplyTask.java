/*
 * Defers a reply to a Flutter MethodChannel.Result until it runs. Kinds 0 and 1 hand the message
 * to MainActivity and RpcChannelPlugin helpers, and any other kind maps a paid-install error token
 * to an error code and hint.
 */
package app.channel;

import com.telmevia.orbitv.MainActivity;
import com.telmevia.orbitv.RpcChannelPlugin;

import io.flutter.plugin.common.MethodChannel;

// 输入: 原生操作
// 结果: 返回执行状态
// 描述: 向 Flutter 回复调用结果或付费安装错误
public final class ErrorReplyTask implements Runnable {
  public final int kind;
  public final MethodChannel.Result result;
  public final String message;
  /**
   * The two-argument form always selects kind 1.
   */
  public ErrorReplyTask(MethodChannel.Result result, String error) {
    kind = 1;
    this.result = result;
    message = error;
  }

  public void run() {
    switch (kind) {
    case 0 -> MainActivity.replyLogcat(result, message);
    case 1 -> RpcChannelPlugin.connectSppAndReply(result, message);
    default -> {
    // Example: LICENSE_EXPIRED maps to PAID_SECURITY_LICENSE with the session-expired hint,
    // UNSAFE_ENV gives PAID_SECURITY_UNSAFE with the generic retry hint, and an unknown or null
    // message falls to PAID_SECURITY_FAILED.
    var code = "NATIVE_UNAVAILABLE".equals(message)
        ? "PAID_SECURITY_UNAVAILABLE"
        : "UNSAFE_ENV".equals(message)
        ? "PAID_SECURITY_UNSAFE"
        : ("LICENSE_INVALID".equals(message) || "LICENSE_EXPIRED".equals(message))
            ? "PAID_SECURITY_LICENSE"
            : "PAID_SECURITY_FAILED";
    var hint = "LICENSE_EXPIRED".equals(message)
        ? "付费安装会话已过期，请重试"
        : "付费安装失败，请重新尝试";
    result.error(code, hint, null);
    }
    }
  }

  public ErrorReplyTask(MethodChannel.Result result, String error, int kind) {
    this.kind = kind;
    this.result = result;
    message = error;
  }
}
