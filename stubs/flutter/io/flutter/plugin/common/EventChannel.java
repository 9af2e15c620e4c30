// Stand-in of Flutter's embedding (io.flutter): not Flutter's code. Events reach Dart in the
// envelopes MethodChannel uses; null ends the stream.
package io.flutter.plugin.common;

public final class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      MethodCall call = (MethodCall) message;
      if ("listen".equals(call.method)) {
        handler.onListen(call.arguments, new EventSink() {
          @Override
          public void success(Object event) {
            messenger.send(name, new Object[] {"success", event});
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            messenger.send(name, new Object[] {"error", errorCode, errorMessage, errorDetails});
          }

          @Override
          public void endOfStream() {
            messenger.send(name, null);
          }
        });
      } else {
        // Unlike Flutter, a cancel reaches the handler even with no active stream, and a second
        // listen does not cancel the first.
        handler.onCancel(call.arguments);
      }
      reply.reply(new Object[] {"success", null});
    });
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }
}
