// Stand-in for the Flutter plugin SecondPlugin, which can't be had here.
package second

import io.flutter.embedding.engine.plugins.FlutterPlugin

class SecondPlugin : FlutterPlugin
