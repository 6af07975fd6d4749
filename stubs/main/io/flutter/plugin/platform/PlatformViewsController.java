/*
 * Stand-in for Flutter's PlatformViewsController. When the Dart side shows a platform view, it
 * creates the view of that type with the creation arguments and puts it in the activity's
 * content; when Dart disposes it, it takes it out again.
 */
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController implements PlatformViewRegistry {
    private final Activity activity;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();

    public PlatformViewsController(Activity activity) {
        this.activity = activity;
    }

    public PlatformViewRegistry getRegistry() {
        return this;
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** Dart shows a view of a registered type. */
    public PlatformView createView(int viewId, String viewType, Object creationParams) {
        PlatformView platformView = factories.get(viewType).create(activity, viewId, creationParams);
        activity.addContentView(platformView.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        views.put(viewId, platformView);
        return platformView;
    }

    /** Dart disposes a view that it showed. */
    public void disposeView(int viewId) {
        PlatformView platformView = views.remove(viewId);
        View view = platformView.getView();
        ((ViewGroup) view.getParent()).removeView(view);
        platformView.dispose();
    }
}
