// Stand-in for the Flutter plugin NetworkPlugin, which can't be had here.
package network

import io.flutter.embedding.engine.plugins.FlutterPlugin

class NetworkPlugin : FlutterPlugin
