package app.channel;

import com.telmevia.orbitv.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

// 描述: 保存待写入的文件、路径和等待中的 Flutter 回调
public final class CopyRequest {
  /**
   * Only activity is fixed. File, savedPath and result are set later and may be null until then.
   */
  public final MainActivity activity;
  public File file;
  public String savedPath;
  public MethodChannel.Result result;

  public CopyRequest(MainActivity activity) {
    this.activity = activity;
  }
}
