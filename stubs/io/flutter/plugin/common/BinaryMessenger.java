// Stand-in for the Flutter engine's BinaryMessenger. It is where the Dart side would be: it keeps
// the handler of each channel, lets the Dart side call a method and read the reply, and keeps, in
// order, what the Java side sends to Dart. No codec, no Dart VM.
package io.flutter.plugin.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
  public final List<Message> sentToDart = new CopyOnWriteArrayList<>();

  /** One invokeMethod call of the Java side. */
  public record Message(String channel, String method, Object arguments) {}

  void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  void sendToDart(String channel, String method, Object arguments) {
    sentToDart.add(new Message(channel, method, arguments));
  }

  /** The Dart side calls a method; the reply is filled in whenever the handler answers. */
  public Reply callFromDart(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
    } else {
      // A handler's exception escapes to the caller here; Flutter's channel catches it and replies
      // with an error coded "error".
      handler.onMethodCall(new MethodCall(method, arguments), reply);
    }
    return reply;
  }

  /** The reply as the Dart side receives it: a value, an error, or not implemented. */
  public static final class Reply implements MethodChannel.Result {
    public volatile boolean done;
    public volatile Object value;
    public volatile String errorCode;
    public volatile String errorMessage;
    public volatile Object errorDetails;
    public volatile boolean notImplemented;

    /**
     * A second answer overwrites the first here; Flutter's own reply throws when it is answered
     * twice.
     */
    @Override
    public void success(Object result) {
      value = result;
      done = true;
    }

    @Override
    public void error(String code, String message, Object details) {
      errorCode = code;
      errorMessage = message;
      errorDetails = details;
      done = true;
    }

    @Override
    public void notImplemented() {
      notImplemented = true;
      done = true;
    }

    @Override
    public String toString() {
      if (notImplemented) return "notImplemented";
      if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
      return done ? "success " + value : "pending";
    }
  }
}
