/*
 * Drives MainActivity's app_control channel handler under Robolectric and checks each method's
 * reply against device state staged through shadows. Each test launches an activity with launch().
 * It stages cameras, permissions, consent or network state, sends a call with call() and reads
 * what came back in a Reply. The stub messenger runs the handler inside send, so a Reply is
 * already filled when call() returns. The exception is when the handler holds the answer back, as
 * requestTorchPermission does until a permission result arrives.
 */
package app.platform

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.os.BatteryManager
import android.os.Environment
import android.provider.Settings
import androidx.window.embedding.EmbeddingCompat
import androidx.window.embedding.EmbeddingInterfaceCompat
import com.albevex.hywfgjzs.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What the Dart side gets back from one call. */
class Reply : MethodChannel.Result {
    /**
     * Every success result in arrival order. It is a list rather than one value so that a second
     * answer to the same call would show, as the permission test checks.
     */
    val values = mutableListOf<Any?>()
    /**
     * Code of the last error only; the message and details are dropped.
     */
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        values += result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        notImplemented = true
    }
}

/**
 * setup() takes the activity through create, start and resume, so configureFlutterEngine has run
 * and the channel handler is registered before the first call.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Sends a call the way the Dart side does: to the handler MainActivity registered on its engine's messenger. */
fun MainActivity.call(method: String, vararg arguments: Pair<String, Any?>): Reply =
    Reply().also { flutterEngine!!.dartExecutor.binaryMessenger.send("fanhua/app_control", MethodCall(method, mapOf(*arguments)), it) }

/**
 * Adds a camera with the given lens facing and flash flag to the application's CameraManager
 * shadow. With maxLevel null the strength key is left unset.
 */
fun addCamera(id: String, facing: Int, flash: Boolean, maxLevel: Int? = null) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
    shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
    if (maxLevel != null) shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL, maxLevel)
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
}

/**
 * Writes the consent flag into the preferences file and key the shared_preferences plugin uses.
 * commit writes at once, so the next channel call sees it.
 */
fun agreeToPrivacy() = RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    .edit().putBoolean("flutter.privacy_consent_agreed", true).commit()

/**
 * Granted on the application, so an activity launched earlier sees it on its next call.
 */
fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

/** The framework's shadow keeps no strength level; this one records the last level asked for. */
@Implements(CameraManager::class)
class TorchStrengthShadow : ShadowCameraManager() {
    // Shared by every instance and kept between calls, so a test resets it to 0 to tell a new
    // call's level from an earlier one.
    companion object {
        var level = 0
    }

