/*
 * Stand-in for the animation player library's AnimListener: what the player tells about playback.
 */
package listener;

import view.VapConfig;

public interface AnimListener {
    boolean onVideoConfigReady(VapConfig config);

    void onVideoStart();

    void onVideoRender(int frameIndex, VapConfig config);

    void onVideoComplete();

    void onVideoDestroy();

    void onFailed(int errorType, String errorMsg);
}
