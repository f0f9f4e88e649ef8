// Stand-in for the Flutter plugin JniPlugin, which can't be had here.
package com.github.dart_lang.jni

import io.flutter.embedding.engine.plugins.FlutterPlugin

class JniPlugin : FlutterPlugin
