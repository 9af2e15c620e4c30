// Stand-in of Flutter's embedding (io.flutter): not Flutter's code.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
  View getView();

  void dispose();
}
