// Stand-in of Flutter's embedding (io.flutter): not Flutter's code.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
  Activity getActivity();
}
