/*
 * Stand-in for Flutter's DartExecutor, which runs the Dart side. Here the Dart side is played
 * through the messenger that getBinaryMessenger() gives.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger messenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}
