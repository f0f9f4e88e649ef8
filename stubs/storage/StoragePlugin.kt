// Stand-in for the Flutter plugin StoragePlugin, which can't be had here.
package storage

import io.flutter.embedding.engine.plugins.FlutterPlugin

class StoragePlugin : FlutterPlugin
