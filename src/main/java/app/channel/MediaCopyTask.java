/*
 * A Runnable whose kind decides the work and how the four Object slots and text are cast. Kind 0
 * copies a local file into a content Uri off the UI thread, then hands either the file name or the
 * exception to a GattCloseTask on the activity's UI thread. Kind 1 and the default forward stored
 * arguments to WebViewClientImpl's login-request and HTTP-auth handlers.
 */
package app.channel;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import app.worker.GattCloseTask;

import com.telmevia.orbitv.MainActivity;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

// 描述: 分支 0 在后台线程将文件写入目标 Uri 并回调主线程；其余分支转发 WebView 回调
public final class MediaCopyTask implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;
  public final Object third;
  public final String text;
  public final Object fourth;

  public MediaCopyTask(Object first, Object second, Object third, String text, Object fourth, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
    this.text = text;
    this.fourth = fourth;
  }

  /**
   * In the login-request form, host goes to text, realm to third and account to fourth, matching
   * the argument order case 1 uses.
   */
  public MediaCopyTask(WebViewClientProxyApi.WebViewClientImpl webViewClientImpl, WebView view, String host, String realm, String account) {
    kind = 1;
    this.first = webViewClientImpl;
    this.second = view;
    this.text = host;
    this.third = realm;
    this.fourth = account;
  }

  @Override
  public void run() {
    switch (kind) {
    case 0 -> {
    CopyRequest request = (CopyRequest) this.first;
    MainActivity mainActivity = request.activity;
    File file = (File) this.second;
    Uri uri = (Uri) this.third;
    String fileName = this.text;
    MethodChannel.Result result = (MethodChannel.Result) this.fourth;
    try {
        ContentResolver resolver = mainActivity.getContentResolver();
        // Try-with-resources closes both streams before the UI reply is posted, so a success
        // report means the target was fully written and closed.
        try (InputStream input = new FileInputStream(file);
             OutputStream output = resolver.openOutputStream(uri, "w")) {
            // openOutputStream can return null, and throwing here sends that case through the same
            // cleanup and error path.
            if (output == null) {
                throw new IllegalStateException("系统没有返回可写入的文件");
            }
            // Copies at most 64 KiB per pass and writes only the bytes each read returned. read
            // yields -1 at end of file.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
        mainActivity.runOnUiThread(new GattCloseTask(request, result, fileName));
    } catch (Exception e) {
        try {
            // A failed copy deletes the target Uri so no partial file remains. A failed delete is
            // ignored so the error is still reported.
            mainActivity.getContentResolver().delete(uri, null, null);
        } catch (Exception ignored) {
        }
        mainActivity.runOnUiThread(new GattCloseTask(request, result, e, 2));
    }
    }
    case 1 -> {
    WebViewClientProxyApi.WebViewClientImpl.receivedLoginRequest((WebViewClientProxyApi.WebViewClientImpl) this.first, (WebView) this.second, this.text, (String) this.third, (String) this.fourth);
    }
    default -> {
    WebViewClientProxyApi.WebViewClientImpl.receivedHttpAuthRequest((WebViewClientProxyApi.WebViewClientImpl) this.first, (WebView) this.second, (HttpAuthHandler) this.third, this.text, (String) this.fourth);
    }
    }
  }
}
