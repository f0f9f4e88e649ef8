// Stand-in for the Flutter plugin UmengCommonSdkPlugin, which can't be had here.
package com.umeng.umeng_common_sdk

import io.flutter.embedding.engine.plugins.FlutterPlugin

class UmengCommonSdkPlugin : FlutterPlugin
