// Stand-in of Flutter's embedding (io.flutter): not Flutter's code. The platform end is the
// BinaryMessenger; the methods below "from Dart" are the Dart end, for code that plays the Dart side.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
  private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();

  @Override
  public void send(String channel, Object message) {
    send(channel, message, null);
  }

  @Override
  public void send(String channel, Object message, BinaryReply callback) {
    // Delivery is immediate and on the calling thread; Flutter hands messages to Dart
    // asynchronously.
    BinaryMessageHandler handler = dartHandlers.get(channel);
    if (handler != null) {
      handler.onMessage(message, callback != null ? callback : reply -> {});
    } else if (callback != null) {
      callback.reply(null);
    }
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      platformHandlers.remove(channel);
    } else {
      platformHandlers.put(channel, handler);
    }
  }

  /** Dart calls a method on a platform channel; the reply, now or later, goes to result. */
  public void invokeMethodFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
    BinaryMessageHandler handler = platformHandlers.get(channel);
    BinaryReply reply = envelope -> {
      Object[] e = (Object[]) envelope;
      if (e == null) {
        result.notImplemented();
      } else if ("success".equals(e[0])) {
        result.success(e[1]);
      } else {
        result.error((String) e[1], (String) e[2], e[3]);
      }
    };
    if (handler == null) {
      reply.reply(null);
    } else {
      handler.onMessage(new MethodCall(method, arguments), reply);
    }
  }

  /** Dart takes what the platform sends on a channel: a MethodCall for invokeMethod. */
  public void setMessageHandlerFromDart(String channel, BinaryMessageHandler handler) {
    dartHandlers.put(channel, handler);
  }

  /** Dart listens to an event channel. */
  public void listenFromDart(String channel, Object arguments, EventChannel.EventSink sink) {
    dartHandlers.put(channel, (message, reply) -> {
      Object[] e = (Object[]) message;
      if (e == null) {
        sink.endOfStream();
      } else if ("success".equals(e[0])) {
        sink.success(e[1]);
      } else {
        sink.error((String) e[1], (String) e[2], e[3]);
      }
    });
    BinaryMessageHandler handler = platformHandlers.get(channel);
    if (handler != null) {
      handler.onMessage(new MethodCall("listen", arguments), reply -> {});
    }
  }
}
