// Stand-in of Flutter's engine (io.flutter): not Flutter's code. It holds the messenger, attaches
// plug-ins the way Flutter does and shows the platform views that Dart asks for.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();
  private final Map<Integer, PlatformView> views = new HashMap<>();
  private final FlutterPlugin.FlutterPluginBinding pluginBinding;
  private Activity activity;
  private ViewGroup viewContainer;

  public FlutterEngine(Context context) {
    pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor,
        (viewType, factory) -> viewFactories.putIfAbsent(viewType, factory) == null);
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  /** The plug-in registry: this engine, so that getPlugins().add(plugin) reads as in Flutter. */
  public FlutterEngine getPlugins() {
    return this;
  }

  /**
   * A plug-in added twice is attached twice here; Flutter's registry skips a plug-in class it
   * already holds.
   */
  public void add(FlutterPlugin plugin) {
    plugins.add(plugin);
    plugin.onAttachedToEngine(pluginBinding);
    if (activity != null && plugin instanceof ActivityAware) {
      ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
    }
  }

  /** Platform views go into viewContainer. */
  public void attachToActivity(Activity activity, ViewGroup viewContainer) {
    this.activity = activity;
    this.viewContainer = viewContainer;
    for (FlutterPlugin plugin : plugins) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
      }
    }
  }

  /** Dart asks for a platform view of a registered type; it is shown in the activity. */
  public PlatformView createPlatformView(String viewType, int viewId, Object creationParams) {
    PlatformView view = viewFactories.get(viewType).create(activity, viewId, creationParams);
    views.put(viewId, view);
    viewContainer.addView(view.getView());
    return view;
  }

  /** Dart no longer shows the view. */
  public void disposePlatformView(int viewId) {
    PlatformView view = views.remove(viewId);
    view.dispose();
    viewContainer.removeView(view.getView());
  }
}
