// Stand-in for the Flutter plugin ThirdPlugin, which can't be had here.
package third

import io.flutter.embedding.engine.plugins.FlutterPlugin

class ThirdPlugin : FlutterPlugin
