// Stand-in of Flutter's embedding (io.flutter): not Flutter's code. A reply is an Object[] envelope:
// {"success", result} or {"error", code, message, details}; null means not implemented.
package io.flutter.plugin.common;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void invokeMethod(String method, Object arguments) {
    messenger.send(name, new MethodCall(method, arguments));
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
        handler.onMethodCall((MethodCall) message, new Result() {
          @Override
          public void success(Object result) {
            reply.reply(new Object[] {"success", result});
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply.reply(new Object[] {"error", errorCode, errorMessage, errorDetails});
          }

          @Override
          public void notImplemented() {
            reply.reply(null);
          }
        }));
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
