// Stand-in of Flutter's embedding (io.flutter): not Flutter's code.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
  boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
