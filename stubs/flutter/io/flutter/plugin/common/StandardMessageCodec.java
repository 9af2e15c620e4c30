// Stand-in of Flutter's embedding (io.flutter): not Flutter's code. Values pass as they are.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
