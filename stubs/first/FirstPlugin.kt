// Stand-in for the Flutter plugin FirstPlugin, which can't be had here.
package first

import io.flutter.embedding.engine.plugins.FlutterPlugin

class FirstPlugin : FlutterPlugin
