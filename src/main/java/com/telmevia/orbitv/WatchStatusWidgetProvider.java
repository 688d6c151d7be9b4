/*
 * Renders the status widget from values cached in the orbitv_watch_widget preferences, where -1
 * means unknown. buildViews sets the texts and draws a battery ring bitmap.
 * createActivityPendingIntent also supplies the open-app tap targets for the find-watch widget.
 * resetState clears the cached state, and updateAllWidgets then redraws this widget and
 * WatchFinderWidgetProvider.
 */
package com.telmevia.orbitv;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.RemoteViews;

import java.util.Locale;

public class WatchStatusWidgetProvider extends AppWidgetProvider {
  @Override
  public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int appWidgetId : appWidgetIds) {
      AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, buildViews(context));
    }
  }

  public static RemoteViews buildViews(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("orbitv_watch_widget", Context.MODE_PRIVATE);
    String deviceName = prefs.getString("deviceName", "OrbitV");
    boolean connected = prefs.getBoolean("connected", false);
    int battery = prefs.getInt("battery", -1);
    long freeStorage = prefs.getLong("freeStorage", -1L);
    long totalStorage = prefs.getLong("totalStorage", -1L);

    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_status);
    views.setInt(R.id.widget_status_root, "setBackgroundResource", R.drawable.widget_surface);
    // A stored name that is null, empty or only whitespace falls back to OrbitV, the same as the
    // preference default.
    views.setTextViewText(
        R.id.widget_status_name,
        deviceName == null || deviceName.trim().isEmpty() ? "OrbitV" : deviceName);
    views.setTextViewText(R.id.widget_status_connection, connected ? "已连接" : "未连接");
    views.setTextColor(R.id.widget_status_name, context.getColor(R.color.ios_text));
    views.setTextColor(R.id.widget_status_storage_label, context.getColor(R.color.ios_text_secondary));
    views.setTextColor(R.id.widget_status_storage_value, context.getColor(R.color.ios_text));
    views.setTextColor(R.id.widget_status_battery_value, context.getColor(R.color.ios_text));
    views.setTextColor(
        R.id.widget_status_connection,
        context.getColor(connected ? R.color.ios_text : R.color.ios_text_tertiary));
    views.setTextViewText(
        R.id.widget_status_storage_value,
        freeStorage >= 0 && totalStorage > 0
            ? formatStorage(freeStorage) + " / " + formatStorage(totalStorage)
            : "--");
    views.setTextViewText(
        R.id.widget_status_battery_value, battery >= 0 ? battery + "%" : "--");

    // 绘制电量圆环
    int size = 160;
    int padding = 14;
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(13f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    // The 160-pixel bitmap is inset by 14 on each side, giving a 132-pixel circle. The 13-pixel
    // stroke is centred on that edge, so its outer half stays inside the padding.
    RectF bounds = new RectF(padding, padding, size - padding, size - padding);
    paint.setColor(Color.parseColor("#FFE5E5EA"));
    canvas.drawArc(bounds, -90f, 360f, false, paint);
    if (battery >= 0) {
      paint.setColor(Color.parseColor("#FF1C1C1E"));
      // The arc starts at -90°, the top, and sweeps clockwise at 3.6° per percent, so battery 75
      // gives 270°. Values above 100 are clamped to a full circle. An unknown battery of -1 leaves
      // only the track drawn above.
      canvas.drawArc(bounds, -90f, Math.min(100, battery) * 3.6f, false, paint);
    }
    views.setImageViewBitmap(R.id.widget_status_battery_ring, bitmap);

    views.setOnClickPendingIntent(
        R.id.widget_status_root, createActivityPendingIntent(context, 100));
    return views;
  }

  public static PendingIntent createActivityPendingIntent(Context context, int requestCode) {
    Intent intent =
        new Intent(context, MainActivity.class)
            .setAction("com.telmevia.orbitv.action.OPEN_FROM_WIDGET")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent that has the same request code.
    // Callers pass 100, 110 or 111 so that each tap target stays separate.
    return PendingIntent.getActivity(
        context,
        requestCode,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public static String formatStorage(long bytes) {
    double gb = bytes / (1024d * 1024d * 1024d);
    // 1073741824 bytes or more prints in GB with one decimal: 1610612736 gives "1.5 GB". Anything
    // smaller prints as whole MB: 268435456 gives "256 MB".
    if (bytes >= 1024L * 1024L * 1024L) {
      return String.format(Locale.getDefault(), "%.1f GB", gb);
    }
    double mb = bytes / (1024d * 1024d);
    return String.format(Locale.getDefault(), "%.0f MB", mb);
  }

  public static void resetState(Context context) {
    // deviceName is kept, so the last known name still shows. apply updates the in-memory values
    // at once, so updateAllWidgets already renders the reset state.
    context.getSharedPreferences("orbitv_watch_widget", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("connected", false)
        .putInt("battery", -1)
        .putLong("freeStorage", -1L)
        .putLong("totalStorage", -1L)
        .putBoolean("ringing", false)
        .apply();
    updateAllWidgets(context);
  }

  public static void updateAllWidgets(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] ids =
        manager.getAppWidgetIds(new ComponentName(context, WatchStatusWidgetProvider.class));
    for (int id : ids) {
      manager.updateAppWidget(id, buildViews(context));
    }
    WatchFinderWidgetProvider.refreshAll(context);
  }
}
