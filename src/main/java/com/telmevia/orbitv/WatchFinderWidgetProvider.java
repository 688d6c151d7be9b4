/*
 * Renders the find-watch home-screen widget from the connected and ringing flags in the
 * orbitv_watch_widget preferences. WatchStatusWidgetProvider writes and resets those same
 * preferences. buildViews is the only renderer and serves both onUpdate and refreshAll.
 * WatchStatusWidgetProvider.updateAllWidgets calls refreshAll, so both widget kinds redraw
 * together after the preferences change.
 */
package com.telmevia.orbitv;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class WatchFinderWidgetProvider extends AppWidgetProvider {
  @Override
  public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int appWidgetId : appWidgetIds) {
      AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, buildViews(context));
    }
  }

  public static RemoteViews buildViews(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("orbitv_watch_widget", Context.MODE_PRIVATE);
    boolean connected = prefs.getBoolean("connected", false);
    boolean ringing = prefs.getBoolean("ringing", false);

    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_find_watch);
    views.setInt(
        R.id.widget_find_root, "setBackgroundResource", R.drawable.widget_surface);
    views.setInt(
        R.id.widget_find_action, "setBackgroundResource", R.drawable.widget_action_badge);
    // Ringing takes precedence over connected in all three texts, so ringing=true shows the
    // ringing labels even when connected is false. The subtitle colour below follows connected
    // only.
    views.setTextViewText(
        R.id.widget_find_title,
        ringing
            ? "手表正在响铃并振动"
            : connected ? "让手表响铃并振动" : "连接手表后可用");
    views.setTextViewText(
        R.id.widget_find_action,
        ringing
            ? "停止响铃"
            : connected ? "开始查找" : "打开 OrbitV");
    views.setTextViewText(
        R.id.widget_find_subtitle, ringing ? "正在响铃" : connected ? "已连接" : "未连接");
    views.setTextColor(R.id.widget_find_icon, context.getColor(R.color.ios_text));
    views.setTextColor(R.id.widget_find_title, context.getColor(R.color.ios_text_secondary));
    views.setTextColor(R.id.widget_find_action, context.getColor(R.color.ios_surface));
    views.setTextColor(
        R.id.widget_find_subtitle,
        context.getColor(connected ? R.color.ios_text : R.color.ios_text_tertiary));

    // 已连接时直接发送查找广播,否则打开应用
    views.setOnClickPendingIntent(
        R.id.widget_find_root,
        WatchStatusWidgetProvider.createActivityPendingIntent(context, 110));
    // Request codes 110 and 111 keep the root and action activity PendingIntents apart. Without
    // them the two identical intents would resolve to one PendingIntent. When connected, tapping
    // the action broadcasts the find-watch action to WidgetFindWatchReceiver, whatever the ringing
    // state. When not connected, it opens the app like the root does.
    views.setOnClickPendingIntent(
        R.id.widget_find_action,
        connected
            ? PendingIntent.getBroadcast(
                context,
                111,
                new Intent(context, WidgetFindWatchReceiver.class)
                    .setAction("com.telmevia.orbitv.action.FIND_WATCH_FROM_WIDGET"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
            : WatchStatusWidgetProvider.createActivityPendingIntent(context, 111));
    return views;
  }

  /**
   * Rebuilds every placed instance of this widget. If none is placed, the id array is empty and
   * nothing happens.
   */
  public static void refreshAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, WatchFinderWidgetProvider.class));
    for (int id : ids) {
      manager.updateAppWidget(id, buildViews(context));
    }
  }
}
