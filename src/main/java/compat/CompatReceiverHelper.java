/*
 * Registers a broadcast receiver with RECEIVER_EXPORTED, so it also takes broadcasts that come
 * from outside the app's own process.
 */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

// 描述: API 33 及以上注册广播接收器时须指定导出标志；配对广播来自系统，因此为导出
public final class CompatReceiverHelper {
  public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
    context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
  }
}
