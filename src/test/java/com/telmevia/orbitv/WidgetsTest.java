/*
 * Checks the two home-screen widgets, the shortcut activities and the broadcast receivers against
 * the orbitv_watch_widget preferences, which the providers render from and a receiver resets. Each
 * widget test commits state, then asks Robolectric's widget manager to create a widget, which runs
 * the provider's update and returns the built view. State written later is therefore seen only by
 * a newly created widget. Started activities and broadcasts are read back from the application's
 * shadow.
 */
package com.telmevia.orbitv;

import static com.telmevia.orbitv.Host.launch;
import static com.telmevia.orbitv.Host.sent;
import static com.telmevia.orbitv.MainActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

  /**
   * Mode 0 is MODE_PRIVATE, the same file the reset test reads back.
   */
  private SharedPreferences.Editor state() {
    return app.getSharedPreferences("orbitv_watch_widget", 0).edit();
  }

  /**
   * createWidget runs the provider's update for a new widget id with this layout, and getViewFor
   * returns the view built from the resulting RemoteViews.
   */
  private View statusWidget() {
    return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(WatchStatusWidgetProvider.class, R.layout.widget_status));
  }

  private View finderWidget() {
    return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(WatchFinderWidgetProvider.class, R.layout.widget_find_watch));
  }

  @Test
  public void statusWidgetShowsTheStoredState() {
    // 300L << 20 is 300 MiB and 3L << 30 is 3 GiB, shown as "300 MB / 3.0 GB". The units are
    // binary, with megabytes whole and gigabytes to one decimal.
    state().putString("deviceName", "Orbit S").putBoolean("connected", true).putInt("battery", 55)
        .putLong("freeStorage", 300L << 20).putLong("totalStorage", 3L << 30).commit();
    View view = statusWidget();
    assertEquals("Orbit S", text(view, R.id.widget_status_name));
    assertEquals("已连接", text(view, R.id.widget_status_connection));
    assertEquals("300 MB / 3.0 GB", text(view, R.id.widget_status_storage_value));
    assertEquals("55%", text(view, R.id.widget_status_battery_value));
    assertEquals(app.getColor(R.color.ios_text), ((TextView) view.findViewById(R.id.widget_status_connection)).getCurrentTextColor());
    assertNotNull(((ImageView) view.findViewById(R.id.widget_status_battery_ring)).getDrawable());
  }

  @Test
  public void statusWidgetFallsBackWhenValuesAreMissing() {
    // The blank name falls back to the app name. With no connected, storage or battery keys, the
    // widget shows disconnected and "--".
    state().putString("deviceName", " ").commit();
    View view = statusWidget();
    assertEquals("OrbitV", text(view, R.id.widget_status_name));
    assertEquals("未连接", text(view, R.id.widget_status_connection));
    assertEquals("--", text(view, R.id.widget_status_storage_value));
    assertEquals("--", text(view, R.id.widget_status_battery_value));
    assertEquals(app.getColor(R.color.ios_text_tertiary), ((TextView) view.findViewById(R.id.widget_status_connection)).getCurrentTextColor());
  }

  @Test
  public void finderWidgetFindsWhenConnectedAndOpensTheAppOtherwise() {
    // With no state written, the finder starts disconnected and its button opens the app.
    View view = finderWidget();
    assertEquals("连接手表后可用", text(view, R.id.widget_find_title));
    assertEquals("打开 OrbitV", text(view, R.id.widget_find_action));
    view.findViewById(R.id.widget_find_action).performClick();
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals("com.telmevia.orbitv.action.OPEN_FROM_WIDGET", opened.getAction());

    // The earlier view keeps the old state, so a new widget is created to see the connected state.
    state().putBoolean("connected", true).commit();
    view = finderWidget();
    assertEquals("让手表响铃并振动", text(view, R.id.widget_find_title));
    assertEquals("开始查找", text(view, R.id.widget_find_action));
    view.findViewById(R.id.widget_find_action).performClick();
    // Index 0 works because the disconnected click above started an activity and sent no
    // broadcast. The broadcast names the receiver class explicitly.
    Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals("com.telmevia.orbitv.action.FIND_WATCH_FROM_WIDGET", broadcast.getAction());
    assertEquals(WidgetFindWatchReceiver.class.getName(), broadcast.getComponent().getClassName());

    state().putBoolean("ringing", true).commit();
    assertEquals("正在响铃", text(finderWidget(), R.id.widget_find_subtitle));
  }

  @Test
  public void findWatchShortcutReachesDartThroughTheReceiver() {
    // MainActivity is launched first so that a messenger exists to receive the widget action. The
    // idle call runs work posted to the main looper before the message is checked.
    MainActivity activity = launch(null).get();
    Robolectric.buildActivity(ShortcutFindWatchActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Map.of("action", "findWatch", "silent", true), sent(activity, "onWidgetAction").get(0).arguments());
  }

  @Test
  public void findWatchWithoutTheAppResetsTheWidgetState() {
    // The activity is destroyed first so no running app takes the action, and the receiver then
    // resets the stored state.
    ActivityController<MainActivity> controller = launch(null);
    controller.pause().stop().destroy();
    state().putBoolean("connected", true).putInt("battery", 90).commit();
    new WidgetFindWatchReceiver().onReceive(app, new Intent("com.telmevia.orbitv.action.FIND_WATCH_FROM_WIDGET"));
    shadowOf(Looper.getMainLooper()).idle();
    SharedPreferences prefs = app.getSharedPreferences("orbitv_watch_widget", 0);
    // The defaults are the opposite of the expected values, so a key that was removed rather than
    // reset fails the test.
    assertFalse(prefs.getBoolean("connected", true));
    assertEquals(-1, prefs.getInt("battery", 0));
  }

  @Test
  public void screenshotShortcutOpensTheScreenshots() {
    // setup runs the shortcut's lifecycle; it forwards to MainActivity with the screenshots action
    // and finishes itself.
    ShortcutScreenshotActivity shortcut = Robolectric.buildActivity(ShortcutScreenshotActivity.class).setup().get();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("com.telmevia.orbitv.action.OPEN_SCREENSHOTS", started.getAction());
    assertTrue(shortcut.isFinishing());
  }

  @Test
  public void rpkInstallBroadcastOpensTheFileForInstall() throws Exception {
    File rpk = new File(app.getFilesDir(), "app.rpk");
    // A real one-byte file is written so the receiver has a file to find.
    Files.write(rpk.toPath(), new byte[] {1});
    new RpkInstallReceiver().onReceive(app, new Intent("com.telmevia.orbitv.debug.install.rpk")
        .putExtra("rpk_full_path", rpk.getPath()));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(Uri.fromFile(rpk), started.getData());
    assertTrue(started.getBooleanExtra("auto_install", false));
  }

  @Test
  public void rpkInstallStartsNothingWithoutAFile() {
    RpkInstallReceiver receiver = new RpkInstallReceiver();
    receiver.onReceive(app, new Intent("com.telmevia.orbitv.debug.install.rpk"));
    // These are three rejected shapes: no path extra, the path under rpk_file_path instead of
    // rpk_full_path, and another action with an existing path. None of them queues an activity.
    receiver.onReceive(app, new Intent("com.telmevia.orbitv.debug.install.rpk").putExtra("rpk_file_path", "missing.rpk"));
    receiver.onReceive(app, new Intent("other").putExtra("rpk_full_path", "/"));
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
