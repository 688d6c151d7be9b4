package app.uri;

import android.net.Uri;

// 描述: 保存等待处理的 Uri
public final class PendingUriHolder {
  public static Uri pendingUri;
}
