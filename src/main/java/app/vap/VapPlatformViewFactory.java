/*
 * Factory the Flutter engine calls to build VapPlatformView instances. Creation args are decoded
 * with StandardMessageCodec and passed on as a Map, along with the engine whose messenger each
 * view's channel uses.
 */
package app.vap;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public final class VapPlatformViewFactory extends PlatformViewFactory {

  private FlutterEngine flutterEngine;

  public VapPlatformViewFactory(FlutterEngine flutterEngine) {
    super(StandardMessageCodec.INSTANCE);
    this.flutterEngine = flutterEngine;
  }

  @Override
  public PlatformView create(Context context, int viewId, Object args) {
    // A null args passes through as null, and a non-Map value throws ClassCastException here.
    Map params = (Map) args;

    return new VapPlatformView(context, viewId, params, flutterEngine);
  }
}
