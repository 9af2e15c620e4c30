// Stand-in of Flutter's embedding (io.flutter): not Flutter's code. No bytes are encoded here.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
