/*
 * Stand-in for the animation player library's VapView, a renderer that is not rebuilt here. Its
 * playback runs on the main looper and draws nothing: for a file that can be read it tells the
 * listener config ready, start, a render of frame 0 and then complete; for one that can't, it
 * tells onFailed. pause() before completion stops the playback.
 */
package view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

import listener.AnimListener;
import scale.ScaleType;

public class VapView extends View {
    private static final int ERROR_FILE_UNREADABLE = 1;
    private static final long FRAME_MS = 40;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AnimListener animListener;
    private ScaleType scaleType = ScaleType.FIT_XY;

    public VapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setAnimListener(AnimListener animListener) {
        this.animListener = animListener;
    }

    public void play(File file) {
        if (!file.canRead()) {
            handler.post(() -> animListener.onFailed(ERROR_FILE_UNREADABLE, "cannot read " + file));
            return;
        }
        VapConfig config = new VapConfig();
        handler.post(() -> {
            animListener.onVideoConfigReady(config);
            animListener.onVideoStart();
            animListener.onVideoRender(0, config);
            handler.postDelayed(animListener::onVideoComplete, FRAME_MS);
        });
    }

    public void pause() {
        handler.removeCallbacksAndMessages(null);
    }
}
