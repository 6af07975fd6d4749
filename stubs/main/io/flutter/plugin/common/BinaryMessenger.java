/*
 * Stand-in for Flutter's BinaryMessenger, the engine's line between the native side and the Dart
 * side. Messages travel as Java objects, with no byte encoding. The public methods below the
 * channel registry are the Dart side's: the example and the tests play Dart through them.
 */
package io.flutter.plugin.common;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(call, new Reply());
        }
    }

    /** Dart calls a method on a native channel; the reply comes on whatever thread answers it. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    /** Dart's handler for the calls that the native side makes with invokeMethod on a channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Dart listens to an event channel; each event reaches the given sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        streamHandlers.get(channel).onListen(arguments, sink);
    }

    /** Dart stops listening to an event channel. */
    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }

    /**
     * What the Dart side gets back from a method call. As in the engine, a reply is sent once and
     * on the main thread; anything else throws.
     */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile boolean notImplemented;

        private boolean sent;

        private synchronized void submit() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("reply sent off the main thread: " + Thread.currentThread().getName());
            }
            if (sent) {
                throw new IllegalStateException("reply already sent");
            }
            sent = true;
        }

        @Override
        public void success(Object result) {
            submit();
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            submit();
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            submit();
            notImplemented = true;
            done = true;
        }
    }
}
