// Stand-in of Flutter's embedding (io.flutter): not Flutter's code.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
