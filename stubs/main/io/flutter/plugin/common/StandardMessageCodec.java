/*
 * Stand-in for Flutter's StandardMessageCodec. Messages travel as Java objects here, so it
 * encodes nothing.
 */
package io.flutter.plugin.common;

public final class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
