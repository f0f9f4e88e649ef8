// Stand-in for Flutter's plugin type, which can't be had here.
package io.flutter.embedding.engine.plugins

interface FlutterPlugin
