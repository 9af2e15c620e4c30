// Stand-in of Flutter's embedding (io.flutter): not Flutter's code. Messages pass in-process as objects, with no byte codec.
package io.flutter.plugin.common;

/** A channel's two ends: the platform sends to Dart and takes what Dart sends through its handlers. */
public interface BinaryMessenger {
  void send(String channel, Object message);

  void send(String channel, Object message, BinaryReply callback);

  void setMessageHandler(String channel, BinaryMessageHandler handler);

  interface BinaryMessageHandler {
    void onMessage(Object message, BinaryReply reply);
  }

  interface BinaryReply {
    void reply(Object reply);
  }
}
