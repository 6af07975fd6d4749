/*
 * Stand-in for Flutter's ActivityPluginBinding, used here only as a type.
 */
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityPluginBinding {
}
