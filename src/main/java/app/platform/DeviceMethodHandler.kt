/*
 * Answers Flutter method-channel calls from the main activity. In a second role, it forwards
 * split-info lists to EmbeddingCompat. onMethodCall casts [activity] to MainActivity and
 * dispatches on the method name. Device info is gathered from system services, Build fields and
 * network interfaces into one map of display strings, and each entry falls back to the same
 * placeholder text when a value is unavailable. Torch, permission, URL and update calls delegate
 * to helpers on the activity, and the analytics call also registers plugins on the FlutterEngine
 * held in [payload].
 */
package app.platform

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.window.embedding.EmbeddingCompat
import androidx.window.embedding.EmbeddingInterfaceCompat
import androidx.window.extensions.core.util.function.Consumer
import com.albevex.hywfgjzs.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlin.math.roundToInt

/**
 * Handles the platform method channel calls. The same class also serves as the
 * split-info consumer of [EmbeddingCompat]; there [activity] holds the callback
 * and [payload] the [EmbeddingCompat] instance.
 */
class DeviceMethodHandler(
    @JvmField val activity: Any?,
    @JvmField val payload: Any?
) : MethodChannel.MethodCallHandler, Consumer<Any?> {
    /**
     * Casts both constructor values to their consumer-role types and the incoming value to a list,
     * then passes all three to EmbeddingCompat.a; an instance built for the channel role would
     * fail these casts with ClassCastException.
     */
    override fun accept(value: Any?) {
        EmbeddingCompat.a(
            activity as EmbeddingInterfaceCompat.EmbeddingCallbackInterface,
            payload as EmbeddingCompat,
            value as List<*>
        )
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // The channel role requires [activity] to be a MainActivity; the cast throws before any
        // branch runs if it is not.
        val activity = this.activity as MainActivity
        when (call.method) {
            "getDeviceInfo" -> {
                val displayMetrics = activity.resources.displayMetrics
                val batteryService = activity.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
                // Capacity percent, or null when the service is missing; negative values are
                // filtered out later when the map is built.
                val batteryLevel = batteryService?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

                // StatFs construction can throw, so a failure becomes null and both storage sizes
                // report 0 bytes.
                val statFs = kotlin.runCatching { StatFs(Environment.getDataDirectory().absolutePath) }.getOrNull()
                val availableStorage = statFs?.availableBytes ?: 0L
                val totalStorage = statFs?.totalBytes ?: 0L

                val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                // If the activity service is missing, MemoryInfo keeps its default totalMem of 0,
                // which physicalMemory then reports.
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager?.getMemoryInfo(memoryInfo)

                val brightnessText = kotlin.runCatching {
                    // SCREEN_BRIGHTNESS is on a 0..255 scale and is converted to percent with
                    // truncation, so 128 gives 50.19 and shows as 50%. A missing setting throws
                    // SettingNotFoundException, which falls back to the placeholder.
                    val raw = Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
                    "${((raw / 255.0) * 100).toInt()}%"
                }.getOrDefault("不能展示")

                // trim makes a blank manufacturer and model collapse to an empty string so the
                // placeholder applies.
                val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifEmpty { "不能展示" }
                val processor = Build.HARDWARE.ifBlank { "不能展示" }

                // Estimates the full capacity from the charge counter (µAh) and the current percentage.
                val batteryStatusAndroid = if (batteryService != null && batteryLevel != null && batteryLevel > 0) {
                    // The charge counter is in microampere-hours; Int.MIN_VALUE is what
                    // BatteryManager returns when the property is unsupported.
                    val chargeCounter = batteryService.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
                    if (chargeCounter > 0 && chargeCounter != Int.MIN_VALUE) {
                        // Current charge in mAh is divided by the charge fraction, so 2,000,000
                        // µAh at 50% gives 2000 / 0.5 = 4000 mAh. The batteryLevel > 0 check above
                        // keeps the divisor non-zero.
                        val estimatedMah = (chargeCounter / 1000.0) / (batteryLevel / 100.0)
                        if (estimatedMah > 0.0) "约 ${estimatedMah.toInt()} mAh" else "不能展示"
                    } else {
                        "不能展示"
                    }
                } else {
                    "不能展示"
                }

                // Latency is not measured here; a fixed in-progress label is sent.
                val networkLatency = "正在探测"
                val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
                val activeNetwork = connectivityManager?.activeNetwork
                // Three kinds of absence are told apart: no service, no active network, and
                // capabilities that cannot be read.
                val connectionType = if (connectivityManager == null) {
                    "不能展示"
                } else if (activeNetwork == null) {
                    "无网络"
                } else {
                    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                    // Checks run in order, so a network reporting both Wi-Fi and cellular
                    // transports is labelled Wi-Fi.
                    when {
                        capabilities == null -> "不能展示"
                        capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "无线 Wi-Fi"
                        capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "蜂窝网络"
                        capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "以太网"
                        else -> "其他网络"
                    }
                }

                // connectivityManager is non-null here because activeNetwork can only be non-null
                // when it came from that manager.
                val linkProperties = activeNetwork?.let { connectivityManager.getLinkProperties(it) }
                // Only an IPv4 default route counts, so a network whose only default route is IPv6
                // gives the placeholder.
                val gateway = linkProperties?.routes
                    ?.firstOrNull { route -> route.isDefaultRoute && route.gateway is Inet4Address }
                    ?.gateway?.hostAddress ?: "不能展示"
                val dns = linkProperties?.dnsServers?.firstOrNull()?.hostAddress ?: "不能展示"
                // Builds a dotted mask from the first IPv4 address's prefix length. For /24,
                // 0xFFFFFFFF shifted left by 8 is 0xFFFFFFFF00 as a Long; toInt keeps the low 32
                // bits, 0xFFFFFF00, and the byte loop yields 255.255.255.0. A /0 prefix shifts by
                // 32 and gives 0.0.0.0.
                val subnetMask = linkProperties?.linkAddresses
                    ?.firstOrNull { linkAddress -> linkAddress.address is Inet4Address }
                    ?.let { linkAddress ->
                        val mask = (0xFFFFFFFFL shl (32 - linkAddress.prefixLength)).toInt()
                        (0..3).joinToString(".") { i -> ((mask ushr (24 - 8 * i)) and 255).toString() }
                    } ?: "不能展示"
                // Scans every interface, not only the active network, and takes the first
                // non-loopback IPv4 address in enumeration order. getNetworkInterfaces can throw
                // SocketException, and any exception yields the placeholder.
                val localIp = kotlin.runCatching {
                    NetworkInterface.getNetworkInterfaces().toList()
                        .flatMap { networkInterface -> networkInterface.inetAddresses.toList() }
                        .firstOrNull { address -> !address.isLoopbackAddress && address is Inet4Address }
                        ?.hostAddress
                        ?: "不能展示"
                }.getOrDefault("不能展示")

                val systemVersion = "Android ${Build.VERSION.RELEASE}"
                val buildVersion = Build.ID.ifBlank { "不能展示" }
                val kernelVersion = System.getProperty("os.version") ?: "不能展示"
                // elapsedRealtime counts milliseconds since boot, including deep sleep; 7,500,000
                // ms is 125 minutes, shown as 2小时5分.
                val uptimeMinutes = SystemClock.elapsedRealtime() / 1000 / 60
                val uptime = "${uptimeMinutes / 60}小时${uptimeMinutes % 60}分"

                // batteryLevel is shown only when non-negative, so 87 becomes 87%. Storage and
                // memory byte counts pass through MainActivity.formatGb.
                result.success(
                    mapOf(
                        "batteryLevel" to (batteryLevel?.takeIf { it >= 0 }?.let { "$it%" } ?: "不能展示"),
                        "availableStorage" to MainActivity.formatGb(availableStorage),
                        "brightness" to brightnessText,
                        "deviceModel" to deviceModel,
                        "processor" to processor,
                        "physicalMemory" to MainActivity.formatGb(memoryInfo.totalMem),
                        "totalStorage" to "总容量 ${MainActivity.formatGb(totalStorage)}",
                        "screenResolution" to "${displayMetrics.widthPixels} x ${displayMetrics.heightPixels}",
                        "batteryInfoLabel" to "电池容量",
                        "batteryStatus" to batteryStatusAndroid,
                        "networkLatency" to networkLatency,
                        "connectionType" to connectionType,
                        "gateway" to gateway,
                        "dns" to dns,
                        "subnetMask" to subnetMask,
                        "localIp" to localIp,
                        "systemVersion" to systemVersion,
                        "buildVersion" to buildVersion,
                        "kernelVersion" to kernelVersion,
                        "uptime" to uptime
                    )
                )
            }
            "getAppBuildNumber" -> {
                // The build number is a constant and is not read from the installed package.
                result.success("3")
            }
            "prepareUmengAnalyticsInitialization" -> {
                // Reads the consent flag from the storage of Flutter's shared_preferences plugin,
                // which keeps values in this file under keys prefixed with flutter.; a missing key
                // counts as not agreed.
                val isPrivacyAgreed = activity.getSharedPreferences(
                    "FlutterSharedPreferences",
                    Context.MODE_PRIVATE
                ).getBoolean("flutter.privacy_consent_agreed", false)

                if (!isPrivacyAgreed) {
                    result.error(
                        "privacy_not_agreed",
                        "Privacy consent is required before initializing Umeng.",
                        null
                    )
                    // Returning here leaves plugins unregistered and analytics not pre-initialized
                    // until consent is stored.
                    return
                }

                // In the channel role [payload] must be the FlutterEngine; plugins are registered
                // before analytics pre-initialization.
                activity.registerDefaultPlugins(payload as FlutterEngine)
                PlatformHelpers.preInitAnalytics(activity)
                result.success(null)
            }
            "getTorchCapabilities" -> {
                val cameraId = activity.findTorchCameraId()
                // No torch camera gives maxLevel 1, so supportsLevel is false; adjustable levels
                // need API 33 (TIRAMISU) and more than one step.
                val maxLevel = cameraId?.let(activity::maxTorchStrength) ?: 1
                result.success(
                    mapOf(
                        "available" to (cameraId != null),
                        "supportsLevel" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && maxLevel > 1),
                        "maxLevel" to maxLevel
                    )
                )
            }
            "setTorchEnabled" -> {
                // A missing argument turns the torch off; the reply is whatever setTorch returns.
                val enabled = call.argument<Boolean>("enabled") ?: false
                result.success(activity.setTorch(enabled))
            }
            "requestTorchPermission" -> {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    result.success(true)
                } else if (activity.permissionCallback != null) {
                    result.success(false)
                } else {
                    // The Result is stored rather than answered, so this call stays open until
                    // code holding permissionCallback replies; permissionRequestCode identifies
                    // the request when the permission outcome is delivered to the activity.
                    activity.permissionCallback = result
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.CAMERA),
                        activity.permissionRequestCode
                    )
                }
            }
            "setTorchLevel" -> {
                // A missing level means full strength; values are clamped to 0.1..1.0, so 0 or a
                // negative value still lights the torch at the lowest step.
                val level = (call.argument<Double>("level") ?: 1.0).coerceIn(0.1, 1.0)
                val cameraId = activity.findTorchCameraId()
                if (cameraId == null) {
                    result.success(false)
                    return
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    result.success(false)
                    return
                }
                kotlin.runCatching {
                    val manager = activity.cameraManager()
                    val maxLevel = activity.maxTorchStrength(cameraId)
                    // Scales the fraction to the device range and rounds, so maxLevel 5 and level
                    // 0.5 give 2.5, rounded to 3. The value is saved to torchDefaultLevel before
                    // the torch call, so it is kept even if switching on fails.
                    val targetLevel = (maxLevel * level).roundToInt().coerceIn(1, maxLevel)
                    activity.torchDefaultLevel = targetLevel
                    // Without adjustable strength, the torch is just switched on at full
                    // brightness.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && maxLevel > 1) {
                        manager.turnOnTorchWithStrengthLevel(cameraId, targetLevel)
                    } else {
                        manager.setTorchMode(cameraId, true)
                    }
                }.onSuccess {
                    result.success(true)
                }.onFailure {
                    // Any exception from the camera service or the level computation is reported
                    // as false rather than as a channel error.
                    result.success(false)
                }
            }
            "openExternalUrl" -> {
                // A missing or whitespace-only url is rejected without starting anything.
                val url = call.argument<String>("url")?.trim().orEmpty()
                if (url.isEmpty()) {
                    result.success(false)
                    return
                }
                // startActivity throws ActivityNotFoundException when no app handles the URI; that
                // and any other exception become false.
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            "downloadUpdatePackage" -> {
                val url = call.argument<String>("url")?.trim().orEmpty()
                if (url.isEmpty()) {
                    result.success(false)
                    return
                }
                try {
                    // Unlike the other branches, a failure here is sent as a channel error with
                    // code download_update_failed, so the Dart side receives the exception
                    // message.
                    result.success(activity.startUpdateDownload(url))
                } catch (e: Exception) {
                    result.error("download_update_failed", e.message, null)
                }
            }
            else -> result.notImplemented()
        }
    }
}
