/*
 * Pins the rules of three native helpers by calling them directly and reading the stub Reply.
 * ErrorReplyTask and PaidErrorReporter turn a native failure code into the error code and message
 * Dart gets. PaidChannelUtils reads loosely typed arguments, and SecurityScanner formats proxy and
 * stack-trace findings.
 */
package com.telmevia.orbitv;

import static com.telmevia.orbitv.Host.args;
import static org.junit.Assert.*;

import app.channel.ErrorReplyTask;
import app.channel.SecurityScanner;

import com.telmevia.orbitv.paid.PaidChannelUtils;
import com.telmevia.orbitv.paid.PaidErrorReporter;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * Calling run() on the test thread fills the Reply before it is returned.
   */
  private static BinaryMessenger.Reply paidError(String nativeCode) {
    BinaryMessenger.Reply reply = new BinaryMessenger.Reply();
    new ErrorReplyTask(reply, nativeCode, 2).run();
    return reply;
  }

  @Test
  public void paidErrorsMapToTheirCodesAndHints() {
    assertEquals("PAID_SECURITY_UNAVAILABLE", paidError("NATIVE_UNAVAILABLE").errorCode);
    assertEquals("PAID_SECURITY_UNSAFE", paidError("UNSAFE_ENV").errorCode);
    assertEquals("PAID_SECURITY_LICENSE", paidError("LICENSE_INVALID").errorCode);
    // LICENSE_EXPIRED shares LICENSE_INVALID's error code and differs only in its message.
    BinaryMessenger.Reply expired = paidError("LICENSE_EXPIRED");
    assertEquals("PAID_SECURITY_LICENSE", expired.errorCode);
    assertEquals("付费安装会话已过期，请重试", expired.errorMessage);
    assertEquals("PAID_SECURITY_FAILED", paidError(null).errorCode);
    assertEquals("付费安装失败，请重新尝试", paidError("CRYPTO_ERROR").errorMessage);

    // Given only the reply, the reporter answers as a null native code does.
    BinaryMessenger.Reply other = new BinaryMessenger.Reply();
    new PaidErrorReporter(other).run();
    assertEquals("PAID_SECURITY_FAILED", other.errorCode);
  }

  @Test
  public void paidArgumentsAreReadLeniently() {
    // 2.9 truncates to 2, and the string 4294967297 (2^32 + 1) parses past int range. Both abc and
    // an absent key give 0. The integer 12 reads as "12", and an absent string gives "" rather
    // than null.
    MethodCall call = new MethodCall("b1", args("n", 2.9, "o", "4294967297", "x", "abc", "s", 12));
    assertEquals(2L, PaidChannelUtils.getLongArgument(call, "n"));
    assertEquals(4294967297L, PaidChannelUtils.getLongArgument(call, "o"));
    assertEquals(0L, PaidChannelUtils.getLongArgument(call, "x"));
    assertEquals(0L, PaidChannelUtils.getLongArgument(call, "missing"));
    assertEquals("12", PaidChannelUtils.getStringArgument(call, "s"));
    assertEquals("", PaidChannelUtils.getStringArgument(call, "missing"));
  }

  @Test
  public void scanFindingsSkipEmptyValuesAndNameTheirKeyword() {
    // Insertion order is kept and the repeated socks finding is dropped. A host whose trimmed
    // value is "null" or blank is skipped, and a "null" port leaves the host with no colon.
    LinkedHashSet<String> found = new LinkedHashSet<>();
    SecurityScanner.addProperty(found, "http.proxyHost", " null ", "80");
    SecurityScanner.addProperty(found, "http.proxyHost", "  ", "80");
    SecurityScanner.addProperty(found, "https.proxyHost", "gw", "null");
    SecurityScanner.addProperty(found, "socksProxyHost", "s", "1080");
    SecurityScanner.addProperty(found, "socksProxyHost", "s", "1080");
    assertEquals(List.of("https.proxyHost=gw", "socksProxyHost=s:1080"), List.copyOf(found));

    // Only the Xposed frame counts, and it is written as label[package]=class.
    StackTraceElement[] trace = {
        new StackTraceElement("de.robv.android.xposed.XposedBridge", "main", null, 1),
        new StackTraceElement("com.example.Main", "run", null, 2)};
    assertEquals(List.of("stack[de.robv.android.xposed]=de.robv.android.xposed.XposedBridge"),
        SecurityScanner.scanStackTrace(trace, SecurityScanner.xposedPackages, "stack"));
  }
}
