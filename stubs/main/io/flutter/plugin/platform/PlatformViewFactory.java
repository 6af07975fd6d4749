/*
 * Stand-in for Flutter's PlatformViewFactory. Creation arguments arrive as Java objects, so the
 * codec is not used.
 */
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
    public PlatformViewFactory(StandardMessageCodec createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