    // Active only on API 33 and up, where CameraManager has this method.
    @Implementation(minSdk = 33)
    fun turnOnTorchWithStrengthLevel(cameraId: String, torchStrength: Int) {
        level = torchStrength
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TorchStrengthShadow::class])
class DeviceMethodHandlerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun deviceInfoReadsTheDeviceAndTheActiveNetwork() {
        val battery = shadowOf(app.getSystemService(BatteryManager::class.java))
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50)
        // At 50% charge with 2,000,000 µAh left, the expected full estimate is 2,000 mAh / 0.5 =
        // 4,000 mAh.
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_000_000)
        // Screen brightness runs 0 to 255, so 51 gives 51 / 255 = 20%.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress("10.1.2.3/20"))
            // This on-link route has no gateway, so the expected gateway can only come from the
            // default route below.
            addRoute(RouteInfo(IpPrefix("10.1.0.0/20"), null, "wlan0"))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("10.1.0.254"), "wlan0"))
            addDnsServer(InetAddress.getByName("10.1.0.53"))
        })

        val info = launch().call("getDeviceInfo").values.single() as Map<*, *>
        // Twenty keys in all; only the ones below are checked by value.
        assertEquals(20, info.size)
        assertEquals("50%", info["batteryLevel"])
        assertEquals("约 4000 mAh", info["batteryStatus"])
        assertEquals("20%", info["brightness"])
        assertEquals("无线 Wi-Fi", info["connectionType"])
        assertEquals("10.1.0.254", info["gateway"])
        assertEquals("10.1.0.53", info["dns"])
        // A /20 prefix sets the first 20 mask bits: 255.255.240.0.
        assertEquals("255.255.240.0", info["subnetMask"])

        // With no link properties, gateway, DNS and mask all fall back to the same placeholder
        // text.
        shadowOf(connectivity).setLinkProperties(network, null)
        val bare = launch().call("getDeviceInfo").values.single() as Map<*, *>
        assertEquals(listOf("不能展示", "不能展示", "不能展示"), listOf(bare["gateway"], bare["dns"], bare["subnetMask"]))
    }

    @Test
    fun buildNumberIsThreeAndUnknownMethodsAreNotImplemented() {
        val activity = launch()
        assertEquals(listOf("3"), activity.call("getAppBuildNumber").values)
        // A method name the handler doesn't know gets notImplemented, not an error.
        assertTrue(activity.call("noSuchMethod").notImplemented)
    }

    @Test
    fun analyticsPreInitNeedsConsentAndRegistersTheGatedPluginsOnce() {
        val activity = launch()
        // Before consent the call fails with an error code, and the plugin list stays at the five
        // base plugins.
        assertEquals("privacy_not_agreed", activity.call("prepareUmengAnalyticsInitialization").errorCode)
        assertEquals(5, activity.flutterEngine!!.plugins.size)

        // Consent given after launch still counts, since the handler reads it when the call
        // arrives.
        agreeToPrivacy()
        assertEquals(listOf(null), activity.call("prepareUmengAnalyticsInitialization").values)
        // Both calls succeed, yet the count goes from 5 to 9 only once: the four consent plugins
        // are added a single time.
        assertEquals(listOf(null), activity.call("prepareUmengAnalyticsInitialization").values)
        assertEquals(9, activity.flutterEngine!!.plugins.size)
    }

    @Test
    fun torchCapabilitiesComeFromTheBackFlashCamera() {
        // With no camera at all, the expected answer is unavailable with a single level.
        assertEquals(mapOf("available" to false, "supportsLevel" to false, "maxLevel" to 1), launch().call("getTorchCapabilities").values.single())

        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, flash = true, maxLevel = 1)
        // The back camera's values win over the front one, even though the front one comes first
        // by id.
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK, flash = true, maxLevel = 8)
        assertEquals(mapOf("available" to true, "supportsLevel" to true, "maxLevel" to 8), launch().call("getTorchCapabilities").values.single())
    }

    @Test
    fun setTorchEnabledNeedsAFlashCameraAndThePermissionToTurnOn() {
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        // No camera: false.
        assertEquals(listOf(false), launch().call("setTorchEnabled", "enabled" to true).values)

        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, flash = true)
        val activity = launch()
        // Same activity throughout: a camera with flash but no CAMERA permission gives false.
        // Granting the permission is then enough for the next call to succeed.
        assertEquals(listOf(false), activity.call("setTorchEnabled", "enabled" to true).values)
        grantCamera()
        assertEquals(listOf(true), activity.call("setTorchEnabled", "enabled" to true).values)
        assertTrue(cameras.getTorchMode("0"))
        // Turning the torch off also answers true.
        assertEquals(listOf(true), activity.call("setTorchEnabled", "enabled" to false).values)
        assertEquals(false, cameras.getTorchMode("0"))
    }

    @Test
    fun torchPermissionRequestIsAnsweredOnceByTheFirstResult() {
        val activity = launch()
        // This request stays unanswered while the permission request is pending.
        val first = activity.call("requestTorchPermission")
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // A second request while one is pending is answered false at once.
        assertEquals(listOf(false), activity.call("requestTorchPermission").values)
        assertTrue(first.values.isEmpty())

        // Request code 8307 routes the result to the torch request. The first result answers the
        // pending call with true. The later denial finds nothing to answer, so values still holds
        // one entry.
        activity.onRequestPermissionsResult(8307, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.onRequestPermissionsResult(8307, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(true), first.values)

        val cancelled = activity.call("requestTorchPermission")
        // Empty arrays, as Android gives when the request is cancelled, answer false.
        activity.onRequestPermissionsResult(8307, emptyArray(), intArrayOf())
        assertEquals(listOf(false), cancelled.values)

        grantCamera()
        // With the permission already held, the reply is true at once.
        assertEquals(listOf(true), activity.call("requestTorchPermission").values)
    }

    @Test
    fun torchLevelIsScaledToTheCameraStrengthLevels() {
        assertEquals(listOf(false), launch().call("setTorchLevel", "level" to 0.5).values)
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, flash = true, maxLevel = 10)
        val activity = launch()
        // Camera present but permission missing: false.
        assertEquals(listOf(false), activity.call("setTorchLevel", "level" to 0.5).values)

        grantCamera()
        // 0.46 × 10 levels = 4.6, expected as 5. That level is also kept as the default level.
        assertEquals(listOf(true), activity.call("setTorchLevel", "level" to 0.46).values)
        assertEquals(listOf(5, 5), listOf(activity.torchDefaultLevel, TorchStrengthShadow.level))
        // Reset so the check below proves that enabling the torch reuses the stored level 5.
        TorchStrengthShadow.level = 0
        assertEquals(listOf(true), activity.call("setTorchEnabled", "enabled" to true).values)
        assertEquals(5, TorchStrengthShadow.level)
        assertEquals(listOf(true), activity.call("setTorchLevel", "level" to 0.0).values)
        // 0.0 gives level 1, not 0: the lowest level expected is 1.
        assertEquals(1, TorchStrengthShadow.level)
    }

    @Test
    fun openExternalUrlStartsAViewIntentForTheTrimmedUrl() {
        val activity = launch()
        assertEquals(listOf(false), activity.call("openExternalUrl", "url" to "  ").values)
        // Spaces around the URL are trimmed before it goes into the intent's data.
        assertEquals(listOf(true), activity.call("openExternalUrl", "url" to " https://example.com/a ").values)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/a", intent.dataString)

        // Robolectric now fails startActivity for any intent no activity resolves. The handler
        // answers false instead of throwing.
        shadowOf(app).checkActivities(true)
        assertEquals(listOf(false), activity.call("openExternalUrl", "url" to "https://example.com/a").values)
    }

    @Test
    fun updateDownloadIsQueuedIntoTheDownloadsFolderWithOneReceiver() {
        val activity = launch()
        // Empty and non-HTTP URLs are refused with false. An uppercase HTTP scheme instead ends in
        // an error code.
        assertEquals(listOf(false), activity.call("downloadUpdatePackage", "url" to "").values)
        assertEquals(listOf(false), activity.call("downloadUpdatePackage", "url" to "ftp://example.com/a.apk").values)
        assertEquals("download_update_failed", activity.call("downloadUpdatePackage", "url" to "HTTP://example.com/a.apk").errorCode)

        assertEquals(listOf(true), activity.call("downloadUpdatePackage", "url" to "https://example.com/a.apk").values)
        // A second download replaces the first: downloadId and downloadFile follow the latest
        // request.
        assertEquals(listOf(true), activity.call("downloadUpdatePackage", "url" to "https://example.com/b.apk").values)
        val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(activity.downloadId)
        assertEquals("https://example.com/b.apk", shadowOf(request).uri.toString())
        val file = File(shadowOf(request).destination.path!!)
        assertEquals(activity.downloadFile, file)
        // The file lands in the app's own external downloads folder.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file.parentFile)
        // Two downloads were started, yet only one completion receiver is registered.
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.broadcastReceiver is DownloadCompleteReceiver })
    }

    @Test
    fun splitInfoIsHandedToTheEmbeddingCallback() {
        var received: List<*>? = null
        val callback = object : EmbeddingInterfaceCompat.EmbeddingCallbackInterface {
            override fun onSplitInfoChanged(splitInfo: List<*>) {
                received = splitInfo
            }
        }
        // accept hands the list to the callback through the stub's EmbeddingCompat.a.
        DeviceMethodHandler(callback, EmbeddingCompat()).accept(listOf("split"))
        assertEquals(listOf("split"), received)
    }
}
