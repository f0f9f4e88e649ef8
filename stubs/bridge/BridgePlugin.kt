// Stand-in for the Flutter plugin BridgePlugin, which can't be had here.
package bridge

import io.flutter.embedding.engine.plugins.FlutterPlugin

class BridgePlugin : FlutterPlugin
