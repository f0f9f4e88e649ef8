/*
 * Hosts the Flutter UI and connects native features to it. configureFlutterEngine always registers
 * one set of plugins, adds a second set only when a stored consent flag is true, and binds the
 * "fanhua/app_control" channel to a DeviceMethodHandler that receives this activity. The activity
 * holds state that other code reads and writes: the cached torch camera and its level, a pending
 * permission Result, and the download id, file and receiver. Lifecycle hooks re-run
 * refreshWindowLayout, and onDestroy turns the torch off and unregisters the download receiver.
 */
package com.albevex.hywfgjzs

import compat.ReceiverCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import app.platform.DeviceMethodHandler
import app.platform.DownloadCompleteReceiver
import platform.WindowRefreshTask
import bridge.BridgePlugin
import storage.StoragePlugin
import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import second.SecondPlugin
import third.ThirdPlugin
import network.NetworkPlugin
import first.FirstPlugin
import android.Manifest
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import java.io.File
import java.util.Locale

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * Exceptions from engine.plugins.add are swallowed, so a plugin that throws does not stop
         * the registrations that follow it.
         */
        fun registerPlugin(engine: FlutterEngine, plugin: FlutterPlugin) {
            try {
                engine.plugins.add(plugin)
            } catch (e: Exception) {
                // A plugin that fails to register is skipped.
            }
        }

        fun formatGb(bytes: Long): String {
            // Zero or negative byte counts return a fixed placeholder text instead of a size.
            if (bytes <= 0L) return "不能展示"
            val gb = bytes / 1024.0 / 1024.0 / 1024.0
            // The value uses binary units. From 10 GB up it is truncated to a whole number, and
            // below that it keeps one decimal in the default locale: 5_368_709_120 bytes gives
            // "5.0 GB", and 16_106_127_360 gives "15 GB".
            return if (gb >= 10.0) "${gb.toInt()} GB" else "%.1f GB".format(gb)
        }
    }

    /**
     * onRequestPermissionsResult completes permissionCallback only for results that carry this
     * request code.
     */
    val permissionRequestCode = 8307
    /**
     * The level passed to turnOnTorchWithStrengthLevel when the device supports more than one
     * strength level.
     */
    var torchDefaultLevel = 1
    /**
     * onRequestPermissionsResult answers this once and then clears it.
     */
    var permissionCallback: MethodChannel.Result? = null
    /**
     * Makes sure registerDefaultPlugins adds its plugins at most once for each activity instance.
     */
    var pluginsRegistered = false
    /**
     * findTorchCameraId fills this cache. If no camera has a flash, it stays null and the camera
     * list is scanned again on the next call.
     */
    var torchCameraId: String? = null
    var downloadReceiver: DownloadCompleteReceiver? = null
    var downloadFile: File? = null
    /**
     * Stays -1 until a download is enqueued. Each new download overwrites it, together with
     * downloadFile.
     */
    var downloadId: Long = -1L

    fun applyAppTitle() {
        val packageLabel = getString(R.string.app_name).trim()
        // Falls back to a fixed title when the app_name string is blank after trimming.
        val appTitle = if (packageLabel.isEmpty()) "幻影wifi工具助手" else packageLabel
        title = appTitle

        // The label-only TaskDescription constructor is deprecated, hence the suppression. It sets
        // the label shown in the recent-tasks list.
        @Suppress("DEPRECATION")
        setTaskDescription(ActivityManager.TaskDescription(appTitle))
    }

    fun cameraManager(): CameraManager {
        return getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    fun startUpdateDownload(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        // Only http and https URLs are downloaded. Any other scheme, or none, returns false before
        // any state changes.
        if (scheme != "http" && scheme != "https") {
            return false
        }
        // Returns false when the app-specific external downloads directory is not available.
        val downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return false
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }
        // The timestamp in the name gives each download its own file.
        val file = File(downloadDir, "examplecorp_update_" + System.currentTimeMillis() + ".apk")
        downloadFile = file
        val request = DownloadManager.Request(uri)
            .setTitle("正在下载更新包")
            .setDescription("下载完成后将打开安装界面")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(file))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned id replaces any earlier downloadId.
        downloadId = downloadManager.enqueue(request)
        // The receiver is created and registered on the first download only. Later downloads reuse
        // it until onDestroy unregisters it.
        if (downloadReceiver == null) {
            val receiver = DownloadCompleteReceiver(this)
            downloadReceiver = receiver
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // From API 33 on, registration goes through ReceiverCompat. Older versions use the
            // plain registerReceiver call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverCompat.register(this, receiver, filter)
            } else {
                registerReceiver(receiver, filter)
            }
        }
        Toast.makeText(this, "更新包已开始下载", Toast.LENGTH_SHORT).show()
        return true
    }

    // Prefers a back-facing camera with a flash, otherwise the first camera with a flash.
    fun findTorchCameraId(): String? {
        // A cached id is returned without querying the camera service.
        torchCameraId?.let { return it }
        return runCatching {
            val manager = cameraManager()
            var fallbackId: String? = null
            for (id in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(id)
                if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) {
                    val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                    if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                        torchCameraId = id
                        // The first back-facing camera with a flash ends the scan at once.
                        return@runCatching id
                    }
                    if (fallbackId == null) {
                        fallbackId = id
                    }
                }
            }
            // The fallback is cached even when it is null.
            torchCameraId = fallbackId
            fallbackId
        }.getOrNull()
    }

    fun maxTorchStrength(cameraId: String): Int {
        // Before API 33 strength levels cannot be queried, so 1 is reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return 1
        }
        return runCatching {
            val level = cameraManager().getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL)
            // A missing level or one below 1 becomes 1, and any exception also gives 1.
            if (level == null || level < 1) 1 else level
        }.getOrDefault(1)
    }

    fun setTorch(enabled: Boolean): Boolean {
        val cameraId = findTorchCameraId() ?: return false
        return runCatching {
            // Turning the torch off skips the permission check. Turning it on without CAMERA
            // permission returns false from setTorch.
            if (enabled && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
            val manager = cameraManager()
            // The strength API is used only when more than one level exists. With a maximum of 1,
            // setTorchMode is used instead.
            if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && maxTorchStrength(cameraId) > 1) {
                manager.turnOnTorchWithStrengthLevel(cameraId, torchDefaultLevel)
            } else {
                manager.setTorchMode(cameraId, enabled)
            }
            true
        }.getOrDefault(false)
    }

    override fun onResume() {
        super.onResume()
        // refreshWindowLayout also runs from onCreate and configureFlutterEngine, so the title and
        // layout passes repeat every time the activity resumes.
        refreshWindowLayout()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        registerPlugin(
            flutterEngine,
            JniPlugin(),
        )
        registerPlugin(
            flutterEngine,
            JniFlutterPlugin(),
        )

        registerPlugin(
            flutterEngine,
            BridgePlugin(),
        )

        registerPlugin(
            flutterEngine,
            NetworkPlugin(),
        )

        registerPlugin(
            flutterEngine,
            StoragePlugin(),
        )

        // The file name and the "flutter." key prefix follow the Android storage of Flutter's
        // shared_preferences plugin, so a flag saved from Dart can be read here.
        val preferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val privacyConsentAgreed = preferences.getBoolean("flutter.privacy_consent_agreed", false)
        // Without consent the second plugin set is left out. registerDefaultPlugins is public, so
        // it can still be called later.
        if (privacyConsentAgreed) {
            registerDefaultPlugins(flutterEngine)
        }

        refreshWindowLayout()

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "fanhua/app_control").setMethodCallHandler(
            DeviceMethodHandler(this, flutterEngine),
        )
    }

    fun registerDefaultPlugins(flutterEngine: FlutterEngine) {
        if (pluginsRegistered) {
            return
        }
        registerPlugin(
            flutterEngine,
            FirstPlugin(),
        )
        registerPlugin(
            flutterEngine,
            SecondPlugin(),
        )
        registerPlugin(
            flutterEngine,
            ThirdPlugin(),
        )
        registerPlugin(
            flutterEngine,
            UmengCommonSdkPlugin(),
        )
        // Set after all four attempts, even when a failed registration was swallowed.
        pluginsRegistered = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        refreshWindowLayout()
    }

    override fun onDestroy() {
        // Both cleanups run inside runCatching, so a failure cannot prevent super.onDestroy.
        runCatching { setTorch(false) }
        downloadReceiver?.let {
            runCatching { unregisterReceiver(it) }
        }
        downloadReceiver = null
        super.onDestroy()
    }

    // Applies the title now and schedules follow-up passes after the window settles.
    fun refreshWindowLayout() {
        applyAppTitle()
        // Three passes with indexes 0, 1 and 2 run on the decor view's queue: right away, after
        // 500 ms and after 1500 ms.
        window.decorView.post(WindowRefreshTask(this, 0))
        window.decorView.postDelayed(WindowRefreshTask(this, 1), 500L)
        window.decorView.postDelayed(WindowRefreshTask(this, 2), 1500L)
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results with other request codes are left to the superclass.
        if (requestCode != permissionRequestCode) {
            return
        }
        // Only the first result counts. An empty array, as when the request is cancelled, reports
        // false.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED
        permissionCallback?.success(granted)
        // Clearing it stops a later result from answering the same call a second time.
        permissionCallback = null
    }
}
