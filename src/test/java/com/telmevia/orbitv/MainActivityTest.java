/*
 * Robolectric tests that drive MainActivity the way Dart would, through Host. They cover file
 * imports on cold and warm start, import naming, deep links and URL launches, widget actions and
 * drawing, the log and security channels, the paid channel without its library, the save-as export
 * flow, batched native logs, screen density scaling, and task handling for view intents.
 */
package com.telmevia.orbitv;

import static com.telmevia.orbitv.Host.args;
import static com.telmevia.orbitv.Host.call;
import static com.telmevia.orbitv.Host.launch;
import static com.telmevia.orbitv.Host.sent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import app.channel.NativeLog;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String FILE_OPENER = "orbit_v/file_opener";
  private static final String WIDGET = "com.telmevia.orbitv/watch_status_widget";
  private final Application app = RuntimeEnvironment.getApplication();

  /** A content:// source with the given display name (null: the provider gives none). */
  private Uri content(String path, String displayName, String text) {
    // Each source gets its own content Uri with a registered input stream. With no display name no
    // cursor is registered, so the import code cannot learn a name from the provider.
    Uri uri = Uri.parse("content://com.example.files/" + path);
    shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    if (displayName != null) {
      // The fake cursor has one row. getColumnIndex returns 0 only for DISPLAY_NAME and -1 for
      // every other column, so only the name can be looked up.
      shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
        @Override public boolean moveToFirst() { return true; }
        @Override public int getColumnIndex(String column) { return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1; }
        @Override public String getString(int index) { return displayName; }
        @Override public void close() {}
      });
    }
    return uri;
  }

  /**
   * Replies arrive as untyped maps, so the path comes in as Object. The whole file is then decoded
   * as UTF-8.
   */
  private static String read(Object path) throws IOException {
    return new String(Files.readAllBytes(new File((String) path).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void coldImportIsCopiedAndReturnedOnce() throws Exception {
    File source = new File(app.getFilesDir(), "face.rpk");
    Files.write(source.toPath(), "rpk-bytes".getBytes(StandardCharsets.UTF_8));
    // auto_install is the extra that later shows up as autoInstall in the reply.
    Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(source), "application/octet-stream")
        .putExtra("auto_install", true);
    MainActivity activity = launch(view).get();

    // On a cold start the import is held until Dart asks for it. The file is copied into
    // cacheDir/shared_import under its own name, face.rpk.
    Map<?, ?> file = (Map<?, ?>) call(activity, FILE_OPENER, "getInitialFile", null).value;
    assertEquals(new File(new File(app.getCacheDir(), "shared_import"), "face.rpk").getAbsolutePath(), file.get("path"));
    assertEquals(true, file.get("autoInstall"));
    assertEquals("application/octet-stream", file.get("mimeType"));
    assertEquals("rpk-bytes", read(file.get("path")));
    // A second getInitialFile returns null, so a held import is handed out only once.
    assertNull(call(activity, FILE_OPENER, "getInitialFile", null).value);
  }

  @Test
  public void warmImportIsSentToDart() throws Exception {
    // The activity is already running when the intent arrives, so the import is pushed to Dart as
    // onFileOpened instead of being held.
    ActivityController<MainActivity> controller = launch(null);
    controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(content("doc/7", "report", "hello"), "text/plain"));

    List<BinaryMessenger.Message> opened = sent(controller.get(), "onFileOpened");
    assertEquals(1, opened.size());
    Map<?, ?> file = (Map<?, ?>) opened.get(0).arguments();
    // The provider name "report" has no extension, so ".txt" is added from text/plain.
    assertTrue(((String) file.get("path")).endsWith("/shared_import/report.txt"));
    assertEquals(false, file.get("autoInstall"));
    assertEquals("hello", read(file.get("path")));
  }

  @Test
  public void importNamesFollowTheNameAndExtensionRules() throws Exception {
    ActivityController<MainActivity> controller = launch(null);
    // no name: fallback name, extension from the MIME type
    controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(content("blob", null, "a"), "application/octet-stream"));
    // a name that tries to leave the folder keeps its last segment
    controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(content("x", "../../pack", "b"), "application/vnd.orbitv.extension"));
    // a known suffix of the path wins over the MIME type
    controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(content("y/theme.ovpkg", "theme", "c"), "text/plain"));
    // a name that has a dot is kept as it is
    controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(content("z", "notes.md", "d"), "text/plain"));

    // Each sent path is reduced to its last segment, and order follows the order of the four
    // intents.
    String[] names = sent(controller.get(), "onFileOpened").stream()
        .map(m -> new File((String) ((Map<?, ?>) m.arguments()).get("path")).getName()).toArray(String[]::new);
    // The names, in intent order: no name with octet-stream gives imported_file.rpk; "../../pack"
    // keeps "pack" and takes .ovpkg from its MIME type; the .ovpkg suffix of the path beats
    // text/plain; "notes.md" is left alone.
    assertArrayEquals(new String[] {"imported_file.rpk", "pack.ovpkg", "theme.ovpkg", "notes.md"}, names);
  }

  @Test
  public void deepLinksAreHeldOnColdStartAndSentWhenWarm() {
    ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("orbitv://auth?code=1")));
    MainActivity activity = controller.get();
    // A deep link on cold start does not change the initial route; it stays "/".
    assertEquals("/", activity.getInitialRoute());
    assertEquals("orbitv://auth?code=1", call(activity, "com.telmevia.orbitv/deeplink", "getInitialLink", null).value);
    // The held link is given out once; the second call gets null.
    assertNull(call(activity, "com.telmevia.orbitv/deeplink", "getInitialLink", null).value);

    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("orbitv://pay?id=2")));
    assertEquals("orbitv://pay?id=2", sent(activity, "onDeepLink").get(0).arguments());
    // A warm deep link goes out as onDeepLink and is not also treated as a file import.
    assertTrue(sent(activity, "onFileOpened").isEmpty());
  }

  @Test
  public void launchUrlStartsANewTaskAndReportsErrors() {
    MainActivity activity = launch(null).get();
    String channel = "com.telmevia.orbitv/deeplink";
    assertEquals(true, call(activity, channel, "launchUrl", args("url", "https://example.com/a")).value);
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Uri.parse("https://example.com/a"), started.getData());
    // An https URL is started with FLAG_ACTIVITY_NEW_TASK as its only flag.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

    call(activity, channel, "launchUrl", args("url", "qwcommunity://post/1"));
    started = shadowOf(app).getNextStartedActivity();
    // The custom scheme is routed to a fixed package, with SINGLE_TOP and CLEAR_TOP added to
    // NEW_TASK.
    assertEquals("com.telmevia.qwf", started.getPackage());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());

    // A missing url argument gives INVALID_URL before anything is started.
    assertEquals("INVALID_URL", call(activity, channel, "launchUrl", args()).errorCode);
    // checkActivities(true) makes Robolectric throw for intents nothing can handle, and that
    // failure comes back as LAUNCH_ERROR.
    shadowOf(app).checkActivities(true);
    assertEquals("LAUNCH_ERROR", call(activity, channel, "launchUrl", args("url", "nowhere://x")).errorCode);
  }

  @Test
  public void widgetActionsAreHeldOnColdStartAndSentWhenWarm() {
    ActivityController<MainActivity> controller = launch(new Intent("com.telmevia.orbitv.action.FIND_WATCH_FROM_WIDGET"));
    MainActivity activity = controller.get();
    // A widget action on cold start is held and given out once as "findWatch".
    assertEquals("findWatch", call(activity, WIDGET, "getInitialAction", null).value);
    assertNull(call(activity, WIDGET, "getInitialAction", null).value);

    controller.newIntent(new Intent("com.telmevia.orbitv.action.OPEN_FROM_WIDGET"));
    controller.newIntent(new Intent("com.telmevia.orbitv.action.OPEN_SCREENSHOTS"));
    List<BinaryMessenger.Message> actions = sent(activity, "onWidgetAction");
    // Of the two warm intents, only OPEN_SCREENSHOTS sends an onWidgetAction message;
    // OPEN_FROM_WIDGET sends none.
    assertEquals(1, actions.size());
    assertEquals("openScreenshots", actions.get(0).arguments());
  }

  @Test
  public void widgetChannelStoresStateAndRedrawsBothWidgets() {
    MainActivity activity = launch(null).get();
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    // Two widgets of different providers are created so the test can check that one update call
    // redraws both.
    int status = shadowOf(manager).createWidget(WatchStatusWidgetProvider.class, R.layout.widget_status);
    int finder = shadowOf(manager).createWidget(WatchFinderWidgetProvider.class, R.layout.widget_find_watch);

    // 2L << 30 and 4L << 30 are 2 and 4 times 2^30 bytes.
    call(activity, WIDGET, "update", args("deviceName", "Orbit S", "connected", true, "battery", 80,
        "freeStorage", 2L << 30, "totalStorage", 4L << 30));
    View statusView = shadowOf(manager).getViewFor(status);
    assertEquals("Orbit S", text(statusView, R.id.widget_status_name));
    // Storage is shown in units of 2^30 bytes with one decimal, free before total.
    assertEquals("2.0 GB / 4.0 GB", text(statusView, R.id.widget_status_storage_value));
    // The connection state from the same update also reaches the finder widget's subtitle.
    assertEquals("已连接", text(shadowOf(manager).getViewFor(finder), R.id.widget_find_subtitle));

    call(activity, WIDGET, "setFindState", args("ringing", true));
    // setFindState with ringing true changes the finder widget's action label.
    assertEquals("停止响铃", text(shadowOf(manager).getViewFor(finder), R.id.widget_find_action));
  }

  static String text(View root, int id) {
    // The view with this id must be a TextView, or the cast throws.
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  @Test
  public void watchLogIsWrittenInPiecesAndLogcatIsCaptured() {
    MainActivity activity = launch(null).get();
    char[] line = new char[7000];
    Arrays.fill(line, 'x');
    // The lines are a short line, an empty line, and a line of 7000 characters.
    call(activity, "orbit_v/log_channel", "writeWatchLog",
        args("tag", "WatchFw", "lines", Arrays.asList("boot ok", "", new String(line))));
    int[] pieces = ShadowLog.getLogsForTag("WatchFw").stream().mapToInt(l -> l.msg.length()).toArray();
    // The empty line logs nothing, and the 7000-character line is split into pieces of at most
    // 3000: 3000 + 3000 + 1000.
    assertArrayEquals(new int[] {7, 3000, 3000, 1000}, pieces);

    String dump = (String) call(activity, "orbit_v/log_channel", "captureLogcat", null).value;
    // captureLogcat returns text that includes lines the app logged earlier in the run.
    assertTrue(dump, dump.contains("boot ok"));
  }

  @Test
  public void environmentScanReportsFindingsAsUnsafe() {
    MainActivity activity = launch(null).get();
    // Setting http.proxyHost and http.proxyPort is what makes the scan see a proxy.
    System.setProperty("http.proxyHost", "proxy.lan");
    System.setProperty("http.proxyPort", "8888");
    try {
      Map<?, ?> scan = (Map<?, ?>) call(activity, "com.telmevia.orbitv/security", "scanEnvironment", null).value;
      assertEquals(true, scan.get("unsafe"));
      assertEquals(true, scan.get("proxyDetected"));
      // The first reason is the host property joined to its value and the port, as
      // "http.proxyHost=proxy.lan:8888".
      assertEquals("http.proxyHost=proxy.lan:8888", ((List<?>) scan.get("reasons")).get(0));
    } finally {
      // The properties are JVM-wide, so they are cleared even when an assertion fails.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
    }
    // An unknown method on the security channel gets notImplemented.
    assertTrue(call(activity, "com.telmevia.orbitv/security", "other", null).notImplemented);
  }

  @Test
  public void paidChannelFailsClosedWithoutItsNativeLibrary() {
    MainActivity activity = launch(null).get();
    for (String method : new String[] {"a0", "a1", "b0", "b1", "b2"}) {
      // Every known method fails closed with PAID_SECURITY_UNAVAILABLE, even when given arguments.
      BinaryMessenger.Reply reply = call(activity, "com.telmevia.orbitv/s0", method, args("a", "k", "l", "v", "n", 1));
      assertEquals(method, "PAID_SECURITY_UNAVAILABLE", reply.errorCode);
    }
    // An unknown name gets notImplemented, not the unavailable error, so names are checked before
    // library availability.
    assertTrue(call(activity, "com.telmevia.orbitv/s0", "c9", null).notImplemented);
  }

  private static final String EXPORT = "orbit_v/companion_file_export";

  /**
   * The source file holds "extension" and no mimeType is passed. The call is not awaited, because
   * the reply only comes after the picker result.
   */
  private BinaryMessenger.Reply export(MainActivity activity, String name) throws IOException {
    File file = new File(app.getFilesDir(), "ext.bin");
    Files.write(file.toPath(), "extension".getBytes(StandardCharsets.UTF_8));
    return Host.messenger(activity).callFromDart(EXPORT, "exportFile", args("path", file.getPath(), "name", name));
  }

  @Test
  public void exportCopiesTheFileToTheChosenPlace() throws Exception {
    MainActivity activity = launch(null).get();
    BinaryMessenger.Reply reply = export(activity, "my.ovpkg");
    ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
    // 59321 and ACTION_CREATE_DOCUMENT are what tie the dialog to the activity's result handling.
    // The missing mimeType shows up as application/octet-stream.
    assertEquals(59321, dialog.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
    assertEquals("application/octet-stream", dialog.intent.getType());
    assertEquals("my.ovpkg", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));

    Uri target = Uri.parse("content://com.example.docs/out");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(app.getContentResolver()).registerOutputStream(target, written);
    // Delivering RESULT_OK with the target Uri starts the copy. The reply then arrives through the
    // path GattCloseTask kind 0 takes.
    shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(target));
    assertEquals(Map.of("saved", true, "cancelled", false, "name", "my.ovpkg"), Host.await(reply).value);
    assertEquals("extension", written.toString(StandardCharsets.UTF_8));
  }

  @Test
  public void exportReportsCancelFailureAndBadArguments() throws Exception {
    MainActivity activity = launch(null).get();
    BinaryMessenger.Reply cancelled = export(activity, "a.txt");
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    // A cancelled picker still replies with success, carrying saved false, cancelled true and the
    // requested name.
    assertEquals(Map.of("saved", false, "cancelled", true, "name", "a.txt"), Host.await(cancelled).value);

    BinaryMessenger.Reply failed = export(activity, "b.txt");
    Uri target = Uri.parse("content://com.example.docs/full");
    // This stream throws on every write, which makes the copy fail partway.
    shadowOf(app.getContentResolver()).registerOutputStream(target, new OutputStream() {
      @Override public void write(int b) throws IOException { throw new IOException("disk full"); }
    });
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(target));
    assertEquals("EXPORT_FAILED", Host.await(failed).errorCode);
    assertEquals("disk full", failed.errorMessage);
    // After a failed copy the partly written target document is deleted, and the reply carries the
    // IOException message.
    assertEquals(List.of(target), shadowOf(app.getContentResolver()).getDeletedUris());

    // A path that does not exist is refused at once, before any picker opens.
    assertEquals("INVALID_ARGUMENT", call(activity, EXPORT, "exportFile", args("path", "/no/such/file")).errorCode);
    assertTrue(call(activity, EXPORT, "other", null).notImplemented);
  }

  @Test
  public void nativeLogLinesReachDartInOneBatch() {
    MainActivity activity = launch(null).get();
    // a fresh process: no flush left over from an earlier test's looper
    NativeLog.pending.clear();
    NativeLog.flushScheduled = false;
    // Both lines are queued and sent together by one scheduled flush, not one message each.
    NativeLog.info("Test", "one");
    NativeLog.warn("Test", "two");
    // Moving the clock 250 ms forward lets the scheduled flush run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    List<BinaryMessenger.Message> batches = sent(activity, "nativeLogBatch");
    assertEquals("orbit_v/rpc_channel", batches.get(batches.size() - 1).channel());
    // Each entry is the tag and the message joined by a newline. The last batch is checked in case
    // earlier batches exist.
    assertEquals(List.of("Test\none", "Test\ntwo"), batches.get(batches.size() - 1).arguments());
  }

  @Test
  @Config(qualifiers = "w360dp-h780dp-xhdpi")
  public void narrowPhonesAreScaledAgainstTheBaseline() {
    // 360dp of 393dp at 320dpi gives 293dpi
    assertEquals(293, launch(null).get().getResources().getConfiguration().densityDpi);
  }

  @Test
  @Config(qualifiers = "w300dp-h640dp-xhdpi")
  public void theScaleStopsAtEightyFivePercent() {
    // 300 / 393 × 320 gives about 244, which is below 85% of 320 (272), so the density is held at
    // 272.
    assertEquals(272, launch(null).get().getResources().getConfiguration().densityDpi);
  }

  @Test
  @Config(qualifiers = "w393dp-h800dp-xhdpi")
  public void screensAtTheBaselineOrWiderKeepTheirDensity() {
    // At 393dp the ratio is 1, so the 320 dpi of xhdpi is kept.
    assertEquals(320, launch(null).get().getResources().getConfiguration().densityDpi);
  }

  @Test
  public void densityChangeRecreatesAndBackMovesTheTaskBack() {
    ActivityController<MainActivity> controller = launch(null);
    MainActivity first = controller.get();
    // A configuration change with the same density does not recreate the activity.
    first.onConfigurationChanged(first.getResources().getConfiguration());
    assertSame(first, controller.get());

    // Moving to xxhdpi changes the density. The recreate is posted, so it happens only once the
    // main looper idles.
    RuntimeEnvironment.setQualifiers("+xxhdpi");
    first.onConfigurationChanged(first.getResources().getConfiguration());
    shadowOf(Looper.getMainLooper()).idle();
    assertNotSame(first, controller.get());

    // Back at the root returns true and moves the task to the back instead of finishing the
    // activity.
    assertTrue(controller.get().popSystemNavigator());
    assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
  }

  @Test
  public void implicitViewIntentsGetTheirOwnTask() {
    MainActivity activity = launch(null).get();
    Intent implicit = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"));
    // The custom tabs SESSION extra counts even with a null value, because only the key's presence
    // matters.
    Intent customTab = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
        .putExtra("android.support.customtabs.extra.SESSION", (String) null);
    Intent explicit = new Intent(activity, ShortcutScreenshotActivity.class).setAction(Intent.ACTION_VIEW);
    activity.startActivity(implicit);
    activity.startActivity(customTab, null);
    activity.startActivity(explicit);
    // The flags are set on the caller's own Intent objects. Only the implicit VIEW intent without
    // the session extra gets NEW_TASK; the custom tab and the explicit component intent keep 0.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, implicit.getFlags());
    assertEquals(0, customTab.getFlags());
    assertEquals(0, explicit.getFlags());
  }
}
