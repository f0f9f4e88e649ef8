// Stand-in for the Flutter engine, which can't be had here: it keeps the plugins added to it, and its
// Dart executor's messenger is where the Dart side's channel calls arrive.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val plugins = mutableListOf<FlutterPlugin>()
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
