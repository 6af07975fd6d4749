/*
 * Flutter platform view that hosts a VapView player stretched with FIT_XY and serves the
 * "native.VAPPlayer" method channel. Each new view becomes the channel's handler and the static
 * current, so the latest view takes the channel over. playVapVideo stores its Result and starts
 * playback, and the listener answers it when the video completes. pauseVapVideo pauses and answers
 * at once.
 */
package app.vap;

import android.content.Context;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.util.Map;

import scale.ScaleType;

import view.VapConfig;
import view.VapView;

public final class VapPlatformView implements PlatformView, MethodChannel.MethodCallHandler {

  // The view that the channel's handler points at now.
  private static VapPlatformView current;

  private final VapView player;
  private final MethodChannel channel;
  private MethodChannel.Result pendingResult;

  public VapPlatformView(Context context, int id, Map args, FlutterEngine flutterEngine) {
    player = new VapView(context, null);

    channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "native.VAPPlayer");
    channel.setMethodCallHandler(this);
    current = this;

    player.setScaleType(ScaleType.FIT_XY);
    player.setAnimListener(new listener.AnimListener() {
      @Override
      public boolean onVideoConfigReady(VapConfig vapConfig) {
        return true;
      }

      @Override
      public void onVideoDestroy() {
        System.out.println("onVideoDestroy");
      }

      @Override
      public void onVideoStart() {
        System.out.println("onVideoStart");
      }

      @Override
      public void onVideoRender(int frameIndex, VapConfig vapConfig) {
        System.out.println("onVideoRender");
      }

      @Override
      public void onVideoComplete() {
        System.out.println("onVideoComplete");

        // Answers the most recent playVapVideo call with true, once. A failure sends no reply.
        if (pendingResult != null) {
          pendingResult.success(true);
          pendingResult = null;
        }
      }

      @Override
      public void onFailed(int errorType, String message) {
        System.out.println("onFailed");
        System.out.println(message);
      }
    });
  }

  @Override
  public void dispose() {
    // Detaches the handler so calls no longer reach this view after disposal, unless a newer
    // view has taken the channel over.
    if (current == this) {
      channel.setMethodCallHandler(null);
      current = null;
    }
  }

  @Override
  public View getView() {
    return player;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    String method = call.method;

    if ("playVapVideo".equals(method)) {
      // call.argument returns null when the key is absent, which leads to the INVALID_ARGUMENTS
      // error below.
      String filePath = call.argument("filePath");

      System.out.println("filePath");
      System.out.println(filePath);

      if (filePath != null) {
        // If another playVapVideo call comes before completion, this replaces the stored Result,
        // and the earlier caller gets no reply.
        pendingResult = result; // The result will be sent when the video finishes
        player.play(new File(filePath));
      } else {
        result.error("INVALID_ARGUMENTS", "File path is null", null);
      }
    } else if ("pauseVapVideo".equals(method)) {
      player.pause();

      // The reply goes out right after pause() is called, without waiting on any player callback.
      result.success(null);
    } else {
      // Any method name other than the two above is answered as not implemented.
      result.notImplemented();
    }
  }
}
