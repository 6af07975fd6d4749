/*
 * Wraps a single TextureView, given at construction, as a Flutter platform view: each create call
 * returns a new PlatformView whose getView hands back that same instance and whose dispose does
 * nothing, so the texture outlives the views that show it.
 */
package app.camera;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public final class TextureViewFactory extends PlatformViewFactory {
    private final TextureView texture;

    public TextureViewFactory(TextureView textureView) {
        super(StandardMessageCodec.INSTANCE);
        this.texture = textureView;
    }


    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        return new PlatformView() {
            @Override
            public View getView() {
                return texture;
            }

            @Override
            public void dispose() {
            }
        };
    }
}
