/*
 * Stand-in for Flutter's FlutterEngine: the Dart executor with its messenger, the
 * plugins, the texture registry and the platform views of one activity. destroy() detaches the
 * plugins.
 */
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.view.TextureRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;
    private final PlatformViewsController platformViewsController;

    public FlutterEngine(Activity activity) {
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
                activity.getApplicationContext(), dartExecutor.getBinaryMessenger(), new TextureRegistry()));
        platformViewsController = new PlatformViewsController(activity);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public void destroy() {
        plugins.removeAll();
    }
}
