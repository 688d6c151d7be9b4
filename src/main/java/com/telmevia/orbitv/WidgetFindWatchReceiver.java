/*
 * Handles the find-watch broadcast sent by the widget button and the shortcut. If
 * WidgetChannelHolder holds a channel, the receiver forwards onWidgetAction with action findWatch
 * and silent set to true.
 */
package com.telmevia.orbitv;

import app.channel.WidgetChannelHolder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class WidgetFindWatchReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    if (!"com.telmevia.orbitv.action.FIND_WATCH_FROM_WIDGET".equals(intent.getAction())) {
      return;
    }
    synchronized (WidgetChannelHolder.class) {
      if (WidgetChannelHolder.channel != null) {
        Map<String, Object> args = new HashMap<>();
        args.put("action", "findWatch");
        args.put("silent", true);
        WidgetChannelHolder.channel.invokeMethod("onWidgetAction", args);
        // Returning here skips the reset below, which runs only when no channel is held.
        return;
      }
    }
    // 无可用通道时将小组件重置为未连接状态
    WatchStatusWidgetProvider.resetState(context.getApplicationContext());
  }
}
