// Stand-in of Flutter's host activity (io.flutter): not Flutter's code. It builds the engine
// stand-in, attaches it to itself and lets the app register its plug-ins.
package io.flutter.embedding.android;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout content = new FrameLayout(this);
    setContentView(content);
    flutterEngine = new FlutterEngine(this);
    flutterEngine.attachToActivity(this, content);
    // Flutter's default configureFlutterEngine registers the generated plug-ins; this stub's is
    // empty.
    configureFlutterEngine(flutterEngine);
  }

  /** Where Flutter's generated registrant adds the app's plug-ins. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
