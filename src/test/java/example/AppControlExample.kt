/*
 * Launches MainActivity under Robolectric and sends six channel calls in turn. For each, it prints
 * the reply, error or not-implemented answer with the method name. It asserts nothing, and what it
 * prints depends on the test environment. For example, the analytics call prints an error here,
 * since no consent is stored.
 */
package example

import com.albevex.hywfgjzs.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Does the host's part: launches MainActivity under Robolectric, then plays the Dart side of
 * `fanhua/app_control` and prints each reply. Run: mvn -q test -Dtest=AppControlExample
 */
@RunWith(RobolectricTestRunner::class)
class AppControlExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        val calls = listOf(
            MethodCall("getAppBuildNumber"),
            MethodCall("getDeviceInfo"),
            MethodCall("getTorchCapabilities"),
            MethodCall("prepareUmengAnalyticsInitialization"),
            MethodCall("openExternalUrl", mapOf("url" to "https://example.com")),
            MethodCall("downloadUpdatePackage", mapOf("url" to "https://example.com/update.apk")),
        )
        // The stub messenger runs each handler inside send, so the lines print in list order.
        for (call in calls) {
            messenger.send("fanhua/app_control", call, object : MethodChannel.Result {
                override fun success(result: Any?) = println("${call.method} -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("${call.method} -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("${call.method} -> not implemented")
            })
        }
    }
}
