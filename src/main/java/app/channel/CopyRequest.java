package app.channel;

import com.telmevia.orbitv.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

// 描述: 保存待写入的文件、路径和等待中的 Flutter 回调
public final class CopyRequest {
  /**
   * Only activity is fixed. pendingFile, pendingName and pendingResult are set later and may be null until then.
   */
  public final MainActivity activity;
  public File pendingFile;
  public String pendingName;
  public MethodChannel.Result pendingResult;

  public CopyRequest(MainActivity activity) {
    this.activity = activity;
  }
}
