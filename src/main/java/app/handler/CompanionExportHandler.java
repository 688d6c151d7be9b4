/*
 * Answers Flutter's exportFile call by checking that the source file exists, parking the file,
 * name and Result on the shared CopyRequest, and opening the system create-document picker. The
 * Result is left open here, and any method other than exportFile gets notImplemented. Each call
 * overwrites the three pending fields on the CopyRequest.
 */
package app.handler;

import android.content.Intent;

import app.channel.CopyRequest;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

/**
 * exportFile stores the file, name and Result as the pending export and opens the save dialog.
 * The reply comes later from MainActivity.onActivityResult or from the copy.
 */
public final class CompanionExportHandler implements MethodChannel.MethodCallHandler {
  public final int kind;
  public final CopyRequest request;

  public CompanionExportHandler(CopyRequest request, int kind) {
    this.kind = kind;
    this.request = request;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (!"exportFile".equals(call.method)) {
      result.notImplemented();
      return;
    }
    String path = call.argument("path");
    String name = call.argument("name");
    String mimeType = call.argument("mimeType");
    // A null path, or one naming no existing file, is refused with INVALID_ARGUMENT before the
    // pending fields are touched, so any export already waiting keeps its state.
    if (path == null || !new File(path).exists()) {
      result.error("INVALID_ARGUMENT", "导出文件不存在: " + path, null);
      return;
    }
    request.pendingFile = new File(path);
    request.pendingName = name;
    request.pendingResult = result;
    // The picker's MIME type falls back to application/octet-stream when Flutter sends none, and
    // EXTRA_TITLE pre-fills the suggested file name.
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(mimeType == null ? "application/octet-stream" : mimeType)
        .putExtra(Intent.EXTRA_TITLE, name);
    // 59321 is the request code that MainActivity.onActivityResult waits for.
    request.activity.startActivityForResult(intent, 59321);
  }
}
