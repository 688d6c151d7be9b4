/*
 * Keeps one static MethodChannel reference that widget code shares with the activity.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

/**
 * 小组件通道：MainActivity 设置和清除，WidgetFindWatchReceiver 使用。读写都锁定本类。
 */
public final class WidgetChannelHolder {
  public static MethodChannel channel;
}
